/*
 * Shows the splash layout and decides, from a stored login flag and the network state, whether to
 * open the login screen, profile setup or home. When online, it fetches the app config and, for a
 * stored login, logs the user in again. When offline, or when the fetch fails, it rebuilds the
 * config and user from the local database and navigates at once. A delayed runnable and the
 * network callbacks share the readyToShowNextScreen flag: whichever finishes first only sets it,
 * and the second one navigates, so the splash stays up for the full delay and until the network
 * answers.
 */
package com.pelnomex.messagingapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.dao.AndroidVersionDao;
import com.pelnomex.messagingapp.dao.AppConfigDao;
import com.pelnomex.messagingapp.dao.DialogSettingsDao;
import com.pelnomex.messagingapp.model.config.AndroidVersion;
import com.pelnomex.messagingapp.model.config.AppConfig;
import com.pelnomex.messagingapp.model.config.DialogSettings;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.AppConfigProvider;
import com.pelnomex.messagingapp.providers.LoginProvider;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

/**
 * <p>
 * Splash screen is the first screen of the app. It will present when app is launched first.
 * With in the duration of SPLASH_DURATION_IN_MS it will check the loginStatus and navigate
 * to corresponding screen.
 * </p>
 */
public class SplashActivity extends PelnomexBaseActivity {

    private static final String TAG = "SplashActivity";

    /**
     * Splash screen display duration
     */
    public static final long SPLASH_DURATION_IN_MS = 5 * 1000;
    /**
     * Default shared preferences, read in onCreate and again on the offline path to get the stored
     * user id.
     */
    private SharedPreferences sp;
    /**
     * Starts from the "isLoggedIn" preference and is cleared when the server rejects the stored
     * login; the timer uses it to choose between login and home.
     */
    private boolean isLogged = false;
    /**
     * Rendezvous flag between the splash timer and the network result. For a user who is not
     * logged in, a config arriving at 2 s sets it and the timer navigates at 5 s; a config
     * arriving at 7 s finds it already set by the timer and navigates itself.
     */
    private boolean readyToShowNextScreen = false;

    /**
     * Created with no arguments in onCreate, so the delayed navigation runs on the main thread.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mHandler = new Handler();

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        isLogged = sp.getBoolean("isLoggedIn", false);
        // The offline path does not wait for the timer; it navigates as soon as the cached data is
        // read.
        if (PelnomexUtils.isOnline()) {
            loadAppConfig();
        } else {
            prepareForOfflineViewing();
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PelnomexUtils.createNotificationChannel(this);
        }
    }

    /**
     * On success, a logged-in user is passed to loginUser and the login result takes part in the
     * rendezvous; otherwise the config result does. On error it falls back to the cached data.
     */
    private void loadAppConfig() {
        AppConfigProvider appConfigProvider = new AppConfigProvider(new AppConfigProvider.AppConfigListener() {
            @Override
            public void onAppConfigLoaded(AppConfig appConfig) {
                if (isLogged) {
                    loginUser(loginResultListener);
                } else if (readyToShowNextScreen)
                    navigateToLoginScreen();
                else
                    readyToShowNextScreen = true;
            }

            @Override
            public void onAppConfigError(VolleyError volleyError) {
                Log.e(TAG, "onErrorResponse: " + volleyError.toString());
                PelnomexUtils.showToast(R.string.unable_to_connect, true);
                prepareForOfflineViewing();
            }
        });
        appConfigProvider.loadAppConfig(getPackageName());
    }

