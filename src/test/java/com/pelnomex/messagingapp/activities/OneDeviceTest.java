package com.pelnomex.messagingapp.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.TestSupport;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.login.PresenceModel;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * One device at a time: a sign-in elsewhere takes the session over, and Refresh takes it back.
 */
@RunWith(RobolectricTestRunner.class)
public class OneDeviceTest extends BackendTest {

    @Test
    public void signInElsewhereShowsAccessDeniedAndRefreshSignsInAgain() throws Exception {
        HomeActivity home = TestSupport.signIn("9000000101", "asha1234");
        final String ownPresence = PelnomexApp.userModel().getPresenceId();

        signInOnAnotherDevice("9000000101", "asha1234");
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
        assertNotEquals(ownPresence, storedPresence());
    }

    /**
     * What the app on the other device does: it signs in and writes the presence it was given.
     */
    private void signInOnAnotherDevice(String loginId, String password) throws Exception {
        post("/user/login", "{\"loginId\":\"" + loginId + "\",\"password\":\"" + password + "\"}");
        String otherPresence = server.state().getAsJsonObject("users").getAsJsonObject("usr101").get("presenceId").getAsString();
        PelnomexUtils.firebaseForUserPresence("usr101").setValue(new PresenceModel(otherPresence));
    }

    private String storedPresence() {
        return server.state().getAsJsonObject("users").getAsJsonObject("usr101").get("presenceId").getAsString();
    }
}
