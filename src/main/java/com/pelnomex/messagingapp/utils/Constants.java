package com.pelnomex.messagingapp.utils;

import com.google.gson.annotations.SerializedName;

/**
 * Enums shared across the app. Constant names are wire values: they are written to and parsed
 * from Firebase, Gson JSON and bundles by name, so they must not be renamed.
 */
public class Constants {

    /**
     * Kind of a message's data item (Firebase/Gson field ChatData.type, and the lu type of
     * offline resources, parsed back with valueOf).
     */
    public enum CHAT_DATA_TYPE {
        pdf,
        html,
        image,
        audio,
        video,
        assessment,
        survey,
        form,
        feedback
    }

    /**
     * Where a data item's file lives: uploaded (amazon) or a YouTube link.
     */
    public enum CHAT_DATA_SOURCE_TYPE {
        amazon,
        youtube
    }

    /**
     * Type of a lesson-plan node, matched case-insensitively against the server's meta type.
     */
    public enum LP_TYPE {
        FOLDER,
        DOCUMENT,
        VIDEO,
        IMAGE,
        FORM,
        ASSESSMENT,
        SURVEY
    }

    /**
     * Sub type of a lesson-plan node, read by Gson from the server's "subType". The server writes
     * the lower/camel-case forms (the same "pdfUpload" and "youtube" the app writes into chat
     * data); the constant names are accepted too. toString() stays the constant name, which
     * LPMeta lower-cases to find the matching CHAT_DATA_SOURCE_TYPE.
     */
    public enum LP_SUB_TYPE {
        @SerializedName(value = "pdfUpload", alternate = {"PDF_UPLOAD"})
        PDF_UPLOAD,
        @SerializedName(value = "pdf", alternate = {"PDF"})
        PDF,
        @SerializedName(value = "html", alternate = {"HTML"})
        HTML,
        @SerializedName(value = "amazon", alternate = {"AMAZON"})
        AMAZON,
        @SerializedName(value = "youtube", alternate = {"YOUTUBE"})
        YOUTUBE
    }

    /**
     * Who may open a resource (Gson/Firebase field accessTo).
     */
    public enum LP_ACCESS_TO {
        groupAdmin,
        groupMember
    }

    /**
     * Kind of a chat message (Firebase field ChatMsg.type).
     */
    public enum FBASE_CHAT_TYPE {
        chat,
        attachment,
        share,
        milestone
    }

    /**
     * The exact "status" strings of the JOIN_GROUP response, parsed with valueOf.
     */
    public enum JOIN_GROUP_STATUS {
        success,
        Invalid_Code,
        Permission_Denied,
        User_Already_Added,
        Group_Limit_Exceed,
        Branch_Limit_Exceed
    }

    /**
     * Screen a learning unit was opened from; sent as the usage events' "source".
     */
    public enum LU_SOURCE_TYPE {
        RESOURCES,
        CHAT,
        OFFLINE_RESOURCES
    }

    /**
     * Registration state of a user (Gson field UserModel.registrationStatus).
     */
    public enum REG_STATUS {
        REGISTERED,
        UNREGISTERED
    }

    /**
     * Display word for an assessment or a survey, capitalised; callers lower-case it mid-sentence.
     * It is also sent as the usage events' luType.
     */
    public static String getAssmtType(boolean isSurvey) {
        return isSurvey ? "Survey" : "Assessment";
    }
}
