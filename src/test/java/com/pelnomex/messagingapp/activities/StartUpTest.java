/*
 * Robolectric tests of how the splash screen routes the user at start-up. Each test prepares the
 * starting state first: stored login preferences, config and user rows stored through PelnomexApp,
 * the online flag. It then builds SplashActivity and waits for the screen it opens. Online, the
 * splash loads and stores the org config and either opens login or signs in again with stored
 * credentials. Offline, it falls back to the stored config and user, or, with no config at all,
 * shows a toast and finishes.
 */
package com.pelnomex.messagingapp.activities;

import android.preference.PreferenceManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.TestSupport;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.config.AppConfig;
import com.pelnomex.messagingapp.model.login.PresenceModel;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Start-up: the splash screen loads the config and decides where the user goes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends BackendTest {

    @Test
    public void firstStartStoresTheConfigAndOpensLogin() throws Exception {
        // setup drives the splash through create, start and resume, which starts the config load.
        Robolectric.buildActivity(SplashActivity.class).setup();
        LoginActivity login = TestSupport.nextScreen(LoginActivity.class);

        assertEquals("org2", PelnomexApp.appConfig().getId());
        // Exactly one config row is stored, so loading the config does not add duplicate rows.
        assertEquals(1, PelnomexApp.getInstance().getDaoSession().getAppConfigDao().count());
        assertTrue(login.findViewById(R.id.et_phone_no).isShown());
    }

    @Test
    public void storedLoginSignsInAgainAndOpensHome() throws Exception {
        // The stored login lives in the default shared preferences under these keys; commit writes
        // them synchronously so the splash sees them when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isLoggedIn", true).putString("userId", "usr101")
                .putString("loginId", "9000000101").putString("password", "asha1234").commit();

        Robolectric.buildActivity(SplashActivity.class).setup();
        TestSupport.nextScreen(HomeActivity.class);

        assertEquals("Asha Rao", PelnomexApp.userModel().getName());
        // A one-element array lets the anonymous listener hand the read value back to the test,
        // since a local variable captured by it must be effectively final.
        final PresenceModel[] presence = new PresenceModel[1];
        // A single-value read of usr101's presence node; it arrives asynchronously, hence the wait
        // below.
        PelnomexUtils.firebaseForUserPresence("usr101").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                presence[0] = dataSnapshot.getValue(PresenceModel.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return presence[0] != null;
            }
        });
        // After the automatic sign-in, the app has written its own presence id to Firebase.
        assertEquals(PelnomexApp.userModel().getPresenceId(), presence[0].getPresenceId());
    }

    @Test
    public void storedLoginThatNoLongerWorksOpensLogin() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isLoggedIn", true).putString("userId", "usr101")
                .putString("loginId", "9000000101").putString("password", "changed-since").commit();
        // The config and user are stored beforehand, so only the rejected password can be what
        // sends the splash to login.
        PelnomexApp.setAppConfig(PelnomexApp.gson().fromJson(server.state().getAsJsonObject("orgs").get("org2"), AppConfig.class));
        PelnomexApp.setUserModel(UserModel.fromJson(server.state().getAsJsonObject("users").get("usr101").toString()));

        Robolectric.buildActivity(SplashActivity.class).setup();

        TestSupport.nextScreen(LoginActivity.class);
    }

    @Test
    public void offlineStartUsesTheStoredConfigAndUser() throws Exception {
        PelnomexApp.setAppConfig(PelnomexApp.gson().fromJson(server.state().getAsJsonObject("orgs").get("org2"), AppConfig.class));
        PelnomexApp.setUserModel(UserModel.fromJson(server.state().getAsJsonObject("users").get("usr101").toString()));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isLoggedIn", true).putString("userId", "usr101").commit();
        // The models are dropped from memory, so the splash can only get them back from what was
        // stored above.
        TestSupport.forgetCachedModels();
        TestSupport.setOnline(false);

        Robolectric.buildActivity(SplashActivity.class).setup();
        TestSupport.nextScreen(HomeActivity.class);

        assertEquals("org2", PelnomexApp.appConfig().getId());
        assertEquals("usr101", PelnomexApp.userModel().getId());
    }

    @Test
    public void offlineStartWithoutConfigTellsAndCloses() throws Exception {
        // Offline with nothing stored, the splash has no config to fall back on.
        TestSupport.setOnline(false);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_connect), ShadowToast.getTextOfLatestToast());
        // The splash finishes itself after the toast instead of opening another screen.
        assertTrue(splash.isFinishing());
    }
}
