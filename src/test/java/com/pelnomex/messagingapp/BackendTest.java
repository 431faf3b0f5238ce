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

    @After
    public void stopBackend() throws Exception {
        server.stop();
        TestSupport.clearProcessState();
    }
}
