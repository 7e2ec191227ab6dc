package com.zalrebex.zangi.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrebex.zangi.EngineStartTask;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.calls.CallLauncher;
import com.zalrebex.zangi.core.events.RegistrationEvent;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.phone.PhoneFragmentBusy;
import com.zalrebex.zangi.screens.phone.PhoneFragmentInCall;
import com.zalrebex.zangi.screens.phone.PhoneFragmentIncoming;
import com.zalrebex.zangi.screens.phone.PhoneFragmentNotFound;
import com.zalrebex.zangi.services.call_service_forground.ForegroundService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Calls between the program's user ("me", the engine started as the program starts it, and its
 * call screen) and a second user who speaks to the back end's relay directly.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {
    private static final String ME = "37491000021";
    private static final String PEER = "37491000022";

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
    private Socket peer;
    private Writer toRelay;
    private BufferedReader fromRelay;
    private ActivityController<CallingFragmentActivity> screen;

    @Before
    public void setUp() throws Exception {
        Logger.getLogger("backend").addHandler(gateway);
        backend = Backend.start(0);
        // The call's tones play from the app's raw resources; the media player is a device.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String myToken = signIn(ME);
        String peerToken = signIn(PEER);
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ME, true);
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", myToken, true);
        BlockingQueue<RegistrationEvent> events = new LinkedBlockingQueue<>();
        NotificationCenter.addObserver(this, NotificationCenter.EventType.REGISTRATION_EVENT,
                data -> { events.add(((RegistrationEventArgs) data).getEventType()); return kotlin.Unit.INSTANCE; });
        EngineStartTask.INSTANCE.run();
        waitFor("registration", () -> events.contains(RegistrationEvent.REGISTRATION_OK));
        NotificationCenter.removeObserver(this);

        peer = new Socket("127.0.0.1", backend.relayPort());
        peer.setSoTimeout(20000);
        toRelay = new OutputStreamWriter(peer.getOutputStream(), StandardCharsets.UTF_8);
        fromRelay = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
        send("{\"t\":\"login\",\"user\":\"" + PEER + "\",\"password\":\"" + peerToken + "\"}");
        assertTrue(read().get("ok").getAsBoolean());
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
        peer.close();
        // The next test's application starts signed out, so no start with this back end's token races its own.
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "", true);
        ZangiEngine.getInstance().unregister();
        // The registration loop outlives the test's application: a retry it planned must not hold back the next test's.
        RegistrationService.INSTANCE.setNextRetryTime(0);
        ZangiWrapper.stop();
        Backend.stop();
        Logger.getLogger("backend").removeHandler(gateway);
    }

    @Test
    public void incomingCallIsAnsweredOnTheScreenAndEndsOnBothSidesWhenTheCallerHangsUpAfterFiveMinutes() throws Exception {
        send("{\"t\":\"call\",\"op\":\"invite\",\"id\":\"c1\",\"to\":\"" + ME + "\"}");
        openCallScreen();
        waitFor("the incoming screen", () -> shown() instanceof PhoneFragmentIncoming);
        awaitEvent("RTMP_CALL_EVENT_TYPE_RINGING");

        screen.get().findViewById(R.id.answer_btn).performClick();
        awaitEvent("RTMP_CALL_EVENT_TYPE_ACCEPTED");
        waitFor("the in-call screen", () -> shown() instanceof PhoneFragmentInCall);
        AvSession session = AvSession.findSession("c1");
        assertNotNull(session);
        assertEquals(AvSession.State.IN_CALL, session.getState());
        // The call was answered five minutes ago (the wall clock a call's length is taken from).
        session.getZangiRecent().setTimestamp(System.currentTimeMillis() - 5 * 60000);

        send("{\"t\":\"call\",\"op\":\"hangup\",\"id\":\"c1\"}");
        awaitEvent("RTMP_CALL_EVENT_TYPE_CLOSED");
        waitFor("the call screen to close", () -> screen.get().isFinishing());
        assertNull(AvSession.findSession("c1"));
        // After a long call the user is asked to rate the app.
        Intent prompt = awaitStart(RateShareInviteActivity.class, () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(Robolectric.buildActivity(RateShareInviteActivity.class, prompt).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.main_layout_general) instanceof RateFragment);
    }

    @Test
    public void placedCallThatIsDeclinedEndsOnTheCallersScreen() throws Exception {
        assertTrue(CallLauncher.startCall(RuntimeEnvironment.getApplication(), "+" + PEER, "Peer"));
        openCallScreen();
        JsonObject invite = awaitEvent("RTMP_CALL_EVENT_TYPE_INCOMING");
        assertEquals(ME, invite.get("number").getAsString());
        String id = invite.get("id").getAsString();

        send("{\"t\":\"call\",\"op\":\"reject\",\"id\":\"" + id + "\"}");
        waitFor("the busy screen", () -> shown() instanceof PhoneFragmentBusy);
        assertEquals(screen.get().getString(R.string.user_busy),
                ((TextView) screen.get().findViewById(R.id.view_call_trying_textView_info)).getText().toString());
        assertNull(AvSession.findSession(id));
        waitFor("the call screen to close", () -> screen.get().isFinishing());
    }

    @Test
    public void callToANumberOutsideTheNetworkShowsTheNotFoundScreen() throws Exception {
        assertTrue(CallLauncher.startCall(RuntimeEnvironment.getApplication(), "+37491000029", ""));
        openCallScreen();
        waitFor("the not-found screen", () -> shown() instanceof PhoneFragmentNotFound);
        assertEquals(screen.get().getString(R.string.user_not_found),
                ((TextView) screen.get().findViewById(R.id.view_call_trying_textView_info)).getText().toString());
        screen.get().findViewById(R.id.call_result_close).performClick();
        waitFor("the call screen to close", () -> screen.get().isFinishing());
    }

    @Test
    public void callAnsweredFromTheNotificationIsHeldAndHungUpOnTheInCallScreen() throws Exception {
        send("{\"t\":\"call\",\"op\":\"invite\",\"id\":\"c4\",\"to\":\"" + ME + "\"}");
        awaitEvent("RTMP_CALL_EVENT_TYPE_RINGING");

        callNotification().findViewById(R.id.answer_btn).performClick();
        waitFor("the answer", () -> AvSession.findSession("c4").isAccepted());
        awaitEvent("RTMP_CALL_EVENT_TYPE_ACCEPTED");
        openCallScreen();
        waitFor("the in-call screen", () -> shown() instanceof PhoneFragmentInCall);

        screen.get().findViewById(R.id.video_phone_hold).performClick();
        awaitEvent("RTMP_CALL_EVENT_TYPE_REMOTE_HOLD");
        assertTrue(AvSession.findSession("c4").isLocalHeld());
        screen.get().findViewById(R.id.vie1w_call_trying_imageButton_hang).performClick();
        awaitEvent("RTMP_CALL_EVENT_TYPE_CLOSED");
        waitFor("the call screen to close", () -> screen.get().isFinishing());
        assertNull(AvSession.findSession("c4"));
    }

    @Test
    public void unansweredCallIsAMissedCallInRecents() throws Exception {
        send("{\"t\":\"call\",\"op\":\"invite\",\"id\":\"c2\",\"to\":\"" + ME + "\"}");
        openCallScreen();
        waitFor("the incoming screen", () -> shown() instanceof PhoneFragmentIncoming);
        awaitEvent("RTMP_CALL_EVENT_TYPE_RINGING");

        send("{\"t\":\"call\",\"op\":\"hangup\",\"id\":\"c2\"}");
        waitFor("the call screen to close", () -> screen.get().isFinishing());
        List<RecentCall> missed = ZangiEngine.getInstance().getStorageService().getMissedRecents();
        assertEquals(1, missed.size());
        assertEquals("+" + PEER, missed.get(0).getNote());
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("the missed-call notification", shadowOf(notifications).getNotification(19833899));
    }

    @Test
    public void incomingCallDeclinedFromTheNotificationEndsForTheCaller() throws Exception {
        send("{\"t\":\"call\",\"op\":\"invite\",\"id\":\"c3\",\"to\":\"" + ME + "\"}");
        awaitEvent("RTMP_CALL_EVENT_TYPE_RINGING");

        callNotification().findViewById(R.id.decline_btn).performClick();
        waitFor("the call to end", () -> AvSession.findSession("c3") == null);
        awaitEvent("RTMP_CALL_EVENT_TYPE_DECLINE");
    }

    /**
     * The buttons of the call notification that the program's foreground service shows, as the system would.
     */
    private View callNotification() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = awaitStart(ForegroundService.class, () -> shadowOf(app).getNextStartedService());
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    /**
     * The call screen the program started, brought up as the system would.
     */
    private void openCallScreen() {
        Intent started = awaitStart(CallingFragmentActivity.class, () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        screen = Robolectric.buildActivity(CallingFragmentActivity.class, started).setup();
    }

    /**
     * The last start of this component that the program asked for.
     */
    private static Intent awaitStart(Class<?> component, Supplier<Intent> nextStarted) {
        Intent[] started = new Intent[1];
        waitFor(component.getSimpleName() + " to be started", () -> {
            for (Intent next; (next = nextStarted.get()) != null; ) {
                if (component.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    private Fragment shown() {
        return screen.get().getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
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

    private void send(String line) throws Exception {
        toRelay.write(line + "\n");
        toRelay.flush();
    }

    private JsonObject read() throws Exception {
        return JsonParser.parseString(fromRelay.readLine()).getAsJsonObject();
    }

    /**
     * The peer's next call event of this name; the events before it are passed over.
     */
    private JsonObject awaitEvent(String event) throws Exception {
        while (true) {
            JsonObject f = read();
            if (f.has("event") && event.equals(f.get("event").getAsString())) {
                return f;
            }
        }
    }

    private String signIn(String number) throws Exception {
        form("v3/auth/getVerify/zz", "number", number);
        Pattern code = Pattern.compile(number + ": (\\d+)");
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            String line = codes.poll(100, TimeUnit.MILLISECONDS);
            Matcher m = code.matcher(line == null ? "" : line);
            if (m.find()) {
                return form("v3/auth/signInVN/zz", "username", number, "verifyCode", m.group(1))
                        .getAsJsonObject("body").get("accessToken").getAsString();
            }
        }
        throw new AssertionError("no code for " + number);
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
