/*
 * Robolectric tests of the profile form against the test backend. The first test turns a seeded
 * user into one who can sign in, so after phone and password the login flow opens profile setup;
 * filling the form and pressing Next must save the profile to the backend and open home. The
 * second test opens the form from home's menu for an existing user, edits it, and hands the form's
 * result back to home by hand, since nothing delivers it in the test. Both tests read the
 * backend's user object afterwards to see what was saved.
 */
package com.pelnomex.messagingapp.activities;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.TestSupport;
import com.pelnomex.messagingapp.app.PelnomexApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting up a new user's profile, and editing it from home.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSetupTest extends BackendTest {

    @Test
    public void newUserSetsUpTheProfileAndGoesHome() throws Exception {
        // newUser is a live object inside the backend state: the edits below take effect on the
        // server, and the final assertions read what the app saved through this same object.
        JsonObject newUser = server.state().getAsJsonObject("users").getAsJsonObject("usr102");
        // With a verified status and a password the phone-then-password login succeeds, and since
        // this user has no name yet, the flow ends on profile setup instead of home.
        newUser.addProperty("verification", "verified");
        newUser.addProperty("password", "join1234");
        LoginActivity login = TestSupport.openLogin();
        TestSupport.type(login, R.id.et_phone_no, "9000000102");
        TestSupport.tap(login, R.id.btn_next);
        TestSupport.type(login, R.id.et_password, "join1234");
        TestSupport.tap(login, R.id.btn_next);
        ProfileSetupActivity profile = TestSupport.nextScreen(ProfileSetupActivity.class);

        // Next starts disabled while the form is empty.
        assertFalse(profile.findViewById(R.id.btn_next).isEnabled());
        TestSupport.type(profile, R.id.et_name, "Nina Joseph");
        // Tapping the avatar opens the avatar choice; rb_svg7 selects the one saved as "svg-7".
        TestSupport.tap(profile, R.id.iv_avatar);
        TestSupport.tap(profile, R.id.rb_svg7);
        TestSupport.type(profile, R.id.et_email, "nina@bank.example");
        TestSupport.type(profile, R.id.et_company, "Pelnomex Bank");
        TestSupport.type(profile, R.id.et_industry, "Retail");
        TestSupport.tap(profile, R.id.btn_next);
        HomeActivity home = TestSupport.nextScreen(HomeActivity.class);

        assertEquals("Nina Joseph", newUser.get("name").getAsString());
        assertEquals("svg-7", newUser.get("profileAvatar").getAsString());
        assertEquals("nina@bank.example", newUser.get("email").getAsString());
        assertEquals("Retail", newUser.get("industry").getAsString());
        assertEquals("Nina Joseph", ((TextView) home.findViewById(R.id.tv_user_name)).getText().toString());
        // Once the profile is saved, the signed-in user no longer counts as new.
        assertFalse(PelnomexApp.userModel().isNewUser());
    }

    @Test
    public void editedProfileShowsBackHome() throws Exception {
        final HomeActivity home = TestSupport.signIn("9000000101", "asha1234");
        // Opens the form from home's options menu, which starts it for a result.
        shadowOf(home).clickMenuItem(R.id.action_edit_profile);
        final ProfileSetupActivity profile = TestSupport.nextScreen(ProfileSetupActivity.class);

        // The form opens filled with the stored profile.
        assertEquals("Asha Rao", ((TextView) profile.findViewById(R.id.et_name)).getText().toString());
        TestSupport.type(profile, R.id.et_name, "Asha R. Menon");
        TestSupport.type(profile, R.id.et_industry, "Space travel");
        TestSupport.tap(profile, R.id.btn_next);
        // Saving goes through the backend before the form closes, so the test waits for it to
        // finish rather than checking at once.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return profile.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        // The result is handed to home by hand, using the intent home started, because the test
        // does not route an activity's result back on its own; home then shows the new name.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        assertEquals("Asha R. Menon", ((TextView) home.findViewById(R.id.tv_user_name)).getText().toString());
        JsonObject stored = server.state().getAsJsonObject("users").getAsJsonObject("usr101");
        // The avatar was not touched in the form, so the stored value stays "svg-3".
        assertEquals("svg-3", stored.get("profileAvatar").getAsString());
        assertEquals("", stored.get("industry").getAsString());
    }
}
