package com.pelnomex.messagingapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnomex.messagingapp.activities.GroupHomeActivity;

/**
 * Opens a group's home screen on the local broadcast "com.gurukul.messagingapp.OPEN_GROUP_HOME"
 * (registered by PelnomexApp). Broadcast extra: "PARAM_GROUP_DATA_JSON" (String, GroupModel JSON),
 * handed on as it is, with "PARAM_IS_FROM_FCM" = true.
 */
public class GroupHomeFcmReceiver extends BroadcastReceiver {

    public GroupHomeFcmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent groupHomeIntent = new Intent(context, GroupHomeActivity.class);
        groupHomeIntent.putExtra("PARAM_GROUP_DATA_JSON", intent.getStringExtra("PARAM_GROUP_DATA_JSON"));
        groupHomeIntent.putExtra("PARAM_IS_FROM_FCM", true);
        // The context here is the application's, so the start needs a task.
        groupHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(groupHomeIntent);
    }
}
