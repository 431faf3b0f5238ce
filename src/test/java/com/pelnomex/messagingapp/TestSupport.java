package com.pelnomex.messagingapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelnomex.messagingapp.activities.HomeActivity;
import com.pelnomex.messagingapp.activities.LoginActivity;
import com.pelnomex.messagingapp.activities.SplashActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.LoaderDialogFragment;
import com.pelnomex.messagingapp.utils.greendao.PelnomexDaoOpenHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: waiting for the app's background work, and clearing the process-wide state
 * that a real process would lose between runs.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs the main looper, with the app's clock moving on, until the condition holds, letting
     * network and database threads work.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting");
    }

    /**
     * Plays the system's part when the app asks for a screen: waits for the request and starts
     * that screen. Requests for the system's own screens (permissions) are passed over.
     */
    public static <T extends Activity> T nextScreen(Class<T> screen) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null) {
                        started[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    /**
     * Waits until the screen shows the view.
     */
    public static View waitForShown(final Activity screen, final int viewId) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = screen.findViewById(viewId);
                return view != null && view.isShown();
            }
        });
        return screen.findViewById(viewId);
    }

    /**
     * Waits until the text view shows the string.
     */
    public static void waitForText(final Activity screen, final int viewId, final int stringId) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = screen.findViewById(viewId);
                return view != null && view.isShown()
                        && screen.getString(stringId).equals(((TextView) view).getText().toString());
            }
        });
    }

    public static void type(Activity screen, int viewId, String text) throws Exception {
        ((EditText) waitForShown(screen, viewId)).setText(text);
    }

    /**
     * Taps the view once it shows and can be tapped, and no loader covers it.
     */
    public static void tap(final Activity screen, final int viewId) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = screen.findViewById(viewId);
                return view != null && view.isShown() && view.isEnabled() && !loaderShown(screen);
            }
        });
        screen.findViewById(viewId).performClick();
    }

    /**
     * Whether the screen shows its loader, a dialog that keeps a user from tapping the screen.
     */
    public static boolean loaderShown(Activity screen) {
        return screen instanceof FragmentActivity && ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentByTag(LoaderDialogFragment.class.getSimpleName()) != null;
    }

    /**
     * Waits until the screen's loader has gone and stays gone while the app's answers come in, as
     * a user waits before touching the screen.
     */
    public static void waitForLoaderGone(final Activity screen) throws Exception {
        final int[] quiet = {0};
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                quiet[0] = loaderShown(screen) ? 0 : quiet[0] + 1;
                return quiet[0] >= 5;
            }
        });
    }

    /**
     * Waits until the app's requests have had their answers, as they have in the seconds that a
     * user takes between two steps.
     */
    public static void waitForRequests() throws Exception {
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        final Set<?> requests = (Set<?>) current.get(PelnomexApp.getInstance().getRequestQueue());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (requests) {
                    return requests.isEmpty();
                }
            }
        });
    }

    /**
     * Swipes the pager on to its next page as a finger would. Its slides end as drawing would end
     * them (Robolectric draws none): the last page change's before the drag, the drag's own after.
     */
    public static void swipe(ViewPager pager) throws Exception {
        endSlide(pager);
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        endSlide(pager);
    }

    private static void endSlide(final ViewPager pager) throws Exception {
        final Field state = ViewPager.class.getDeclaredField("mScrollState");
        state.setAccessible(true);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                pager.computeScroll();
                return state.getInt(pager) == ViewPager.SCROLL_STATE_IDLE;
            }
        });
    }

    /**
     * Starts the app and waits for the login screen.
     */
    public static LoginActivity openLogin() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return nextScreen(LoginActivity.class);
    }

    /**
     * Signs in from the start of the app with a login id and password, as a user would, and
     * returns the home screen.
     */
    public static HomeActivity signIn(String loginId, String password) throws Exception {
        LoginActivity login = openLogin();
        type(login, R.id.et_phone_no, loginId);
        tap(login, R.id.btn_next);
        type(login, R.id.et_password, password);
        tap(login, R.id.btn_next);
        return nextScreen(HomeActivity.class);
    }

    /**
     * Waits until home shows at least that many group cards, and gives their list.
     */
    public static RecyclerView waitForGroupCards(HomeActivity home, final int count) throws Exception {
        final RecyclerView groups = (RecyclerView) home.findViewById(R.id.rv_groups);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return groups.getChildCount() >= count;
            }
        });
        return groups;
    }

    /**
     * Picks the named team in home's team list, as a user taps it.
     */
    public static void pickTeam(HomeActivity home, String name) throws Exception {
        shownRow((RecyclerView) home.findViewById(R.id.rv_teams), R.id.tv_name, name).performClick();
    }

    /**
     * Waits until home shows the card of the named group, scrolling the cards as a user would,
     * and gives it.
     */
    public static View groupCard(HomeActivity home, String name) throws Exception {
        return shownRow((RecyclerView) home.findViewById(R.id.rv_groups), R.id.tv_grp_name, name);
    }

    private static View shownRow(final RecyclerView list, final int textId, final String text) throws Exception {
        final View[] row = new View[1];
        final int[] next = {0};
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (text.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString())) {
                        row[0] = list.getChildAt(i);
                        return true;
                    }
                }
                if (list.getAdapter().getItemCount() > 0) {
                    list.scrollToPosition(next[0]++ % list.getAdapter().getItemCount());
                }
                return false;
            }
        });
        return row[0];
    }

    /**
     * The plain value at a path of the Firebase stand-in, once the main looper has run.
     */
    public static Object firebaseValue(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    /**
     * Robolectric's media player plays whatever it is given as two seconds of sound.
     */
    public static void mediaPlaysTwoSeconds() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
    }

    /**
     * Takes the device off the network, or puts it back, and tells the network callbacks as the
     * system does.
     */
    public static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network lost = manager.getActiveNetwork();
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (online) {
                callback.onAvailable(manager.getActiveNetwork());
            } else {
                callback.onLost(lost);
            }
        }
    }

    /**
     * Static state outlives one test's Application under Robolectric, as it would not outlive a
     * process: drop it.
     */
    public static void clearProcessState() throws Exception {
        for (String name : new String[]{"daoHelper", "userDaoHelper"}) {
            Field field = PelnomexDaoOpenHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            PelnomexDaoOpenHelper helper = (PelnomexDaoOpenHelper) field.get(null);
            if (helper != null) {
                helper.close();
            }
            field.set(null, null);
        }
        forgetCachedModels();
        Field instance = FirebaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // It would otherwise keep the receivers of every earlier test's Application.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /**
     * Drops the config, user and selections PelnomexApp keeps in memory, as a new process starts
     * without them; what is stored stays.
     */
    public static void forgetCachedModels() throws Exception {
        for (String name : new String[]{"appConfig", "userModel", "selectedTeamModel", "selectedGroupModel"}) {
            Field field = PelnomexApp.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
