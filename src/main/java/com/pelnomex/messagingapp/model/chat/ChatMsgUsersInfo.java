/*
 * Per-message lists of user ids for likes, dislikes, receivers and views, decoded from JSON with
 * Gson. getUnseenUsers derives who received the message but has not seen it.
 */
package com.pelnomex.messagingapp.model.chat;

import com.pelnomex.messagingapp.app.PelnomexApp;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChatMsgUsersInfo {
    private ArrayList<String> likeUsers;
    private ArrayList<String> receivers;
    private ArrayList<String> unlikeUsers;
    private ArrayList<String> seenUsers;

    /**
     * Starts every list empty; Gson builds instances through this no-arg constructor, so lists
     * absent from the JSON stay empty.
     */
    public ChatMsgUsersInfo() {
        this.likeUsers = new ArrayList<>();
        this.receivers = new ArrayList<>();
        this.unlikeUsers = new ArrayList<>();
        this.seenUsers = new ArrayList<>();
    }

    public static ChatMsgUsersInfo fromJson(JSONObject json) {
        return fromJson(json.toString());
    }

    public static ChatMsgUsersInfo fromJson(String json) {
        return PelnomexApp.gson().fromJson(json, ChatMsgUsersInfo.class);
    }

    public ArrayList<String> getLikeUsers() {
        return likeUsers;
    }
    public ArrayList<String> getReceivers() {
        return receivers;
    }
    public ArrayList<String> getUnlikeUsers() {
        return unlikeUsers;
    }

    public ArrayList<String> getSeenUsers() {
        return seenUsers;
    }

    public ArrayList<String> getUnseenUsers() {
        // Copies receivers so the stored list stays untouched, then drops every id also in
        // seenUsers; receivers a, b, c with seen b give a, c.
        ArrayList<String> unseenUsers = new ArrayList<>(this.receivers);
        unseenUsers.removeAll(this.seenUsers);
        return unseenUsers;
    }
}
