package com.pelnomex.messagingapp.providers;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.TestSupport;
import com.pelnomex.messagingapp.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Usage events go out through the job queue, and wait for the network when the device is
 * offline.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageEventsTest extends BackendTest {

    @Test
    public void pageReadyEventsReachTheBackend() throws Exception {
        TestSupport.openLogin();

        waitForEvent("SplashActivityready");
        waitForEvent("LoginActivityready");
        JsonElement event = event("LoginActivityready");
        assertEquals("pageReady", event.getAsJsonObject().get("category").getAsString());
        assertEquals("androidUserApp", event.getAsJsonObject().get("app").getAsString());
        assertEquals("org2", event.getAsJsonObject().get("orgId").getAsString());
    }

    @Test
    public void eventsMadeOfflineWaitForTheNetwork() throws Exception {
        TestSupport.openLogin();
        waitForEvent("LoginActivityready");
        TestSupport.setOnline(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        Robolectric.buildActivity(LoginActivity.class).setup();
        // Time enough for the queue to send it, were it online.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("LoginActivityready"));

        TestSupport.setOnline(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count("LoginActivityready") == 2;
            }
        });
    }

    private void waitForEvent(final String title) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return event(title) != null;
            }
        });
    }

    private JsonElement event(String title) {
        synchronized (server) {
            if (!server.state().has("usageEvents")) {
                return null;
            }
            for (JsonElement event : server.state().getAsJsonArray("usageEvents")) {
                if (title.equals(event.getAsJsonObject().get("title").getAsString())) {
                    return event;
                }
            }
            return null;
        }
    }

    private int count(String title) {
        synchronized (server) {
            int count = 0;
            if (server.state().has("usageEvents")) {
                for (JsonElement event : server.state().getAsJsonArray("usageEvents")) {
                    if (title.equals(event.getAsJsonObject().get("title").getAsString())) {
                        count++;
                    }
                }
            }
            return count;
        }
    }
}
