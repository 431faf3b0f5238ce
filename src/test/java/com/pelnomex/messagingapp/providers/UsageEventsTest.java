/*
 * Checks that usage events reach the backend, that events are held back while offline, and that
 * one rejected by the server is not retried. Events are read back from the fixture's shared JSON
 * state under the usageEvents array, and matched by their title, which is the activity name plus
 * "ready". The helpers event and count scan that array while holding the lock on server. Every
 * check waits by polling through TestSupport.waitFor, because the job queue sends events on its
 * own threads.
 */
package com.pelnomex.messagingapp.providers;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.TestSupport;
import com.pelnomex.messagingapp.activities.LoginActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.utils.network.SendUsageEventJob;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Usage events go out through the job queue, and wait for the network when the device is
 * offline; an event the server rejects is not sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageEventsTest extends BackendTest {

    @Test
    public void pageReadyEventsReachTheBackend() throws Exception {
        TestSupport.openLogin();

        // Opening the login screen passes through SplashActivity, so both screens report a
        // pageReady event.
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
        // Going offline alone is not enough: CONNECTIVITY_ACTION is broadcast so that receivers
        // registered for network changes see the new state.
        TestSupport.setOnline(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // A second LoginActivity produces a second LoginActivityready event, and that event must
        // stay queued while offline.
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Time enough for the queue to send it, were it online.
        Thread.sleep(1000);
        // Runs any work posted to the main looper, so nothing still pending on it can account for
        // a missing send.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the event sent while online has arrived; the offline one is still held back.
        assertEquals(1, count("LoginActivityready"));

        TestSupport.setOnline(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once back online, the held event goes out, and the count reaches 2.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count("LoginActivityready") == 2;
            }
        });
    }

    @Test
    public void anEventTheServerRejectsIsNotSentAgain() throws Exception {
        TestSupport.openLogin();
        final AtomicInteger posts = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
        // when the URL is built. A backlog of 0 asks for the system default.
        HttpServer rejecting = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        rejecting.createContext("/", exchange -> {
            posts.incrementAndGet();
            // Answers 400 with a length of -1, which in the JDK HTTP server means no response
            // body.
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        });
        rejecting.start();
        try {
            // The job is added directly with a URL pointing at the rejecting server, so only this
            // event reaches it.
            PelnomexApp.getInstance().getJobManager().addJobInBackground(new SendUsageEventJob(
                    "http://127.0.0.1:" + rejecting.getAddress().getPort() + "/usageEvent", "{\"title\":\"rejected\"}"));
            TestSupport.waitFor(() -> posts.get() > 0);
            // After the first post arrives, the test waits two more seconds. A post count still at
            // exactly 1 then shows the job was not retried.
            final long settled = System.currentTimeMillis() + 2000;
            TestSupport.waitFor(() -> System.currentTimeMillis() > settled);
            assertEquals(1, posts.get());
        } finally {
            // Runs in finally so the port is released even when an assertion fails; stop(0) does
            // not wait for exchanges in progress.
            rejecting.stop(0);
        }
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
        // Holds the lock on server while walking the array, so the scan does not overlap with any
        // other code that locks server while changing the state.
        synchronized (server) {
            // Before the first event arrives the state has no usageEvents key, and that case is
            // reported as null rather than throwing.
            if (!server.state().has("usageEvents")) {
                return null;
            }
            for (JsonElement event : server.state().getAsJsonArray("usageEvents")) {
                // Returns the first match. An event without a title would throw a
                // NullPointerException here, because get returns null.
                if (title.equals(event.getAsJsonObject().get("title").getAsString())) {
                    return event;
                }
            }
            return null;
        }
    }

    private int count(String title) {
        // Counts every event with the title, so duplicate sends show up as a count above 1.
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
