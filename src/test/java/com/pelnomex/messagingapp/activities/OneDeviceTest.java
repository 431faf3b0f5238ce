/*
 * Robolectric tests against the test backend checking that signing in to the same account on a
 * second device takes over the session on this one. Each test signs in, then signInOnAnotherDevice
 * logs in through the backend and writes the freshly issued presence id to the user's Firebase
 * presence node, the same write the other device's app makes. The app must answer with an
 * access-denied dialog whose positive button signs in again. After that sign-in, the app's
 * presence id must equal the one the backend now stores, which storedPresence reads straight from
 * the backend state.
 */
package com.pelnomex.messagingapp.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.TestSupport;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.login.PresenceModel;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One device at a time: a sign-in elsewhere takes the session over, and Refresh takes it back.
 */
@RunWith(RobolectricTestRunner.class)
public class OneDeviceTest extends BackendTest {

    @Test
    public void signInElsewhereShowsAccessDeniedAndRefreshSignsInAgain() throws Exception {
        HomeActivity home = TestSupport.signIn("9000000101", "asha1234");
        // Kept from before the takeover so the later waits can tell that a new sign-in really
        // happened; it is final so the anonymous Callable can read it.
        final String ownPresence = PelnomexApp.userModel().getPresenceId();

        signInOnAnotherDevice("9000000101", "asha1234");
        // The dialog only appears once the presence write reaches the app, so the test polls until
        // the latest dialog exists and is showing instead of asserting at once.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null
                        && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.access_denied), shadowOf(alert).getTitle().toString());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The two waits run in order: first until the app drops the presence id it started with,
        // then until it holds exactly the id the backend stores for the new sign-in.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ownPresence.equals(PelnomexApp.userModel().getPresenceId());
            }
        });
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return storedPresence().equals(PelnomexApp.userModel().getPresenceId());
            }
        });
        assertFalse(alert.isShowing());
        // The backend's id differs from the first one, so the renewed sign-in issued a new
        // presence rather than restoring the old one.
        assertNotEquals(ownPresence, storedPresence());
    }

    @Test
    public void signInElsewhereOutsideHomeAsksOnHomeOnceRefreshed() throws Exception {
        HomeActivity home = TestSupport.signIn("9000000101", "asha1234");
        // Opening the first group card leaves home for the group screen, and home is then paused
        // by hand, the state it would be in behind that screen.
        TestSupport.waitForGroupCards(home, 1).getChildAt(0).performClick();
        GroupHomeActivity groupHome = TestSupport.nextScreen(GroupHomeActivity.class);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);

        signInOnAnotherDevice("9000000101", "asha1234");
        // The takeover is expected to bring HomeActivity back while the user is on the group
        // screen; the group screen is then paused by hand like home was.
        HomeActivity relaunched = TestSupport.nextScreen(HomeActivity.class);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(groupHome);
        // The dialog must already be showing on the relaunched home, with no wait, because
        // starting the next screen runs its pending work.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return storedPresence().equals(PelnomexApp.userModel().getPresenceId());
            }
        });

        // Made again, e.g. when turned, home does not ask again
        relaunched.recreate();
        // Idling the main looper for a second lets the recreated home run its posted work, so a
        // second dialog would have had time to appear before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * What the app on the other device does: it signs in and writes the presence it was given.
     */
    private void signInOnAnotherDevice(String loginId, String password) throws Exception {
        // The request body is built by string concatenation, so the login id and password must not
        // contain quotes or backslashes.
        post("/user/login", "{\"loginId\":\"" + loginId + "\",\"password\":\"" + password + "\"}");
        // The login just posted left a new presence id for usr101 in the backend state, and that
        // is the value the other device writes.
        String otherPresence = server.state().getAsJsonObject("users").getAsJsonObject("usr101").get("presenceId").getAsString();
        PelnomexUtils.firebaseForUserPresence("usr101").setValue(new PresenceModel(otherPresence));
    }

    private String storedPresence() {
        // Fails with a NullPointerException if usr101 or its presenceId is missing, since Gson's
        // get returns null for an absent member.
        return server.state().getAsJsonObject("users").getAsJsonObject("usr101").get("presenceId").getAsString();
    }
}
