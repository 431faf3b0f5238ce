package com.pelnomex.messagingapp.model.group;

import com.pelnomex.messagingapp.model.base.Meta;

/**
 * Adds subscription and user-limit fields to the shared Meta; only the user limit is exposed.
 */
public class TeamMeta extends Meta {
    private int usersLimit;
    private long subscriptionEndTime;
    private long subscriptionStartTime;
    private boolean subscriptionExpire;

    public int getUsersLimit() {
        return usersLimit;
    }
}
