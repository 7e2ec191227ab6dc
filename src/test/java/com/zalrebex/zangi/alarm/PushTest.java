package com.zalrebex.zangi.alarm;

import static backend.TestAccounts.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrebex.zangi.NativeService;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.utils.PreferenceKeys;

import java.util.Collections;

import backend.Backend;
import backend.TestAccounts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push: the engine's background service registers the push token with the server, and a push
 * wakes the engine whose connection was dropped in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @After
    public void tearDown() {
        TestAccounts.stopEngineAndBackend();
    }

    @Test
    public void tokenIsRegisteredAndAPushWakesTheDroppedEngine() throws Exception {
        TestAccounts.startAs(Backend.start(0), "37491000051");
        ZangiEngine engine = ZangiEngine.getInstance();

        // The engine's background service, run as the system runs it, registers the token.
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !NativeService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(NativeService.class, started).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor("the token accepted by the server", () -> token.equals(engine.getConfigurationService().getString(PreferenceKeys.PUSH_REG_ID, null)));

        // Long in the background, the engine drops its connection.
        engine.setInBackground(true);
        RegistrationService.INSTANCE.getBackgroundTime().set(System.currentTimeMillis() - 100000);
        waitFor("the connection dropped", () -> !engine.getSignallingService().isRegistered());

        ZGcmListener listener = Robolectric.buildService(ZGcmListener.class).create().get();
        listener.onMessageReceived(new RemoteMessage("push", Collections.singletonMap("status_zangi", "Message")));
        waitFor("the engine registered again", () -> engine.getSignallingService().isRegistered());
    }
}
