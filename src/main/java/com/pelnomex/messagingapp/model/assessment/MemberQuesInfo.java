/*
 * A member's answer to one question: the chosen option ids, a correctness flag, accumulated time,
 * and start and end times. The parent field is filled alongside the id. It is round-tripped as
 * JSON through the app's Gson. Setters and derived checks are marked @Exclude, so Firebase maps
 * only the plain getters. Correctness is stored as an int, and a boolean view is exposed over it.
 */
package com.pelnomex.messagingapp.model.assessment;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.google.firebase.database.Exclude;

import java.util.ArrayList;

import org.json.JSONObject;

public class MemberQuesInfo {
    private long ats;
    private String id;
    private String parent;
    private ArrayList<String> answers;
    /**
     * Holds 1 for correct and 0 otherwise; setIsCorrect and isCorrect convert to and from boolean.
     */
    private int isCorrect;
    private long startTime;
    private long endTime;

    /**
     * Gives every field a non-null default, so a fresh object reports no answers and is not
     * correct.
     */
    public MemberQuesInfo() {
        ats = 0;
        id = "";
        parent = "";
        answers = new ArrayList<>();
        isCorrect = 0;
    }

    public MemberQuesInfo(String id, String parent, long startTime) {
        // Runs the defaults first so the answers list exists before the ids and start time are
        // set.
        this();
        this.id = id;
        this.parent = parent;
        this.startTime = startTime;
    }

    public String getId() {
        return id;
    }

    public String getParent() {
        return parent;
    }

    public ArrayList<String> getAnswers() {
        return answers;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getIsCorrect() {
        return isCorrect;
    }

    public long getAts() {
        return ats;
    }

    @Exclude
    public void addAts(long ats) {
        this.ats += ats;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    @Exclude
    public void setParent(String parent) {
        this.parent = parent;
    }

    @Exclude
    public void setAnswers(ArrayList<String> answers) {
        this.answers = answers;
    }

    @Exclude
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Exclude
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Exclude
    public boolean isCorrect() {
        return isCorrect == 1;
    }

    @Exclude
    public void setIsCorrect(boolean correct) {
        isCorrect = correct ? 1 : 0;
    }

    @Exclude
    public boolean isOptionSelected(String option) {
        return answers.contains(option);
    }

    /**
     * True as soon as at least one option id is recorded.
     */
    @Exclude
    public boolean isAnswered() {
        return answers.size() > 0;
    }

    public static MemberQuesInfo fromJson(JSONObject jsonObject) {
        return fromJson(jsonObject.toString());
    }

    public static MemberQuesInfo fromJson(String jsonString) {
        return PelnomexApp.gson().fromJson(jsonString, MemberQuesInfo.class);
    }

    public String toJson() {
        return PelnomexApp.gson().toJson(this);
    }

}
