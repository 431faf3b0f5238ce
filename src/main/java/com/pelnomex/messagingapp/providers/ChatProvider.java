/*
 * Sends chat-related requests to the backend. It fetches per-message user info, uploads a message
 * attachment as a multipart form together with its JSON metadata, and posts milestone feedback.
 * Only the message-info request reports results, and it does so to an optional listener set
 * through a chainable setter. Upload and feedback responses are only logged. The current user id
 * and the selected group come from PelnomexApp state when each request is built.
 */
package com.pelnomex.messagingapp.providers;

import android.support.v4.util.Pair;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelnomex.messagingapp.activities.ChatActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.chat.ChatData;
import com.pelnomex.messagingapp.model.chat.ChatMsgUsersInfo;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.UrlBuilder;
import com.pelnomex.messagingapp.utils.network.MultipartRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatProvider {

    private static final String TAG = ChatProvider.class.getSimpleName();


    /**
     * These three form field names address the first file entry, which matches the length of 1
     * that uploadFile puts in the JSON.
     */
    private static final String FORM_DATA_NAME_FILE_ID = "files[0]['id']";
    private static final String FORM_DATA_NAME_FILE_TYPE = "files[0]['type']";
    private static final String FORM_DATA_NAME_FILE_FILE = "files[0]['file']";
    private static final String FORM_DATA_NAME_JSON = "json";
    private static final String JSON_KEY_GROUP_ID = "groupId";
    private static final String JSON_KEY_CHAT_ID = "chatId";
    private static final String JSON_KEY_USER_ID = "userId";
    private static final String JSON_KEY_FB_REF = "fbRef";
    private static final String JSON_KEY_LENGTH = "length";
    private static final String JSON_KEY_ATTACH_TYPE = "attachmentType";
    private static final String JSON_KEY_ATTACH_DATA = "attachData";
    private static final String JSON_KEY_MSG_TEXT = "messageText";
    /**
     * The listener is optional. Every callback checks it for null, so results are dropped when it
     * is not set.
     */
    private OnChatMsgUsersInfoResultListener onChatMsgUsersInfoResultListener;

    private static final String PARAM_NAME_MESSAGBE_ID = "messageIds";
    private static final String PARAM_NAME_GROUP_ID = "groupId";
    private static final String PARAM_NAME_SENDER_IDS = "senderIds";
    private static final String PARAM_NAME_MLS_ID = "mlsId";
    private static final String PARAM_NAME_TOPIC_STATUS = "topicStatus";
    private static final String PARAM_NAME_RATING = "rating";
    private static final String PARAM_NAME_UID = "uid";


    public interface OnChatMsgUsersInfoResultListener {
        void onChatMsgUsersInfoResultSuccess(ChatMsgUsersInfo chatMsgUsersInfo);

        void onChatMsgUsersInfoResultFailure(VolleyError volleyError);
    }

    /**
     * Returns this so the setter can be chained straight after construction.
     */
    public ChatProvider setOnChatMsgUsersInfoResultListener(OnChatMsgUsersInfoResultListener onChatMsgUsersInfoResultListener) {
        this.onChatMsgUsersInfoResultListener = onChatMsgUsersInfoResultListener;
        return this;
    }

    /**
     * The three values are sent as query parameters as given; senderIds is passed through as a
     * single string.
     */
    public void loadChatMsgInfo(String messageId, String groupId, String senderIds) {
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>(PARAM_NAME_MESSAGBE_ID, messageId));
        params.add(new Pair<>(PARAM_NAME_GROUP_ID, groupId));
        params.add(new Pair<>(PARAM_NAME_SENDER_IDS, senderIds));

        String finalUrl = UrlBuilder.build(UrlBuilder.Resource.LOAD_CHAT_MSG_INFO, params, null);
        JsonObjectRequest chatMsgInfoRequest = new JsonObjectRequest(Request.Method.GET, finalUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The response is expected to be keyed by the message id. A missing key or a
                    // fromJson failure is reported through the failure callback.
                    JSONObject msgInfoJson = response.getJSONObject(messageId);
                    ChatMsgUsersInfo chatMsgUsersInfo = ChatMsgUsersInfo.fromJson(msgInfoJson);
                    if (onChatMsgUsersInfoResultListener != null)
                        onChatMsgUsersInfoResultListener.onChatMsgUsersInfoResultSuccess(chatMsgUsersInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (onChatMsgUsersInfoResultListener != null)
                        onChatMsgUsersInfoResultListener.onChatMsgUsersInfoResultFailure(new VolleyError(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (onChatMsgUsersInfoResultListener != null)
                    onChatMsgUsersInfoResultListener.onChatMsgUsersInfoResultFailure(error);
            }
        });

        PelnomexApp.addRequest(chatMsgInfoRequest);
    }

    /**
     * For the YOUTUBE type only the json form field is sent; for every other type the file at path
     * is also attached. path is read only when Volley builds the request body.
     */
    public void uploadFile(final ChatActivity.ATTACHMENT_TYPE type, final String path, final String fbRef, final String groupId, final String chatId, final ChatData data, String messageText) {

        JSONArray attachArray = new JSONArray();
        try {
            // data.toJson() returns a string, which is parsed back into a JSONObject so it nests
            // as an object in attachData and not as a quoted string.
            attachArray.put(new JSONObject(data.toJson()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JSONObject reqParam = new JSONObject();
        try {
            reqParam.put(JSON_KEY_FB_REF, fbRef);
            reqParam.put(JSON_KEY_GROUP_ID, groupId);
            reqParam.put(JSON_KEY_USER_ID, PelnomexApp.userModel().getId());
            reqParam.put(JSON_KEY_CHAT_ID, chatId);
            // length is 1 because attachData holds exactly one entry.
            reqParam.put(JSON_KEY_LENGTH, 1);
            reqParam.put(JSON_KEY_ATTACH_DATA, attachArray);
            reqParam.put(JSON_KEY_ATTACH_TYPE, data.getSourceType().toString());
            // The message text is URL-encoded as UTF-8 before it goes into the JSON, so "a b" is
            // sent as "a+b".
            reqParam.put(JSON_KEY_MSG_TEXT, URLEncoder.encode(messageText, "UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST, UrlBuilder.build(UrlBuilder.Resource.UPLOAD_FILE), new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                String responseString;
                try {
                    // Decodes the body with the charset named in the response headers, and falls
                    // back to the platform default if that charset is unsupported.
                    responseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                } catch (UnsupportedEncodingException e) {
                    responseString = new String(response.data);
                }
                Log.d(TAG, "onResponse: " + responseString);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse: " + error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                if (type != ChatActivity.ATTACHMENT_TYPE.YOUTUBE) {
                    params.put(FORM_DATA_NAME_FILE_ID, "0");
                    params.put(FORM_DATA_NAME_FILE_TYPE, PelnomexUtils.getMIMEType(path));
                }
                params.put(FORM_DATA_NAME_JSON, reqParam.toString());

                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() throws AuthFailureError {
                Map<String, DataPart> params = new HashMap<>();
                if (type != ChatActivity.ATTACHMENT_TYPE.YOUTUBE) {
                    File file = new File(path);
                    String fileName = file.getName();
                    params.put(FORM_DATA_NAME_FILE_FILE, new DataPart(fileName, PelnomexUtils.readFileBytes(file), PelnomexUtils.getMIMEType(path)));
                }
                return params;
            }
        };
        // Sets a 20000 ms (20 second) initial timeout with Volley's default backoff multiplier,
        // suited to slow uploads.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        PelnomexApp.addRequest(multipartRequest);
    }

    /**
     * Posts feedback on a milestone. The feedback text is sent under topicStatus, and the uid and
     * group id come from app state. The outcome is only logged and is not passed to any caller.
     */
    public void insertMilestoneFeedback(String milestoneId, String feedback, int starRating) {
        JSONObject milestoneFeedbackJson = new JSONObject();
        try {
            milestoneFeedbackJson.put(PARAM_NAME_UID, PelnomexApp.userId());
            milestoneFeedbackJson.put(PARAM_NAME_MLS_ID, milestoneId);
            milestoneFeedbackJson.put(PARAM_NAME_TOPIC_STATUS, feedback);
            milestoneFeedbackJson.put(PARAM_NAME_RATING, starRating);
            // Requires a selected group to be present in PelnomexApp when this runs.
            milestoneFeedbackJson.put(PARAM_NAME_GROUP_ID, PelnomexApp.getSelectedGroupModel().getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest insertMilestoneFeedbackApiRequest = new JsonObjectRequest(Request.Method.POST, UrlBuilder.build(UrlBuilder.Resource.INSERT_MILESTONE_FEEDBACK), milestoneFeedbackJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Milestone Submit: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

        PelnomexApp.addRequest(insertMilestoneFeedbackApiRequest);
    }
}
