/*
 * One chat message read and written by the Firebase database mapper, with optional ChatData
 * attachments, thread references and a visibility list. Methods marked @Exclude are local helpers
 * the mapper skips. Sender and visibility checks compare against the signed-in user's id from
 * PelnomexApp.userModel(). The reported type falls back to plain chat when nothing is attached.
 */
package com.pelnomex.messagingapp.model.chat;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.Exclude;

import java.util.ArrayList;

public class ChatMsg {
    private Constants.FBASE_CHAT_TYPE type;
    private String to;
    private String by;
    private String content;
    private int messageStatus = 0;
    private long timestamp;
    private ArrayList<ChatData> data;
    private String rootChatId;
    private String rootMessageId;
    private ArrayList<String> visibleTo;

    /**
     * Local count kept beside the message; its getter and setter are excluded, so it never reaches
     * the database.
     */
    private int noOfSeen = 0;

    public ChatMsg() {

    }

    public ChatMsg(Constants.FBASE_CHAT_TYPE type, String to, String by, String content) {
        this.type = type;
        this.to = to;
        this.by = by;
        this.content = content;
        // Stamps the creation time when a message is built locally; the no-arg constructor leaves
        // it at zero for the mapper to fill.
        this.timestamp = PelnomexUtils.currentTimeStamp();
    }

    public String getContent() {
        return this.content.trim();
    }

    public boolean hasContent() {
        return this.content != null && !this.content.isEmpty();
    }

    public String getBy() {
        return this.by;
    }

    public String getTo() {
        return this.to;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public Constants.FBASE_CHAT_TYPE getType() {
        // The stored type counts only with attachments; a message whose data is null or empty
        // reports chat whatever type holds.
        if (this.hasData()) {
            return this.type;
        }
        return Constants.FBASE_CHAT_TYPE.chat;
    }

    public int getMessageStatus() {
        return this.messageStatus;
    }

    public ArrayList<ChatData> getData() {
        return data;
    }

    public String getRootChatId() {
        return rootChatId;
    }

    public String getRootMessageId() {
        return rootMessageId;
    }

    public ArrayList<String> getVisibleTo() {
        return visibleTo;
    }

    //***** local methods
    @Exclude
    public boolean hasData() {
        return data != null && !data.isEmpty();
    }

    @Exclude
    public String getMsgTime() {
        return PelnomexUtils.getRelativeTimeString(timestamp);
    }

    @Exclude
    public ChatData firstData() {
        if (data != null && !data.isEmpty()) {
            return data.get(0);
        }
        return null;
    }

    @Exclude
    public void insertChatData(ChatData chatData) {
        // Creates the list lazily so the first insert also works on a message read without data.
        if (data == null) {
            data = new ArrayList<>();
        }
        data.add(chatData);
    }

    @Exclude
    public int getNoOfSeen() {
        return noOfSeen;
    }

    @Exclude
    public void setNoOfSeen(int noOfSeen) {
        this.noOfSeen = noOfSeen;
    }

    @Exclude
    public boolean isFromMe() {
        return by.equals(PelnomexApp.userModel().getId());
    }

    @Exclude
    public boolean isVisibleToMe() {
        // A null visibleTo means everyone may see the message; otherwise the current user's id
        // must be in the list.
        return (visibleTo == null) || visibleTo.contains(PelnomexApp.userModel().getId());
    }
}
