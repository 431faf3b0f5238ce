/*
 * Posts one usage event, given as a ready JSON string, to a given URL as a queued background job.
 * Each job needs network and is kept across restarts. All events share one group, so they are sent
 * one at a time. onRun builds a Volley POST and hands it to the app's event request path. A reply
 * with no server response queues a copy of the event.
 */
package com.pelnomex.messagingapp.utils.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.util.HashMap;
import java.util.Map;

public class SendUsageEventJob extends Job {

    private static final String TAG = SendUsageEventJob.class.getSimpleName();
    private static final int PRIORITY = 1;
    private static final String EVENT_GROUP = "EVENT_GROUP";
    private static final String HEADER_USER_AGENT = "user-agent";
    private static final String HEADER_X_FORWARDED_FOR = "X-FORWARDED-FOR";

    /**
     * Both values are carried with the persisted job and copied unchanged into any re-queued job.
     */
    String url;
    String eventData;

    public SendUsageEventJob(String url, String eventData) {
        super(new Params(PRIORITY).requireNetwork().persist().groupBy(EVENT_GROUP));
        this.url = url;
        this.eventData = eventData;
    }


    @Override
    public void onAdded() {
        Log.d(TAG, "onAdded: " + eventData);
    }

    @Override
    public void onRun() throws Throwable {
        Log.d(TAG, "onRun: ");
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A server reply of any content counts as done; it is only logged.
                Log.d(TAG, "onResponse: " + response + " - " + eventData);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error with no response (offline, timeout, lost connection) re-queues a new
                // copy, which waits for the network. A response from the server is its answer, so
                // a rejected event is not sent again.
                Log.e(TAG, "onErrorResponse: " + error.toString());
                Log.e(TAG, "Url: " + url);
                // Re-queue the event so it is sent again later
                if (error.networkResponse == null)
                    PelnomexApp.getInstance().getJobManager().addJobInBackground(new SendUsageEventJob(url, eventData));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put(HEADER_USER_AGENT, PelnomexUtils.getUserAgent());
                headers.put(HEADER_X_FORWARDED_FOR, PelnomexUtils.getUserIpAddress());
                return headers;
            }

            @Override
            public byte[] getBody() {
                // String.getBytes() with no argument encodes with the platform default charset.
                return eventData.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json;";
            }
        };

        // Returns once the request is queued, so the job ends before the server answers.
        PelnomexApp.addEventRequest(request);
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        Log.d(TAG, "onCancel: ");
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        Log.d(TAG, "shouldReRunOnThrowable: ");
        // A throw while the request is being built cancels the job; only the error listener above
        // sends the event again.
        return RetryConstraint.CANCEL;
    }
}
