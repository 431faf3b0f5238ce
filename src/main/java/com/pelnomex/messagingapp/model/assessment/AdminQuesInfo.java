/*
 * Admin-side answer statistics for one question: how many members answered it and how many picked
 * each option, keyed by option id. Percentages are derived from those two counts.
 */
package com.pelnomex.messagingapp.model.assessment;

import com.google.firebase.database.Exclude;

import java.util.HashMap;

public class AdminQuesInfo {
    AdminQuesInfoTr tr;

    public AdminQuesInfo() {
        this.tr = new AdminQuesInfoTr();
    }

    public AdminQuesInfoTr getTr() {
        return tr;
    }

    @Exclude
    public int getQuesAnsweredBy() {
        return tr.quesAnsweredBy;
    }

    @Exclude
    public void setQuesAnsweredBy(int quesAnsweredBy) {
        tr.quesAnsweredBy = quesAnsweredBy;
    }

    @Exclude
    public int getOptionAnsweredBy(String optionId) {
        // An option that nobody has picked has no map entry, so it reports 0 instead of being
        // looked up.
        if (tr.optionAnsweredBy.containsKey(optionId))
            return tr.optionAnsweredBy.get(optionId);
        return 0;
    }

    @Exclude
    public HashMap<String, Integer> getOptionAnsweredBy() {
        return tr.optionAnsweredBy;
    }

    @Exclude
    public int optionPercentage(String optionId) {
        // Rounds the option's share of all answers. For example, 3 of 8 gives 37.5, which rounds
        // to 38.
        if (tr.optionAnsweredBy.get(optionId) != null)
            return Math.round((tr.optionAnsweredBy.get(optionId) / (float) tr.quesAnsweredBy) * 100);
        return 0;
    }
}
