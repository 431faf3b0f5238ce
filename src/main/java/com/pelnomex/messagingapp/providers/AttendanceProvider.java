/*
 * Wraps the backend's attendance endpoints in Volley requests and sends every outcome to the one
 * listener passed to the constructor. Loading slots is a chain of two requests: loadSlots fetches
 * a group's slot ids, then loadSlotsMeta fetches metadata for those ids, and only that second step
 * reports success. loadAttendance turns the keys of the response into a list of present uids.
 * submitAttendance posts a new or updated record; after an update it reports the returned uids
 * through onLoadAttendanceSuccess instead of onSubmitAttendanceSuccess. Each request is queued
 * with PelnomexApp.addRequest, so the callbacks arrive asynchronously after the calling method has
 * returned.
 */
package com.pelnomex.messagingapp.providers;

import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.attendance.SlotMeta;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.UrlBuilder;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceProvider {

    private static final String RESP_STATUS_SUCCESS = "SUCCESS";
    private static final String JSON_KEY_STATUS = "status";
    private static final String JSON_KEY_DATA = "data";
    private static final String PARAM_GROUP_IDS = "groupIds";
    private static final String JSON_KEY_SLOTS = "slots";
    private static final String JSON_KEY_META = "meta";
    private static final String PARAM_N_IDS = "nids";
    private static final String PARAM_DATE_ID = "dateId";
    private static final String PARAM_GROUP_ID = "groupId";
    private static final String PARAM_SLOT_ID = "slotId";
    private static final String PARAM_PRESENT_USERS = "presentUsers";
    private static final String PARAM_ABSENT_USERS = "absentUsers";
    private static final String PARAM_CLIENT_TIME = "clientTime";

    /**
     * Each operation has a success and an error callback. Slot loading reports errors from either
     * of its two requests through onLoadSlotsError. The success callback for attendance is also
     * used by updates in submitAttendance.
     */
    public interface AttendanceApiResultListener {
        void onLoadSlotsSuccess(ArrayList<SlotMeta> slotMeta);

        void onLoadSlotsError(VolleyError volleyError);

        void onLoadAttendanceSuccess(ArrayList<String> uids);

        void onLoadAttendanceError(VolleyError volleyError);

        void onSubmitAttendanceSuccess();

        void onSubmitAttendanceError(VolleyError volleyError);
    }

    private AttendanceApiResultListener attendanceApiResultListener;

    /**
     * The listener is required because every callback in this class is invoked without a null
     * check.
     */
    public AttendanceProvider(@NonNull AttendanceApiResultListener attendanceApiResultListener) {
        this.attendanceApiResultListener = attendanceApiResultListener;
    }

    /**
     * Performs only the first step of slot loading; success is reported later by loadSlotsMeta.
     * The single group id is sent under the groupIds query parameter.
     */
    public void loadSlots(String groupId) {
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>(PARAM_GROUP_IDS, groupId));
        JsonObjectRequest slotsIdRequest = new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_SLOTS, params), new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray slotIdArray = null;
                try {
                    // Expects the response to be keyed by the group id, for example
                    // {"g1":{"slots":["s1","s2"]}} for groupId "g1". A missing key or array throws
                    // JSONException, which is reported as a slot error.
                    slotIdArray = response.getJSONObject(groupId).getJSONArray(JSON_KEY_SLOTS);
                    ArrayList<String> slots = new ArrayList<>();
                    for (int i = 0; i < slotIdArray.length(); i++) {
                        slots.add(slotIdArray.getString(i));
                    }
                    // Chains the metadata request with the collected ids. An empty slots array
                    // still sends the request, with nids set to an empty string.
                    loadSlotsMeta(slots);
                } catch (JSONException e) {
                    e.printStackTrace();
                    attendanceApiResultListener.onLoadSlotsError(new VolleyError(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                attendanceApiResultListener.onLoadSlotsError(error);
            }
        });
        PelnomexApp.addRequest(slotsIdRequest);
    }

    /**
     * slotIds is final because the response listener iterates over it later to pick entries out of
     * the reply.
     */
    private void loadSlotsMeta(final ArrayList<String> slotIds) {
        ArrayList<Pair<String, String>> queryParams = new ArrayList<>();
        // The ids are joined with commas, so ["s1","s2"] is sent as nids=s1,s2.
        queryParams.add(new Pair<>(PARAM_N_IDS, TextUtils.join(",", slotIds)));
        JsonObjectRequest slotsMetaRequest = new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_SLOTS_META, queryParams), new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ArrayList<SlotMeta> slotMetas = new ArrayList<>();
                        try {
                            // The output follows the order of slotIds, not the order of the
                            // response. An id that is missing from the reply or has no meta object
                            // throws, so the whole batch fails and no partial list is reported.
                            for (String slotId : slotIds) {
                                JSONObject metaJson = response.getJSONObject(slotId).getJSONObject(JSON_KEY_META);
                                // Builds one SlotMeta from each slot's meta object;
                                // SlotMeta.fromJson can throw JSONException, which fails the whole
                                // batch here.
                                SlotMeta slotMeta = SlotMeta.fromJson(metaJson);
                                slotMetas.add(slotMeta);
                            }
                            attendanceApiResultListener.onLoadSlotsSuccess(slotMetas);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            attendanceApiResultListener.onLoadSlotsError(new VolleyError(e));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                attendanceApiResultListener.onLoadSlotsError(error);
            }
        });
        PelnomexApp.addRequest(slotsMetaRequest);
    }

    /**
     * The date, group and slot ids are sent as query parameters to identify one attendance record.
     */
    public void loadAttendance(String dateId, String groupId, String slotId) {
        ArrayList<Pair<String, String>> queryParams = new ArrayList<>();
        queryParams.add(new Pair<>(PARAM_DATE_ID, dateId));
        queryParams.add(new Pair<>(PARAM_GROUP_ID, groupId));
        queryParams.add(new Pair<>(PARAM_SLOT_ID, slotId));

        JsonObjectRequest getAttendanceRequest = new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_ATTENDANCE, queryParams), new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ArrayList<String> presentUids = new ArrayList<>();
                // Every top-level key of the response is taken as a present uid and the values are
                // ignored, so an empty object yields an empty list.
                Iterator<String> iterator = response.keys();
                while (iterator.hasNext()) {
                    String uid = iterator.next();
                    presentUids.add(uid);
                }
                attendanceApiResultListener.onLoadAttendanceSuccess(presentUids);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                attendanceApiResultListener.onLoadAttendanceError(error);
            }
        });
        PelnomexApp.addRequest(getAttendanceRequest);
    }


    /**
     * isUpdate selects the endpoint, whether clientTime is sent, and which callback receives a
     * successful reply.
     */
    public void submitAttendance(final boolean isUpdate, String dateId, String groupId, String slotId, ArrayList<String> presentUsers, ArrayList<String> absentUsers) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put(PARAM_GROUP_ID, groupId);
            jsonBody.put(PARAM_DATE_ID, dateId);
            jsonBody.put(PARAM_SLOT_ID, slotId);
            // The uid lists become JSON arrays, for example ["u1","u2"].
            jsonBody.put(PARAM_PRESENT_USERS, new JSONArray(presentUsers));
            jsonBody.put(PARAM_ABSENT_USERS, new JSONArray(absentUsers));
            if (!isUpdate) {
                // Only a first-time submission carries a client timestamp; updates omit it.
                jsonBody.put(PARAM_CLIENT_TIME, PelnomexUtils.currentTimeStamp());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both endpoints use POST with the same JSON body.
        JsonObjectRequest submitAttendanceRequest = new JsonObjectRequest(Request.Method.POST, UrlBuilder.build(isUpdate ? UrlBuilder.Resource.UPDATE_ATTENDANCE : UrlBuilder.Resource.SUBMIT_ATTENDANCE),
                jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The status must equal "SUCCESS" exactly, because the comparison is
                    // case-sensitive. A reply without a status throws and is reported through
                    // onSubmitAttendanceError.
                    if (response.getString(JSON_KEY_STATUS).equals(RESP_STATUS_SUCCESS)) {
                        if (isUpdate) {
                            // After an update, the keys of the data object are passed as the
                            // refreshed list of uids, in the same form that loadAttendance
                            // produces.
                            ArrayList<String> uids = new ArrayList<>();
                            JSONObject attendanceData = response.getJSONObject(JSON_KEY_DATA);
                            Iterator<String> iterator = attendanceData.keys();
                            while (iterator.hasNext()) {
                                String uid = iterator.next();
                                uids.add(uid);
                            }
                            attendanceApiResultListener.onLoadAttendanceSuccess(uids);
                        } else {
                            attendanceApiResultListener.onSubmitAttendanceSuccess();
                        }
                    } else {
                        // A reply with any other status is reported as an error whose VolleyError
                        // has an empty message and no cause.
                        attendanceApiResultListener.onSubmitAttendanceError(new VolleyError(""));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    attendanceApiResultListener.onSubmitAttendanceError(new VolleyError(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                attendanceApiResultListener.onSubmitAttendanceError(error);
            }
        });
        PelnomexApp.addRequest(submitAttendanceRequest);
    }
}
