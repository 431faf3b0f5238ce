/*
 * Tests the signed-in home screen: its group cards for the selected team, opening a group, the
 * messages box on a card, and sign out. Tests sign in through TestSupport, wait for the cards to
 * load, act on them, and then check the next started screen, the app's selected models and the
 * backend's JSON state. Backend state is read under its lock, and asynchronous effects are awaited
 * by polling.
 */
package com.pelnomex.messagingapp.activities;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.TestSupport;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.group.GroupModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The teams-and-groups home: its cards open a group, and sign out ends the session.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends BackendTest {

    @Test
    public void homeShowsTheTeamsGroupsAndOpensOne() throws Exception {
        HomeActivity home = TestSupport.signIn("9000000101", "asha1234");
        // Waits until two group cards are laid out, so getChildAt(0) below is not null.
        RecyclerView groups = TestSupport.waitForGroupCards(home, 2);

        // Signing in is expected to select team tm11, whose first card is grp21.
        assertEquals("tm11", PelnomexApp.getSelectedTeamModel().getId());
        assertEquals("Retail Basics", ((TextView) groups.getChildAt(0).findViewById(R.id.tv_grp_name)).getText().toString());
        groups.getChildAt(0).performClick();
        GroupHomeActivity groupHome = TestSupport.nextScreen(GroupHomeActivity.class);

        // The group is passed to GroupHomeActivity as JSON and also stored as the app's selected
        // group; both must be grp21.
        assertEquals("grp21", GroupModel.fromJson(groupHome.getIntent().getStringExtra("PARAM_GROUP_DATA_JSON")).getId());
        assertEquals("grp21", PelnomexApp.getSelectedGroupModel().getId());
    }

    @Test
    public void messagesBoxOpensTheGroupChatWithItsMembers() throws Exception {
        HomeActivity home = TestSupport.signIn("9000000101", "asha1234");
        RecyclerView groups = TestSupport.waitForGroupCards(home, 2);

        groups.getChildAt(0).findViewById(R.id.rl_bottom_box_five).performClick();
        Intent chat = TestSupport.nextScreen(ChatActivity.class).getIntent();

        assertEquals("ch_grp21", chat.getStringExtra("PARAM_CHAT_ID"));
        // Looking up a member's name proves the selected group was loaded with its member list,
        // not just its id.
        assertEquals("Meera Iyer", PelnomexApp.getSelectedGroupModel().getMemberName("usr100"));
    }

    @Test
    public void signOutForgetsTheLoginAndTheDevice() throws Exception {
        HomeActivity home = TestSupport.signIn("9000000101", "asha1234");
        // Waits for exactly one registered device before signing out, so the later check for zero
        // proves sign out removed it rather than it never being added.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server) {
                    return server.state().has("devices") && server.state().getAsJsonObject("devices")
                            .getAsJsonObject("usr101").size() == 1;
                }
            }
        });

        shadowOf(home).clickMenuItem(R.id.action_sign_out);
        Intent loginIntent = TestSupport.nextScreen(LoginActivity.class).getIntent();

        // Tests the bit directly, since other flags may be set alongside FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue((loginIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("isLoggedIn", false));
        // Device removal reaches the backend asynchronously, so it is polled rather than checked
        // once.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server) {
                    return server.state().getAsJsonObject("devices").getAsJsonObject("usr101").size() == 0;
                }
            }
        });
    }
}
