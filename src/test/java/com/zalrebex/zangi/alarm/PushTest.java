package com.zalrebex.zangi.alarm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrebex.zangi.EngineStartTask;
import com.zalrebex.zangi.NativeService;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.utils.PreferenceKeys;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Push: the engine's background service registers the push token with the server, and a push
 * wakes the engine whose connection was dropped in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String ME = "37491000051";

    private Backend backend;
    private final BlockingQueue<String> codes = new LinkedBlockingQueue<>();
    private final Handler gateway = new Handler() {
        @Override
        public void publish(LogRecord record) {
            codes.add(String.valueOf(record.getMessage()));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Before
    public void setUp() throws Exception {
        Logger.getLogger("backend").addHandler(gateway);
        backend = Backend.start(0);
    }

    @After
    public void tearDown() {
        ZangiEngine.getInstance().unregister();
        ZangiWrapper.stop();
        Backend.stop();
        Logger.getLogger("backend").removeHandler(gateway);
    }

    @Test
    public void tokenIsRegisteredAndAPushWakesTheDroppedEngine() throws Exception {
        ZangiEngine engine = ZangiEngine.getInstance();
        engine.getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ME, true);
        engine.getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", signIn(ME), true);
        EngineStartTask.INSTANCE.run();
        waitFor("registration", () -> engine.getSignallingService().isRegistered());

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
        assertFalse(engine.getSignallingService().isRegistered());

        ZGcmListener listener = Robolectric.buildService(ZGcmListener.class).create().get();
        listener.onMessageReceived(new RemoteMessage("push", Collections.singletonMap("status_zangi", "Message")));
        waitFor("the engine registered again", () -> engine.getSignallingService().isRegistered());
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private String signIn(String number) throws Exception {
        form("v3/auth/getVerify/zz", "number", number);
        Matcher m = Pattern.compile(number + ": (\\d+)").matcher(codes.poll(5, TimeUnit.SECONDS));
        assertTrue(m.find());
        JsonObject res = form("v3/auth/signInVN/zz", "username", number, "verifyCode", m.group(1));
        return res.getAsJsonObject("body").get("accessToken").getAsString();
    }

    private JsonObject form(String path, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }
}
