/*
 * Tests the home screen's jobs for a member and for an admin: switching teams, card counters fed
 * by live database values, an expired group, joining a group by code, adding members, contact us
 * and the certificate dialog. The private helpers poll until a card, toast, dialog or fragment
 * reaches an expected state, since the screen fills in asynchronously. Some tests change the
 * backend's JSON state or write to FirebaseDatabase and then wait for the cards to follow. Backend
 * state is read under the server's lock.
 */
package com.pelnomex.messagingapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.TestSupport;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.downloadTCC.DownloadTCCFragment;
import com.pelnomex.messagingapp.fragments.group.JoinGroupDialogFragment;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home's jobs for a member and an admin: teams, the cards' live counters, an expired group,
 * joining by code, adding members, contact us and the training certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends BackendTest {

    /**
     * Signs in the member account that most tests in this class use.
     */
    private static HomeActivity priya() throws Exception {
        return TestSupport.signIn("9000000106", "priya1234");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Fetches the group's card again on every poll, so the check follows whichever view is
     * currently bound to that group.
     */
    private static void waitForCard(final HomeActivity home, final String group, final int id, final String expected) throws Exception {
        TestSupport.waitFor(() -> expected.equals(text(TestSupport.groupCard(home, group), id)));
    }

    private static void waitForToast(final String expected) throws Exception {
        TestSupport.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Waits for an alert other than the one given to show.
     */
    private static AlertDialog shownDialog(final AlertDialog previous) throws Exception {
        // Needs the dialog to be an AlertDialog, not the same instance as previous, and showing;
        // with null, any showing alert qualifies.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void pickingAnotherTeamShowsThatTeamsGroups() throws Exception {
        // East Desk's start date is empty: its day counts from its creation (as its start)
        server.state().getAsJsonObject("groups").getAsJsonObject("grp28").getAsJsonObject("meta").addProperty("startDate", "");
        HomeActivity home = priya();
        TestSupport.groupCard(home, "Compliance Refresher");
        final RecyclerView groups = (RecyclerView) home.findViewById(R.id.rv_groups);
        // Before switching, the first team is expected to list 3 groups.
        assertEquals(3, groups.getAdapter().getItemCount());

        TestSupport.pickTeam(home, "East Branch");
        View card = TestSupport.groupCard(home, "East Desk");

        assertEquals(1, groups.getAdapter().getItemCount());
        assertEquals("tm13", PelnomexApp.getSelectedTeamModel().getId());
        RecyclerView teams = (RecyclerView) home.findViewById(R.id.rv_teams);
        // The check mark moves from the first team row to the second, the one just picked.
        assertEquals(View.GONE, teams.getChildAt(0).findViewById(R.id.iv_check).getVisibility());
        assertEquals(View.VISIBLE, teams.getChildAt(1).findViewById(R.id.iv_check).getVisibility());
        // A card drawn before for the self-learning group shows a classroom group's circles
        assertEquals(View.VISIBLE, card.findViewById(R.id.rl_cirlce_two).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.tv_grp_caption).getVisibility());
        // The day count is ceil((now - fixed start in ms) / DAY_IN_MILLIS); for example 1.2 days
        // elapsed shows "2", so any started day counts as a whole one.
        assertEquals(Integer.toString((int) Math.ceil((float) (PelnomexUtils.currentTimeStamp() - 1514764800000L)
                / DateUtils.DAY_IN_MILLIS)), text(card, R.id.cpb_count_one));
    }

    @Test
    public void cardsShowTheirLiveCountersAndFollowChanges() throws Exception {
        HomeActivity home = priya();
        // A conference group for a member: unseen messages, progress 3 of 4, conferences 2 of 3
        waitForCard(home, "Wealth Advisory", R.id.tv_unseen_msg, "4");
        waitForCard(home, "Wealth Advisory", R.id.cpb_count_one, "75%");
        waitForCard(home, "Wealth Advisory", R.id.cpb_count_three, "2/3");
        // A classroom group: progress 2 of 5, and the iii time spent of its subscription (2 h)
        waitForCard(home, "Cash Handling", R.id.tv_unseen_msg, "2");
        waitForCard(home, "Cash Handling", R.id.cpb_count_two, "40%");
        waitForCard(home, "Cash Handling", R.id.cpb_count_three, "2.0 hrs");

        // Changing these two database values should move the conference group's unseen count from
        // 4 to 7 and its conferences from 2/3 to 3/3.
        FirebaseDatabase.getInstance().getReference("userGroups/usr106/grp23/tr/unseenMsgs").setValue(7L);
        FirebaseDatabase.getInstance().getReference("conferenceParticipants/cnf52/usr106/tr/joinedAt")
                .setValue(System.currentTimeMillis());

        waitForCard(home, "Wealth Advisory", R.id.tv_unseen_msg, "7");
        waitForCard(home, "Wealth Advisory", R.id.cpb_count_three, "3/3");
    }

    @Test
    public void anExpiredGroupShowsItsExpiryAndOpensNothing() throws Exception {
        HomeActivity home = priya();
        View card = TestSupport.groupCard(home, "Compliance Refresher");

        assertEquals(View.VISIBLE, card.findViewById(R.id.rl_bottom_box_expiry).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.view_disable_overlay).getVisibility());
        card.performClick();
        // Lets two seconds of wall-clock time pass so any delayed screen start would already be
        // recorded.
        final long settled = System.currentTimeMillis() + 2000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > settled);
        Intent started;
        // Drains every recorded started Intent; any one naming a component fails the test, so the
        // click opened no screen.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertEquals(null, started.getComponent());
        }
    }

    @Test
    public void joiningByCodeAnswersEachStatusThenOpensTheJoinedGroup() throws Exception {
        HomeActivity home = priya();
        final View view = joinDialog(home);
        EditText code = (EditText) view.findViewById(R.id.et_code);
        final Button submit = (Button) view.findViewById(R.id.btn_submit);
        code.setText("DGB42");
        // A five-character code leaves submit disabled, while each six-character code below
        // enables it.
        assertFalse(submit.isEnabled());

        // Each row pairs a code with its expected status text; DGB426 appears twice, first failing
        // while offline, then succeeding.
        Object[][] answers = {{"ZZZ999", R.string.join_group_error_invalid_code},
                {"VIP426", R.string.join_group_error_denied}, {"CSH425", R.string.join_group_error_already_added},
                {"LDR427", R.string.join_group_error_limit_reached}, {"WST429", R.string.join_group_error_limit_reached},
                {"DGB426", R.string.unable_to_connect_server}, {"DGB426", R.string.join_group_success}};
        for (int i = 0; i < answers.length; i++) {
            // The code's offline check stands for a failed network on the sixth try
            TestSupport.setOnline(i != 5);
            code.setText("");
            code.setText((String) answers[i][0]);
            assertTrue(submit.isEnabled());
            submit.performClick();
            final String expected = home.getString((Integer) answers[i][1]);
            // Also waits for submit to be shown again, so the next code is not entered while the
            // previous request is still running.
            TestSupport.waitFor(() -> expected.equals(text(view, R.id.tv_status_msg)) && submit.isShown());
        }
        // After a successful join the submit button's text changes to view the group, and clicking
        // it opens that group.
        assertEquals(home.getString(R.string.view_group), submit.getText().toString());
        submit.performClick();
        GroupHomeActivity groupHome = TestSupport.nextScreen(GroupHomeActivity.class);

        assertEquals("grp26", groupHome.groupModel().getId());
        // The join date from LOAD_USER_JOIN: today
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        assertEquals(day.format(new Date()), day.format(new Date(groupHome.groupModel().getUserJoinOn())));
        // The joined group is also expected to appear as a card on home.
        TestSupport.groupCard(home, "Digital Banking");
    }

    /**
     * Waits for a card first so home has loaded before the menu is used, then polls for the join
     * dialog fragment once its view exists; the one-element array lets the lambda hand the
     * fragment out.
     */
    private static View joinDialog(HomeActivity home) throws Exception {
        TestSupport.groupCard(home, "Wealth Advisory");
        shadowOf(home).clickMenuItem(R.id.action_add_group);
        final Fragment[] dialog = new Fragment[1];
        TestSupport.waitFor(() -> {
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof JoinGroupDialogFragment && fragment.getView() != null) {
                    dialog[0] = fragment;
                }
            }
            return dialog[0] != null;
        });
        return dialog[0].getView();
    }

    @Test
    public void closingTheJoinDialogWhileItJoinsLeavesHomeUp() throws Exception {
        HomeActivity home = priya();
        View view = joinDialog(home);
        ((EditText) view.findViewById(R.id.et_code)).setText("DGB426");
        view.findViewById(R.id.btn_submit).performClick();
        // Closed before the join's answer, which is a success
        view.findViewById(R.id.btn_close).performClick();
        // After all requests finish, the dialog's status view still shows the success text, and
        // the test needs home to survive the answer arriving after the close.
        TestSupport.waitForRequests();
        assertEquals(home.getString(R.string.join_group_success), text(view, R.id.tv_status_msg));
    }

    @Test
    public void addingMembersPutsTheChosenPeopleInTheGroup() throws Exception {
        // Signs in the admin account, whose cards show different counters and an add-member icon.
        HomeActivity home = TestSupport.signIn("9000000108", "nisha1234");
        // An admin's classroom card shows the daily active users, a conference card the users
        waitForCard(home, "Cash Handling", R.id.cpb_count_three, "3");
        waitForCard(home, "Wealth Advisory", R.id.cpb_count_one, "1");

        TestSupport.groupCard(home, "Wealth Advisory").findViewById(R.id.iv_add_member).performClick();
        AlertDialog picker = shownDialog(null);
        ListView people = picker.getListView();
        // Two people are expected, listed in a fixed order that the two name checks pin down.
        assertEquals(2, people.getAdapter().getCount());
        assertEquals("Karan Mehta", people.getAdapter().getItem(1).toString());
        assertEquals("Anil Joshi", people.getAdapter().getItem(0).toString());
        // Clicking both rows selects both people before the positive button confirms.
        people.performItemClick(null, 0, 0);
        people.performItemClick(null, 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The conference card's user count is expected to rise from 1 to 3 once both people are
        // added.
        waitForCard(home, "Wealth Advisory", R.id.cpb_count_one, "3");
        synchronized (server) {
            // Checks that the backend's member list for grp23 now holds both chosen ids.
            JsonArray users = server.state().getAsJsonObject("groups").getAsJsonObject("grp23").getAsJsonArray("users");
            assertTrue(users.toString().contains("usr107") && users.toString().contains("usr109"));
        }

        // A group at its members' limit refuses, and its message shows
        TestSupport.groupCard(home, "Branch Leaders").findViewById(R.id.iv_add_member).performClick();
        AlertDialog second = shownDialog(picker);
        second.getListView().performItemClick(null, 0, 0);
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("This group can take 0 more members.");
    }

    @Test
    public void contactUsStoresTheQueryAndRefusesAnEmptyField() throws Exception {
        HomeActivity home = priya();
        TestSupport.waitForGroupCards(home, 1);
        shadowOf(home).clickMenuItem(R.id.action_contact_us);
        AlertDialog form = shownDialog(null);
        // The form is expected to open with the profile's name already filled in.
        assertEquals("Priya Nair", ((EditText) form.findViewById(R.id.et_contact_name)).getText().toString());
        // Submitting with the comment empty is expected to fail with a toast and store nothing.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(home.getString(R.string.home_contact_us_failed));

        shadowOf(home).clickMenuItem(R.id.action_contact_us);
        // Passes the first form so the wait only ends on the newly opened one.
        form = shownDialog(form);
        ((EditText) form.findViewById(R.id.et_contact_comment)).setText("Please add a course on loans.");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(home.getString(R.string.home_contact_us_sent));

        synchronized (server) {
            JsonArray queries = server.state().getAsJsonArray("userQueries");
            // Exactly one query proves the earlier empty submit stored nothing.
            assertEquals(1, queries.size());
            JsonObject query = queries.get(0).getAsJsonObject();
            assertEquals("Priya Nair", query.get("name").getAsString());
            assertEquals("priya@bank.example", query.get("email").getAsString());
            assertEquals("9000000106", query.get("mobile").getAsString());
            assertEquals("Please add a course on loans.", query.get("comment").getAsString());
        }
    }

    @Test
    public void certificateBoxOpensTheDownloadTccDialog() throws Exception {
        final HomeActivity home = priya();
        TestSupport.groupCard(home, "Cash Handling").findViewById(R.id.rl_download_tcc_box).performClick();
        // The dialog is looked up by its simple class name as the fragment tag.
        final String tag = DownloadTCCFragment.class.getSimpleName();
        TestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null
                && home.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        View tcc = home.getSupportFragmentManager().findFragmentByTag(tag).getView();

        assertEquals(home.getString(R.string.download_tcc), ((Toolbar) tcc.findViewById(R.id.toolbar)).getTitle().toString());
        tcc.findViewById(R.id.iv_img_close).performClick();
        // Closing is expected to remove the fragment, after which home's card must still be
        // reachable.
        TestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) == null);
        assertNotEquals(null, TestSupport.groupCard(home, "Cash Handling"));
    }
}
