/*
 * An assessment built from JSON with the app's shared Gson instance: its meta settings, an array
 * of child ids, and a list of question objects that callers add one at a time. Most getters
 * delegate to the meta record, so meta must be present before they are called. The question count
 * and the has-questions check come from the children array, not from the loaded list, so the two
 * can differ while questions are still being added.
 */
package com.pelnomex.messagingapp.model.assessment;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.utils.Constants;

import java.util.ArrayList;

import org.json.JSONObject;

public class AssmtModel {
    //----------------------------Instance Parameter---------------------------
    private AssmtMeta meta;
    /**
     * Starts empty and grows only through addQuestion, in the order calls arrive.
     */
    private ArrayList<QuesMeta> questions = new ArrayList<>();
    private int countLsUnit;
    private String[] children;
    //----------------------------Constructor----------------------------------


    public AssmtModel() {
    }

    /**
     * Converts the object to a string and parses that, so both overloads go through the same Gson
     * path.
     */
    public static AssmtModel fromJson(JSONObject jsonObject) {
        return fromJson(jsonObject.toString());
    }

    public static AssmtModel fromJson(String jsonString) {
        return PelnomexApp.gson().fromJson(jsonString, AssmtModel.class);
    }

    //-------------------------------------Get Method--------------------------------

    public AssmtMeta getMeta() {
        return meta;
    }

    public String getId() {
        return meta.getId();
    }

    public String getType() {
        // The type label is looked up from the survey flag, not taken from the stored type string.
        return Constants.getAssmtType(meta.isSurvey());
    }

    public String getName() {
        return meta.getName();
    }

    public int getCountLsUnit() {
        return countLsUnit;
    }

    public String[] getChildren() {
        return children;
    }

    public void addQuestion(QuesMeta quesMeta) {
        questions.add(quesMeta);
    }

    public ArrayList<QuesMeta> getQuestions() {
        return questions;
    }

    /**
     * Returns null only when nothing has been added yet. Once the list has entries, an
     * out-of-range position throws IndexOutOfBoundsException from ArrayList.
     */
    public QuesMeta getQuestion(int position) {
        if (!questions.isEmpty())
            return questions.get(position);
        else
            return null;
    }

    /**
     * Counts child ids, so the result is available before any question object has been added.
     */
    public int getNoOfQuestions() {
        return children.length;
    }

    public boolean haveQuestions() {
        return children.length > 0;
    }

    public boolean isTimeRestricted() {
        return meta.isTimeRestriction();
    }

    public long getAllowedTime() {
        return meta.getAllowedTime();
    }

    public boolean isSurvey() {
        return meta.isSurvey();
    }

    public String toJson() {
        return PelnomexApp.gson().toJson(this);
    }

    @Override
    public String toString() {
        return meta.toString();
    }
}
