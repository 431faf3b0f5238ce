/*
 * Drives the login screen through three flows and checks where each ends: a first sign-in that
 * must pass a sent code and set a password, a reset of a forgotten password, and a sign-in by
 * training id. The backend fixture `server`, inherited from BackendTest, serves the requests. Each
 * code is read back from server.codeSentTo after the step that sends it. After each flow the test
 * checks both the next activity and the password the server now holds, or the user model that
 * PelnomexApp keeps. The steps in each method follow the order in which the activity reveals its
 * fields, so they cannot be reordered.
 */
package com.pelnomex.messagingapp.fragments.login;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.TestSupport;
import com.pelnomex.messagingapp.activities.HomeActivity;
import com.pelnomex.messagingapp.activities.LoginActivity;
import com.pelnomex.messagingapp.activities.ProfileSetupActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The steps that need a code sent to the user: the first sign-in and a forgotten password; and
 * sign-in by training id.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstSignInTest extends BackendTest {

    @Test
    public void firstSignInChecksTheCodeCreatesAPasswordAndAsksForAProfile() throws Exception {
        LoginActivity login = TestSupport.openLogin();
        TestSupport.type(login, R.id.et_phone_no, "9000000102");
        TestSupport.tap(login, R.id.btn_next);

        TestSupport.waitForShown(login, R.id.et_otp);
        // Chooses a code that cannot match the one sent, so the invalid-code message is certain.
        // If the server sent 000000 the test types 111111; for any other code it types 000000.
        TestSupport.type(login, R.id.et_otp, "000000".equals(server.codeSentTo("usr102")) ? "111111" : "000000");
        TestSupport.tap(login, R.id.btn_next);
        TestSupport.waitForText(login, R.id.tv_error, R.string.invalid_otp);
        TestSupport.tap(login, R.id.btn_resent_otp);
        TestSupport.waitForText(login, R.id.tv_error, R.string.otp_has_been_sent);
        // The sent code is read again after the resend, so the typed code is the latest one the
        // server issued.
        TestSupport.type(login, R.id.et_otp, server.codeSentTo("usr102"));
        TestSupport.tap(login, R.id.btn_next);

        EditText password = (EditText) TestSupport.waitForShown(login, R.id.et_password);
        EditText confirm = (EditText) login.findViewById(R.id.et_confirm_pass);
        // "new12" has five characters, one short of the six the error message asks for.
        password.setText("new12");
        // The error is checked only after leave, which runs the field's focus listener as if the
        // user had moved away.
        leave(password);
        assertEquals(login.getString(R.string.password_must_six_characters), password.getError().toString());
        password.setText("new123");
        confirm.setText("new124");
        leave(confirm);
        assertEquals(login.getString(R.string.Password_not_match), confirm.getError().toString());
        // While the two passwords differ, btn_next stays disabled, so the tap that follows only
        // works once confirm holds "new123".
        assertFalse(login.findViewById(R.id.btn_next).isEnabled());
        confirm.setText("new123");
        TestSupport.tap(login, R.id.btn_next);

        TestSupport.nextScreen(ProfileSetupActivity.class);
        // The first sign-in ends on ProfileSetupActivity, with the model marked as a new user. The
        // server fixture keeps the password as plain text, so it can be compared directly.
        assertTrue(PelnomexApp.userModel().isNewUser());
        assertEquals("new123", server.state().getAsJsonObject("users").getAsJsonObject("usr102").get("password").getAsString());
    }

    /**
     * The field loses focus, as when the user moves on.
     */
    private static void leave(View field) {
        // Calls the listener directly instead of moving focus. A field with no focus listener set
        // would throw a NullPointerException here.
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    @Test
    public void forgottenPasswordIsSetAgainAfterTheCode() throws Exception {
        LoginActivity login = TestSupport.openLogin();
        TestSupport.type(login, R.id.et_phone_no, "9000000101");
        TestSupport.tap(login, R.id.btn_next);
        // The forgot-password button is reached from the password step, so the number is entered
        // and sent first.
        TestSupport.tap(login, R.id.btn_forget_pass);

        TestSupport.waitForText(login, R.id.tv_title, R.string.title_forget_password);
        // The forgot-password screen asks for the number again, separately from the one typed
        // before.
        TestSupport.type(login, R.id.et_phone_no, "9000000101");
        TestSupport.tap(login, R.id.btn_next);
        TestSupport.waitForShown(login, R.id.et_otp);
        TestSupport.type(login, R.id.et_otp, server.codeSentTo("usr101"));
        TestSupport.tap(login, R.id.btn_next);
        TestSupport.type(login, R.id.et_password, "fresh123");
        TestSupport.type(login, R.id.et_confirm_pass, "fresh123");
        TestSupport.tap(login, R.id.btn_next);

        // Unlike the first sign-in, a reset user goes straight to HomeActivity.
        TestSupport.nextScreen(HomeActivity.class);
        assertEquals("fresh123", server.state().getAsJsonObject("users").getAsJsonObject("usr101").get("password").getAsString());
    }

    @Test
    public void trainingIdHasItsOwnHintLengthAndForgottenIdHelp() throws Exception {
        LoginActivity login = TestSupport.openLogin();
        TestSupport.tap(login, R.id.rb_login_type_training_id);

        EditText trainingId = (EditText) login.findViewById(R.id.et_phone_no);
        assertEquals(login.getString(R.string.hint_enter_your_training_id), trainingId.getHint().toString());
        // Eight digits are set, and only the first seven are kept, which shows the training-id
        // field is capped at seven characters.
        trainingId.setText("70001019");
        assertEquals("7000101", trainingId.getText().toString());
        TestSupport.tap(login, R.id.btn_forget_training_id);
        // Takes the dialog that the forgotten-id button just opened. Its text is read from
        // android.R.id.message, the view in which a message dialog shows its message.
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.webapp_feature),
                ((TextView) help.findViewById(android.R.id.message)).getText().toString());
        help.dismiss();

        // Signs in with "7000101", the text the length cap left in the field; the fixture resolves
        // this to usr101.
        TestSupport.tap(login, R.id.btn_next);
        TestSupport.type(login, R.id.et_password, "asha1234");
        // The forgot-password button is not shown on the password step of a training-id sign-in.
        assertFalse(login.findViewById(R.id.btn_forget_pass).isShown());
        TestSupport.tap(login, R.id.btn_next);
        TestSupport.nextScreen(HomeActivity.class);
        assertEquals("usr101", PelnomexApp.userModel().getId());
    }
}
