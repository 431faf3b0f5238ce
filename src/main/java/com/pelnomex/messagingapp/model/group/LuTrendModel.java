/*
 * Carries view counts, time spent and viewer ids for one learning item, read from and written to
 * JSON with the app's Gson. The @Exclude marks keep the helper methods out of Firebase's object
 * mapping.
 */
package com.pelnomex.messagingapp.model.group;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.Exclude;

import java.util.ArrayList;

import org.json.JSONObject;

public class LuTrendModel {

    private int member_views, admin_views, admin_unique_views, member_unique_views,admin_timespent;
    private long member_timespent, total_timespent;
    private ArrayList<String> seen_by;


    @Exclude
    public static LuTrendModel fromJson(JSONObject jsonObject) {
        return fromJson(jsonObject.toString());
    }

    @Exclude
    public static LuTrendModel fromJson(String json) {
        return PelnomexApp.gson().fromJson(json, LuTrendModel.class);
    }

    public int getAdmin_timespent() {
        return admin_timespent;
    }



    public int getAdmin_unique_views() { return admin_unique_views; }

    public int getAdmin_views() { return admin_views; }

    public int getMember_unique_views() { return member_unique_views; }

    public int getMember_views() { return member_views; }

    public long getMember_timespent() {
        return member_timespent;
    }

    public long getTotal_timespent() {
        return total_timespent;
    }

    public ArrayList<String> getSeen_by() {
        // Creates and stores an empty list when none was parsed, so callers never get null and
        // their additions to it are kept.
        if (seen_by == null)
            seen_by = new ArrayList<>();
        return seen_by;
    }

    @Exclude
    public String toJson() {
        return PelnomexApp.gson().toJson(this);
    }

    @Exclude
    public String getAvgTimeSpent() {
        // Zero views or zero time gives "0" and avoids dividing by zero; otherwise integer
        // division is used, e.g. 1000 over 3 views passes 333.
        if (member_views == 0 || member_timespent == 0)
            return "0";
        return PelnomexUtils.getTimeString(member_timespent/member_views);
    }
}
