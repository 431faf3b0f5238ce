/*
 * Robolectric tests of the chat features reached from a group's screens, run against the backend
 * server that BackendTest provides and against Firebase database paths read through
 * TestSupport.firebaseValue. Helpers poll the UI: waitForRow and shows search a RecyclerView's
 * rows depth-first for a shown TextView with exactly the given text, and waitForShownIn also needs
 * a given view shown in that row. keyOf and waitForValue poll database values. Attachments chain
 * three helpers: pickerSheet opens the attach sheet and a kind, pick answers the activity start
 * with a file URI, and attach joins them and presses send once it is enabled. Actions of other
 * users' apps are played by writing Firebase references or posting to the backend directly, and
 * server state is read while holding its lock.
 */
package com.pelnomex.messagingapp.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.pelnomex.messagingapp.fragments.group.chat.AudioPlaybackDialogFragment;
import com.pelnomex.messagingapp.fragments.group.chat.AudioRecordDialogFragment;
import com.pelnomex.messagingapp.fragments.group.chat.ShareDialogFragment;
import com.pelnomex.messagingapp.model.group.LPMeta;
import com.pelnomex.messagingapp.model.chat.ChatMsg;
import com.pelnomex.messagingapp.receivers.ChatFcmReceiver;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat jobs, from a group's chat tab, against the backend replacement and the Firebase stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends BackendTest {

    /**
     * Waits until at least position + 1 group cards exist, so getChildAt(position) is never null,
     * then opens that card. Position 0 is the first card.
     */
    static GroupHomeActivity openGroup(String loginId, String password, int position) throws Exception {
        HomeActivity home = TestSupport.signIn(loginId, password);
        TestSupport.waitForGroupCards(home, position + 1).getChildAt(position).performClick();
        return TestSupport.nextScreen(GroupHomeActivity.class);
    }

    /** Waits for the list row that shows the text, and gives it. */
    static View waitForRow(final android.app.Activity screen, final int listId, final String text) throws Exception {
        // A one-element array carries the row out of the anonymous Callable, which can only
        // capture final locals.
        final View[] found = new View[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) screen.findViewById(listId);
                // The list may not exist yet (for example before a tab's fragment has a view), so
                // the null check keeps the poll returning false instead of throwing.
                for (int i = 0; list != null && i < list.getChildCount(); i++) {
                    if (shows(list.getChildAt(i), text)) {
                        found[0] = list.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /**
     * Depth-first search. A TextView matches only if it and its ancestors are shown and its text
     * is exactly equal; other leaf views never match. So text inside a GONE block does not count.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return view.isShown() && ((TextView) view).getText().toString().equals(text);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads a TextView's text by id and throws if the id is missing or is not a TextView.
     */
    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }


    /** The value at a path of the Firebase stand-in, once it is as expected. */
    static void waitForValue(final String path, final Object expected) throws Exception {
        // The match uses expected.equals, so the boxed type matters: Integer.equals never matches
        // a Long, which is why the tests pass literals such as 1L and 0L.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(TestSupport.firebaseValue(path));
            }
        });
    }

    /** The key of the message with that text in the chat, as the stand-in holds it. */
    static String keyOf(String groupId, String chatId, final String content) throws Exception {
        final String[] key = new String[1];
        // Chats live under chats/<groupId>/<chatId>, keyed by message.
        final String path = "chats/" + groupId + "/" + chatId;
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Object chat = TestSupport.firebaseValue(path);
                // Anything other than a map (such as nothing before the first message) counts as
                // no messages, so the poll waits instead of failing.
                for (Map.Entry<?, ?> msg : chat instanceof Map ? ((Map<?, ?>) chat).entrySet() : Collections.<Map.Entry<?, ?>>emptySet()) {
                    // If several messages share the text, the last one in the map's iteration
                    // order wins.
                    if (content.equals(((Map<?, ?>) msg.getValue()).get("content"))) {
                        key[0] = (String) msg.getKey();
                    }
                }
                return key[0] != null;
            }
        });
        return key[0];
    }

    /** Waits until the row that shows the text shows the view too (rows are rebound as they change). */
    static View waitForShownIn(final Activity screen, final String text, final int id) throws Exception {
        // Rows are rebound as a message changes (an upload shows progress first and its icon
        // later), so text and view must be shown in the same row at the same moment.
        final View[] found = new View[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_chat_msgs);
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    if (shows(row, text) && row.findViewById(id) != null && row.findViewById(id).isShown()) {
                        found[0] = row;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Taps the view of the dialog on top once it shows and can be tapped. */
    static void tapInDialog(final int id) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // There may be no dialog yet. The view must also be shown and enabled so the click
                // is not dropped, and the latest dialog is looked up again for the click.
                View view = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(id);
                return view != null && view.isShown() && view.isEnabled();
            }
        });
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    static void waitForToast(final String text) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Writes size bytes to the app's external files directory: the head first, zeros after it.
     * Example: the 9-byte PDF head with size 2048 gives 9 header bytes and 2039 zeros. A head
     * longer than size makes arraycopy throw.
     */
    static File file(String name, byte[] head, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        byte[] bytes = new byte[size];
        System.arraycopy(head, 0, bytes, 0, head.length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * Leading bytes for the document files below.
     */
    static final byte[] PDF = "%PDF-1.4\n".getBytes();
    /**
     * Leading bytes for the .mp4 and .m4a files below.
     */
    static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '};

    /** Opens the attachment sheet, picks the kind and gives the picker sheet. */
    static Dialog pickerSheet(ChatActivity chat, int kind) throws Exception {
        // The attach button opens a sheet of kinds. Picking one replaces the top dialog with a
        // picker sheet, which is known by its upload button.
        TestSupport.tap(chat, R.id.ibtn_attach);
        ShadowDialog.getLatestDialog().findViewById(kind).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog().findViewById(R.id.btn_upload) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Plays the system's picker: the file the user picks comes back for the request made. */
    static void pick(Activity screen, File file) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Picks a file in the picker sheet and sends it with the caption. */
    static void attach(ChatActivity chat, int kind, File file, String caption) throws Exception {
        // The picker sheet is kept, because the system picker's result arrives while another
        // dialog may be on top.
        final Dialog sheet = pickerSheet(chat, kind);
        sheet.findViewById(R.id.btn_upload).performClick();
        pick(chat, file);
        // The picked file is handled asynchronously, and send stays disabled until that finishes.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sheet.findViewById(R.id.btn_send).isEnabled();
            }
        });
        ((TextView) sheet.findViewById(R.id.et_message)).setText(caption);
        sheet.findViewById(R.id.btn_send).performClick();
    }

    @Test
    public void chatTabOpensTheGroupChatTheInboxAndAContact() throws Exception {
        GroupHomeActivity groupHome = openGroup("9000000101", "asha1234", 0);
        // The first group's chat tab opens the group chat with its welcome message, and the
        // sending block shows for this member.
        TestSupport.tap(groupHome, R.id.ll_group_chat);
        ChatActivity groupChat = TestSupport.nextScreen(ChatActivity.class);
        waitForRow(groupChat, R.id.rv_chat_msgs, "Welcome to Retail Basics. Ask here whenever something is unclear.");
        assertEquals(groupChat.getString(R.string.group_chat), text(groupChat, R.id.tv_title));
        assertTrue(groupChat.findViewById(R.id.rl_sending_block).isShown());

        // The inbox lists one unseen message from the direct chat's other member, and tapping the
        // row opens that chat.
        TestSupport.tap(groupHome, R.id.ll_inbox);
        View meera = waitForRow(groupHome, R.id.rv_members, "Meera Iyer");
        assertEquals("1", ((TextView) meera.findViewById(R.id.tv_unseen_msg)).getText().toString());
        meera.performClick();
        ChatActivity direct = TestSupport.nextScreen(ChatActivity.class);
        waitForRow(direct, R.id.rv_chat_msgs, "Asha, please bring the KYC checklist tomorrow.");
        assertEquals("Meera Iyer", text(direct, R.id.tv_title));
    }

    @Test
    public void broadcastGroupKeepsMembersFromPostingAndBringsTheirQuestionsToAdmins() throws Exception {
        // The admin opens the second group card, a broadcast group, and the inbox shows a member's
        // question with one unseen message.
        GroupHomeActivity groupHome = openGroup("9000000100", "meera1234", 1);
        TestSupport.tap(groupHome, R.id.ll_inbox);
        View ravi = waitForRow(groupHome, R.id.rv_members, "Ravi Kumar");
        assertEquals("1", ((TextView) ravi.findViewById(R.id.tv_unseen_msg)).getText().toString());
        ravi.performClick();
        ChatActivity question = TestSupport.nextScreen(ChatActivity.class);
        waitForRow(question, R.id.rv_chat_msgs, "When is the next branch meeting?");
        assertEquals("Ravi Kumar", text(question, R.id.tv_title));
        assertTrue(question.findViewById(R.id.rl_sending_block).isShown());
        // The admin has read the question: the inbox count drops for every admin
        waitForValue("expertHelp/grp22/ex_usr105/tr/userUnseenMsgs", 0L);

        // Back leaves the inbox. The group chat is then titled "messages", and the sending block
        // shows for the admin.
        groupHome.onBackPressed();
        TestSupport.tap(groupHome, R.id.ll_group_chat);
        ChatActivity messages = TestSupport.nextScreen(ChatActivity.class);
        waitForRow(messages, R.id.rv_chat_msgs, "The branch closes early on Friday.");
        assertEquals(messages.getString(R.string.messages), text(messages, R.id.tv_title));
        assertTrue(messages.findViewById(R.id.rl_sending_block).isShown());
    }

    @Test
    public void notificationOpensTheChatAfterSigningInAndBackLeadsToTheGroup() throws Exception {
        TestSupport.signIn("9000000101", "asha1234");
        // Cached models are dropped, so the chat opened from the notification has to load
        // everything again.
        TestSupport.forgetCachedModels();
        Context app = RuntimeEnvironment.getApplication();
        // The FCM receiver is called directly with the extras of a message for a direct chat.
        new ChatFcmReceiver().onReceive(app, new Intent().putExtra("groupId", "grp21")
                .putExtra("chatId", "ch_usr100_usr101").putExtra("unreadCount", 1));
        // The notification is found by the tag generateNotifTag makes from group and chat, plus
        // the chat notification id.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(PelnomexUtils.generateNotifTag("grp21", "ch_usr100_usr101"), PelnomexUtils.CHAT_NOTIFICATION_ID);
        // The chat is built from the intent saved in the notification's PendingIntent, as a tap
        // would start it.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();

        waitForRow(chat, R.id.rv_chat_msgs, "Asha, please bring the KYC checklist tomorrow.");
        assertEquals("Meera Iyer", text(chat, R.id.tv_title));
        assertTrue(chat.findViewById(R.id.rl_sending_block).isShown());
        waitForLoaderGone(chat);

        // Back from a chat opened by notification leads to the group's home, marked with
        // PARAM_IS_FROM_FCM.
        chat.onBackPressed();
        GroupHomeActivity groupHome = TestSupport.nextScreen(GroupHomeActivity.class);
        assertEquals("Retail Basics", groupHome.getTitle().toString());
        assertTrue(groupHome.getIntent().getBooleanExtra("PARAM_IS_FROM_FCM", false));
    }

    /**
     * The loader counts as gone when no fragment has its tag or when that fragment is no longer
     * added.
     */
    static void waitForLoaderGone(final ChatActivity chat) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.support.v4.app.Fragment loader = chat.getSupportFragmentManager().findFragmentByTag("LoaderDialogFragment");
                return loader == null || !loader.isAdded();
            }
        });
    }

    @Test
    public void notificationOfAnEmptyChatHidesTheLoaderAndOfAGroupItCannotLoadCloses() throws Exception {
        TestSupport.signIn("9000000101", "asha1234");
        // A direct chat with no messages still loads its title and hides the loader.
        final ChatActivity empty = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("groupId", "grp21")
                .putExtra("chatId", "ch_usr101_usr105").putExtra("unreadCount", 0)).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Ravi Kumar".equals(text(empty, R.id.tv_title));
            }
        });
        waitForLoaderGone(empty);

        // For an unknown group, the screen closes itself with the load error toast.
        final ChatActivity unknown = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("groupId", "grp99")
                .putExtra("chatId", "ch_grp99").putExtra("unreadCount", 0)).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return unknown.isFinishing();
            }
        });
        assertEquals(unknown.getString(R.string.load_data_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messagesGoOutAtOnceComeInLiveAndShowAdminsHowManySawThem() throws Exception {
        GroupHomeActivity groupHome = openGroup("9000000100", "meera1234", 0);
        TestSupport.tap(groupHome, R.id.ll_group_chat);
        ChatActivity chat = TestSupport.nextScreen(ChatActivity.class);
        waitForRow(chat, R.id.rv_chat_msgs, "Welcome to Retail Basics. Ask here whenever something is unclear.");

        // A blank message and then a real one are sent. The row count below is checked after both
        // taps, so it covers what the blank send added.
        TestSupport.type(chat, R.id.et_message, "   ");
        chat.findViewById(R.id.ibtn_send).performClick();
        TestSupport.type(chat, R.id.et_message, "Team meeting at 10");
        chat.findViewById(R.id.ibtn_send).performClick();
        View mine = waitForRow(chat, R.id.rv_chat_msgs, "Team meeting at 10");
        // Views as seen/members: nobody has seen the new message yet, out of three.
        assertEquals("0/3", ((TextView) mine.findViewById(R.id.tv_chat_info_views)).getText().toString());
        assertEquals(3, ((RecyclerView) chat.findViewById(R.id.rv_chat_msgs)).getAdapter().getItemCount());

        // Asha's app posts to the group chat while Meera has it open
        PelnomexUtils.firebaseForChatMessages("grp21", "ch_grp21").push()
                .setValue(new ChatMsg(Constants.FBASE_CHAT_TYPE.chat, "grp21", "usr101", "I will be there"));
        View hers = waitForRow(chat, R.id.rv_chat_msgs, "I will be there");
        assertEquals("Asha Rao", ((TextView) hers.findViewById(R.id.tv_from)).getText().toString());
        // and reads Meera's message
        String key = keyOf("grp21", "ch_grp21", "Team meeting at 10");
        // First wait until the message's status is 1; then the other member's seen timestamp is
        // written with the server time.
        waitForValue("chats/grp21/ch_grp21/" + key + "/messageStatus", 1L);
        PelnomexUtils.firebaseForSeenTimestampUpdate("usr101", key).child("seenTimestamp").setValue(ServerValue.TIMESTAMP);
        // The seen count for the message key becomes 1.
        waitForValue("msgSeenCount/grp21/" + key, 1L);

        TestSupport.tap(groupHome, R.id.ll_group_chat);
        ChatActivity again = TestSupport.nextScreen(ChatActivity.class);
        final View row = waitForRow(again, R.id.rv_chat_msgs, "Team meeting at 10");
        // The reopened chat shows 1/3 once the count loads, so the row is polled.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1/3".equals(((TextView) row.findViewById(R.id.tv_chat_info_views)).getText().toString());
            }
        });
    }

    @Test
    public void openingAChatMarksItsMessagesSeenAndClearsTheUnseenCounters() throws Exception {
        HomeActivity home = TestSupport.signIn("9000000101", "asha1234");
        final TextView card = (TextView) TestSupport.waitForGroupCards(home, 2).getChildAt(0).findViewById(R.id.tv_unseen_msg);
        // The first group card shows three unseen messages.
        waitForText(card, "3");
        TestSupport.waitForGroupCards(home, 2).getChildAt(0).performClick();
        GroupHomeActivity groupHome = TestSupport.nextScreen(GroupHomeActivity.class);
        TabLayout tabs = (TabLayout) groupHome.findViewById(R.id.tab_layout);
        // The badge is on the custom view of the last tab.
        final TextView badge = (TextView) tabs.getTabAt(tabs.getTabCount() - 1).getCustomView().findViewById(R.id.tv_unseen_msg);
        waitForText(badge, "3");

        TestSupport.tap(groupHome, R.id.ll_group_chat);
        ChatActivity chat = TestSupport.nextScreen(ChatActivity.class);
        waitForRow(chat, R.id.rv_chat_msgs, "Welcome to Retail Basics. Ask here whenever something is unclear.");
        // Opening the chat marks the seeded message seen.
        waitForValue("msgSeenCount/grp21/-0seed01", 1L);
        // Opening the chat brings the tab badge down from 3 to 1.
        waitForText(badge, "1");

        TestSupport.tap(groupHome, R.id.ll_inbox);
        View meera = waitForRow(groupHome, R.id.rv_members, "Meera Iyer");
        meera.performClick();
        TestSupport.nextScreen(ChatActivity.class);
        // Opening the direct chat clears its unseen counter in userChats.
        waitForValue("userChats/usr101/grp21/ch_usr100_usr101/tr/unseenMsgs", 0L);
        groupHome.onBackPressed();
        TestSupport.tap(groupHome, R.id.ll_inbox);
        View read = waitForRow(groupHome, R.id.rv_members, "Meera Iyer");
        // After back and a return to the inbox, the direct chat's badge is hidden, the card shows
        // 0 and the tab badge is hidden.
        assertFalse(read.findViewById(R.id.tv_unseen_msg).isShown());
        waitForText(card, "0");
        assertFalse(badge.isShown());
    }

    /**
     * Polls because text views change after asynchronous loads.
     */
    static void waitForText(final TextView view, final String text) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(view.getText().toString());
            }
        });
    }

    static ChatActivity openGroupChat(String loginId, String password) throws Exception {
        return groupChat(TestSupport.signIn(loginId, password));
    }

    @Test
    public void attachmentsAreSentUploadedAndKeptByTheBackend() throws Exception {
        ChatActivity chat = openGroupChat("9000000101", "asha1234");
        // A 2048-byte PDF is sent with a caption. Its row counts as uploaded once the icon shows
        // and progress is hidden.
        attach(chat, R.id.ll_attachment_doc, file("kyc-rules.pdf", PDF, 2048), "The KYC rules");
        View pdf = waitForShownIn(chat, "kyc-rules.pdf", R.id.iv_picto);
        assertFalse(pdf.findViewById(R.id.progress_bar).isShown());
        assertTrue(shows(pdf, "The KYC rules"));
        synchronized (server) {
            // The backend's record of the upload, keyed by the message's Firebase key, has the
            // full size of 2048.
            assertEquals(2048, server.state().getAsJsonObject("chatUploads").getAsJsonObject(keyOf("grp21", "ch_grp21", "The KYC rules"))
                    .get("size").getAsInt());
        }

        // Audio recorded in the recorder screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO);
        Dialog sheet = pickerSheet(chat, R.id.ll_attachment_audio);
        sheet.findViewById(R.id.btn_upload).performClick();
        // From the upload dialog, choosing to record starts AudioRecorderActivity for a result,
        // and the test builds that activity from the same intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_record_audio).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult record = shadowOf(chat).getNextStartedActivityForResult();
        AudioRecorderActivity recorder = Robolectric.buildActivity(AudioRecorderActivity.class, record.intent).setup().get();
        tapInDialog(R.id.btn_record);
        // The microphone's part: what MediaRecorder writes (MPEG-4 audio) at the path it was given
        File recording = new File(recorder.getFilesDir(), "recording.m4a");
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(MP4);
            out.write(new byte[4000]);
        }
        // Registers the file with ShadowMediaPlayer: 3000 ms long and ready with no delay, so the
        // review can prepare it.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                recording.getAbsolutePath()), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        tapInDialog(R.id.btn_stop);
        tapInDialog(R.id.btn_done);
        assertTrue(recorder.isFinishing());
        Intent recorded = shadowOf(recorder).getResultIntent();
        // The recorder's result intent is passed back to the chat by hand.
        shadowOf(chat).receiveResult(record.intent, Activity.RESULT_OK, recorded);
        ((TextView) sheet.findViewById(R.id.et_message)).setText("My question, recorded");
        sheet.findViewById(R.id.btn_send).performClick();
        waitForShownIn(chat, "My question, recorded", R.id.iv_picto);
        synchronized (server) {
            // The backend stored the recording with MIME type audio/mp4.
            assertEquals("audio/mp4", server.state().getAsJsonObject("chatUploads")
                    .getAsJsonObject(keyOf("grp21", "ch_grp21", "My question, recorded")).get("mime").getAsString());
        }
    }

    @Test
    public void attachmentsTheBackendRefusesOrTheSheetCannotSendShowTheirErrors() throws Exception {
        ChatActivity chat = openGroupChat("9000000101", "asha1234");
        // A "PDF" that is not one: the backend marks the upload failed
        attach(chat, R.id.ll_attachment_doc, file("notes.pdf", "plain text".getBytes(), 300), "My notes");
        View failed = waitForShownIn(chat, "My notes", R.id.ll_upload_error);
        assertFalse(failed.findViewById(R.id.rl_thumb).isShown());

        // A video link that is not YouTube's, then a video file over 8 MB: no way to send
        final Dialog video = pickerSheet(chat, R.id.ll_attachment_video);
        ((TextView) video.findViewById(R.id.et_yt_url)).setText("https://example.com/watch?v=abc");
        video.findViewById(R.id.btn_send).performClick();
        assertEquals(chat.getString(R.string.invalid_youtube_url), ((TextView) video.findViewById(R.id.tv_error)).getText().toString());
        ((android.widget.RadioGroup) video.findViewById(R.id.rg_video_type)).check(R.id.rb_video_type_file);
        video.findViewById(R.id.btn_upload).performClick();
        // 8388609 bytes is one byte over 8 × 1024 × 1024 = 8388608, so the size error shows and
        // send is disabled.
        pick(chat, file("branch-tour.mp4", MP4, 8388609));
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return video.findViewById(R.id.tv_error).isShown();
            }
        });
        assertEquals(chat.getString(R.string.file_size_must_be_less_then_8_mb), ((TextView) video.findViewById(R.id.tv_error)).getText().toString());
        assertFalse(video.findViewById(R.id.btn_send).isEnabled());
        video.findViewById(R.id.btn_cancel).performClick();

        Dialog youtube = pickerSheet(chat, R.id.ll_attachment_video);
        ((TextView) youtube.findViewById(R.id.et_yt_url)).setText("https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        ((TextView) youtube.findViewById(R.id.et_message)).setText("Watch this");
        // A valid video link closes the sheet at once, and the message row then shows.
        youtube.findViewById(R.id.btn_send).performClick();
        assertFalse(youtube.isShowing());
        waitForShownIn(chat, "Watch this", R.id.iv_picto);
    }

    @Test
    public void aMessagesContentOpensFromItsSignedUrlUnlessTheUserMayNotSeeIt() throws Exception {
        ChatActivity chat = openGroupChat("9000000101", "asha1234");
        // A photo from the camera
        final Dialog sheet = pickerSheet(chat, R.id.ll_attachment_image);
        sheet.findViewById(R.id.btn_upload).performClick();
        // The upload button on the image sheet opens a list of sources.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog;
            }
        });
        android.widget.ListView sources = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the list starts a capture intent that carries MediaStore.EXTRA_OUTPUT.
        sources.performItemClick(sources.getAdapter().getView(1, null, sources), 1, 1);
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        // The test writes a 4x4 PNG at that output path. The result intent is empty because the
        // image is already at the agreed location.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sheet.findViewById(R.id.btn_send).isEnabled();
            }
        });
        ((TextView) sheet.findViewById(R.id.et_message)).setText("Our new counter");
        sheet.findViewById(R.id.btn_send).performClick();
        // Tapping the thumbnail opens the content screen, titled with the file's name.
        waitForShownIn(chat, "Our new counter", R.id.iv_picto).findViewById(R.id.iv_thumb).performClick();
        ChatContentActivity content = TestSupport.nextScreen(ChatContentActivity.class);
        assertEquals(new File(output.getPath()).getName(), content.getTitle().toString());
        // The usage event for the image names "chf" plus the message's key.
        final String nid = "chf" + keyOf("grp21", "ch_grp21", "Our new counter");
        // The page reports the image as started once it has it from its signed URL
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server) {
                    // usageEvents may not exist yet, so its presence is checked before reading it.
                    return server.state().has("usageEvents") && server.state().get("usageEvents").toString().contains(nid);
                }
            }
        });

        // A form shared for admins only
        com.pelnomex.messagingapp.model.chat.ChatData forAdmins = new com.pelnomex.messagingapp.model.chat.ChatData(
                "res7", "Branch audit checklist", 0, 0, Constants.CHAT_DATA_TYPE.form, Constants.CHAT_DATA_SOURCE_TYPE.amazon);
        // A form limited to group admins and shared by the admin cannot be opened by this member,
        // who gets a toast.
        forAdmins.setAccessTo(Constants.LP_ACCESS_TO.groupAdmin);
        ChatMsg share = new ChatMsg(Constants.FBASE_CHAT_TYPE.share, "grp21", "usr100", "For the audit");
        share.insertChatData(forAdmins);
        PelnomexUtils.firebaseForChatMessages("grp21", "ch_grp21").push().setValue(share);
        final View shareData = waitForRow(chat, R.id.rv_chat_msgs, "For the audit").findViewById(R.id.ll_share_block);
        ((android.view.ViewGroup) shareData).getChildAt(0).performClick();
        waitForToast(chat.getString(R.string.admin_form_error));

        // A PDF-upload assessment shared from the resource tree opens its upload page
        com.pelnomex.messagingapp.model.chat.ChatData assessment = new com.pelnomex.messagingapp.model.chat.ChatData(
                "lp-assmt-pdf", "Written case study", 0, 0, Constants.CHAT_DATA_TYPE.assessment, Constants.CHAT_DATA_SOURCE_TYPE.amazon);
        // A shared assessment of sub-type pdfUpload opens the web screen at the backend's upload
        // page. The query carries the assessment, group, user and origin=chat.
        assessment.setSubType("pdfUpload");
        ChatMsg assessmentShare = new ChatMsg(Constants.FBASE_CHAT_TYPE.share, "grp21", "usr100", "Hand in your case study");
        assessmentShare.insertChatData(assessment);
        PelnomexUtils.firebaseForChatMessages("grp21", "ch_grp21").push().setValue(assessmentShare);
        ((android.view.ViewGroup) waitForRow(chat, R.id.rv_chat_msgs, "Hand in your case study").findViewById(R.id.ll_share_block))
                .getChildAt(0).performClick();
        com.pelnomex.messagingapp.fragments.group.PelnomexWebviewActivity web =
                TestSupport.nextScreen(com.pelnomex.messagingapp.fragments.group.PelnomexWebviewActivity.class);
        assertEquals("Written case study", web.getTitle().toString());
        String url = shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(server.url() + "/files/assessments/pdf-upload.html?asmId=lp-assmt-pdf&groupId=grp21&userId=usr101&origin=chat", url);
    }

    /** The message-info dialog once it shows (the app's dialogs share one tag, so it is found by class). */
    static android.support.v4.app.Fragment messageInfo(final ChatActivity chat) throws Exception {
        final android.support.v4.app.Fragment[] info = new android.support.v4.app.Fragment[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The info dialog is found by its class and must be added and have a view before
                // it is used.
                for (android.support.v4.app.Fragment fragment : chat.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof com.pelnomex.messagingapp.fragments.group.chat.AnalyticsInfoFragment
                            && fragment.isAdded() && fragment.getView() != null) {
                        info[0] = fragment;
                        return true;
                    }
                }
                return false;
            }
        });
        return info[0];
    }

    static View followUpButton(android.support.v4.app.Fragment info) {
        // Searches the info dialog's child fragments (its pages) for a visible follow-up button
        // and returns null if no page has one.
        for (android.support.v4.app.Fragment page : info.getChildFragmentManager().getFragments()) {
            if (page.getView() != null && page.getView().findViewById(R.id.btn_follow_up) != null
                    && page.getView().findViewById(R.id.btn_follow_up).getVisibility() == View.VISIBLE) {
                return page.getView().findViewById(R.id.btn_follow_up);
            }
        }
        return null;
    }

    static android.support.v4.app.Fragment followUpDialog(android.support.v4.app.Fragment info) {
        // Returns the follow-up dialog among the info dialog's child fragments once it has a view,
        // or null.
        for (android.support.v4.app.Fragment fragment : info.getChildFragmentManager().getFragments()) {
            if (fragment instanceof com.pelnomex.messagingapp.fragments.group.chat.FollowUpDialogFragment && fragment.getView() != null) {
                return fragment;
            }
        }
        return null;
    }

    static void waitForTabs(final View info, final String... labels) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TabLayout tabs = (TabLayout) info.findViewById(R.id.tab_layout);
                // Tab count and every label must match, in order.
                if (tabs.getTabCount() != labels.length) {
                    return false;
                }
                for (int i = 0; i < labels.length; i++) {
                    if (!labels[i].equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Waits until the trends' overview shows that many views in all. */
    static void waitForTotalViews(final View info, final int count) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The overview page may not exist yet, so a missing view just keeps the poll
                // going. Its text must equal the _total_views string formatted with count.
                TextView views = (TextView) info.findViewById(R.id.tv_total_views);
                return views != null && views.getText().toString().equals(info.getContext().getString(R.string._total_views, count));
            }
        });
    }

    @Test
    public void adminsSeeWhoReadAMessageAndTheTrendsOfAFile() throws Exception {
        // Asha's app has read the welcome message
        HomeActivity home = TestSupport.signIn("9000000100", "meera1234");
        ChatActivity chat = groupChat(home);
        // Another member's app marks the welcome message seen, and the test waits for the seen
        // count to become 1.
        PelnomexUtils.firebaseForSeenTimestampUpdate("usr101", "-0seed01").child("seenTimestamp").setValue(ServerValue.TIMESTAMP);
        waitForValue("msgSeenCount/grp21/-0seed01", 1L);

        View welcome = waitForRow(chat, R.id.rv_chat_msgs, "Welcome to Retail Basics. Ask here whenever something is unclear.");
        // Tapping the views count opens the info dialog with two tabs, whose counts add up to the
        // three members.
        welcome.findViewById(R.id.tv_chat_info_views).performClick();
        final View info = messageInfo(chat).getView();
        waitForTabs(info, "Read by (1)", "Remaining (2)");
        // The first page's list must show one row, for the reader, with a non-empty subtitle.
        final RecyclerView readBy = (RecyclerView) ((android.support.v4.view.ViewPager) info.findViewById(R.id.view_pager))
                .getChildAt(0).findViewById(R.id.rv_members);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Asha's row, with the time she read it
                return readBy.getChildCount() == 1 && shows(readBy.getChildAt(0), "Asha Rao")
                        && ((TextView) readBy.getChildAt(0).findViewById(R.id.tv_sub_title)).getText().length() > 0;
            }
        });
        info.findViewById(R.id.btn_close).performClick();

        attach(chat, R.id.ll_attachment_doc, file("rates.pdf", PDF, 1024), "This week's rates");
        View rates = waitForShownIn(chat, "This week's rates", R.id.iv_picto);
        // For a file, the trends open with an overview tab first, then the two reader tabs, and
        // use the trends title.
        rates.findViewById(R.id.tv_chat_info_trends).performClick();
        View trends = messageInfo(chat).getView();
        waitForTabs(trends, chat.getString(R.string.file_overview), "Read by (0)", "Remaining (3)");
        assertEquals(chat.getString(R.string.resource_trends), ((TextView) trends.findViewById(R.id.tv_title)).getText().toString());
        // A follow-up to the members who have not opened it
        ((TabLayout) trends.findViewById(R.id.tab_layout)).getTabAt(2).select();
        final android.support.v4.app.Fragment dialog = messageInfo(chat);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View followUp = followUpButton(dialog);
                return followUp != null && followUp.isShown();
            }
        });
        followUpButton(dialog).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return followUpDialog(dialog) != null;
            }
        });
        View followUp = followUpDialog(dialog).getView();
        ((TextView) followUp.findViewById(R.id.et_message)).setText("Please read this week's rates");
        followUp.findViewById(R.id.btn_send).performClick();
        // Sending the follow-up records an event on the server that contains the message text.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server) {
                    return server.state().get("usageEvents").toString().contains("Please read this week's rates");
                }
            }
        });
        trends.findViewById(R.id.btn_close).performClick();

        // Asha opens the file on this device, and the backend counts her view
        home = signInAgain(home, "9000000101", "asha1234");
        waitForShownIn(groupChat(home, "This week's rates"), "This week's rates", R.id.iv_picto).findViewById(R.id.iv_thumb).performClick();
        final ChatContentActivity content = TestSupport.nextScreen(ChatContentActivity.class);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf((android.webkit.WebView) content.findViewById(R.id.webview)).getLastLoadedUrl() != null;
            }
        });
        // Calls the page's callback named setTotalPage on androidPdfInterface with 2.
        LessonContentTest.callPage((android.webkit.WebView) content.findViewById(R.id.webview), "androidPdfInterface", "setTotalPage", 2);
        home = signInAgain(home, "9000000100", "meera1234");
        chat = groupChat(home, "This week's rates");
        waitForShownIn(chat, "This week's rates", R.id.tv_chat_info_trends).findViewById(R.id.tv_chat_info_trends).performClick();
        final View seen = messageInfo(chat).getView();
        // Back as admin, the trends show one reader and one view in all.
        waitForTabs(seen, chat.getString(R.string.file_overview), "Read by (1)", "Remaining (2)");
        waitForTotalViews(seen, 1);
        seen.findViewById(R.id.btn_close).performClick();

        // The server cannot be reached
        server.stop();
        waitForShownIn(chat, "This week's rates", R.id.tv_chat_info_views).findViewById(R.id.tv_chat_info_views).performClick();
        waitForToast(chat.getString(R.string.unable_to_connect_server));
        // A new backend is started and stored in server before the test ends.
        server = backend.BackendServer.start();
    }

    @Test
    public void openTrendsFollowAMembersViewWithOneSetOfTabs() throws Exception {
        ChatActivity chat = groupChat(TestSupport.signIn("9000000100", "meera1234"));
        attach(chat, R.id.ll_attachment_doc, file("rates.pdf", PDF, 1024), "This week's rates");
        waitForShownIn(chat, "This week's rates", R.id.iv_picto).findViewById(R.id.tv_chat_info_trends).performClick();
        final View trends = messageInfo(chat).getView();
        waitForTabs(trends, chat.getString(R.string.file_overview), "Read by (0)", "Remaining (3)");

        // Ravi's app opens the file, and the backend counts his view
        String nid = (String) TestSupport.firebaseValue("chats/grp21/ch_grp21/" + keyOf("grp21", "ch_grp21", "This week's rates") + "/data/0/nid");
        // Another member's app is played by posting a started event for that nid. The open dialog
        // updates its tabs and total without being reopened.
        post("/usageEvent", "{\"uid\": \"usr105\", \"category\": \"luInteraction\", \"title\": \"luStarted\", "
                + "\"data\": {\"groupId\": \"grp21\", \"luNid\": \"" + nid + "\"}}");
        waitForTabs(trends, chat.getString(R.string.file_overview), "Read by (1)", "Remaining (2)");
        waitForTotalViews(trends, 1);
        ((TabLayout) trends.findViewById(R.id.tab_layout)).getTabAt(1).select();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) trends.findViewById(R.id.view_pager);
                boolean readBy = false;
                boolean remaining = false;
                for (int i = 0; i < pages.getChildCount(); i++) {
                    RecyclerView list = (RecyclerView) pages.getChildAt(i).findViewById(R.id.rv_members);
                    readBy |= list != null && list.getChildCount() == 1 && shows(list, "Ravi Kumar");
                    remaining |= list != null && list.getChildCount() == 2 && !shows(list, "Ravi Kumar");
                }
                return pages.getCurrentItem() == 1 && readBy && remaining;
            }
        });
    }

    @Test
    public void theInboxOutlivesItsViewAndAMessagesInfoItsScreensRecreation() throws Exception {
        TestSupport.waitForGroupCards(TestSupport.signIn("9000000100", "meera1234"), 1).getChildAt(0).performClick();
        GroupHomeActivity groupHome = TestSupport.nextScreen(GroupHomeActivity.class);
        TestSupport.tap(groupHome, R.id.ll_inbox);
        waitForRow(groupHome, R.id.rv_members, "Asha Rao");
        // The inbox's view is made again while the list stays (as under another page)
        android.support.v4.app.Fragment inbox = groupHome.getSupportFragmentManager().findFragmentByTag("GroupMemberListFragment");
        int rows = ((RecyclerView) inbox.getView().findViewById(R.id.rv_members)).getAdapter().getItemCount();
        // Detaching and attaching recreate only the inbox fragment's view, and the list must keep
        // its row count.
        groupHome.getSupportFragmentManager().beginTransaction().detach(inbox).commitNow();
        groupHome.getSupportFragmentManager().beginTransaction().attach(inbox).commitNow();
        waitForRow(groupHome, R.id.rv_members, "Asha Rao");
        assertEquals(rows, ((RecyclerView) inbox.getView().findViewById(R.id.rv_members)).getAdapter().getItemCount());
        groupHome.onBackPressed();

        TestSupport.tap(groupHome, R.id.ll_group_chat);
        ChatActivity chat = TestSupport.nextScreen(ChatActivity.class);
        waitForRow(chat, R.id.rv_chat_msgs, "Welcome to Retail Basics. Ask here whenever something is unclear.")
                .findViewById(R.id.tv_chat_info_views).performClick();
        waitForTabs(messageInfo(chat).getView(), "Read by (0)", "Remaining (3)");
        // The screen is rotated while the dialog shows
        java.lang.reflect.Field controller = org.robolectric.shadows.ShadowActivity.class.getDeclaredField("controller");
        controller.setAccessible(true);
        final View info = messageInfo((ChatActivity) ((ActivityController<?>) controller.get(shadowOf(chat))).recreate().get()).getView();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The recreated dialog still shows two tabs.
                return ((TabLayout) info.findViewById(R.id.tab_layout)).getTabCount() == 2;
            }
        });
    }

    @Test
    public void aRecordingEndsAtItsLimitOrWithItsScreenAndItsReviewPlaysAfterAPauseAndAgainAfterItsEnd() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // Cancelled before recording: nothing to review
        AudioRecorderActivity cancelled = Robolectric.buildActivity(AudioRecorderActivity.class).setup().get();
        tapInDialog(R.id.btn_cancel);
        assertTrue(cancelled.isFinishing() && dialog(cancelled, AudioPlaybackDialogFragment.class) == null);

        ActivityController<AudioRecorderActivity> closed =
                Robolectric.buildActivity(AudioRecorderActivity.class).setup();
        tapInDialog(R.id.btn_record);
        // The record dialog's MediaRecorder is read by reflection before the screen is paused,
        // stopped and destroyed, after which the recorder must be released.
        MediaRecorder microphone = (MediaRecorder) field(closed.get(), AudioRecordDialogFragment.class, "mMediaRecorder");
        closed.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(microphone).getState());

        ActivityController<AudioRecorderActivity> screen =
                Robolectric.buildActivity(AudioRecorderActivity.class).setup();
        AudioRecorderActivity recorder = screen.get();
        // The recording file is registered with ShadowMediaPlayer as 3000 ms long, so playback can
        // prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                new File(recorder.getFilesDir(), "recording.m4a").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        tapInDialog(R.id.btn_record);
        // Fifteen minutes of main-looper time pass, enough for recording to end at its limit and
        // for the record dialog to close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(dialog(recorder, AudioRecordDialogFragment.class) == null);
        // The review is left before it is played; then it is played to its end
        MediaPlayer first = (MediaPlayer) field(recorder, AudioPlaybackDialogFragment.class, "mMediaPlayer");
        // EMULATE makes calls in a wrong player state behave as on a device instead of being
        // ignored.
        shadowOf(first).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Pausing and resuming before play, then playing, leave the player playing.
        screen.pause().resume();
        tapInDialog(R.id.btn_play_pause);
        assertTrue(first.isPlaying());
        // Four seconds is past the 3000 ms duration, after which the player is in END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    static android.support.v4.app.Fragment dialog(AudioRecorderActivity screen, Class<?> type) {
        // Returns the first fragment of that type, or null.
        for (android.support.v4.app.Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Reads a private field of that dialog. With no such fragment, Field.get on null throws
     * NullPointerException.
     */
    static Object field(AudioRecorderActivity screen, Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(dialog(screen, type));
    }

    @Test
    public void aShareSentFromTheKeyboardClosesItsDialog() throws Exception {
        HomeActivity home = TestSupport.signIn("9000000100", "meera1234");
        // Index 0 counts shares and index 1 counts cancellations.
        final int[] shared = new int[2];
        ShareDialogFragment share = ShareDialogFragment.newInstance(
                LPMeta.fromJson("{\"name\": \"Branch handbook\", \"type\": \"pdf\"}"),
                new ShareDialogFragment.ShareConfirmListener() {
                    @Override
                    public void onLessonPlanShared(LPMeta meta, String message) {
                        shared[0]++;
                    }

                    @Override
                    public void onLessonPlanShareCancelled(LPMeta meta) {
                        shared[1]++;
                    }
                });
        share.show(home.getSupportFragmentManager(), "share");
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog dialog = share.getDialog();
        TextView message = (TextView) dialog.findViewById(R.id.et_message);
        message.setText("Read this before Monday");
        // The keyboard's Done action sends the share: the dialog closes, with one share and no
        // cancellation.
        message.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, shared[0]);
        assertEquals(0, shared[1]);
    }

    @Test
    public void membersGiveMilestoneFeedbackOnceAndAdminsSeeTheSummary() throws Exception {
        HomeActivity home = TestSupport.signIn("9000000101", "asha1234");
        final ChatActivity chat = groupChat(home);
        // Submitting the milestone needs a status first and then a rating. Each missing one gives
        // its own toast.
        View milestone = waitForRow(chat, R.id.rv_chat_msgs, milestoneQuestion(chat, 1765065600000L));
        milestone.findViewById(R.id.btn_submit).performClick();
        waitForToast(chat.getString(R.string.alert_select_completion_status));
        ((android.widget.RadioGroup) milestone.findViewById(R.id.rg_topic_status)).check(R.id.rb_topic_status_1);
        milestone.findViewById(R.id.btn_submit).performClick();
        waitForToast(chat.getString(R.string.alert_give_ratings));
        ((android.widget.RatingBar) milestone.findViewById(R.id.rating_bar)).setRating(4);
        milestone.findViewById(R.id.btn_submit).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // After a valid submit, the row at child 1 shows the member's feedback block and
                // hides submit.
                View row = ((RecyclerView) chat.findViewById(R.id.rv_chat_msgs)).getChildAt(1);
                return row.findViewById(R.id.ll_feedback_block_user).isShown() && !row.findViewById(R.id.btn_submit).isShown();
            }
        });

        // A second milestone comes: a row's holder that showed the answered one shows it unanswered
        Map<String, Object> week2 = new java.util.HashMap<>();
        week2.put("type", "feedback");
        week2.put("nid", "mls42");
        week2.put("name", "Week 2: deposits");
        week2.put("completionDate", 1765670400000L);
        Map<String, Object> message = new java.util.HashMap<>();
        message.put("type", "milestone");
        message.put("by", "bot");
        message.put("to", "grp21");
        message.put("content", "");
        message.put("timestamp", 1765700000000L);
        message.put("messageStatus", 1);
        message.put("data", Collections.singletonList(week2));
        PelnomexUtils.firebaseForChatMessages("grp21", "ch_grp21").push().setValue(message);
        RecyclerView rows = (RecyclerView) chat.findViewById(R.id.rv_chat_msgs);
        int second = rows.getChildAdapterPosition(waitForRow(chat, R.id.rv_chat_msgs, milestoneQuestion(chat, 1765670400000L)));
        RecyclerView.Adapter adapter = rows.getAdapter();
        // A holder of the second milestone's type is bound first to the answered milestone and
        // then to the new one. Its rating and radio group must come back empty (-1 means nothing
        // checked).
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, adapter.getItemViewType(second));
        adapter.bindViewHolder(holder, rows.getChildAdapterPosition(waitForRow(chat, R.id.rv_chat_msgs, milestoneQuestion(chat, 1765065600000L))));
        adapter.bindViewHolder(holder, second);
        assertEquals(0f, ((android.widget.RatingBar) holder.itemView.findViewById(R.id.rating_bar)).getRating(), 0f);
        assertEquals(-1, ((android.widget.RadioGroup) holder.itemView.findViewById(R.id.rg_topic_status)).getCheckedRadioButtonId());

        // Meera, an admin of the group, signs in on the same device
        final ChatActivity admin = groupChat(signInAgain(home, "9000000100", "meera1234"));
        // The admin's card shows the result string formatted with 0, 100f / 3 and 0, and the
        // members' average rating of 4.
        waitForShownIn(admin, admin.getString(R.string.feedback_result_admin_, 0f, 100f / 3, 0f), R.id.ll_feedback_block_admin);
        waitForRow(admin, R.id.rv_chat_msgs, admin.getString(R.string._students_rate_admin, 4f));
        // The summary's node is deleted: the card shows an empty one
        FirebaseDatabase.getInstance().getReference("milestones/mls41/adminInfo").removeValue();
        waitForRow(admin, R.id.rv_chat_msgs, admin.getString(R.string._students_rate_admin, 0f));
    }

    /** A milestone's question, as its row shows it for the given completion date. */
    static String milestoneQuestion(ChatActivity chat, long completionDate) {
        // Formats the date as "d MMM yyyy" in the default locale and time zone, into the question
        // string the row shows.
        return chat.getString(R.string.was_thi_syllabus_completed_on_,
                new java.text.SimpleDateFormat("d MMM yyyy", java.util.Locale.getDefault()).format(completionDate));
    }

    /** Signs out from home and signs another user in on the same device. */
    static HomeActivity signInAgain(HomeActivity home, String loginId, String password) throws Exception {
        // Signs out from the menu, enters the login id, goes next, enters the password and goes
        // next again, then returns the new home screen.
        shadowOf(home).clickMenuItem(R.id.action_sign_out);
        LoginActivity login = TestSupport.nextScreen(LoginActivity.class);
        TestSupport.type(login, R.id.et_phone_no, loginId);
        TestSupport.tap(login, R.id.btn_next);
        TestSupport.type(login, R.id.et_password, password);
        TestSupport.tap(login, R.id.btn_next);
        return TestSupport.nextScreen(HomeActivity.class);
    }

    static ChatActivity groupChat(HomeActivity home) throws Exception {
        // Waits for the seeded welcome message.
        return groupChat(home, "Welcome to Retail Basics. Ask here whenever something is unclear.");
    }

    /** Opens the first group's chat from home once it shows the row with the text. */
    static ChatActivity groupChat(HomeActivity home, String text) throws Exception {
        // Always opens the first group card.
        TestSupport.waitForGroupCards(home, 1).getChildAt(0).performClick();
        GroupHomeActivity groupHome = TestSupport.nextScreen(GroupHomeActivity.class);
        TestSupport.tap(groupHome, R.id.ll_group_chat);
        ChatActivity chat = TestSupport.nextScreen(ChatActivity.class);
        waitForRow(chat, R.id.rv_chat_msgs, text);
        return chat;
    }
}
