package com.pelnomex.messagingapp.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.ChatActivity;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

/**
 * Posts the notification of a new chat message on the local broadcast
 * "com.gurukul.messagingapp.OPEN_CHAT" (registered by PelnomexApp before any ChatActivity, so it
 * runs first; an open ChatActivity of the same chat then cancels it). Broadcast extras: "groupId",
 * "chatId" (String), "unreadCount" (int), and optionally "title" and "body" (String; the app name
 * and a default text are shown without them).
 * There is one notification per chat (id CHAT_NOTIFICATION_ID, tag generateNotifTag(groupId,
 * chatId)), so a newer message replaces it. Its tap opens ChatActivity on the notification path:
 * "groupId", "chatId", "unreadCount" and no PARAM_CHAT_TITLE.
 */
public class ChatFcmReceiver extends BroadcastReceiver {

    public ChatFcmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String groupId = intent.getStringExtra("groupId");
        String chatId = intent.getStringExtra("chatId");
        int unreadCount = intent.getIntExtra("unreadCount", 0);
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        String notifTag = PelnomexUtils.generateNotifTag(groupId, chatId);

        Intent chatIntent = new Intent(context, ChatActivity.class);
        chatIntent.putExtra("groupId", groupId);
        chatIntent.putExtra("chatId", chatId);
        chatIntent.putExtra("unreadCount", unreadCount);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // One request code per chat: pending intents that differ only in extras are the same
        // intent, so the notifications of two chats would otherwise open the same chat.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notifTag.hashCode(), chatIntent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PelnomexUtils.CHAT_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.picto_messages)
                .setContentTitle(TextUtils.isEmpty(title) ? context.getString(R.string.app_name) : title)
                .setContentText(TextUtils.isEmpty(body) ? context.getString(R.string.chat_notification_default_text) : body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManagerCompat.from(context).notify(notifTag, PelnomexUtils.CHAT_NOTIFICATION_ID, builder.build());
    }
}
