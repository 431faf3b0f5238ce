package com.pelnomex.messagingapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnomex.messagingapp.activities.HomeActivity;

/**
 * Opens the home screen on the local broadcast "com.gurukul.messagingapp.OPEN_HOME" (registered by
 * PelnomexApp). The broadcast needs no extras.
 */
public class HomeFcmReceiver extends BroadcastReceiver {

    public HomeFcmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent homeIntent = new Intent(context, HomeActivity.class);
        // The context here is the application's, so the start needs a task. CLEAR_TOP reopens an
        // existing home screen instead of stacking a second one.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(homeIntent);
    }
}