    private void prepareForOfflineViewing() {
        // Offline data is usable only when at least one AppConfig row is cached. The config,
        // Android version and dialog settings are each read from their row with key 1 and joined
        // into one AppConfig before it is published to the app.
        if (PelnomexApp.getInstance().getDaoSession().getAppConfigDao().loadAll().size() > 0) {
            AppConfig appConfig = PelnomexApp.getInstance().getDaoSession().getAppConfigDao().queryBuilder()
                    .where(AppConfigDao.Properties.Key.eq(1))
                    .unique();
            AndroidVersion androidVersion = PelnomexApp.getInstance().getDaoSession().getAndroidVersionDao()
                    .queryBuilder().where(AndroidVersionDao.Properties.Key.eq(1)).unique();
            appConfig.setAndroidVersion(androidVersion);
            DialogSettings dialogSettings = PelnomexApp.getInstance().getDaoSession().getDialogSettingsDao()
                    .queryBuilder().where(DialogSettingsDao.Properties.Key.eq(1)).unique();
            appConfig.setDialogSettings(dialogSettings);
            PelnomexApp.setAppConfig(appConfig);
            if (isLogged) {
                // The user id saved in preferences is the key for the cached UserModel; an empty
                // string is the default when none was saved.
                String userId = sp.getString("userId", "");
                UserModel userModel = PelnomexApp.getInstance().getDaoSession().getUserModelDao().load(userId);
                PelnomexApp.setUserModel(userModel);
                navigateToHomeScreen();
            } else {
                navigateToLoginScreen();
            }
        } else {
            // With nothing cached there is nothing to show, so the splash closes after the toast.
            PelnomexUtils.showToast(R.string.unable_to_connect, true);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending navigation so it cannot fire while the activity is hidden or after
        // it finishes; onResume posts it again with the full delay.
        mHandler.removeCallbacks(navigateToNextScreenRunnable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        pageLoaded(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts the 5000 ms (5 * 1000) splash timer; each resume restarts the full delay.
        mHandler.postDelayed(navigateToNextScreenRunnable, SPLASH_DURATION_IN_MS);
    }

    /**
     * Receives the result of loginUser for a stored login. Success resolves the rendezvous toward
     * home, any other status toward login, and a request error falls back to cached data.
     */
    private LoginProvider.LoginResultListener loginResultListener = new LoginProvider.LoginResultListener() {

        @Override
        public void onLoginResultSuccess(@Nullable String userId, @NonNull String responseStatus, @Nullable UserModel userModel) {
            // valueOf throws IllegalArgumentException if responseStatus names no LoginStatus
            // constant.
            LoginActivity.LoginStatus loginStatus = LoginActivity.LoginStatus.valueOf(responseStatus);
            if (loginStatus == LoginActivity.LoginStatus.SUCCESS) {
                // Loads the config again with no listener, so navigation does not wait for this
                // result.
                AppConfigProvider appConfigProvider = new AppConfigProvider(null);
                appConfigProvider.loadAppConfig(getPackageName());

                // Published before navigating because navigateToHomeScreen and the timer both read
                // it.
                PelnomexApp.setUserModel(userModel);

                if (readyToShowNextScreen)
                    navigateToHomeScreen();
                else
                    readyToShowNextScreen = true;
            } else {
                // The stored login no longer works, so the timer must not open Home either.
                isLogged = false;
                if (readyToShowNextScreen)
                    navigateToLoginScreen();
                else
                    readyToShowNextScreen = true;
            }
        }

        @Override
        public void onLoginResultError(VolleyError loginError) {
            prepareForOfflineViewing();
        }
    };

    /**
     * Fires after the splash delay and takes part in the rendezvous. It chooses home only when the
     * login flag is still set and a user model has already been published.
     */
    private Runnable navigateToNextScreenRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isLogged || PelnomexApp.userModel() == null) {
                if (readyToShowNextScreen)
                    navigateToLoginScreen();
                else
                    readyToShowNextScreen = true;
            } else {
                if (readyToShowNextScreen)
                    navigateToHomeScreen();
                else
                    readyToShowNextScreen = true;
            }
        }
    };

    private void navigateToLoginScreen() {
        finish();
        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
    }

    private void navigateToHomeScreen() {
        final Intent intent;
        // A user marked as new goes to profile setup instead of home; this needs a published user
        // model.
        if (PelnomexApp.userModel().isNewUser())
            intent = new Intent(SplashActivity.this, ProfileSetupActivity.class);
        else
            intent = new Intent(SplashActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }
}
