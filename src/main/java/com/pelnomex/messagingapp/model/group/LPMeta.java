/*
 * Holds one learning-path item's metadata, parsed from JSON through the app's shared Gson, and
 * derives from it the item's kind, publish state and a ChatData record. Publish times work in two
 * modes: an absolute timestamp in publishOn, or, at group level, publishOn read as a day number
 * counted from a user's registration date. getLpType resolves the raw type string and feeds
 * getLuType, getShareUrl, getChatType and the checks in generateChatData, so a missing or unknown
 * type is handled everywhere as FOLDER.
 */
package com.pelnomex.messagingapp.model.group;

import android.support.annotation.NonNull;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.base.Meta;
import com.pelnomex.messagingapp.model.chat.ChatData;
import com.pelnomex.messagingapp.utils.Constants.CHAT_DATA_SOURCE_TYPE;
import com.pelnomex.messagingapp.utils.Constants.CHAT_DATA_TYPE;
import com.pelnomex.messagingapp.utils.Constants.LP_ACCESS_TO;
import com.pelnomex.messagingapp.utils.Constants.LP_SUB_TYPE;
import com.pelnomex.messagingapp.utils.Constants.LP_TYPE;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class LPMeta extends Meta {
    /**
     * Date-and-time pattern for absolute publish times; both formatters use the device's default
     * locale.
     */
    private static final SimpleDateFormat PUBLISH_DATE_FORMATTER = new SimpleDateFormat("M/d/yy hh:mm aa", Locale.getDefault());
    /**
     * Day-month-year pattern without time of day, used for per-user publish dates at group level.
     */
    private static final SimpleDateFormat FOLDER_NAME_DATE_FORMATTER = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());

    private long publishOn, deadline;
    private String[] tagList;
    private LP_SUB_TYPE subType;
    private LP_ACCESS_TO accessTo;
    private int noOfQuestions;
    private String url, relPath, refId;
    /**
     * Defaults to an empty string when parsed JSON does not replace it, so generateChatData then
     * passes "" rather than null.
     */
    private String templateId = "";


    public static LPMeta fromJson(JSONObject jsonObject) {
        return fromJson(jsonObject.toString());
    }

    public static LPMeta fromJson(String json) {
        return PelnomexApp.gson().fromJson(json, LPMeta.class);
    }


    public String getRefId() {return refId;}

    public String getUrl() {
        return url;
    }

    public String getYoutubeVideoId() {
        if (url != null)
            return PelnomexUtils.getVideoIdFromYoutubeUrl(url);
        else
            return "";
    }

    public String getRelPath() {
        return relPath;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String[] getTagList() {
        return tagList;
    }

    public long getPublishOn() {
        return publishOn;
    }

    public long getDeadline() {
        return deadline;
    }

    // publishOn is taken as a day number counted from the given registration date
    private long getPublishOnForUser(long regDate) {
        // Day 1 maps to regDate itself and each later day adds 86,400,000 ms; e.g. publishOn 3
        // yields regDate plus two days.
        return (publishOn - 1) * 24 * 60 * 60 * 1000 + regDate;
    }

    private boolean isPublished() {
        // A publishOn of 0 means no schedule, so the item counts as published at once; otherwise
        // the check uses server time rather than the device clock.
        return (publishOn == 0 || PelnomexUtils.currentServerTimeStamp() >= publishOn);
    }

    private boolean isPublishedForUser(long regDate) {
        return (getPublishOnForUser(regDate) == 0 || PelnomexUtils.currentServerTimeStamp() >= getPublishOnForUser(regDate));
    }

    /**
     * Admins never see an item as disabled; at group level release is relative to the user's
     * registration date, elsewhere it uses the absolute publishOn.
     */
    public boolean isDisabled(boolean isUserAdmin, boolean isGrpLevel, long regDate) {
        if (isUserAdmin)
            return false;
        else if (isGrpLevel)
            return !isPublishedForUser(regDate);
        else
            return !isPublished();
    }

    public String getPublishDate(boolean isGrpLevel, long regDate) {
        // Group level formats the per-user date without time of day; otherwise the absolute
        // publishOn is formatted with time.
        return isGrpLevel ? getPublishDateForUser(regDate) : publishDate();
    }

    private String publishDate() {
        return PUBLISH_DATE_FORMATTER.format(new Date(publishOn));
    }

    public String getPublishDateForUser(long regDate) {
        Date date = new Date(getPublishOnForUser(regDate));
        return FOLDER_NAME_DATE_FORMATTER.format(date);
    }

    @NonNull
    public LP_TYPE getLpType() {
        LP_TYPE lpType = PelnomexUtils.searchEnum(LP_TYPE.class, getType());
        // A type the enum lookup cannot match, including a missing one, falls back to FOLDER,
        // which keeps the result non-null.
        return (lpType == null) ? LP_TYPE.FOLDER : lpType;
    }

    public String getLuType() {
        String lutType;
        // DOCUMENT maps to "pdf"; every other type uses its enum name lowercased, e.g. VIDEO gives
        // "video".
        switch (getLpType()) {
            case DOCUMENT:
                lutType = "pdf";
                break;
            default:
                lutType = getLpType().toString();
        }
        return lutType.toLowerCase();
    }

    public LP_SUB_TYPE getSubType() {
        return subType;
    }

    public void setSubType(LP_SUB_TYPE subType) {
        this.subType = subType;
    }

    public int getNoOfQuestions() {
        return noOfQuestions;
    }

    public void setNoOfQuestions(int noOfQuestions) {
        this.noOfQuestions = noOfQuestions;
    }

    public String getShareUrl() {
        // Videos share their direct url; all other types share relPath.
        return getLpType() == LP_TYPE.VIDEO ? url : relPath;
    }

    public ChatData generateChatData() {
        CHAT_DATA_TYPE chatType = getChatType();
        // amazon is kept unless the subtype's lowercased name matches a CHAT_DATA_SOURCE_TYPE
        // constant; a non-matching name throws IllegalArgumentException, which is logged and
        // leaves the default.
        CHAT_DATA_SOURCE_TYPE sourceType = CHAT_DATA_SOURCE_TYPE.amazon;
        try {
            if (subType != null)
                sourceType = CHAT_DATA_SOURCE_TYPE.valueOf(getSubType().toString().toLowerCase());
        } catch (IllegalArgumentException e) {e.printStackTrace();}

        ChatData chatData = new ChatData(getId(), getName(), publishOn, deadline, chatType, sourceType);
        chatData.setIsUploaded(true);
        chatData.setPath(getShareUrl());
        chatData.setAccessTo(accessTo);

        if (isPdfUpload())
            chatData.setSubType("pdfUpload");

        // Only question-based types carry a question count into the chat record.
        if (getLpType() == LP_TYPE.ASSESSMENT || getLpType() == LP_TYPE.SURVEY)
            chatData.setNoOfQuestions(getNoOfQuestions());

        chatData.setTemplateId(templateId);

        return chatData;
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

    public boolean isAssmt() {
        return getLpType() == LP_TYPE.ASSESSMENT;
    }

    public boolean isPdfUpload() {
        return getSubType() == LP_SUB_TYPE.PDF_UPLOAD;
    }

    @NonNull
    private CHAT_DATA_TYPE getChatType() {
        // pdf is the result for FOLDER and for any type without a case below.
        CHAT_DATA_TYPE chatType = CHAT_DATA_TYPE.pdf;

        switch (getLpType()) {
            case VIDEO:
                chatType = CHAT_DATA_TYPE.video;
                break;
            case IMAGE:
                chatType = CHAT_DATA_TYPE.image;
                break;
            case FORM:
                chatType = CHAT_DATA_TYPE.form;
                break;
            case ASSESSMENT:
                chatType = CHAT_DATA_TYPE.assessment;
                break;
            case SURVEY:
                chatType = CHAT_DATA_TYPE.survey;
                break;
            case DOCUMENT:
                // DOCUMENT subtypes other than PDF and HTML, and a missing one, keep the pdf default.
                if (subType != null) {
                    switch (subType) {
                        case PDF:
                            chatType = CHAT_DATA_TYPE.pdf;
                            break;
                        case HTML:
                            chatType = CHAT_DATA_TYPE.html;
                            break;
                    }
                }
                break;
        }
        return chatType;
    }
}
