/*
 * Stores one boolean per group id in a private preferences file, written with apply and read with
 * true as the fallback.
 */
package com.pelnomex.messagingapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the les plan autoplay choice per group. A group never set has autoplay on.
 */
public class AutoPlayStatusManager {

    private static final String PREFS_NAME = "autoplay_status";
    private static final boolean DEFAULT_STATUS = true;

    private AutoPlayStatusManager() {
    }

    public static void updateStatus(Context context, String groupId, boolean isEnabled) {
        // apply writes to disk later, but getStatus sees the new value at once because the
        // in-memory preferences change first.
        getPreferences(context).edit().putBoolean(groupId, isEnabled).apply();
    }

    public static boolean getStatus(Context context, String groupId) {
        return getPreferences(context).getBoolean(groupId, DEFAULT_STATUS);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
