/*
 * Hosts the login flow: it exits at once with a toast when no app config is loaded, otherwise
 * shows the user-validation screen and swaps login fragments into one container as the flow
 * advances. The fragments call changeFragment to move between screens and onLoginSuccess when
 * done. onLoginSuccess stores the credentials and the logged-in flag in default shared
 * preferences, registers the messaging token and opens profile setup or home. A location provider
 * is tied to the start, stop and destroy callbacks and receives the location permission result.
 */
package com.pelnomex.messagingapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.login.CreatePasswordFragment;
import com.pelnomex.messagingapp.fragments.login.OTPVerifyFragment;
import com.pelnomex.messagingapp.fragments.login.ValidatePasswordFragment;
import com.pelnomex.messagingapp.fragments.login.ValidateUserFragment;
import com.pelnomex.messagingapp.providers.AppConfigProvider;
import com.pelnomex.messagingapp.providers.LoginProvider;
import com.pelnomex.messagingapp.utils.EncryptionUtils;
import com.pelnomex.messagingapp.utils.PelnomexLocationProvider;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

public class LoginActivity extends PelnomexBaseActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();
    private SharedPreferences sp;
    private FragmentManager fragmentManager;
    private PelnomexLocationProvider mPelnomexLocationProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setSupportActionBar(findViewById(R.id.toolbar));
        // Without config nothing below runs, so sp, fragmentManager and the location provider stay
        // null; finishing inside onCreate makes the system go straight to onDestroy, which is why
        // the later callbacks check for null.
        if (null == PelnomexApp.appConfig()) {
            PelnomexUtils.showToast(R.string.unable_to_connect,true);
            finish();
            return;
        }
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        fragmentManager = getSupportFragmentManager();
        setupInitialScreen();

        mPelnomexLocationProvider = new PelnomexLocationProvider(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        versionCheck();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mPelnomexLocationProvider.onStart();
        pageLoaded(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mPelnomexLocationProvider != null) {
            mPelnomexLocationProvider.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPelnomexLocationProvider != null) {
            mPelnomexLocationProvider.onDestroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1001 is forwarded to the location provider; other codes are ignored.
        switch (requestCode) {
            // location permission request
            case 1001: {
                mPelnomexLocationProvider.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    private void setupInitialScreen() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Replaced without adding to the back stack, so Back from this first screen leaves the
        // activity; this runs on every onCreate, so a recreated activity restarts at this screen.
        ft.replace(R.id.fragment_container, new ValidateUserFragment());
        ft.commitAllowingStateLoss();
    }

    /**
     * Builds a new fragment for the requested screen, attaches params as its arguments when given,
     * and pushes it on the back stack so Back returns to the previous login screen.
     */
    public void changeFragment(@NonNull LOGIN_FRAGMENT loginFragment, @Nullable Bundle params) {
        Fragment fragment;
        switch (loginFragment) {
            case VALIDATE_USER:
                fragment = new ValidateUserFragment();
                break;
            case VALIDATE_PASSSWORD:
                fragment = new ValidatePasswordFragment();
                break;
            case VERIFY_OTP:
                fragment = new OTPVerifyFragment();
                break;
            case CREATE_PASSWORD:
                fragment = new CreatePasswordFragment();
                break;
            default:
                fragment = new ValidateUserFragment();
        }
        if (params != null) fragment.setArguments(params);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // The simple class name serves as both the fragment tag and the back-stack entry name, so
        // an OTPVerifyFragment is found under "OTPVerifyFragment".
        ft.replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName());
        ft.addToBackStack(fragment.getClass().getSimpleName());
        // commitAllowingStateLoss avoids the exception a plain commit throws after state is saved,
        // at the cost of losing this change if the activity is later restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Reloads the app config with no listener, so nothing waits for it, then saves the user id,
     * login id, encrypted password and logged-in flag before leaving for the next screen.
     */
    public void onLoginSuccess(String id, String loginId, String password,boolean needsProfileSetup) {
        AppConfigProvider appConfigProvider = new AppConfigProvider(null);
        appConfigProvider.loadAppConfig(getPackageName());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("userId", id);
        editor.putString("loginId", loginId);
        // Kept encrypted for the re-login, which decrypts it.
        editor.putString("password", EncryptionUtils.encryptText(password));
        editor.putBoolean("isLoggedIn", true);
        editor.apply();
        // updateFCMToken reads the user id from PelnomexApp.userModel(), not from id, so a user
        // model must already be set when this is called.
        updateFCMToken();
        Intent intentProfile = needsProfileSetup ?
                new Intent(LoginActivity.this, ProfileSetupActivity.class) :
                new Intent(LoginActivity.this, HomeActivity.class);
        startActivity(intentProfile);
        // Finishing removes the login screen, so Back from the next activity does not return here.
        finish();
    }

    private void updateFCMToken() {
        // A fresh UUID is made on every call; the token is an empty string when none is stored
        // under PARAM_FCM_TOKEN, and the request has no listener, so its outcome is not handled
        // here.
        String appId = PelnomexUtils.generateUUID();
        String fcmToken = sp.getString("PARAM_FCM_TOKEN", "");
        String userId = PelnomexApp.userModel().getId();
        LoginProvider loginProvider = new LoginProvider(null);
        loginProvider.updateFCMToken(appId, fcmToken, userId, false);

    }


    public enum LoginStatus {
        VERIFY_LOGIN_ID,
        INVALID_LOGIN_ID,
        CREATE_PASSWORD,
        USER_EXIST,
        INVALID_VERIFICATION_CODE,
        NOT_EXIST,
        SUCCESS,
        FAILED,
        ERROR
    }

    public enum UserRole {
        NOT_EXIST,
        USER,
        BANK_ADMIN
    }

    /**
     * Selects the screen changeFragment builds; any value it does not match falls back to user
     * validation.
     */
    public enum LOGIN_FRAGMENT {
        VALIDATE_USER,
        VALIDATE_PASSSWORD,
        VERIFY_OTP,
        CREATE_PASSWORD
    }

}
