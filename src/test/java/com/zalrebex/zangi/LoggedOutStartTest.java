package com.zalrebex.zangi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program's start (MainApp and its EngineStartTask) with no user logged in: the engine is
 * created and registered, but only the partial start runs.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggedOutStartTest {

    @Test
    public void loggedOutStartIsPartial() {
        backend.TestAccounts.awaitApplicationStart();
        ShadowLooper.idleMainLooper();
        assertTrue(ZangiEngine.getInstance() instanceof NotificationHelper);
        assertFalse(ZangiEngine.getInstance().isStarted());
        assertFalse(ZangiEngine.getInstance().getSignallingService().isRegistered());
    }
}
