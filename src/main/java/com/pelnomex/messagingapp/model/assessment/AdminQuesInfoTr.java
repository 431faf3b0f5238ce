/*
 * Counts behind AdminQuesInfo; the per-option map is created in the constructor, so a
 * default-built instance always has an empty map.
 */
package com.pelnomex.messagingapp.model.assessment;

import java.util.HashMap;

class AdminQuesInfoTr {
    int quesAnsweredBy = 0;
    HashMap<String, Integer> optionAnsweredBy;

    AdminQuesInfoTr() {
        optionAnsweredBy = new HashMap<>();
    }

    public int getQuesAnsweredBy() {
        return quesAnsweredBy;
    }

    public HashMap<String, Integer> getOptionAnsweredBy() {
        return optionAnsweredBy;
    }
}
