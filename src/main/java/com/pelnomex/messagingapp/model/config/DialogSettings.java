/*
 * Holds dialog switches for the inactivity alert, the focus-out alert and multiple-device access,
 * with defaults true, false and true. It also holds an inactivity interval kept as a string of
 * minutes that defaults to "15". The minute and second getters parse that string. When it is empty
 * or holds a non-digit character, they first overwrite it with "15".
 */
package com.pelnomex.messagingapp.model.config;

import android.text.TextUtils;

public class DialogSettings {
    /**
     * Starts at 1; only the Long-key constructor and setKey change it.
     */
    private Long key = 1L;
    /**Defines whether to show the Inactivity Dialog to the user or not.*/
    private boolean showWSInactivityAlert = true;

    /**
     * Defaults to true, so access from several devices is allowed unless configured otherwise.
     */
    private boolean multipleDeviceAccessPermission = true;

    /**Inactivity time interval in minutes. **/
    private String wsInactivityTimeInterval = "15";


    /**Defines whether to show a Focus out Dialog to the user or not.*/
    private boolean showWSFocousoutAlert = false;

    public DialogSettings() {
    }

    public DialogSettings(int key,boolean showWSInactivityAlert, boolean showWSFocousoutAlert, boolean multipleDeviceAccessPermission, String wsInactivityTimeInterval) {
        this.showWSInactivityAlert = showWSInactivityAlert;
        this.showWSFocousoutAlert = showWSFocousoutAlert;
        this.multipleDeviceAccessPermission = multipleDeviceAccessPermission;
        this.wsInactivityTimeInterval = wsInactivityTimeInterval;
    }

    public DialogSettings(Long key,boolean showWSInactivityAlert, boolean showWSFocousoutAlert, boolean multipleDeviceAccessPermission, String wsInactivityTimeInterval) {
        this.key = key;
        this.showWSInactivityAlert = showWSInactivityAlert;
        this.showWSFocousoutAlert = showWSFocousoutAlert;
        this.multipleDeviceAccessPermission = multipleDeviceAccessPermission;
        this.wsInactivityTimeInterval = wsInactivityTimeInterval;
    }

    /** Converts the user configured and retrieved minute value to seconds.*/
    public int getWsInactivityTimeIntervalInSecs() {
        // Derived from the minute value, for example "20" gives 20 * 60 = 1200 seconds.
        return getWsInactivityTimeIntervalInMins() * 60;
    }

    public int getWsInactivityTimeIntervalInMins() {
        // Fall back to the 15 minute default when the value is missing or not numeric
        if (TextUtils.isEmpty(wsInactivityTimeInterval) || !TextUtils.isDigitsOnly(wsInactivityTimeInterval))
            wsInactivityTimeInterval = "15";
        // A sign or space fails isDigitsOnly and so falls back to 15. A digit string above the int
        // range, such as "9999999999", still makes parseInt throw NumberFormatException. The
        // fallback writes to the field, so later reads of the raw string see "15".
        return Integer.parseInt(wsInactivityTimeInterval);
    }

    public boolean getShowWSInactivityAlert() {
        return showWSInactivityAlert;
    }

    public void setShowWSInactivityAlert(boolean showWSInactivityAlert) {
        this.showWSInactivityAlert = showWSInactivityAlert;
    }

    public boolean getShowWSFocousoutAlert() {
        return showWSFocousoutAlert;
    }

    public void setShowWSFocousoutAlert(boolean showWSFocousoutAlert) {
        this.showWSFocousoutAlert = showWSFocousoutAlert;
    }
    public boolean getMultipleDeviceAccessPermission() {
        return multipleDeviceAccessPermission;
    }

    public void setMultipleDeviceAccessPermission(boolean multipleDeviceAccessPermission) {
        this.multipleDeviceAccessPermission = multipleDeviceAccessPermission;
    }

    /**
     * Returns the raw string, which may be non-numeric until one of the minute or second getters
     * has replaced it.
     */
    public String getWsInactivityTimeInterval() {
        return wsInactivityTimeInterval;
    }

    public void setWsInactivityTimeInterval(String wsInactivityTimeInterval) {
        this.wsInactivityTimeInterval = wsInactivityTimeInterval;
    }

    public Long getKey() {
        return key;
    }

    public void setKey(Long key) {
        this.key = key;
    }
}
