package com.pelnomex.messagingapp.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.LoaderDialogFragment;
import com.pelnomex.messagingapp.model.login.PresenceModel;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.LoginProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.EncryptionUtils;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Base Activity for all the Activities classes of Application
 */
public class PelnomexBaseActivity extends AppCompatActivity {
    private static final String TAG = PelnomexBaseActivity.class.getSimpleName();

    private int loaderCount = 0;
    private OnBackPressListener onBackPressListener;
    private boolean isPausedForOffline;
    /*
    * User presence listener checks if the value of user presence node is same as the local one.
    * If the value is not the same, it shows the Alert dialog according to the requirement
    * */
    private ValueEventListener userPresenceListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (PelnomexApp.userModel() != null && dataSnapshot.getValue() != null) {
                PresenceModel presenceModel = dataSnapshot.getValue(PresenceModel.class);
                if (!PelnomexApp.userModel().getPresenceId().equals(presenceModel.getPresenceId())) {
                    if (PelnomexBaseActivity.this instanceof HomeActivity) {
                        showRefreshAlert();
                    } else {
                        // Outside HomeActivity the task is cleared and HomeActivity is relaunched
                        // with the flag, so the alert is shown there from onCreate.
                        Intent intent = new Intent(PelnomexBaseActivity.this, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The task is cleared only with the new-task flag beside it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("PARAM_IS_PRESENCE_CHANGED", true);
                        startActivity(intent);
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
    private AlertDialog refreshDialog;
    LoaderDialogFragment loaderFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PelnomexUtils.initialize(this);
        isPausedForOffline = false;

        //Checks if the activity is called because of User Presence Change
        if (savedInstanceState == null && getIntent().getBooleanExtra("PARAM_IS_PRESENCE_CHANGED", false)) {
            // Set by the presence listener of the activity that was cleared away. A recreated
            // screen keeps the extra but not the change: its presence listener tells again if the
            // ids still differ.
            showRefreshAlert();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PelnomexUtils.initialize(this);
        // Sync with firebase server
        PelnomexUtils.syncServerTime();

        // The excluded screens never get the offline alert or the recreate.
        if (!(this instanceof SplashActivity) && !(this instanceof OfflineResListActivity) && !(this instanceof OfflineContentActivity)) {
            if (!PelnomexUtils.isOnline()) {
                // Show offline dialog
                showOfflineAlert();
            } else if (isPausedForOffline) {
                // isPausedForOffline is set by showOfflineAlert. Recreating starts a new instance
                // whose onCreate resets it to false.
                recreate();
            }
        }
        // Skipped while the refresh alert is open, because showRefreshAlert detached the listener
        // on purpose.
        if (!isRefreshAlertShowing()) {
            addPresenceIdListener();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        removePresenceIdListener();
    }

    /*
    * Adds a user presence listener
    * */
    private void addPresenceIdListener() {
        // The listener is only needed when access from multiple devices is not permitted.
        if (!(PelnomexApp.appConfig() != null && !PelnomexApp.appConfig().getDialogSettings().getMultipleDeviceAccessPermission())) {
            // Reached when the config is not loaded yet or multiple-device access is allowed; no
            // presence listener is attached then.
            return;
        }

        // If current activity is not login or splash activity, add a listener to the user presence details
        if (!(this instanceof SplashActivity) && !(this instanceof LoginActivity) && PelnomexApp.userModel() != null) {

            // Removing before adding keeps a single registration when onResume and a successful
            // re-login both call this.
            PelnomexUtils.firebaseForUserPresence(PelnomexApp.userId()).removeEventListener(userPresenceListener);
            PelnomexUtils.firebaseForUserPresence(PelnomexApp.userId()).addValueEventListener(userPresenceListener);
        }
    }

    /*
    * Removes the user presence listener
    * */
    private void removePresenceIdListener() {
        PelnomexUtils.firebaseForUserPresence(PelnomexApp.userId()).removeEventListener(userPresenceListener);
    }

    /*
    * Show Alert when a user perform relogin at other device.
    * */
    private void showRefreshAlert() {
        if (!isRefreshAlertShowing()) {
            // Detached while the alert is up so repeated mismatching snapshots do nothing. It is
            // re-attached only after re-login succeeds.
            removePresenceIdListener();
            refreshDialog = new AlertDialog.Builder(PelnomexBaseActivity.this)
                    .setTitle(R.string.access_denied)
                    .setMessage(R.string.already_logged_in_different_device)
                    .setCancelable(false)
                    .setPositiveButton(R.string.refresh, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showLoader();
                            loginUser(new LoginProvider.LoginResultListener() {
                                @Override
                                public void onLoginResultSuccess(@Nullable String userId, @NonNull String status, @Nullable UserModel userModel) {
                                    hideLoader();
                                    // The new user model must be set before the listener is
                                    // re-attached, so the first snapshot is compared with the new
                                    // presence id instead of the old one.
                                    PelnomexApp.setUserModel(userModel);
                                    addPresenceIdListener();
                                }

                                @Override
                                public void onLoginResultError(VolleyError error) {
                                    // The dialog has already closed on the button click. The next
                                    // onResume re-attaches the listener, which shows the alert
                                    // again if the ids still differ.
                                    hideLoader();
                                    Log.e(TAG, "onLoginResultError: Re-login Failed", error);
                                }
                            });
                        }
                    })
                    .create();
            refreshDialog.show();
        }
    }

    /*
    * Checks if the Refresh Dialog is being shown
    * */
    private boolean isRefreshAlertShowing() {
        return refreshDialog != null && refreshDialog.isShowing();
    }

    /*
    * Logs in the user
    * */
    protected void loginUser(LoginProvider.LoginResultListener loginResultListener) {
        // Re-login with the stored credentials.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing entries fall back to empty strings and are passed to login as they are.
        String loginId = preferences.getString("loginId", "");
        String password = preferences.getString("password", "");
        // The password is stored encrypted; one stored in plain text before that is used as it is.
        String decrypted = EncryptionUtils.decryptText(password);
        if (decrypted != null) {
            password = decrypted;
        }
        new LoginProvider(loginResultListener).login(loginId, password);
    }

    protected void restartAppOnCrash(boolean showInfoToast) {
        if (showInfoToast) {
            PelnomexUtils.showToast(R.string.app_crashed_info, true);
        }

        Intent restartActivity = new Intent(this, SplashActivity.class);
        restartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // If you are calling startActivity() from outside of an Activity context, you have to use the FLAG_ACTIVITY_NEW_TASK flag.
        restartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Brings the instance of particular activity to front if already exist and removes all other activities on top of it.
        restartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // Removes all the exsisting activities and launches the new one.
        startActivity(restartActivity);
        finish();
    }

    /**
     * Requires appConfig to be loaded; it is dereferenced without a null check.
     */
    protected void versionCheck() {
        // Version check
        if (PelnomexUtils.currentVersionCode() < PelnomexApp.appConfig().getVersionCode()) {
            PelnomexUtils.showForceUpdateDialog();
        }
    }

    /**
     * Reference counted: two showLoader calls give a count of 2 and one dialog, and only the
     * second hideLoader dismisses it. Resetting to 0 before the increment brings a negative count
     * back to 1.
     */
    public void showLoader() {
        if (loaderCount <= 0 && !isFinishing() && !isDestroyed()) {
            loaderFragment = new LoaderDialogFragment();
            loaderFragment.setCancelable(false);
            loaderFragment.show(getSupportFragmentManager(), LoaderDialogFragment.class.getSimpleName());
            loaderCount = 0;
        }
        loaderCount++;
    }

    public void hideLoader() {
        loaderCount--;
        if (loaderCount == 0 && !isFinishing() && !isDestroyed()) {
            // The state-loss variant lets a hide that arrives after the state was saved still
            // dismiss.
            loaderFragment.dismissAllowingStateLoss();
        }
    }

    public void closeKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showOfflineAlert() {
        isPausedForOffline = true;
        // The settings button is offered only when the stored isLoggedIn flag is true.
        boolean showSettingsBtn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isLoggedIn", false);
        PelnomexUtils.showOfflineAlert(showSettingsBtn);
    }

    /*
    * Get notified when the back button is pressed
    * */
    public interface OnBackPressListener {
        /*
        * @return true if the backpress is consumed
        * */
        boolean onBackPressed();
    }

    /*
    * Sets the back listener
    * */
    public void setOnBackPressListener(OnBackPressListener onBackPressListener) {
        this.onBackPressListener = onBackPressListener;
    }

    /*
    * Calls the listener on backpress
    * */
    @Override
    public void onBackPressed() {
        if (onBackPressListener != null) {
            // false means the listener did not consume the press, so default back handling runs.
            if (!onBackPressListener.onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /*
    * Notifies the app that the page is rendered successfully to user
    * */
    void pageLoaded(@Nullable Pair<String, String>... params) {
        UsageHandler.eventPageReady(getClass().getSimpleName(), params);
    }

    /*
    * Toggles the fullscreen mode
    * */
    @SuppressWarnings("deprecation")
    public void toggleFullscreenMode(boolean hideToolbar) {
        if (hideToolbar) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
        }

        ViewGroup contentView = findViewById(android.R.id.content);
        // Requires setContentView to have run; the first child of the content frame is used.
        // Without fitting system windows, content draws under the hidden bars.
        View child = contentView.getChildAt(0);
        child.setFitsSystemWindows(!hideToolbar);
        toggleHideyBar();
    }

    /*
    * Make the device aware of fullscreen
    * */
    @SuppressWarnings("deprecation")
    private void toggleHideyBar() {
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;

        // XOR flips each flag rather than setting it, so every call reverses the current bar state
        // whatever hideToolbar says. Show and hide calls must alternate, or the toolbar and the
        // system bars fall out of step.
        newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }
}
