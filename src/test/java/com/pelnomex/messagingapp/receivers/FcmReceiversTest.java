/*
 * Sends PelnomexApp's local OPEN_* broadcasts and checks their effect through Robolectric shadows.
 * The checked effect is either a posted notification whose content intent opens ChatActivity, or
 * an activity started directly. There is no backend here, and tearDown clears the process state
 * after each test.
 */
package com.pelnomex.messagingapp.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnomex.messagingapp.TestSupport;
import com.pelnomex.messagingapp.activities.ChatActivity;
import com.pelnomex.messagingapp.activities.GroupHomeActivity;
import com.pelnomex.messagingapp.activities.HomeActivity;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local broadcasts PelnomexApp listens for open their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmReceiversTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.clearProcessState();
    }

    private static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        // LocalBroadcastManager delivers through a handler on the main looper, so the looper is
        // idled so that receivers have run before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chatBroadcastPostsANotificationThatOpensTheChat() {
        // The broadcast carries the group id, chat id and unread count that the notification's
        // intent must pass on.
        broadcast(new Intent("com.gurukul.messagingapp.OPEN_CHAT").putExtra("groupId", "grp21")
                .putExtra("chatId", "ch_grp21").putExtra("unreadCount", 3));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the same tag and id the app posts with: the tag is
        // built from the group and chat ids, and the id is CHAT_NOTIFICATION_ID.
        Notification notification = shadowOf(manager).getNotification(
                PelnomexUtils.generateNotifTag("grp21", "ch_grp21"), PelnomexUtils.CHAT_NOTIFICATION_ID);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("ch_grp21", opens.getStringExtra("chatId"));
        assertEquals(3, opens.getIntExtra("unreadCount", 0));
        // No chat title is sent in the broadcast, and the intent carries no PARAM_CHAT_TITLE
        // extra.
        assertFalse(opens.hasExtra("PARAM_CHAT_TITLE"));
    }

    @Test
    public void homeAndGroupHomeBroadcastsOpenTheirScreens() {
        broadcast(new Intent("com.gurukul.messagingapp.OPEN_GROUP_HOME").putExtra("PARAM_GROUP_DATA_JSON", "{\"meta\":{}}"));
        // getNextStartedActivity removes each started intent as it returns it. The HomeActivity
        // check below therefore sees only what OPEN_HOME started.
        Intent groupHome = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GroupHomeActivity.class.getName(), groupHome.getComponent().getClassName());
        assertEquals("{\"meta\":{}}", groupHome.getStringExtra("PARAM_GROUP_DATA_JSON"));
        // The group-home intent carries PARAM_IS_FROM_FCM as true, and the JSON is passed on
        // unchanged.
        assertTrue(groupHome.getBooleanExtra("PARAM_IS_FROM_FCM", false));

        broadcast(new Intent("com.gurukul.messagingapp.OPEN_HOME"));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
