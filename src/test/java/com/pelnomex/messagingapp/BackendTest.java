package com.pelnomex.messagingapp;

import org.junit.After;
import org.junit.Before;

import backend.BackendServer;

/**
 * A test against the backend replacement, which starts fresh from its seed for each test.
 */
public abstract class BackendTest {

    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start();
    }

    /** Sends the JSON body to the backend replacement as another device's app would, and expects 200. */
    protected void post(String path, String body) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(server.url() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(body.getBytes("UTF-8"));
        org.junit.Assert.assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    @After
    public void stopBackend() throws Exception {
        server.stop();
        TestSupport.clearProcessState();
    }
}
