/*
 * Slot record decoded from JSON with the app's Gson instance, adding trainer, date, start and end
 * time and batch ids to the Meta base fields. Its getters reshape stored values for display, and
 * toString joins the formatted start and end times.
 */
package com.pelnomex.messagingapp.model.attendance;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.base.Meta;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SlotMeta extends Meta {
    /**
     * Shared 12-hour clock pattern with AM/PM marker in the default locale; DateFormat.format
     * takes the long fields as epoch milliseconds.
     */
    private final static SimpleDateFormat DATE_FORMATTER_TIME = new SimpleDateFormat("hh:mm aa", Locale.getDefault());

    public String trainerId;
    public String dateId;
    public long startTime;
    public long endTime;
    public List<String> batchIds = null;

    public static SlotMeta fromJson(JSONObject jsonObject) {
        // Turns the JSONObject into text first, so both overloads map through the same Gson call.
        return fromJson(jsonObject.toString());
    }

    static public SlotMeta fromJson(String json) {
        return PelnomexApp.gson().fromJson(json, SlotMeta.class);
    }

    public String getTrainerId() {
        return trainerId;
    }

    public String getDateId() {
        // Strips every hyphen, so a stored value such as a-b-c comes back as abc.
        return this.dateId.replace("-","");
    }

    public String getStartTime() {
        return DATE_FORMATTER_TIME.format(startTime);
    }

    public String getEndTime() {
        return DATE_FORMATTER_TIME.format(endTime);
    }

    public List<String> getBatchIds() {
        return batchIds;
    }

    @Override
    public String toString() {
        return getStartTime() + " - " + getEndTime();
    }

}
