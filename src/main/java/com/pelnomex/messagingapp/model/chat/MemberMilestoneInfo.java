/*
 * One user's milestone state within a group, with rating, submission count and topic status.
 * Values are exposed only through getters, with no setters and no constructor that takes values.
 */
package com.pelnomex.messagingapp.model.chat;

public class MemberMilestoneInfo {
    private String groupId;
    private int rating;
    private int submitted;
    private String mlsId;
    private String topicStatus;
    private String uid;

    public String getGroupId() {
        return groupId;
    }

    public String getMlsId() {
        return mlsId;
    }

    public String getTopicStatus() {
        return topicStatus;
    }

    public String getUid() {
        return uid;
    }

    public int getRating() {
        return rating;
    }

    public int getSubmitted() {
        return submitted;
    }
}
