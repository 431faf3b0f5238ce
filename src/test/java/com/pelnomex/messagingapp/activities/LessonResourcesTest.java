/*
 * Robolectric tests that sign in, open the first group card and check the group's home screen: its
 * title, unread badge, tabs and resource tree, as a member and as an admin sees them. Shared
 * helpers walk the window's view hierarchy for tv_title views to find tree rows, tap them through
 * the nearest ancestor with a click listener, and poll conditions through TestSupport.waitFor
 * until the asynchronous loads settle. Other tests turn the screen through an ActivityController,
 * share an item into the group chat, and follow up unread members from an item's trends dialog,
 * then read the result back from the chat data or the server's JSON state. The package-visible
 * statics are reused by the offline tests.
 */
package com.pelnomex.messagingapp.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import android.content.Intent;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.shadows.ShadowDialog;
import java.util.Collections;
import java.util.Map;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.TestSupport;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPImageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A group's home and its lesson resources, from Home against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LessonResourcesTest extends BackendTest {

    /**
     * Member login; the badge test writes its unseen count under usr101 before this user opens the
     * group.
     */
    static final String ASHA = "9000000101";
    /**
     * Admin login; its shared chat message is expected to carry the author usr100.
     */
    static final String MEERA = "9000000100";

    /**
     * Signs in, waits for at least one group card and taps the first, then takes the
     * GroupHomeActivity that tap started.
     */
    static GroupHomeActivity openLearningGroup(String loginId, String password) throws Exception {
        HomeActivity home = TestSupport.signIn(loginId, password);
        TestSupport.waitForGroupCards(home, 1).getChildAt(0).performClick();
        final GroupHomeActivity groupHome = TestSupport.nextScreen(GroupHomeActivity.class);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The tree counts as loaded once this top-level row shows, which holds for both a
                // member and an admin.
                return row(groupHome, "Year-end review") != null;
            }
        });
        return groupHome;
    }

    /**
     * The shown tree row whose title is the text, or null.
     */
    static View row(Activity screen, String title) {
        // Searches the whole decor view depth-first and returns the first shown match, so rows
        // inside a collapsed folder are skipped; the grandparent of the title is taken as the row,
        // which holds iv_picto, tv_sub_title and the action icons.
        for (TextView text : titles(screen.getWindow().getDecorView(), new ArrayList<TextView>())) {
            if (text.isShown() && title.equals(text.getText().toString())) {
                return (View) text.getParent().getParent();
            }
        }
        return null;
    }

    /**
     * Collects every TextView with the id tv_title, shown or hidden, into the given list and
     * returns that same list; the turned-screen test counts hidden titles too.
     */
    private static List<TextView> titles(View view, List<TextView> found) {
        // The instanceof check guards the cast in case another kind of view carries the same id.
        if (view.getId() == R.id.tv_title && view instanceof TextView) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                titles(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Taps the tree row as a finger would: the tree listens on the row's wrapper.
     */
    static void tapRow(Activity screen, String title) {
        // The row must be shown; otherwise row returns null and the loop throws at once.
        View view = row(screen, title);
        // Climbs until an ancestor has a click listener, since performClick on the row itself
        // would do nothing.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Taps the folder's row and waits until the named child shows, so callers can look up rows
     * inside it straight away.
     */
    static void openFolder(Activity screen, final String folder, final String item) throws Exception {
        tapRow(screen, folder);
        // A final copy for the anonymous Callable, which can only capture final locals.
        final Activity s = screen;
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(s, item) != null;
            }
        });
    }

    /**
     * The title members see on the folder of that day of the group (the seed's users joined on
     * 1 January 2018).
     */
    static String dayOf(int day) {
        // Day 1 adds nothing to the base instant; dayOf(3) adds 2 × 86400000 ms, two days, and
        // formats the result as "d MMMM yyyy" in the default locale and time zone.
        return new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(new Date(1514764800000L + (day - 1) * 86400000L));
    }

    /**
     * Returns the drawable resource the row's icon was created from, via Robolectric's shadow, so
     * the tests compare resource ids rather than bitmaps.
     */
    private static int picto(View row) {
        ImageView picto = (ImageView) row.findViewById(R.id.iv_picto);
        return shadowOf(picto.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void memberSeesTheGroupHomeAndItsResourceTree() throws Exception {
        // Written before the screen opens, so the badge must show 3 once the group home reads it.
        FirebaseDatabase.getInstance().getReference("userGroups/usr101/grp21/tr/unseenMsgs").setValue(3);
        final GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");

        assertEquals("Retail Basics", groupHome.getTitle().toString());
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView badge = (TextView) groupHome.findViewById(R.id.tv_unseen_msg);
                return badge.isShown() && badge.getText().toString().equals("3");
            }
        });
        android.support.design.widget.TabLayout tabs = (android.support.design.widget.TabLayout) groupHome.findViewById(R.id.tab_layout);
        // The first tab's label carries the count of the group's resources.
        assertEquals("Resources (13)", tabs.getTabAt(0).getText().toString());
        assertEquals("Chat", tabs.getTabAt(1).getText().toString());

        // The group publishes by day: members see each folder titled by the day it opens for them
        // (day 1 is the day they joined).
        assertNull(row(groupHome, "Banking basics"));
        // A member gets the date title from dayOf instead of the folder's own name, which is why
        // "Banking basics" is absent just above.
        assertTrue(row(groupHome, dayOf(3)) != null);
        // Not yet published: dimmed, with its date
        View upcoming = row(groupHome, "Year-end review");
        // Half alpha marks the not-yet-published row; the admin test expects full alpha on the
        // same row.
        assertEquals(0.5f, upcoming.getAlpha(), 0.001f);
        assertTrue(((TextView) upcoming.findViewById(R.id.tv_sub_title)).getText().toString().startsWith("Available on "));

        // The day-1 folder holds one item of each of these kinds, so each is checked for its own
        // icon.
        openFolder(groupHome, dayOf(1), "Branch handbook");
        assertEquals(R.drawable.selector_res_picto_document, picto(row(groupHome, "Branch handbook")));
        assertEquals(R.drawable.selector_res_picto_video, picto(row(groupHome, "Opening an account")));
        assertEquals(R.drawable.selector_res_picto_image, picto(row(groupHome, "Branch floor plan")));
        assertEquals(R.drawable.selector_res_picto_form, picto(row(groupHome, "Course feedback")));
        // The opened folder's row keeps the plain folder icon.
        assertEquals(R.drawable.ic_picto_folder, picto(row(groupHome, dayOf(1))));
        // Admin-only form and the admin's icons stay hidden from members
        assertNull(row(groupHome, "Branch audit"));
        // The share icon is GONE for members; the admin test expects it VISIBLE.
        assertEquals(View.GONE, row(groupHome, "Branch handbook").findViewById(R.id.iv_share).getVisibility());
        // Survey and assessment items sit in the day-2 folder.
        openFolder(groupHome, dayOf(2), "Branch survey");
        assertEquals(R.drawable.selector_res_picto_survey, picto(row(groupHome, "Branch survey")));
        assertEquals(R.drawable.selector_res_picto_assessment, picto(row(groupHome, "Cash handling test")));
    }

    /**
     * Opens the learning group through a controller, so that the test can turn the screen.
     */
    private static ActivityController<GroupHomeActivity> openTurnableGroup(String loginId, String password) throws Exception {
        // Unlike openLearningGroup, the test builds GroupHomeActivity itself from the intent the
        // card tap started, so that it holds the controller and can call recreate later.
        TestSupport.waitForGroupCards(TestSupport.signIn(loginId, password), 1).getChildAt(0).performClick();
        ActivityController<GroupHomeActivity> controller = Robolectric.buildActivity(GroupHomeActivity.class, started()).setup();
        // setup runs create, start and resume; the wait then confirms the tree has loaded on this
        // instance.
        TestSupport.waitFor(() -> row(controller.get(), "Year-end review") != null);
        return controller;
    }

    @Test
    public void aTurnedGroupHomeShowsOneTreeWithEachItemOnce() throws Exception {
        ActivityController<GroupHomeActivity> controller = openTurnableGroup(ASHA, "asha1234");
        // The PDF-upload assessment's page is asked for, and the screen turns before the answer.
        openFolder(controller.get(), dayOf(2), "Written case study");
        // Tapping the assessment starts a request for its page; recreate runs before that request
        // is answered.
        tapRow(controller.get(), "Written case study");
        controller.recreate();
        // Lets pending requests finish against the recreated activity before anything is checked.
        TestSupport.waitForRequests();

        final GroupHomeActivity groupHome = controller.get();
        TestSupport.waitFor(() -> row(groupHome, "Year-end review") != null);
        TestSupport.waitForRequests();
        // Exactly one title with this text may exist in the new window, shown or hidden, so a
        // second tree left by the old instance fails the test.
        assertEquals(1, titles(groupHome.getWindow().getDecorView(), new ArrayList<TextView>()).stream()
                .filter(title -> title.getText().toString().equals("Year-end review")).count());
        openFolder(groupHome, dayOf(1), "Branch floor plan");
        tapRow(groupHome, "Branch floor plan");
        // The image item's screen gets a JSON array of its sibling items; comparing the array size
        // with the set of their ids fails on any repeated id.
        JsonArray items = new JsonParser().parse(started().getStringExtra("PARAM_LP_CHILD_NODES_JSON")).getAsJsonArray();
        Set<String> ids = new HashSet<>();
        for (JsonElement item : items) {
            ids.add(item.getAsJsonObject().get("id").getAsString());
        }
        assertEquals(items.size(), ids.size());
    }

    /**
     * A one-element array holds the result because the lambda cannot assign a local.
     */
    private static Intent started() throws Exception {
        final Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> {
            // Each poll takes the next intent off Robolectric's queue of started activities;
            // intents without a component are dropped, and the first with one ends the wait.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            started[0] = intent != null && intent.getComponent() != null ? intent : started[0];
            return started[0] != null;
        });
        return started[0];
    }

    @Test
    public void adminSeesAdminFormsAndTheByDayFolderByName() throws Exception {
        GroupHomeActivity groupHome = openLearningGroup(MEERA, "meera1234");
        // An admin sees the by-day folder under its own name rather than as a date.
        assertTrue(row(groupHome, "Day 3 recap") != null);
        // Not dimmed for the admin, unlike the member's view of the same row.
        assertEquals(1f, row(groupHome, "Year-end review").getAlpha(), 0.001f);
        // The admin-only form shows inside this folder, where the member test found it absent.
        openFolder(groupHome, "Banking basics", "Branch audit");
        assertEquals(View.VISIBLE, row(groupHome, "Branch handbook").findViewById(R.id.iv_share).getVisibility());
        assertEquals(View.VISIBLE, row(groupHome, "Branch handbook").findViewById(R.id.iv_trend).getVisibility());
    }
    @Test
    public void anAdminSharesAnItemIntoTheGroupChat() throws Exception {
        final GroupHomeActivity groupHome = openLearningGroup(MEERA, "meera1234");
        openFolder(groupHome, "Banking basics", "Branch handbook");
        row(groupHome, "Branch handbook").findViewById(R.id.iv_share).performClick();
        // The share dialog is recognised by holding a send button.
        Dialog share = waitForDialog(R.id.btn_send);
        assertEquals("Branch handbook", ((TextView) share.findViewById(R.id.tv_filename)).getText().toString());
        ((EditText) share.findViewById(R.id.et_message)).setText("Read this before Monday");
        share.findViewById(R.id.btn_send).performClick();

        final Map<?, ?>[] message = new Map<?, ?>[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Object chat = TestSupport.firebaseValue("chats/grp21/ch_grp21");
                // Before any message exists the chat value may be absent or not a Map, so an empty
                // list keeps the loop safe; the last share message found is kept.
                for (Object each : chat instanceof Map ? ((Map<?, ?>) chat).values() : Collections.emptyList()) {
                    if ("share".equals(((Map<?, ?>) each).get("type"))) {
                        message[0] = (Map<?, ?>) each;
                    }
                }
                // Also waits until the group home shows the shared_resource text, so the message
                // has reached the screen as well as the data.
                return message[0] != null && LessonContentTest.hasText(groupHome.getWindow().getDecorView(),
                        groupHome.getString(R.string.shared_resource));
            }
        });
        assertEquals("share", message[0].get("type"));
        assertEquals("usr100", message[0].get("by"));
        assertEquals("Read this before Monday", message[0].get("content"));
        // The message's data is a list whose first entry names the shared item by its node id.
        assertEquals("lp-pdf", ((Map<?, ?>) ((List<?>) message[0].get("data")).get(0)).get("nid"));

        // Cancelled, nothing more reaches the chat.
        int messages = ((Map<?, ?>) TestSupport.firebaseValue("chats/grp21/ch_grp21")).size();
        // Opens the share dialog for another item and cancels it; idling the main looper runs any
        // posted work before the count is compared.
        row(groupHome, "Branch floor plan").findViewById(R.id.iv_share).performClick();
        waitForDialog(R.id.btn_cancel).findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(messages, ((Map<?, ?>) TestSupport.firebaseValue("chats/grp21/ch_grp21")).size());
    }

    @Test
    public void anAdminSeesAnItemsTrendsAndFollowsUpTheMembersWhoHaveNotReadIt() throws Exception {
        // The handbook's item names no subtype: its trends and its page still open
        server.state().getAsJsonObject("lessonItems").getAsJsonObject("lp-pdf").getAsJsonObject("meta").remove("subType");
        // With the item's subType removed just above, the rest of this test checks that trends and
        // the page still work.
        GroupHomeActivity groupHome = openLearningGroup(MEERA, "meera1234");
        openFolder(groupHome, "Banking basics", "Branch handbook");
        row(groupHome, "Branch handbook").findViewById(R.id.iv_trend).performClick();
        // Only shown dialogs are searched, so the group home's own tab_layout is not matched.
        final Dialog trends = waitForDialog(R.id.tab_layout);
        final TabLayout tabs = (TabLayout) trends.findViewById(R.id.tab_layout);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three tabs and the view total must both be present before the counts are read.
                return tabs.getTabCount() == 3 && LessonContentTest.hasText(trends.getWindow().getDecorView(), "Total views: 4");
            }
        });
        assertEquals("Branch handbook", ((TextView) trends.findViewById(R.id.tv_title)).getText().toString());
        // The tab labels carry counts of members who have read the item and of those who have not.
        assertEquals("Read by (1)", tabs.getTabAt(1).getText().toString());
        assertEquals("Remaining (2)", tabs.getTabAt(2).getText().toString());
        assertTrue(LessonContentTest.hasText(trends.getWindow().getDecorView(), "Members who viewed: 2"));

        // Selecting the Remaining tab and idling the looper lets its page lay out before the shown
        // follow-up button is looked up.
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        // visible picks the shown button, in case another page holds a view with the same id.
        final View followUp = visible(trends.getWindow().getDecorView(), R.id.btn_follow_up);
        followUp.performClick();
        Dialog message = waitForDialog(R.id.btn_send);
        ((EditText) message.findViewById(R.id.et_message)).setText("Please read the handbook");
        message.findViewById(R.id.btn_send).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return followUpEvent() != null;
            }
        });
        JsonObject data = followUpEvent().getAsJsonObject("data");
        List<String> users = new ArrayList<>();
        for (JsonElement user : data.getAsJsonArray("users")) {
            users.add(user.getAsString());
        }
        // Sorted because the test does not rely on the order of users in the event.
        java.util.Collections.sort(users);
        // The follow-up must go to exactly the two members who have not read the item.
        assertEquals(java.util.Arrays.asList("usr102", "usr105"), users);
        assertEquals("lp-pdf", data.get("luNid").getAsString());
        assertEquals("Please read the handbook", data.get("message").getAsString());

        trends.dismiss();
        TestSupport.mediaPlaysTwoSeconds();
        // After the trends dialog is dismissed, the same item's page still opens, as an image
        // page.
        LesPlanContentActivity content = LessonContentTest.openItem(groupHome, "Banking basics", "Branch handbook");
        TestSupport.waitFor(() -> LessonContentTest.page(content) != null);
        assertTrue(LessonContentTest.page(content) instanceof LPImageFragment);
    }

    @Test
    public void anItemsTrendsShowAgainAfterTheScreenTurns() throws Exception {
        ActivityController<GroupHomeActivity> controller = openTurnableGroup(MEERA, "meera1234");
        openFolder(controller.get(), "Banking basics", "Branch handbook");
        row(controller.get(), "Branch handbook").findViewById(R.id.iv_trend).performClick();
        // waitForDialog runs inside the outer wait, so each poll looks up the currently shown
        // trends dialog afresh.
        TestSupport.waitFor(() -> LessonContentTest.hasText(waitForDialog(R.id.tab_layout).getWindow().getDecorView(), "Total views: 4"));
        controller.recreate();
        // After recreate the new activity must show the trends dialog again with the same total.
        TestSupport.waitFor(() -> LessonContentTest.hasText(waitForDialog(R.id.tab_layout).getWindow().getDecorView(), "Total views: 4"));
    }

    private JsonObject followUpEvent() {
        // Locks on server, as other access to its state does, while reading the usage events.
        synchronized (server) {
            if (server.state().has("usageEvents")) {
                for (JsonElement event : server.state().getAsJsonArray("usageEvents")) {
                    // Returns the first event titled followUp, or null when there is none or no
                    // usageEvents key yet.
                    if ("followUp".equals(event.getAsJsonObject().get("title").getAsString())) {
                        return event.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    /**
     * The shown view with that id in the hierarchy, or null.
     */
    static View visible(View view, int id) {
        // Depth-first, returning the first view that has the id and is shown; hidden views with
        // the same id are passed over.
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = visible(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits for a shown dialog that holds the view, and gives it.
     */
    static Dialog waitForDialog(final int viewId) throws Exception {
        final Dialog[] found = new Dialog[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Among the dialogs Robolectric has recorded as shown, keeps the last one in that
                // list that still shows and holds the view; once set, found stays filled across
                // polls.
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                        found[0] = dialog;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }
}
