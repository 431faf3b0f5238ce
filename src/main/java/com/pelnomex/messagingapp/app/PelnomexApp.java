/*
 * Application-wide singleton that holds shared services and per-user state, which the rest of the
 * app reaches through static calls. onCreate stores the instance first and then builds two job
 * managers, initialises helpers, crash reporting, the shared database session and the broadcast
 * receivers; the static helpers all depend on that instance being set. Network queues, the image
 * loader and the per-user database session are created lazily on first access. Config, user,
 * selected team and selected group are cached in static fields, and config and user are also
 * persisted to the shared database and reloaded from it when the cache is empty.
 */
package com.pelnomex.messagingapp.app;

import android.app.Application;
import android.app.DownloadManager;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.pelnomex.messagingapp.BuildConfig;
import com.pelnomex.messagingapp.dao.AppConfigDao;
import com.pelnomex.messagingapp.dao.DaoMaster;
import com.pelnomex.messagingapp.dao.DaoSession;
import com.pelnomex.messagingapp.model.config.AppConfig;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.group.TeamModel;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.receivers.ChatFcmReceiver;
import com.pelnomex.messagingapp.receivers.DownloadCompleteReceiver;
import com.pelnomex.messagingapp.receivers.GroupHomeFcmReceiver;
import com.pelnomex.messagingapp.receivers.HomeFcmReceiver;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.greendao.PelnomexDaoOpenHelper;
import com.pelnomex.messagingapp.utils.network.LruBitmapCache;
import com.pelnomex.messagingapp.utils.network.OkHttp3Stack;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import java.util.TimeZone;

public class PelnomexApp extends Application {

    private static final String TAG = "PelnomexApp";
    /**
     * Distinct ids let the two JobManagers keep separate job queues, so voice-note downloads are
     * queued apart from other jobs.
     */
    private static final String JOB_MAN_ID = "JOB_MAN_ID";
    private static final String JOB_MAN_ID_VOICE_NOTE_DOWNLOAD = "JOB_MAN_ID_VOICE_NOTE_DOWNLOAD";
    /**
     * Null until onCreate runs, so every static helper below requires onCreate to have happened
     * first.
     */
    private static PelnomexApp mInstance;
    private static TeamModel selectedTeamModel;
    private static GroupModel selectedGroupModel;
    private static Gson gson;
    /**
     * Static caches last only as long as the process; userModel and appConfig refill from the
     * database through their getters when empty.
     */
    private static UserModel userModel;
    private static AppConfig appConfig;
    private static Location mLocation;

    private ImageLoader mImageLoader;

    private RequestQueue mRequestQueue;
    private RequestQueue mEventRequestQueue;
    private RequestQueue mVoiceNoteReqQueue;

    private DaoSession daoSession;
    /**
     * Separate database keyed by user id, opened by setupUserDaoSession and released by logout.
     */
    private DaoSession userResDaoSession;
    private JobManager jobManager;
    private JobManager voiceNoteDownloadJobManager;

    /**
     * The synchronized modifier only guards this read; the field is written once in onCreate.
     */
    public static synchronized PelnomexApp getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Firebase requires this setting before any other use of the database instance, so it
        // comes first.
        FirebaseDatabase.getInstance().setPersistenceEnabled(false);

        // Set before the helpers below, which may call getInstance().
        mInstance = this;
        gson = new Gson();

        jobManager = new JobManager(new Configuration.Builder(this)
                .id(JOB_MAN_ID)
                .build());

        voiceNoteDownloadJobManager = new JobManager(new Configuration.Builder(this)
                .id(JOB_MAN_ID_VOICE_NOTE_DOWNLOAD)
                .build());

        PelnomexUtils.initialize(this);

        setupCrashlytics();

        setupDaoSession();

        registerFcmReceivers();

