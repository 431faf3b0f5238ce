/*
 * Signs in by mobile number or email against the BackendTest server fixture. It checks what a
 * successful sign-in leaves behind: the default SharedPreferences keys and PelnomexApp's user
 * model. It also checks that a wrong password or a refused number leaves the user out. The mobile
 * test then restarts through SplashActivity to show that the stored login alone is enough to sign
 * in again.
 */
package com.pelnomex.messagingapp.fragments.login;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.TestSupport;
import com.pelnomex.messagingapp.activities.HomeActivity;
import com.pelnomex.messagingapp.activities.LoginActivity;
import com.pelnomex.messagingapp.activities.SplashActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Sign in with a mobile number or an email, and the messages for those who may not sign in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends BackendTest {

    @Test
    public void mobileSignInOpensHomeAndStoresTheLogin() throws Exception {
        TestSupport.signIn("9000000101", "asha1234");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A successful sign-in sets isLoggedIn, and stores the user id under userId and the number
        // as typed under loginId.
        assertTrue(preferences.getBoolean("isLoggedIn", false));
        assertEquals("usr101", preferences.getString("userId", null));
        assertEquals("9000000101", preferences.getString("loginId", null));
        assertEquals("usr101", PelnomexApp.userModel().getId());

        // The password is kept encrypted, and the next start signs in again with it
        assertFalse(preferences.getString("password", "").contains("asha1234"));
        // Once the in-memory models are dropped, the user model checked below can only come from
        // what SplashActivity rebuilds out of the stored preferences.
        TestSupport.forgetCachedModels();
        Robolectric.buildActivity(SplashActivity.class).setup();
        TestSupport.nextScreen(HomeActivity.class);
        assertEquals("usr101", PelnomexApp.userModel().getId());
    }

    @Test
    public void emailSignInWhereTheConfigAsksForEmail() throws Exception {
        // The organisation's primaryContact is changed in the fixture before the login screen
        // opens, so the screen is built from the email setting.
        server.state().getAsJsonObject("orgs").getAsJsonObject("org2").addProperty("primaryContact", "email");
        LoginActivity login = TestSupport.openLogin();

        // With email as primary contact, the phone field is hidden and et_email_id takes its
        // place.
        assertFalse(login.findViewById(R.id.et_phone_no).isShown());
        TestSupport.type(login, R.id.et_email_id, "asha@bank.example");
        TestSupport.tap(login, R.id.btn_next);
        TestSupport.type(login, R.id.et_password, "asha1234");
        TestSupport.tap(login, R.id.btn_next);
        TestSupport.nextScreen(HomeActivity.class);

        // The login id kept in the model is the email as typed.
        assertEquals("asha@bank.example", PelnomexApp.userModel().getLoginId());
    }

    @Test
    public void wrongPasswordIsShownOnThePasswordStep() throws Exception {
        LoginActivity login = TestSupport.openLogin();
        TestSupport.type(login, R.id.et_phone_no, "9000000101");
        TestSupport.tap(login, R.id.btn_next);
        TestSupport.type(login, R.id.et_password, "wrong-one");
        TestSupport.tap(login, R.id.btn_next);

        TestSupport.waitForShown(login, R.id.tv_error);
        // A failed password must not set isLoggedIn. The default false is used when the key was
        // never written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("isLoggedIn", false));
    }

    @Test
    public void thoseWhoMayNotSignInGetTheirMessage() throws Exception {
        LoginActivity login = TestSupport.openLogin();

        // Three numbers are tried in turn on the same screen, each with its own refusal: one that
        // is not invited, one for an admin account and one with a user error.
        TestSupport.type(login, R.id.et_phone_no, "9000000999");
        TestSupport.tap(login, R.id.btn_next);
        TestSupport.waitForText(login, R.id.tv_error, R.string.not_invited_error_msg);

        TestSupport.type(login, R.id.et_phone_no, "9000000103");
        TestSupport.tap(login, R.id.btn_next);
        TestSupport.waitForText(login, R.id.tv_error, R.string.admin_not_allowed);

        TestSupport.type(login, R.id.et_phone_no, "9000000104");
        TestSupport.tap(login, R.id.btn_next);
        TestSupport.waitForText(login, R.id.tv_error, R.string.splash_user_error);
        // After the last refusal, btn_next is disabled, so the user cannot retry from this screen.
        assertFalse(login.findViewById(R.id.btn_next).isEnabled());
    }
}
