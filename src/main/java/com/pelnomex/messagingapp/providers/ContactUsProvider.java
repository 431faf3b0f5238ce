/*
 * Posts a contact-us form to the backend and reports the outcome to an optional listener. The form
 * holds name, email, mobile, comment and a fixed app tag. The query counts as saved only when the
 * reply's status equals "success" in any letter case. Any other status, a missing status, or a
 * network error goes to onSaveContactUsFailed.
 */
package com.pelnomex.messagingapp.providers;

import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.utils.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsProvider {

    private static final String TAG = "AppConfigProvider";
    private static final String RES_JSON_VALUE_SUCCESS = "success";
    private static final String RES_JSON_KEY_STATUS = "status";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_EMAIL = "email";
    private static final String PARAM_MOBILE = "mobile";
    private static final String PARAM_COMMENT = "comment";
    private static final String PARAM_APP = "app";

    /**
     * Nullable so callers can send a query without listening for the result; every callback is
     * guarded by a null check.
     */
    @Nullable
    SaveContactUsListener saveContactUsListener;

    public ContactUsProvider(@Nullable SaveContactUsListener saveContactUsListener) {
        this.saveContactUsListener = saveContactUsListener;
    }

    public void saveContactUsQuery(String name, String email, String mobile, String comment) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put(PARAM_NAME, name);
            jsonBody.put(PARAM_EMAIL, email);
            jsonBody.put(PARAM_MOBILE, mobile);
            jsonBody.put(PARAM_COMMENT, comment);
            // A fixed app identifier is sent with every query.
            jsonBody.put(PARAM_APP, "androidUserApp");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, UrlBuilder.build(UrlBuilder.Resource.PERSIST_USER_QUERY), jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String status = response.getString(RES_JSON_KEY_STATUS);
                    // equalsIgnoreCase makes "SUCCESS" and "Success" count as well.
                    if (status.equalsIgnoreCase(RES_JSON_VALUE_SUCCESS)) {
                        if (saveContactUsListener != null)
                            saveContactUsListener.onSaveContactUsSuccess();
                    } else {
                        if (saveContactUsListener != null)
                            saveContactUsListener.onSaveContactUsFailed(new VolleyError());
                    }

                } catch (JSONException e) {
                    // A missing or non-string status ends up here, and the failure callback then
                    // receives the JSONException as its cause.
                    e.printStackTrace();
                    if (saveContactUsListener != null)
                        saveContactUsListener.onSaveContactUsFailed(new VolleyError(e));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (saveContactUsListener != null)
                    saveContactUsListener.onSaveContactUsFailed(error);
            }
        });

        PelnomexApp.addRequest(objectRequest);
    }

    /**
     * Receives the outcome of saveContactUsQuery; exactly one of the two methods is called for
     * each request.
     */
    public interface SaveContactUsListener {
        void onSaveContactUsSuccess();

        void onSaveContactUsFailed(VolleyError volleyError);
    }
}
