/*
 * Robolectric tests of two alerts on the login screen, run against the test backend. Raising the
 * version code in the backend's org config must bring up a non-cancelable force-update dialog,
 * while the unchanged config shows none. Opening login offline must show the offline alert, and
 * coming back online followed by a pause and resume must replace the screen with a fresh login
 * screen.
 */
package com.pelnomex.messagingapp.activities;

import android.app.AlertDialog;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The force-update dialog for an old version, and the offline alert.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionAndOfflineTest extends BackendTest {

    @Test
    public void aNewerVersionInTheConfigAsksForAnUpdate() throws Exception {
        // The config's version code is raised so it exceeds the running build's, which must
        // trigger the update dialog when login opens.
        server.state().getAsJsonObject("orgs").getAsJsonObject("org2").getAsJsonObject("androidVersion")
                .addProperty("versionCode", 40);
        LoginActivity login = TestSupport.openLogin();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(login.getString(R.string.force_update_message), shadowOf(dialog).getMessage().toString());
        // The dialog cannot be dismissed with back or by tapping outside, so the user cannot skip
        // the update.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void theCurrentVersionGetsNoUpdateDialog() throws Exception {
        TestSupport.openLogin();

        // Null means no dialog of any kind was shown while login opened.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void offlineAlertShowsAndTheScreenComesBackOnline() throws Exception {
        // The first login screen opens while online, so the config is already loaded when the
        // second one is built offline.
        LoginActivity first = TestSupport.openLogin();
        TestSupport.setOnline(false);
        final ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity offlineScreen = controller.get();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(first.getString(R.string.offline_alert_title), shadowOf(alert).getTitle().toString());

        TestSupport.setOnline(true);
        // A pause and resume after going back online prompts the screen to check again;
        // controller.get() returns a different instance once the screen has been recreated, which
        // is what the wait polls for.
        controller.pause().resume();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.get() != offlineScreen;
            }
        });
        assertTrue(offlineScreen.isDestroyed());
        // The new instance shows the normal login form.
        assertTrue(controller.get().findViewById(R.id.et_phone_no).isShown());
    }
}
