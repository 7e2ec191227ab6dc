package com.zalrebex.zangi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrebex.zangi.core.events.RegistrationEvent;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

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
    private final BlockingQueue<String> sms = new LinkedBlockingQueue<>();
    private final Handler gateway = new Handler() {
        @Override
        public void publish(LogRecord record) {
            sms.add(record.getMessage());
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
        backend = Backend.start(0);
        Logger.getLogger("backend").addHandler(gateway);
    }

    @After
    public void tearDown() {
        ZangiEngine.getInstance().unregister();
        Logger.getLogger("backend").removeHandler(gateway);
        ZangiWrapper.stop();
        Backend.stop();
    }

    @Test
    public void loggedInStartRegistersWithTheServer() throws Exception {
        String token = signIn(NUMBER);
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", NUMBER, true);
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", token, true);
        BlockingQueue<RegistrationEvent> events = new LinkedBlockingQueue<>();
        NotificationCenter.addObserver(this, NotificationCenter.EventType.REGISTRATION_EVENT,
                data -> { events.add(((RegistrationEventArgs) data).getEventType()); return kotlin.Unit.INSTANCE; });

        EngineStartTask.INSTANCE.run();

        assertTrue(ZangiEngine.getInstance().isStarted());
        assertEquals(RegistrationEvent.REGISTRATION_OK, awaitRegistration(events));
        assertTrue(ZangiEngine.getInstance().getSignallingService().isRegistered());
        NotificationCenter.removeObserver(this);
    }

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

    private String signIn(String number) throws Exception {
        form("v3/auth/getVerify/zz", "number", number);
        Matcher m = Pattern.compile(number + ": (\\d+)").matcher(sms.poll(5, TimeUnit.SECONDS));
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
