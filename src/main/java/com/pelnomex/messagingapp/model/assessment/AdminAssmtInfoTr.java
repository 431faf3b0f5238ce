/*
 * Plain counters for one assessment's admin statistics, stored as the nested record under
 * AdminAssmtInfo and read by it.
 */
package com.pelnomex.messagingapp.model.assessment;

class AdminAssmtInfoTr {
    int answeredQuesCount;
    int completedBy;
    int correctAnsweredQuesCount;

    public int getAnsweredQuesCount() {
        return answeredQuesCount;
    }

    public int getCompletedBy() {
        return completedBy;
    }

    public int getCorrectAnsweredQuesCount() {
        return correctAnsweredQuesCount;
    }
}
