package com.pelnomex.messagingapp;

import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.utils.greendao.PelnomexDaoOpenHelper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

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
     * Runs the main looper until the condition holds, letting network and database threads work.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting");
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
        for (String name : new String[]{"appConfig", "userModel", "selectedTeamModel", "selectedGroupModel"}) {
            Field field = PelnomexApp.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field instance = FirebaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
