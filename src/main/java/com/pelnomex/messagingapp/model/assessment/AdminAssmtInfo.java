/*
 * Admin-side statistics for a whole assessment, held in a nested record that is the only
 * serialized property; the remaining getters are marked @Exclude and read through to it.
 */
package com.pelnomex.messagingapp.model.assessment;

import com.google.firebase.database.Exclude;

public class AdminAssmtInfo {
    private AdminAssmtInfoTr tr;

    public AdminAssmtInfo() {
        tr = new AdminAssmtInfoTr();
    }

    public AdminAssmtInfoTr getTr() {
        return tr;
    }

    @Exclude
    public int getAnsweredQuesCount() {
        return tr.answeredQuesCount;
    }

    @Exclude
    public int getCompletedBy() {
        return tr.completedBy;
    }

    @Exclude
    public int getAccuracy() {
        // The zero check avoids dividing by zero. For example, 7 correct of 9 answered gives
        // 77.78, which rounds to 78.
        if (tr.answeredQuesCount > 0) {
            return Math.round((tr.correctAnsweredQuesCount / (float) tr.answeredQuesCount) * 100);
        }
        return 0;
    }
}
