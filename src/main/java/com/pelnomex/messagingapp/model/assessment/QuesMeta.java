/*
 * A question record built from JSON through the app's shared Gson instance, extending the shared
 * Meta record. It holds the question text, an ordered map of options read from the "optionMap"
 * key, and the option ids that count as correct. Correctness of a single option is checked by
 * looking for its id in the answers array.
 */
package com.pelnomex.messagingapp.model.assessment;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.base.Meta;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class QuesMeta extends Meta {
    private String subType;
    private String questionText;
    /**
     * Starts as an empty array, so when the JSON has no answers every option checks as incorrect.
     */
    private String[] answers = new String[0];
    @SerializedName("optionMap")
    private LinkedHashMap<String, String> options;

    public QuesMeta() {

    }

    public static QuesMeta fromJson(JSONObject jsonObject) {
        return fromJson(jsonObject.toString());
    }

    public static QuesMeta fromJson(String jsonString) {
        return PelnomexApp.gson().fromJson(jsonString, QuesMeta.class);
    }

    public String getSubType() {
        return subType;
    }

    public String getQuestionText() {
        return questionText;
    }

    public String[] getAnswers() {
        return answers;
    }

    /**
     * Wraps the array as a list to use contains, so the match is exact and case-sensitive.
     */
    public boolean isCorrectOption(String option) {
        return Arrays.asList(answers).contains(option);
    }

    public LinkedHashMap<String, String> getOptions() {
        return options;
    }


    @Override
    public String toString() {
        // For example, text "Pick one" with 4 options gives "Pick one - 4 - Options".
        return questionText + " - " + options.size() + " - Options";
    }
}