        // Finishes resource downloads; DownloadManager's broadcast comes from the system's download
        // process, so on API 33+ the receiver is exported.
        IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Both branches register the same receiver; only the flag argument differs by API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(new DownloadCompleteReceiver(), downloadFilter, RECEIVER_EXPORTED);
        else registerReceiver(new DownloadCompleteReceiver(), downloadFilter);
    }

    /**
     * LocalBroadcastManager delivers these actions only within this process. The receivers stay
     * registered for the life of the application.
     */
    private void registerFcmReceivers() {
        IntentFilter homeFilter = new IntentFilter("com.gurukul.messagingapp.OPEN_HOME");
        LocalBroadcastManager.getInstance(this).registerReceiver(new HomeFcmReceiver(), homeFilter);

        IntentFilter groupHomeFilter = new IntentFilter("com.gurukul.messagingapp.OPEN_GROUP_HOME");
        LocalBroadcastManager.getInstance(this).registerReceiver(new GroupHomeFcmReceiver(), groupHomeFilter);

        IntentFilter chatFilter = new IntentFilter("com.gurukul.messagingapp.OPEN_CHAT");
        LocalBroadcastManager.getInstance(this).registerReceiver(new ChatFcmReceiver(), chatFilter);
    }

    private void setupDaoSession() {
        if (daoSession == null) {
            daoSession = new DaoMaster(PelnomexDaoOpenHelper.getDaoHelperInstance(this).getWritableDb()).newSession();
        }
    }

    /**
     * Opens a session only when none exists, so a different userId has no effect until logout()
     * clears the current one.
     */
    public void setupUserDaoSession(String userId) {
        if (userResDaoSession == null) {
            userResDaoSession = new DaoMaster(PelnomexDaoOpenHelper.getUserDaoHelperInstance(this, userId).getWritableDb())
                    .newSession();
        }
    }

    public void logout() {
        // The user dao session is dropped here without being closed
        userResDaoSession = null;
    }

    private void setupCrashlytics() {
        CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder().disabled(false).build();
        Fabric.with(this, new Crashlytics.Builder().core(crashlyticsCore).build());

        Crashlytics.setString("GIT_SHA", BuildConfig.GIT_SHA);
    }

    public DaoSession getDaoSession() {
        if (daoSession == null) {
            setupDaoSession();
        }
        return daoSession;
    }

    public DaoSession getUserResDaoSession() {
        if (userResDaoSession == null) {
            // The user id comes from the cached user, or from preferences when no user is cached
            // yet.
            setupUserDaoSession(userId());
        }
        return userResDaoSession;
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    public JobManager getVoiceNoteDownloadJobManager() {
        return voiceNoteDownloadJobManager;
    }

    /**
     * Formats the last stored fix, for example latitude 12.5 and longitude 77.25 give "12.5,
     * 77.25"; without a fix it returns "Denied".
     */
    public static String getLocation() {
        if (mLocation != null) {
            return String.valueOf(mLocation.getLatitude()) + ", " +
                    String.valueOf(mLocation.getLongitude());
        } else {
            return "Denied";
        }
    }

    public static void setLocation(Location location) {
        mLocation = location;
    }

    public static int getPelnomexColor(@ColorRes int id) {
        return ContextCompat.getColor(getInstance(), id);
    }

    public static String getPelnomexString(@StringRes int id, Object... args) {
        // Only an explicit null takes this branch; a call with no extra arguments passes an empty
        // array and uses the formatting overload.
        if (args == null) {
            return getInstance().getString(id);
        } else {
            return getInstance().getString(id, args);
        }
    }

    /**
     * Each of the three queues has its own Volley dispatchers and OkHttp3Stack, so traffic on one
     * does not wait behind the others.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this, new OkHttp3Stack(this));
        }
        return mRequestQueue;
    }

    public RequestQueue getEventRequestQueue() {
        if (mEventRequestQueue == null) {
            mEventRequestQueue = Volley.newRequestQueue(this, new OkHttp3Stack(this));
        }
        return mEventRequestQueue;
    }

    public RequestQueue getVoiceNoteReqQueue() {
        if (mVoiceNoteReqQueue == null) {
            mVoiceNoteReqQueue = Volley.newRequestQueue(this, new OkHttp3Stack(this));
        }
        return mVoiceNoteReqQueue;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // The image loader shares the main request queue with addRequest traffic.
            mImageLoader = new ImageLoader(this.getRequestQueue(),
                    new LruBitmapCache(mInstance));
        }
        return this.mImageLoader;
    }

    public static void addRequest(Request<?> req) {
        // Responses are never cached on disk by Volley for requests added this way.
        req.setShouldCache(false);
        PelnomexApp.getInstance().getRequestQueue().add(req);
    }

    public static void addEventRequest(Request<?> req) {
        req.setShouldCache(false);
        PelnomexApp.getInstance().getEventRequestQueue().add(req);
    }

    public static void cancelAllRequests(String tag) {
        // Cancels only on the main queue; event and voice-note requests with the same tag are left
        // running.
        if (PelnomexApp.getInstance().getRequestQueue() != null) {
            PelnomexApp.getInstance().getRequestQueue().cancelAll(tag);
        }
    }

    public static void setAppConfig(AppConfig appConfig) {
        // Passing null clears only the cache; the stored rows remain, so the next appConfig() call
        // reloads them.
        PelnomexApp.appConfig = appConfig;
        if (appConfig != null) {
            getInstance().getDaoSession().getAppConfigDao().insertOrReplace(appConfig);
            if (appConfig.getAndroidVersion() != null) {
                getInstance().getDaoSession().getAndroidVersionDao().insertOrReplace(appConfig.getAndroidVersion());
            }
            if (appConfig.getDialogSettings() != null) {
                getInstance().getDaoSession().getDialogSettingsDao().insertOrReplace(appConfig.getDialogSettings());
            }
        }
    }

    public static AppConfig appConfig() {
        if (appConfig == null) {
            // Looks up the single row stored with key 1. If no row exists the cache stays null and
            // the next call queries again.
            appConfig = getInstance().getDaoSession().getAppConfigDao().queryBuilder()
                    .where(AppConfigDao.Properties.Key.eq(1)).unique();
        }
        return appConfig;
    }

    public static UserModel userModel() {
        if (userModel == null) {
            // On a cache miss this loads by userId(), which at that point comes from preferences.
            userModel = getInstance().getDaoSession().getUserModelDao().load(userId());
        }

        return userModel;
    }

    public static String userId() {
        if (userModel != null) {
            return userModel.getId();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());
        // Falls back to "usr-1" when no id has been saved.
        return preferences.getString("userId", "usr-1");
    }

    public static String presenceId() {
        if (userModel != null) {
            return userModel.getPresenceId();
        }
        // Returns an empty id while no user is cached.
        return "";
    }

    public static void setUserModel(UserModel user) {
        if (user == null) {
            return;
        }

        // Caching the user first makes userId() return this user's id from here on.
        PelnomexApp.userModel = user;
        Crashlytics.setUserName(user.getName());
        Crashlytics.setUserEmail(user.getLoginId());
        Crashlytics.setUserIdentifier(user.getId());

        TimeZone timeZone = user.getUserTimeZone();
        // Changes the JVM default zone, so date formatting across the app follows the user's zone.
        TimeZone.setDefault(timeZone);

        getInstance().getDaoSession().getUserModelDao().insertOrReplace(user);

        // Because an existing user session is kept, switching users needs logout() to have run
        // first.
        getInstance().setupUserDaoSession(user.getId());
    }

    public static Gson gson() {
        return gson;
    }

    public static String domainUrl() {
        if (appConfig() != null && !appConfig().getDomainUrl().isEmpty()) {
            return appConfig().getDomainUrl();
        }
        // Used when there is no config or its domain is empty.
        return "https://app-domain.example";
    }

    public static String orgId() {
        if (appConfig() != null && appConfig().getId() != null) {
            return appConfig().getId();
        }
        // Used when there is no config or it has no id.
        return BuildConfig.DEFAULT_ORG_ID;
    }

    public static TeamModel getSelectedTeamModel() {
        return selectedTeamModel;
    }

    public static void setSelectedTeamModel(TeamModel teamModel) {
        selectedTeamModel = teamModel;
    }

    public static GroupModel getSelectedGroupModel() {
        return selectedGroupModel;
    }

    public static void setSelectedGroupModel(GroupModel groupModel) {
        // A null argument is ignored, so the previous group stays selected; unlike
        // setSelectedTeamModel, this setter cannot clear the selection.
        if (groupModel != null) {
            selectedGroupModel = groupModel;
        }
    }
}
