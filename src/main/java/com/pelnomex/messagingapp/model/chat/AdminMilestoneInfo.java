/*
 * Per-milestone, per-group summary counts for an admin view, read through the Firebase mapper. The
 * three percentage getters derive shares from the stored counts. They are marked @Exclude so the
 * mapper neither writes them nor looks for matching fields.
 */
package com.pelnomex.messagingapp.model.chat;

import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.Exclude;

public class AdminMilestoneInfo {
    private String mlsId;
    private String groupId;
    private int total;
    private int completed;
    private int partiallyCompleted;
    private int notStarted;
    private float avgRating;

    public String getMlsId() {
        return mlsId;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getTotal() {
        return total;
    }

    public int getCompleted() {
        return completed;
    }

    public int getPartiallyCompleted() {
        return partiallyCompleted;
    }

    public int getNotStarted() {
        return notStarted;
    }

    public float getAvgRating() {
        return avgRating;
    }

    @Exclude
    public float getCompletedPercentage() {
        // Each percentage getter passes its own count, with total as the second argument, to
        // PelnomexUtils.percentageOrZero, so all three share one base.
        return PelnomexUtils.percentageOrZero(completed, total);
    }

    @Exclude
    public float getPartiallyCompletedPercentage() {
        return PelnomexUtils.percentageOrZero(partiallyCompleted, total);
    }

    @Exclude
    public float getNotStartedPercentage() {
        return PelnomexUtils.percentageOrZero(notStarted, total);
    }
}
