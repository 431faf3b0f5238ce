/*
 * Records a presence entry with a device tag and last-seen time. The one-argument constructor
 * stamps "androidUserApp" and the current epoch milliseconds, and the empty one serves
 * deserializers.
 */
package com.pelnomex.messagingapp.model.login;

public class PresenceModel {

    private String device;
    private long lastSeenAt;

    private String presenceId = "";

    public PresenceModel() {
    }

    public PresenceModel(String presenceId) {
        this.presenceId = presenceId;
        this.device = "androidUserApp";
        this.lastSeenAt = System.currentTimeMillis();
    }

    public String getPresenceId() {
        if (presenceId == null) {
            presenceId = "";
        }
        return presenceId;
    }

    public String getDevice() {
        return device;
    }

    public long getLastSeenAt() {
        return lastSeenAt;
    }

}
