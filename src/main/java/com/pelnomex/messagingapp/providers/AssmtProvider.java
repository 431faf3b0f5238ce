/*
 * Wraps the server calls for assessments and surveys: loading a definition together with its
 * questions, reading and saving a member's attempt, reading a single question attempt, and
 * requesting a redirection URL. Each call builds query parameters or a JSON body that includes the
 * current user id, enqueues a Volley request on PelnomexApp, and reports back through one of four
 * listener interfaces. Instances come from newInstance factories, each of which sets at most one
 * of the result listener or the URL listener; the other stays null and its callbacks are skipped.
 * The id being loaded is kept in assmtId because the shared response listener uses it to find the
 * assessment object in the reply. One instance should therefore run one load at a time.
 */
package com.pelnomex.messagingapp.providers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.assessment.AssmtModel;
import com.pelnomex.messagingapp.model.assessment.MemberAssmtInfo;
import com.pelnomex.messagingapp.model.assessment.MemberQuesInfo;
import com.pelnomex.messagingapp.model.assessment.QuesMeta;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.UrlBuilder;
import com.pelnomex.messagingapp.utils.network.GsonRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AssmtProvider {
    private static final String TAG = AssmtProvider.class.getSimpleName();
    /**
     * The public keys are the names used both in the body of persistAttempt and in the redirection
     * request.
     */
    public static final String PARAM_ASSESSMENT_INFO = "assessmentInfo";
    public static final String PARAM_QUESTION_ATTEMPT = "questionAttempt";
    private static final String PARAM_ENTITY_IDS = "entityIds";
    private static final String PARAM_ASSMT_ID = "asmId";
    private static final String PARAM_QUES_ID = "quesId";
    private static final String PARAM_USER_ID = "userId";
    private static final String PARAM_META = "meta";
    private static final String JSON_KEY_URL = "url";
    private static final String JSON_KEY_ATTEMPT = "attempt";
    private static final String PARAM_TIMESTAMP = "ts";
    private static final String PARAM_DEVICE_TYPE = "deviceType";
    private static final String PARAM_SIGNED_KEY = "signedKey";
    private static final String PARAM_VIEW = "view";
    private static final String PARAM_TEAM_ID = "teamId";
    private static final String PARAM_GROUP_ID = "groupId";
    public static final String PARAM_ORIGIN = "origin";
    public static final String PARAM_MSG_ID = "messageId";
    public static final String PARAM_CHAT_ID = "chatId";
    public static final String PARAM_CHAT_TYPE = "chatType";
    private static final String VALUE_VIEW_ASSMT = "assessment";
    private static final String VALUE_ORIGIN_CHAT = "chat";
    private static final String VALUE_ORIGIN_RESOURCE = "resource";
    /**
     * The result listener also receives failures from loadAssmtMemberInfo, which has no error
     * callback of its own.
     */
    private AssmtResultListener assmtResultListener;
    private AssmtGenerateUrlListener assmtGenerateUrlListener;
    /**
     * Written by the load calls and by loadAssmtMemberInfo, and read later, at response time, by
     * the listener field.
     */
    private String assmtId;

    private AssmtProvider() {
    }

    public static AssmtProvider newInstance() {
        return new AssmtProvider();
    }

    public static AssmtProvider newInstance(AssmtResultListener assmtResultListener) {
        AssmtProvider assmtProvider = new AssmtProvider();
        assmtProvider.setAssmtResultListener(assmtResultListener);
        return assmtProvider;
    }

    /**
     * An instance built this way has no result listener. Load requests made on it therefore report
     * neither success nor failure.
     */
    public static AssmtProvider newInstance(AssmtGenerateUrlListener assmtGenerateUrlListener) {
        AssmtProvider assmtProvider = new AssmtProvider();
        assmtProvider.setAssmtGenerateUrlListener(assmtGenerateUrlListener);
        return assmtProvider;
    }

    private void setAssmtResultListener(AssmtResultListener assmtResultListener) {
        this.assmtResultListener = assmtResultListener;
    }

    private void setAssmtGenerateUrlListener(AssmtGenerateUrlListener assmtGenerateUrlListener) {
        this.assmtGenerateUrlListener = assmtGenerateUrlListener;
    }

    /**
     * loadAssessment and loadSurvey differ only in the server resource they request.
     */
    public void loadAssessment(String assessmentId) {
        sendLoadAssmtRequest(assessmentId, true);
    }

    public void loadSurvey(String surveyId) {
        sendLoadAssmtRequest(surveyId, false);
    }

    /**
     * Also sets assmtId. An empty attempt object reaches the listener as null (no attempt yet); an
     * attempt that is missing or unparsable, and any network error, go to the result listener.
     */
    public void loadAssmtMemberInfo(String assmtId, AssmtMemberInfoListener assmtMemberInfoListener) {
        if (PelnomexUtils.isOnline()) {
            // This overwrites the same assmtId that a pending assessment load is waiting to use.
            this.assmtId = assmtId;
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<String, String>(PARAM_ASSMT_ID, assmtId));
            params.add(new Pair<String, String>(PARAM_USER_ID, PelnomexApp.userId()));
            String url = UrlBuilder.build(UrlBuilder.Resource.LOAD_ASSESSMENT_INFO, params, null);
            PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // getJSONObject throws when the key is missing or is not an object, which
                        // sends control to the catch block.
                        JSONObject attemptObj = response.getJSONObject(JSON_KEY_ATTEMPT);
                        MemberAssmtInfo info = null;
                        if (attemptObj.length() > 0) {
                            info = MemberAssmtInfo.fromJson(attemptObj);
                        }

                        if (assmtMemberInfoListener != null) {
                            assmtMemberInfoListener.onAssmtMemberInfoSuccess(info);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (assmtResultListener != null) {
                            assmtResultListener.onAssmtResultError(new VolleyError(e));
                        }
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (assmtResultListener != null) {
                        assmtResultListener.onAssmtResultError(error);
                    }
                }
            }));
        } else {
            // Being offline is reported as a VolleyError with a fixed message. The member-info
            // listener is not called in this case.
            if (assmtResultListener != null) {
                assmtResultListener.onAssmtResultError(new VolleyError("Device Offline"));
            }
        }
    }

    /**
     * Fire-and-forget: there is no callback, and nothing is sent while offline. If both objects
     * are null, an empty JSON body is posted.
     */
    public void persistAttempt(String assmtId, @Nullable MemberAssmtInfo memberAssmtInfo, @Nullable MemberQuesInfo memberQuesInfo) {
        if (PelnomexUtils.isOnline()) {
            JSONObject param = new JSONObject();
            try {
                if (memberAssmtInfo != null) {
                    // toJson returns a string, which is parsed again here so that it nests as an
                    // object rather than as an escaped string. If parsing throws, the keys that
                    // come after it are left out and the request is still sent.
                    param.put(PARAM_ASSESSMENT_INFO, new JSONObject(memberAssmtInfo.toJson()));
                }
                if (memberQuesInfo != null) {
                    param.put(PARAM_QUESTION_ATTEMPT, new JSONObject(memberQuesInfo.toJson()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<String, String>(PARAM_ASSMT_ID, assmtId));
            params.add(new Pair<String, String>(PARAM_USER_ID, PelnomexApp.userId()));

            String url = UrlBuilder.build(UrlBuilder.Resource.PERSIST_ATTEMPT, params, null);

            // The full request body is logged at error level each time this method runs.
            Log.e(TAG, "Param: " + param.toString());

            PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.POST, url, param, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e(TAG, "PersistAttempt: " + response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            }));
        }
    }

    /**
     * The reply is parsed by Gson into MemberQuesInfo. Being offline, a network error and a failed
     * request all reach the listener as null, so null alone does not say which of these happened.
     */
    public void getQuestionAttempt(String assmtId, String questionId, final QuestMemberInfoListener memberInfoListener) {
        if (PelnomexUtils.isOnline()) {
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<String, String>(PARAM_ASSMT_ID, assmtId));
            params.add(new Pair<String, String>(PARAM_QUES_ID, questionId));
            params.add(new Pair<String, String>(PARAM_USER_ID, PelnomexApp.userId()));
            String url = UrlBuilder.build(UrlBuilder.Resource.GET_QUESTION_ATTEMPT, params, null);
            PelnomexApp.addRequest(new GsonRequest<MemberQuesInfo>(Request.Method.GET, url, null, MemberQuesInfo.class, new Response.Listener<MemberQuesInfo>() {
                @Override
                public void onResponse(MemberQuesInfo response) {
                    if (memberInfoListener != null) {
                        memberInfoListener.onQuestMemberInfoResult(response);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    if (memberInfoListener != null) {
                        memberInfoListener.onQuestMemberInfoResult(null);
                    }
                }
            }));
        } else {
            if (memberInfoListener != null) {
                memberInfoListener.onQuestMemberInfoResult(null);
            }
        }
    }

    /**
     * Unlike the other calls, this one has no online check, so while offline the failure surfaces
     * through the Volley error path instead.
     */
    public void getAssmtRedirectionUrl(@NonNull String assmtId, boolean fromChat, @Nullable String chatId, @Nullable String messageId, @Nullable String chatType) {
        JSONObject param = new JSONObject();
        try {
            param.put(PARAM_USER_ID, PelnomexApp.userId());
            // The same ts value is sent and passed to getSignedKey, so the signed key is always
            // derived from the exact timestamp in the body.
            long ts = PelnomexUtils.currentTimeStampPlus4Hours();
            param.put(PARAM_TIMESTAMP, ts);
            param.put(PARAM_DEVICE_TYPE, 2);
            param.put(PARAM_SIGNED_KEY, PelnomexUtils.getSignedKey(ts));
            param.put(PARAM_VIEW, VALUE_VIEW_ASSMT);
            // The team id is optional and is only added when a team is selected, whereas a
            // selected group model is required because its id is read without a check.
            if (PelnomexApp.getSelectedTeamModel() != null) {
                param.put(PARAM_TEAM_ID, PelnomexApp.getSelectedTeamModel().getId());
            }
            param.put(PARAM_GROUP_ID, PelnomexApp.getSelectedGroupModel().getId());
            param.put(PARAM_ASSMT_ID, assmtId);
            param.put(PARAM_ORIGIN, fromChat ? VALUE_ORIGIN_CHAT : VALUE_ORIGIN_RESOURCE);
            // With org.json, putting a null value removes the key, so a null chat id, message id
            // or chat type is simply left out of the body.
            if (fromChat) {
                param.put(PARAM_CHAT_ID, chatId);
                param.put(PARAM_MSG_ID, messageId);
                param.put(PARAM_CHAT_TYPE, chatType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = UrlBuilder.build(UrlBuilder.Resource.GET_ASSMT_REDIRECTION_URL);
        PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.POST, url, param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (assmtGenerateUrlListener != null) {
                    try {
                        // If the reply has no "url" string, the exception is only printed, and the
                        // listener receives neither its success nor its error callback.
                        assmtGenerateUrlListener.onAssmtGenerateUrlSuccess(response.getString(JSON_KEY_URL));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (assmtGenerateUrlListener != null) {
                    assmtGenerateUrlListener.onAssmtGenerateUrlError(error);
                }
            }
        }));
    }

    /**
     * The same id is sent as entityIds and kept in assmtId so the shared listener can locate the
     * matching object in the reply.
     */
    private void sendLoadAssmtRequest(String id, boolean assessment) {
        if (PelnomexUtils.isOnline()) {
            this.assmtId = id;
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>(PARAM_ENTITY_IDS, id));
            String url = UrlBuilder.build(assessment ? UrlBuilder.Resource.LOAD_ASSESSMENT : UrlBuilder.Resource.LOAD_SURVEY, params, null);
            // The listener fields are shared by every load made on this instance.
            PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener));
        } else {
            if (assmtResultListener != null) {
                assmtResultListener.onAssmtResultError(new VolleyError("Device Offline"));
            }
        }
    }

    /**
     * The reply is a map keyed by id. The assessment sits under assmtId, and each child id is a
     * top-level key whose "meta" object becomes a QuesMeta. Questions are added in the order of
     * getChildren(). If any key is missing, the whole parse stops and the result listener is not
     * called.
     */
    private Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject assmtObj = response.getJSONObject(assmtId);
                AssmtModel assessmentModel = AssmtModel.fromJson(assmtObj);
                String[] quesIds = assessmentModel.getChildren();
                for (String quesId : quesIds) {
                    JSONObject quesObj = response.getJSONObject(quesId);
                    JSONObject quesMetaObj = quesObj.getJSONObject(PARAM_META);
                    QuesMeta quesMeta = QuesMeta.fromJson(quesMetaObj);
                    assessmentModel.addQuestion(quesMeta);
                }
                if (assmtResultListener != null) {
                    assmtResultListener.onAssmtResultSuccess(assessmentModel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Network failures from assessment and survey loads are passed to the result listener
     * unchanged.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (assmtResultListener != null) {
                assmtResultListener.onAssmtResultError(error);
            }
        }
    };

    public interface AssmtResultListener {
        void onAssmtResultSuccess(AssmtModel assmtModel);

        void onAssmtResultError(VolleyError error);
    }

    public interface AssmtGenerateUrlListener {
        void onAssmtGenerateUrlSuccess(String url);

        void onAssmtGenerateUrlError(VolleyError error);
    }

    /**
     * Receives null when the server reports an empty attempt object.
     */
    public interface AssmtMemberInfoListener {
        void onAssmtMemberInfoSuccess(MemberAssmtInfo memberAssmtInfo);
    }

    public interface QuestMemberInfoListener {
        void onQuestMemberInfoResult(MemberQuesInfo memberQuesInfo);
    }
}
