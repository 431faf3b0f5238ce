/*
 * A member's progress on one assessment: ids of the questions attempted and of those answered
 * correctly, accumulated time, a completion flag, and start and end times. It is round-tripped as
 * JSON through the app's Gson, and the derived checks are marked @Exclude for Firebase. Answers
 * are recorded through updateQuestionAnswered, which keeps the correct list a subset of the
 * attempted list. The score is a percentage of correct ids over a total that the caller supplies.
 */
package com.pelnomex.messagingapp.model.assessment;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.google.firebase.database.Exclude;

import java.util.ArrayList;

import org.json.JSONObject;

public class MemberAssmtInfo {
    /**
     * A running total that grows through addAts and is never reset.
     */
    private long ats = 0;
    private String id = "";
    private String parent = "";
    private ArrayList<String> quesAnsweredCorrect = new ArrayList<>();
    private ArrayList<String> quesAttempted = new ArrayList<>();
    /**
     * 0 while in progress; setCompeted sets it to 1, and no method sets it back.
     */
    private int progStatus = 0;
    private long startTime;
    private long endTime;

    public MemberAssmtInfo() {

    }

    public MemberAssmtInfo(String id, String parent, long startTime) {
        this.id = id;
        this.parent = parent;
        this.startTime = startTime;
    }

    //-------------------------------Get Methods------------------------

    public long getAts() {
        return ats;
    }

    public ArrayList<String> getQuesAnsweredCorrect() {
        return quesAnsweredCorrect;
    }

    public ArrayList<String> getQuesAttempted() {
        return quesAttempted;
    }

    public String getId() {
        return id;
    }

    public String getParent() {
        return parent;
    }

    public long getEndTime() {
        return endTime;

    }

    public int getProgStatus() {
        return progStatus;
    }

    public long getStartTime() {
        return startTime;
    }

    @Exclude
    public void addAts(long ats) {
        this.ats += ats;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;

    }

    /**
     * The total is passed in, not taken from the attempted list. For example, 3 correct with a
     * size of 4 gives 75.
     */
    @Exclude
    public int getResult(int size) {
        return Math.round(quesAnsweredCorrect.size() / (float) size * 100);
    }

    @Exclude
    public boolean isCompleted() {
        return progStatus == 1;
    }

    public void setCompeted() {
        progStatus = 1;
    }

    @Exclude
    public boolean isQuestionAttempted(String questionId) {
        return quesAttempted.contains(questionId);
    }

    @Exclude
    public boolean isAttemptCorrect(String questionId) {
        return quesAnsweredCorrect.contains(questionId);
    }

    /**
     * Duplicate ids are never added. A question that was marked correct and is then answered wrong
     * is removed from the correct list but stays in the attempted list. For example, answering q1
     * correctly and then wrongly leaves attempted=[q1] and correct=[].
     */
    @Exclude
    public void updateQuestionAnswered(String questionId, boolean isCorrect) {
        if (!quesAttempted.contains(questionId))
            quesAttempted.add(questionId);
        if (isCorrect) {
            if (!quesAnsweredCorrect.contains(questionId))
                quesAnsweredCorrect.add(questionId);
        } else {
            quesAnsweredCorrect.remove(questionId);
        }
    }

    public static MemberAssmtInfo fromJson(JSONObject jsonObject) {
        return fromJson(jsonObject.toString());
    }

    public static MemberAssmtInfo fromJson(String jsonString) {
        return PelnomexApp.gson().fromJson(jsonString, MemberAssmtInfo.class);
    }

    public String toJson() {
        return PelnomexApp.gson().toJson(this);
    }
}
