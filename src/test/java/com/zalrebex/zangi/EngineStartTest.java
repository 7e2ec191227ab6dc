/*
 * Checks the logged-in start. The test signs a number in on a fresh Backend, stores it as the
 * program's identity, runs EngineStartTask directly and waits for a final registration event.
 * Events reach a queue through a NotificationCenter observer. awaitRegistration idles the
 * Robolectric main looper between polls so that work posted to it can run. tearDown clears the
 * identity and stops the engine and the back end.
 */
package com.zalrebex.zangi;

import com.zalrebex.zangi.core.events.RegistrationEvent;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.utils.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import backend.TestAccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The program's start (MainApp and its EngineStartTask) for a user who is logged in: it connects to
 * the back end and registers. The logged-out start is LoggedOutStartTest (a process of its own, as
 * the services keep the stored identity for the process).
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {

    private static final String NUMBER = "37491000005";
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0);
    }

    @After
    public void tearDown() {
        TestAccounts.stopEngineAndBackend();
    }

    @Test
    public void loggedInStartRegistersWithTheServer() throws Exception {
        TestAccounts.signInAs(backend, NUMBER);
        BlockingQueue<RegistrationEvent> events = new LinkedBlockingQueue<>();
        // The observer is added before run so that no early event is missed, and it is removed at
        // the end.
        NotificationCenter.addObserver(this, NotificationCenter.EventType.REGISTRATION_EVENT,
                data -> { events.add(((RegistrationEventArgs) data).getEventType()); return kotlin.Unit.INSTANCE; });

        EngineStartTask.INSTANCE.run();

        assertTrue(ZangiEngine.getInstance().isStarted());
        assertEquals(RegistrationEvent.REGISTRATION_OK, awaitRegistration(events));
        assertTrue(ZangiEngine.getInstance().getSignallingService().isRegistered());
        NotificationCenter.removeObserver(this);
    }

    /**
     * Skips REGISTRATION_INPROGRESS and returns the first other event within 15 seconds, or null,
     * which then fails the assertEquals. Each round idles the main looper and then waits up to 100
     * ms.
     */
    private RegistrationEvent awaitRegistration(BlockingQueue<RegistrationEvent> events) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            RegistrationEvent e = events.poll(100, TimeUnit.MILLISECONDS);
            if (e != null && e != RegistrationEvent.REGISTRATION_INPROGRESS) {
                return e;
            }
        }
        return null;
    }
}
