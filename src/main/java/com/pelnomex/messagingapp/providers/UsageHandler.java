/*
 * Builds usage-analytics events and queues them for upload. Each public eventX method fills a data
 * JSONObject with the fields for its event. It then picks a title from one of the nested enums and
 * a category, and passes all three to sendEvent. sendEvent wraps the data in an envelope with
 * user, organisation, presence, app and timestamp fields, logs it to Crashlytics and enqueues a
 * SendUsageEventJob for the usage-event URL. No state is kept between calls. JSON errors are
 * printed and swallowed, so an event still goes out with whatever fields were put before the
 * failure.
 */
package com.pelnomex.messagingapp.providers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.utils.Constants.LU_SOURCE_TYPE;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.UrlBuilder;
import com.pelnomex.messagingapp.utils.network.SendUsageEventJob;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageHandler {
    private static final String TAG = UsageHandler.class.getSimpleName();

    /**
     * Top-level keys that sendEvent writes into every envelope; data holds the nested object built
     * by each event method.
     */
    private static final String PARAM_TITLE = "title";
    private static final String PARAM_TIMESTAMP = "timestamp";
    private static final String PARAM_UID = "uid";
    private static final String PARAM_APP = "app";
    private static final String PARAM_ORGID = "orgId";
    private static final String PARAM_CATEGORY = "category";
    private static final String PARAM_DATA = "data";
    private static final String PARAM_PRESENCE_ID = "presenceId";

    /*DATA parameters constants*/
    public static final String DATA_PARAM_BRANCH_ID = "branchId";
    /**
     * Public keys for the nested data object. Callers of the Pair-based methods pass them as the
     * first value of each pair, and the fixed-field methods below use them directly.
     */
    public static final String DATA_PARAM_LU_NID = "luNid";
    public static final String DATA_PARAM_LU_TYPE = "luType";
    public static final String DATA_PARAM_HU_NID = "huNid";
    public static final String DATA_PARAM_HU_TYPE = "huType";
    public static final String DATA_PARAM_CURRENT_PAGE = "currentPage";
    public static final String DATA_PARAM_GROUP_ID = "groupId";
    public static final String DATA_PARAM_SOURCE = "source";
    public static final String DATA_PARAM_CHAT_ID = "chatId";
    public static final String DATA_PARAM_MSG_ID = "messageId";
    public static final String DATA_PARAM_SEEK_TO = "seekTo";
    public static final String DATA_PARAM_LENGTH = "length";

    /**
     * DATA_PARAM_FINISHED takes one of the next two values: eventLu writes navigated when
     * isFinishedNavigated is true and completed otherwise.
     */
    public static final String DATA_PARAM_FINISHED = "finished";
    public static final String DATA_VAL_FINISHED_COMPLETED = "completed";
    public static final String DATA_VAL_FINISHED_NAVIGATED = "navigated";

    public static final String DATA_PARAM_ASSMT_ID = "assessmentId";
    public static final String DATA_PARAM_SURVEY_ID = "surveyId";

    public static final String DATA_PARAM_QUES_ID = "questionId";
    public static final String DATA_PARAM_OPTION_SELECTED = "optionSelected";
    public static final String DATA_PARAM_CORRECT_QUESTIONS = "correctQuestions";
    public static final String DATA_PARAM_ATTEMPT_QUESTIONS = "attemptedQuestions";

    public static final String DATA_PARAM_IS_CORRECT = "isCorrect";
    public static final String DATA_PARAM_PREV_OPTION_SELECTED = "previousOptionSelected";
    public static final String DATA_PARAM_PREV_IS_CORRECT = "previousIsCorrect";

    /**
     * Keys written only by the methods of this class: attempt timing, publish and deadline times,
     * and a completion flag stored as 1 or 0.
     */
    private static final String DATA_PARAM_START_TIME = "startTime";
    private static final String DATA_PARAM_END_TIME = "endTime";
    private static final String DATA_PARAM_ATS = "ats";
    private static final String DATA_PARAM_DEADLINE = "deadline";
    private static final String DATA_PARAM_PUBLISH_ON = "publishOn";
    private static final String DATA_PARAM_IS_COMPLETED = "isCompleted";

    public static final String DATA_PARAM_FOLLOW_UP_TYPE = "followUpType";
    public static final String DATA_PARAM_FOLLOW_UP_TYPE_FILE = "fileFollowUp";

    public static final String DATA_PARAM_FILE_SUB_TYPE = "fileSubType";
    public static final String DATA_VAL_FILE_SUB_TYPE_YOUTUBE = "youtube";

    public static final String DATA_PARAM_USERS = "users";
    public static final String DATA_PARAM_PRESENT_USER = "presentUsers";
    public static final String DATA_PARAM_ABSENT_USER = "absentUsers";

    public static final String DATA_PARAM_MSG = "message";

    public static final String DATA_VAL_CHAT_SOURCE_SHARE = "share";
    public static final String DATA_VAL_CHAT_SOURCE_COMPOSE = "compose";

    public static final String DATA_PARAM_ROOT_CHAT_ID = "rootChatId";
    public static final String DATA_PARAM_ROOT_MSG_ID = "rootMessageId";

    public static final String DATA_PARAM_INTENT = "intent";
    public static final String DATA_VAL_INTENT_ATTEMPT = "attempt";
    public static final String DATA_VAL_INTENT_VIEW_ATTEMPT = "viewAttempt";

    public static final String DATA_PARAM_COMPANY = "company";
    public static final String DATA_PARAM_INDUSTRY = "industry";


    public static final String DATA_PARAM_MSG_TEXT = "messageText";

    public static final String DATA_PARAM_UID = "uid";
    public static final String DATA_PARAM_EMAIL = "email";
    public static final String DATA_PARAM_NAME = "name";
    public static final String DATA_PARAM_MOB_NO = "moNo";
    public static final String DATA_PARAM_COMMENTS = "comments";

    public static final String DATA_PARAM_LOGIN_ID = "loginId";

    public static final String DATA_PARAM_TOPIC_STATUS = "topicStatus";
    public static final String DATA_PARAM_MLS_ID = "mlsId";

    public static final String DATA_PARAM_DATEID = "dateId";

    public static final String DATA_PARAM_TEMPLATE_ID = "templateId";
    public static final String DATA_PARAM_FORM_DATA = "formData";

    public static final String DATA_PARAM_OPTION_ID = "optionId";
    public static final String DATA_PARAM_BRANCH_NAME = "branchName";
    public static final String DATA_PARAM_SLOTID = "slotId";
    public static final String DATA_PARAM_TYPE = "type";
    public static final String DATA_PARAM_RATING = "rating";

    public static final String DATA_PARAM_BRANCHID = "branchId";

    /**
     * VAL_TITLE_READY is the suffix eventPageReady appends to a page name to form the title;
     * VAL_FORM is the fixed type value eventForm writes.
     */
    private static final String VAL_TITLE_READY = "ready";
    private static final String VAL_FORM = "form";

    /** Click events are currently not reported. */
    @SafeVarargs
    public static void eventClickedOn(@NonNull CLICK_EVENT_TITLE title,
                                      @Nullable Pair<String, ?>... params) {
    }

    /**
     * Sends a communication event whose data holds the users array plus every pair. A varargs call
     * with no pairs passes an empty array, so the users array is still sent. Passing null
     * explicitly sends the event with no data object at all, and the users array is dropped with
     * it.
     */
    @SafeVarargs
    public static void eventFollowUp(@NonNull COMM_EVENT_TITLE title,
                                     JSONArray users, @Nullable Pair<String, String>... params) {

        JSONObject dataJson = null;

        if (params != null) {
            dataJson = new JSONObject();
            try {
                // Users are written before the pairs, so a pair keyed users replaces the array.
                // One try wraps the whole loop, so a JSONException on any pair (such as a null
                // key) stops the loop and loses the later pairs, but the event is still sent.
                dataJson.put(DATA_PARAM_USERS, users);
                // A pair whose first value is not a String fails with ClassCastException, not
                // JSONException.
                for (Pair<String, String> param : params) {
                    dataJson.put(param.first, param.second);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        sendEvent(title.toString(), EVENT_CATEGORY.COMMUNICATION, dataJson);
    }

    /**
     * Accepts pair values of any type. Each put has its own try, so a pair that fails is skipped
     * and the remaining pairs are still added. A null second value removes that key rather than
     * storing a JSON null, as org.json's put does on null.
     */
    @SafeVarargs
    public static void eventCommunication(@NonNull COMM_EVENT_TITLE title,
                                          @Nullable Pair<String, ?>... params) {
        JSONObject dataJson = null;

        if (params != null) {
            dataJson = new JSONObject();
            for (Pair<String, ?> param : params) {
                try {
                    dataJson.put(param.first, param.second);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        sendEvent(title.toString(), EVENT_CATEGORY.COMMUNICATION, dataJson);
    }

    /**
     * Admin-category event built only from string pairs; each pair fails on its own, and null
     * params send the event with no data.
     */
    @SafeVarargs
    public static void eventAdmin(@NonNull ADMIN_EVENT_TITLE title,
                                  @Nullable Pair<String, String>... params) {
        JSONObject dataJson = null;

        if (params != null) {
            dataJson = new JSONObject();
            for (Pair<String, String> param : params) {
                try {
                    dataJson.put(param.first, param.second);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        sendEvent(title.toString(), EVENT_CATEGORY.ADMIN, dataJson);
    }

    /**
     * Puts the present and absent user arrays first, then the pairs. As in eventFollowUp, null
     * params drop the whole data object, and the first failing put stops the remaining pairs.
     */
    @SafeVarargs
    public static void eventAdmin(@NonNull ADMIN_EVENT_TITLE title, JSONArray presentUsers,
                                  JSONArray absentUsers, @Nullable Pair<String, String>
                                          ... params) {
        JSONObject dataJson = null;

        if (params != null) {
            dataJson = new JSONObject();
            try {
                dataJson.put(DATA_PARAM_PRESENT_USER, presentUsers);
                dataJson.put(DATA_PARAM_ABSENT_USER, absentUsers);
                for (Pair<String, String> param : params) {
                    dataJson.put(param.first, param.second);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        sendEvent(title.toString(), EVENT_CATEGORY.ADMIN, dataJson);
    }

    /**
     * Unlike the methods above, the data object is always created, so a page-ready envelope always
     * carries data, possibly empty. The title is the page name plus the ready suffix, with no
     * separator: a page name of chatList gives the title chatListready.
     */
    @SafeVarargs
    public static void eventPageReady(String pageName, @Nullable Pair<String, String>... params) {
        JSONObject dataJson = new JSONObject();

        if (params != null) {
            for (Pair<String, String> param : params) {
                try {
                    dataJson.put(param.first, param.second);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        sendEvent(pageName + VAL_TITLE_READY, EVENT_CATEGORY.PAGE_READY, dataJson);
    }

    /**
     * Writes the fields common to every LU event, then adds extra ones by title. source must be
     * non-null: toString is called on it, and the resulting NullPointerException is not caught by
     * the JSONException handler. A null chatId or msgId leaves that key out.
     */
    public static void eventLu(LU_EVENT_TITLE title, String luNid, String luType, LU_SOURCE_TYPE source,
                               @Nullable String chatId, @Nullable String msgId, String groupId, int length, int seekTo,
                               boolean isFinishedNavigated) {
        JSONObject dataJson = new JSONObject();

        try {
            dataJson.put(DATA_PARAM_LU_NID, luNid);
            dataJson.put(DATA_PARAM_LU_TYPE, luType);
            dataJson.put(DATA_PARAM_SOURCE, source.toString());
            dataJson.put(DATA_PARAM_CHAT_ID, chatId);
            dataJson.put(DATA_PARAM_MSG_ID, msgId);
            dataJson.put(DATA_PARAM_GROUP_ID, groupId);
            dataJson.put(DATA_PARAM_LENGTH, length);

            // seekTo is written only for SEEK; for other titles the argument is ignored, so PAUSED
            // with seekTo 30 writes no seekTo key.
            if (title == LU_EVENT_TITLE.SEEK) {
                dataJson.put(DATA_PARAM_SEEK_TO, seekTo);
            }

            // finished is written only for FINISHED; for other titles isFinishedNavigated has no
            // effect.
            if (title == LU_EVENT_TITLE.FINISHED) {
                dataJson.put(DATA_PARAM_FINISHED, isFinishedNavigated ? DATA_VAL_FINISHED_NAVIGATED :
                        DATA_VAL_FINISHED_COMPLETED);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEvent(title.toString(), EVENT_CATEGORY.LU_INTERACTION, dataJson);
    }

    /**
     * Unlike eventLu, length and seekTo are always written whatever the title, and there is no
     * finished field. The same non-null rule for source applies.
     */
    public static void eventHu(HU_EVENT_TITLE title, String luNid, String luType, String huNid, String huType,
                               int currentPage, LU_SOURCE_TYPE source, @Nullable String chatId, @Nullable String msgId,
                               String groupId, int length, int seekTo) {
        JSONObject dataJson = new JSONObject();

        try {
            dataJson.put(DATA_PARAM_GROUP_ID, groupId);
            dataJson.put(DATA_PARAM_LU_NID, luNid);
            dataJson.put(DATA_PARAM_LU_TYPE, luType);
            dataJson.put(DATA_PARAM_HU_NID, huNid);
            dataJson.put(DATA_PARAM_HU_TYPE, huType);
            dataJson.put(DATA_PARAM_CURRENT_PAGE, currentPage);
            dataJson.put(DATA_PARAM_SOURCE, source.toString());
            dataJson.put(DATA_PARAM_CHAT_ID, chatId);
            dataJson.put(DATA_PARAM_MSG_ID, msgId);
            dataJson.put(DATA_PARAM_LENGTH, length);
            dataJson.put(DATA_PARAM_SEEK_TO, seekTo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEvent(title.toString(), EVENT_CATEGORY.HU_INTERACTION, dataJson);
    }

    /**
     * Always sent with the luAttempted title in the luInteraction category, and isCompleted is
     * always written as 0 here.
     */
    public static void eventLuAttempt(String luNid, String luType, LU_SOURCE_TYPE source, String groupId, long startTime, long endTime,
                                      long ats, long publishOn, long deadline, String chatId, String msgId) {
        JSONObject dataJson = new JSONObject();

        try {
            dataJson.put(DATA_PARAM_LU_NID, luNid);
            dataJson.put(DATA_PARAM_LU_TYPE, luType);
            dataJson.put(DATA_PARAM_SOURCE, source.toString());
            dataJson.put(DATA_PARAM_START_TIME, startTime);
            dataJson.put(DATA_PARAM_END_TIME, endTime);
            dataJson.put(DATA_PARAM_ATS, ats);
            dataJson.put(DATA_PARAM_IS_COMPLETED, 0);
            dataJson.put(DATA_PARAM_GROUP_ID, groupId);
            dataJson.put(DATA_PARAM_CHAT_ID, chatId);
            dataJson.put(DATA_PARAM_MSG_ID, msgId);

            // A value of zero or below counts as unset: publishOn 0 leaves the key out, while a
            // deadline of 5000 is written.
            if (publishOn > 0) {
                dataJson.put(DATA_PARAM_PUBLISH_ON, publishOn);
            }

            if (deadline > 0) {
                dataJson.put(DATA_PARAM_DEADLINE, deadline);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEvent(LU_EVENT_TITLE.ATTEMPTED.toString(), EVENT_CATEGORY.LU_INTERACTION, dataJson);
    }

    /**
     * isSurvey chooses three things together: the id key, the title prefix and the category. For
     * example, isSurvey true with FINISHED gives surveyId, surveyFinished and surveyInteraction.
     * isSurvey false gives assessmentId, assessmentFinished and assessmentInteraction.
     */
    public static void eventAssmtSurveyInteraction(boolean isSurvey, ASSMT_EVENT_TITLE title, String assmtSurveyNid,
                                                   ArrayList<String> correctQuesNid, ArrayList<String> attemptQuesNid,
                                                   String groupId, LU_SOURCE_TYPE source,
                                                   String chatId, String msgId) {
        JSONObject dataJson = new JSONObject();

        try {
            dataJson.put((isSurvey ? DATA_PARAM_SURVEY_ID : DATA_PARAM_ASSMT_ID), assmtSurveyNid);
            // Each list becomes a JSON array of its elements, in list order.
            dataJson.put(DATA_PARAM_CORRECT_QUESTIONS, new JSONArray(correctQuesNid));
            dataJson.put(DATA_PARAM_ATTEMPT_QUESTIONS, new JSONArray(attemptQuesNid));
            dataJson.put(DATA_PARAM_GROUP_ID, groupId);
            dataJson.put(DATA_PARAM_SOURCE, source.toString());
            dataJson.put(DATA_PARAM_CHAT_ID, chatId);
            dataJson.put(DATA_PARAM_MSG_ID, msgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEvent((isSurvey ? title.titleForSurvey() : title.titleForAssmt()),
                isSurvey ? EVENT_CATEGORY.SURVEY_INTERACTION : EVENT_CATEGORY.ASSESSMENT_INTERACTION,
                dataJson);
    }

    /**
     * Same fields and routing as eventAssmtSurveyInteraction, plus the start, end and ats times
     * and isCompleted as 1 or 0.
     */
    public static void eventAssmtSurveyAttempted(boolean isSurvey, ASSMT_EVENT_TITLE title, String assmtSurveyNid,
                                                 ArrayList<String> correctQuesNid, ArrayList<String> attemptQuesNid,
                                                 String groupId, LU_SOURCE_TYPE source, String chatId,
                                                 String msgId, long startTime, long endTime, long ats,
                                                 boolean isCompleted) {
        JSONObject dataJson = new JSONObject();

        try {
            dataJson.put((isSurvey ? DATA_PARAM_SURVEY_ID : DATA_PARAM_ASSMT_ID), assmtSurveyNid);
            dataJson.put(DATA_PARAM_CORRECT_QUESTIONS, new JSONArray(correctQuesNid));
            dataJson.put(DATA_PARAM_ATTEMPT_QUESTIONS, new JSONArray(attemptQuesNid));
            dataJson.put(DATA_PARAM_GROUP_ID, groupId);
            dataJson.put(DATA_PARAM_SOURCE, source.toString());
            dataJson.put(DATA_PARAM_CHAT_ID, chatId);
            dataJson.put(DATA_PARAM_MSG_ID, msgId);
            dataJson.put(DATA_PARAM_START_TIME, startTime);
            dataJson.put(DATA_PARAM_END_TIME, endTime);
            dataJson.put(DATA_PARAM_ATS, ats);
            dataJson.put(DATA_PARAM_IS_COMPLETED, isCompleted ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEvent((isSurvey ? title.titleForSurvey() : title.titleForAssmt()),
                isSurvey ? EVENT_CATEGORY.SURVEY_INTERACTION : EVENT_CATEGORY.ASSESSMENT_INTERACTION,
                dataJson);
    }

    /**
     * The title always takes the question prefix whether or not isSurvey is set: RESUMED gives
     * questionResumed for both. Only the id key and the category follow isSurvey.
     */
    public static void eventQuesInteraction(boolean isSurvey, ASSMT_EVENT_TITLE title, String quesNid,
                                            ArrayList<String> selectedOptions, String assmtSurveyNid,
                                            String groupId, LU_SOURCE_TYPE source, String chatId, String msgId) {
        JSONObject dataJson = new JSONObject();

        try {
            dataJson.put(DATA_PARAM_QUES_ID, quesNid);
            dataJson.put(DATA_PARAM_OPTION_SELECTED, new JSONArray(selectedOptions));
            dataJson.put((isSurvey ? DATA_PARAM_SURVEY_ID : DATA_PARAM_ASSMT_ID), assmtSurveyNid);
            dataJson.put(DATA_PARAM_GROUP_ID, groupId);
            dataJson.put(DATA_PARAM_SOURCE, source.toString());
            dataJson.put(DATA_PARAM_CHAT_ID, chatId);
            dataJson.put(DATA_PARAM_MSG_ID, msgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEvent(title.titleForQues(),
                isSurvey ? EVENT_CATEGORY.SURVEY_INTERACTION : EVENT_CATEGORY.ASSESSMENT_INTERACTION, dataJson);
    }

    /**
     * Extends eventQuesInteraction with timing and the previous selection; previousOptionSelected
     * is written for surveys and assessments alike.
     */
    public static void eventQuesAttempted(boolean isSurvey, ASSMT_EVENT_TITLE title, String quesNid,
                                          ArrayList<String> selectedOptions, String assmtSurveyNid,
                                          String groupId, LU_SOURCE_TYPE source, String chatId,
                                          String msgId, long startTime, long endTime, long ats,
                                          boolean isCorrect, ArrayList<String> prevSelectedOptions,
                                          boolean prevIsCorrect) {
        JSONObject dataJson = new JSONObject();

        try {
            dataJson.put(DATA_PARAM_QUES_ID, quesNid);
            dataJson.put(DATA_PARAM_OPTION_SELECTED, new JSONArray(selectedOptions));
            dataJson.put((isSurvey ? DATA_PARAM_SURVEY_ID : DATA_PARAM_ASSMT_ID), assmtSurveyNid);
            dataJson.put(DATA_PARAM_GROUP_ID, groupId);
            dataJson.put(DATA_PARAM_SOURCE, source.toString());
            dataJson.put(DATA_PARAM_CHAT_ID, chatId);
            dataJson.put(DATA_PARAM_MSG_ID, msgId);
            dataJson.put(DATA_PARAM_START_TIME, startTime);
            dataJson.put(DATA_PARAM_END_TIME, endTime);
            dataJson.put(DATA_PARAM_ATS, ats);
            dataJson.put(DATA_PARAM_PREV_OPTION_SELECTED, new JSONArray(prevSelectedOptions));

            // Correctness flags are written only for assessments. Survey events carry neither
            // isCorrect nor previousIsCorrect, and both boolean arguments are ignored for them.
            if (!isSurvey) {
                dataJson.put(DATA_PARAM_IS_CORRECT, isCorrect ? 1 : 0);
                dataJson.put(DATA_PARAM_PREV_IS_CORRECT, prevIsCorrect ? 1 : 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEvent(title.titleForQues(),
                isSurvey ? EVENT_CATEGORY.SURVEY_INTERACTION : EVENT_CATEGORY.ASSESSMENT_INTERACTION, dataJson);
    }


    /**
     * Shared final step of every sending method: builds the envelope, logs the event, and hands
     * the serialised text to the job queue.
     */
    private static void sendEvent(@NonNull String title, @NonNull EVENT_CATEGORY category,
                                  @Nullable JSONObject dataJson) {
        JSONObject eventJson = new JSONObject();

        try {
            eventJson.put(PARAM_TITLE, title);
            // The enum is stored as an object; when serialised, org.json writes its toString text,
            // so COMMUNICATION appears as communication.
            eventJson.put(PARAM_CATEGORY, category);
            eventJson.put(PARAM_TIMESTAMP, PelnomexUtils.isOnline() ? PelnomexUtils
                    .currentServerTimeStamp() : PelnomexUtils.currentTimeStamp
                    ()); //Server time stamp when online, device time stamp otherwise
            eventJson.put(PARAM_UID, PelnomexApp.userId()); //Logged in User ID
            eventJson.put(PARAM_APP, "androidUserApp"); // App from which event is sent
            eventJson.put(PARAM_ORGID, PelnomexApp.orgId()); //Logged in user orgId
            // When dataJson is null, put removes the key, so the envelope then has no data field
            // at all.
            eventJson.put(PARAM_DATA, dataJson); //JSON holding custom data
            eventJson.put(PARAM_PRESENCE_ID, PelnomexApp.presenceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The title, and the data when present, are logged as Crashlytics debug breadcrumbs before
        // the job is queued.
        Crashlytics.log(Log.DEBUG, TAG, title);
        if (dataJson != null)
            Crashlytics.log(Log.DEBUG, TAG, dataJson.toString());

        // The envelope is turned into a string at this point, so the job receives a snapshot. The
        // job manager adds the job in the background, and the network send itself is left to
        // SendUsageEventJob.
        PelnomexApp.getInstance().getJobManager().addJobInBackground(new SendUsageEventJob(
                UrlBuilder.build(UrlBuilder.Resource.USAGE_EVENT), eventJson.toString()));
    }

    /**
     * Sends a formInteraction event whose title is taken as plain text; the type field is always
     * form.
     */
    public static void eventForm(String title, String branchId, String groupId, String luNid,
                                 LU_SOURCE_TYPE src, String chatId, String msgId, String templateId, String formData) {
        JSONObject dataJson = new JSONObject();

        try {
            dataJson.put(DATA_PARAM_BRANCH_ID, branchId);
            dataJson.put(DATA_PARAM_GROUP_ID, groupId);
            dataJson.put(DATA_PARAM_LU_NID, luNid);
            dataJson.put(DATA_PARAM_TYPE, VAL_FORM);
            dataJson.put(DATA_PARAM_SOURCE, src.toString());
            dataJson.put(DATA_PARAM_CHAT_ID, chatId);
            dataJson.put(DATA_PARAM_MSG_ID, msgId);
            dataJson.put(DATA_PARAM_TEMPLATE_ID, templateId);
            // formData must be JSON object text; null leaves the key out. Malformed text throws a
            // JSONException that is caught. Because this is the last put, every other field stays
            // and the event is sent without formData.
            if (formData != null) {
                dataJson.put(DATA_PARAM_FORM_DATA, new JSONObject(formData));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendEvent(title, EVENT_CATEGORY.FORM_INTERACTION, dataJson);
    }

    /**
     * toString prefixes each name with clickedOn, so LOGIN_BUTTON yields clickedOnLoginButton.
     */
    public enum CLICK_EVENT_TITLE {
        LOGIN_BUTTON("LoginButton"),
        OTP_SUBMIT("OTPSubmit"),
        RESEND_OTP("ResendOTP"),
        CREATE_PASSWORD_SUBMIT("CreatePasswordSubmit"),
        PASSWORD_SUBMIT("PasswordSubmit"),
        PROFILE_CREATE_SUBMIT("ProfileCreateSubmit"),
        FORGET_PASSWORD("ForgetPassword"),
        CHANGE_PROFILE_AVATAR("ChangeProfileAvatar"),
        PROFILE_AVATAR("ProfileAvatar"),
        TEAM_CHANGE("TeamChange"),
        EDIT_PROFILE("EditProfile"),
        PROFILE_UPDATE_SUBMIT("ProfileUpdateSubmit"),
        PROFILE_UPDATE_CANCEL("ProfileUpdateCancel"),
        SIGN_OUT("Signout"),
        GROUP_CARD("GroupCard"),
        CHAT_TAB("ChatTab"),
        RESOURCES_TAB("ResourcesTab"),
        GROUP_CHAT("GroupChat"),
        GROUP_CONTACTS("GroupContacts"),
        GROUP_CONTACTS_MEMBER("GroupContactsMember"),
        INBOX("Inbox"),
        INBOX_MEMBER("InboxMember"),
        ASK_A_QUESTION("AskAQuestion"),
        SEND_MESSAGE("SendMessage"),
        ATTACH_ICON("AttachIcon"),
        ATTACH_TYPE("AttachType"),
        ATTACH_UPLOAD_FILE("AttachUploadFile"),
        ATTACH_CHANGE_FILE("AttachChangeFile"),
        ATTACH_SEND("AttachSend"),
        ATTACH_CANCEL("AttachCancel"),
        LU("LU"),
        NEXT_LU("NextLU"),
        PREVIOUS_LU("PreviousLU"),
        SHARE("Share"),

        SHARE_WITH_GROUP("ShareWithGroup"),
        SHARE_WITH_INDIVIDUAL("ShareWithIndividual"),
        SHARE_WITH_INDIVIDUAL_MEMBER("ShareWithIndividualMember"),
        CANCEL_SHARING("CancelSharing"),
        DONE_SHARING("DoneSharing"),

        START_ATTEMPT("StartAttempt"),
        RESUME_ATTEMPT("ResumeAttempt"),
        VIEW_ATTEMPT("ViewAttempt"),

        QUESTION_CIRCLE("QuestionCircle"),
        NEXT_QUESTION("NextQuestion"),
        PREVIOUS_QUESTION("PreviousQuestion"),
        OPTION("Option"),
        SUBMIT("Submit"),
        OK_SUBMIT("OkSubmit"),
        CANCEL_SUBMIT("CancelSubmit"),
        VIEW_ATTEMPT_RESULT("ViewAttemptResult"),
        CANCEL_RESULT("CancelResult");


        private static final String VAL_TITLE_CLICKED_ON = "clickedOn";
        private final String name;

        CLICK_EVENT_TITLE(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return VAL_TITLE_CLICKED_ON + name;
        }
    }

    /**
     * Titles for communication events, sent by eventCommunication and eventFollowUp; toString
     * returns the stored text unchanged.
     */
    public enum COMM_EVENT_TITLE {
        NEW_MESSAGE_CREATED("newMessageCreated"),
        MESSAGE_READ("messageRead"),
        FOLLOW_UP("followUp");

        private final String name;

        COMM_EVENT_TITLE(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Titles for the two eventAdmin overloads; toString returns the stored text, such as
     * slotAttendanceUpdated.
     */
    public enum ADMIN_EVENT_TITLE {
        CONTACT_US_FORM_SUBMITTED("contactUsFormSubmitted"),
        FEEDBACK_SUBMITTED("feedbackSubmitted"),
        SLOT_ATTENDANCE("slotAttendance"),
        SLOT_ATTENDANCE_UPDATE("slotAttendanceUpdated");

        private final String name;

        ADMIN_EVENT_TITLE(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * eventLuAttempt always uses ATTEMPTED, while eventLu accepts any of these and adds seekTo or
     * finished for SEEK and FINISHED.
     */
    public enum LU_EVENT_TITLE {
        STARTED("luStarted"),
        PAUSED("luPaused"),
        RESUMED("luResumed"),
        SEEK("luSeek"),
        FINISHED("luFinished"),
        ATTEMPTED("luAttempted");

        private final String name;

        LU_EVENT_TITLE(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Titles passed to eventHu; toString returns the stored text as it stands, including for SEEK.
     */
    public enum HU_EVENT_TITLE {
        STARTED("huStarted"),
        PAUSED("huPaused"),
        RESUMED("huResumed"),
        SEEK("luSeeked"),
        FINISHED("huFinished");

        private final String name;

        HU_EVENT_TITLE(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Has no toString override, so toString would give the constant name, such as FINISHED. The
     * sending methods instead build the title with one of the three prefix methods below.
     */
    public enum ASSMT_EVENT_TITLE {
        STARTED("Started"),
        PAUSED("Paused"),
        RESUMED("Resumed"),
        FINISHED("Finished"),
        ATTEMPTED("Attempted");

        private final String name;

        ASSMT_EVENT_TITLE(String name) {
            this.name = name;
        }

        /**
         * Prefix plus stored text: FINISHED gives assessmentFinished, and titleForSurvey and
         * titleForQues give surveyFinished and questionFinished.
         */
        public String titleForAssmt() {
            return "assessment" + name;
        }

        public String titleForSurvey() {
            return "survey" + name;
        }

        public String titleForQues() {
            return "question" + name;
        }
    }

    /**
     * eventForm takes its title as a String; toString yields this text, for example
     * errorOnFormSubmission for ERROR.
     */
    public enum FORM_EVENT_TITLE {
        LOADED("formLoaded"),
        FORM_DATA_SUBMIT("formDataSubmit"),
        SUBMIT("requestToFormSubmit"),
        SUBMITTED("formSubmittedSuccessfully"),
        ERROR("errorOnFormSubmission");
        private final String name;
        FORM_EVENT_TITLE(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Private, so only this class chooses a category; the toString text is the value that appears
     * under category in the envelope.
     */
    private enum EVENT_CATEGORY {
        CLICKED("clicked"),
        COMMUNICATION("communication"),
        PAGE_READY("pageReady"),
        LU_INTERACTION("luInteraction"),
        HU_INTERACTION("huInteraction"),
        ASSESSMENT_INTERACTION("assessmentInteraction"),
        SURVEY_INTERACTION("surveyInteraction"),
        FORM_INTERACTION("formInteraction"),
        ADMIN("admin");

        private final String name;

        EVENT_CATEGORY(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

}
