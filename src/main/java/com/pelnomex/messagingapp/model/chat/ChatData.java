/*
 * Describes one item carried by a chat message, such as a PDF, a form or a YouTube link, mapped
 * both by Gson and by the Firebase database mapper. Getters marked @Exclude give derived values
 * the Firebase mapper skips. Visibility checks combine the item type with accessTo to decide what
 * admins and members see. Upload state treats YouTube sources as already uploaded.
 */
package com.pelnomex.messagingapp.model.chat;

import android.text.TextUtils;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.utils.Constants.CHAT_DATA_SOURCE_TYPE;
import com.pelnomex.messagingapp.utils.Constants.CHAT_DATA_TYPE;
import com.pelnomex.messagingapp.utils.Constants.LP_ACCESS_TO;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.Exclude;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ChatData {
    /**
     * Day, abbreviated month and year in the default locale, applied to completion dates held as
     * epoch milliseconds.
     */
    private final static SimpleDateFormat DATE_FORMATTER_SHORT_MONTH = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
    private String name;
    private String nid;
    private String path;
    private long size;
    private long completionDate;
    private String status;
    private CHAT_DATA_TYPE type;
    private CHAT_DATA_SOURCE_TYPE sourceType;
    private boolean isUploaded;
    private int noOfQuestions;
    /**
     * Starts empty rather than null, as subType does; isPdfUpload still guards against null in
     * case deserialization writes one.
     */
    private String templateId = "";
    private long publishOn;
    private long deadline;
    private String subType = "";


    /**
     * A null value leaves both onlyForAdmin and onlyForMember false, so a form is then available
     * to everyone.
     */
    private LP_ACCESS_TO accessTo;

    public ChatData() {
    }

    public ChatData(String name, CHAT_DATA_TYPE type, CHAT_DATA_SOURCE_TYPE sourceType) {
        this.name = name;
        this.type = type;
        this.sourceType = sourceType;
    }

    /**
     * Builds a local PDF entry with an empty nid, already flagged as uploaded.
     */
    public ChatData(String name, String path) {
        this.name = name;
        this.path = path;
        this.nid = "";
        this.isUploaded = true;
        this.type = CHAT_DATA_TYPE.pdf;
    }

    public ChatData(String nid, String name, long publishOn, long deadline, CHAT_DATA_TYPE type, CHAT_DATA_SOURCE_TYPE sourceType) {
        this.nid = nid;
        this.name = name;
        this.type = type;
        this.publishOn = publishOn;
        this.deadline = deadline;
        this.sourceType = sourceType;
    }

    public static ChatData fromJson(String json) {
        return PelnomexApp.gson().fromJson(json, ChatData.class);
    }

    public String getName() {
        return name;
    }

    public String getNid() {
        // Never returns null; a missing nid reads as an empty string.
        if (this.nid != null) {
            return this.nid;
        } else {
            return "";
        }
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return this.size;
    }

    public long getCompletionDate() {
        return this.completionDate;
    }

    public String getStatus() {
        return this.status;
    }

    @Exclude
    public boolean isFailed() {
        if (status != null) {
            return status.equalsIgnoreCase("failed");
        }
        return false;
    }

    public void setIsUploaded(boolean isUploaded) {
        this.isUploaded = isUploaded;
    }

    public CHAT_DATA_TYPE getType() {
        return type;
    }

    public boolean isForm() {
        return this.type == CHAT_DATA_TYPE.form;
    }

    /**
     * Non-forms are open to all. For forms, an admin is blocked only from member-only items and a
     * member only from admin-only ones. For example, a form with accessTo groupAdmin gives true
     * when isAdmin is true and false when it is false.
     */
    public boolean isAvailableForUser(boolean isAdmin) {
        if (!isForm()) {
            return true;
        }
        if (isAdmin) {
            return !onlyForMember();
        } else {
            return !onlyForAdmin();
        }
    }

    public CHAT_DATA_SOURCE_TYPE getSourceType() {
        return sourceType;
    }

    /**
     * Returns the raw stored flag, unlike isUploaded, which also counts YouTube sources as
     * uploaded.
     */
    public boolean getIsUploaded() {
        return isUploaded;
    }

    public void setNoOfQuestions(int noOfQuestions) {
        this.noOfQuestions = noOfQuestions;
    }

    public int getNoOfQuestions() {
        return noOfQuestions;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplateId() {
        return templateId;
    }

    @Exclude
    public boolean isUploaded() {
        if (sourceType == CHAT_DATA_SOURCE_TYPE.youtube) {
            return true;
        }
        return isUploaded;
    }

    @Exclude
    public String getYoutubeVideoId() {
        if (path != null) {
            // Extracts the id from the stored path; without a path the result is an empty string.
            return PelnomexUtils.getVideoIdFromYoutubeUrl(path);
        }
        return "";
    }

    public long getPublishOn() {
        return publishOn;
    }

    public long getDeadline() {
        return deadline;
    }

    public String getSubType() {
        return subType;
    }

    public void setAccessTo(LP_ACCESS_TO accessTo){
        this.accessTo = accessTo;
    }

    public LP_ACCESS_TO getAccessTo() {
        return accessTo;
    }

    public boolean onlyForAdmin() {
        return accessTo == LP_ACCESS_TO.groupAdmin;
    }

    public boolean onlyForMember() {
        return accessTo == LP_ACCESS_TO.groupMember;
    }

    public boolean isPdfUpload() {
        if (!TextUtils.isEmpty(subType)) {
            return subType.equalsIgnoreCase("pdfUpload");
        }
        return false;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    @Exclude
    public String getCompletionDateString() {
        // Formats completionDate as epoch milliseconds, so an unset value of 0 prints the epoch
        // date rather than failing.
        return DATE_FORMATTER_SHORT_MONTH.format(completionDate);
    }

    @Exclude
    public String toJson() {
        // Excluded so the Firebase mapper does not treat the JSON string as a stored property.
        return PelnomexApp.gson().toJson(this);
    }
}
