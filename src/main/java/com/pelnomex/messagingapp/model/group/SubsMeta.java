/*
 * Holds a user's subscription data parsed from JSON, with SerializedName mapping the server's
 * snake_case keys onto the fields. The registration date is moved to the start of its day on first
 * request and cached in userRegDate.
 */
package com.pelnomex.messagingapp.model.group;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class SubsMeta {

    @SerializedName("registration_date")
    private long regDate;

    @SerializedName("training_expiry_date")
    private long trainingExpiryDate;

    @SerializedName("req_training_hrs")
    private int reqTrainingHrs;

    private String id;

    private long userRegDate;

    private boolean isSubsExpire;

    public static SubsMeta fromJson(JSONObject data) {
        return fromJson(data.toString());
    }

    public static SubsMeta fromJson(String json) {
        return PelnomexApp.gson().fromJson(json, SubsMeta.class);
    }

    public int getReqTrainingMins() {
        // e.g. 5 required hours gives 300 minutes.
        return reqTrainingHrs * 60;
    }

    public long getRegDate() {
        // 0 marks the cache as empty; hour, minute and second are zeroed in the device's default
        // time zone.
        if (userRegDate == 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(regDate));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            userRegDate = calendar.getTimeInMillis();
        }

        return userRegDate;
    }

    public long getTrainingExpiryDate() {
        return trainingExpiryDate;
    }

    public boolean isSubsExpire() {
        return isSubsExpire;
    }

    public void setSubsExpire(boolean subsExpire) {
        isSubsExpire = subsExpire;
    }
}
