/*
 * Runs calls between the engine signed in as ME and peers that send raw call operations to the
 * back end's relay. The call screen, home screen, foreground service and notifications are built
 * by Robolectric from the intents the program starts. setUp starts a back end, gives every media
 * source a 500 ms length, and grants the permissions the tests need. It then signs FRIEND in, puts
 * FRIEND in an address book under a display name, starts the engine as ME and connects PEER. Tests
 * send operations with send and block on frame for the event the relay returns, while waitFor
 * polls app state. Helpers open a component only after awaitStart finds the program's request for
 * it.
 */
package com.zalrebex.zangi.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.google.gson.JsonObject;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.calls.CallLauncher;
import com.zalrebex.zangi.core.call.AudioRouter;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.services.impl.ContactSyncTest;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.screens.phone.PhoneFragmentBusy;
import com.zalrebex.zangi.screens.phone.PhoneFragmentInCall;
import com.zalrebex.zangi.screens.phone.PhoneFragmentIncoming;
import com.zalrebex.zangi.screens.phone.PhoneFragmentNotFound;
import com.zalrebex.zangi.services.call_service_forground.ForegroundService;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import backend.Backend;
import backend.TestAccounts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Calls between the program's user ("me", the engine started as the program starts it, and its
 * call screen) and a second user who speaks to the back end's relay directly.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {
    private static final String ME = "37491000021";
    private static final String PEER = "37491000022";
    /**
     * FRIEND has an account and is the one caller listed in the address book.
     */
    private static final String FRIEND = "37491000023";

    private Backend backend;
    private TestAccounts.Peer peer;
    private ActivityController<CallingFragmentActivity> screen;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0);
        // The call's tones play from the app's raw resources; the media player is a device.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        // The address book holds one caller who has an account.
        TestAccounts.signIn(backend, FRIEND);
        // The display name given to this row is what the third missed-call notification must show
        // as its text.
        Robolectric.setupContentProvider(ContactSyncTest.AddressBook.class, ContactsContract.AUTHORITY).add(1, "Ada Stone", FRIEND);
        TestAccounts.startAsRegistered(backend, ME);
        peer = new TestAccounts.Peer(backend, PEER);
    }

    @After
    public void tearDown() throws Exception {
        // screen stays null when a test never opens a call screen, and two tests destroy it
        // themselves, so it is torn down only when it is still alive.
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
        peer.close();
        TestAccounts.stopEngineAndBackend();
    }

    @Test
    public void incomingCallIsAnsweredOnTheScreenAndEndsOnBothSidesWhenTheCallerHangsUpAfterFiveMinutes() throws Exception {
        answerOnTheCallScreen("c1");
        AvSession session = AvSession.findSession("c1");
        assertNotNull(session);
        assertEquals(AvSession.State.IN_CALL, session.getState());
        // The call was answered five minutes ago (the wall clock a call's length is taken from).
        session.getZangiRecent().setTimestamp(System.currentTimeMillis() - 5 * 60000);

        // The hangup comes from the peer, and the peer must then receive the closed event.
        peer.send("{\"t\":\"call\",\"op\":\"hangup\",\"id\":\"c1\"}");
        peer.frame("RTMP_CALL_EVENT_TYPE_CLOSED");
        waitFor("the call screen to close", () -> screen.get().isFinishing());
        assertNull(AvSession.findSession("c1"));
        // After a long call the user is asked to rate the app.
        Intent prompt = awaitStart(RateShareInviteActivity.class, () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The prompt intent is built into an activity, and its main container must hold
        // RateFragment.
        assertTrue(Robolectric.buildActivity(RateShareInviteActivity.class, prompt).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.main_layout_general) instanceof RateFragment);
    }

    @Test
    public void placedCallThatIsDeclinedEndsOnTheCallersScreen() throws Exception {
        // The dialled number is PEER with a leading "+", and "Peer" is given as the display name.
        assertTrue(CallLauncher.startCall(RuntimeEnvironment.getApplication(), "+" + PEER, "Peer"));
        openCallScreen();
        // The peer's invite carries ME as the caller and the call id the program chose, and the
        // rest of the test uses that id.
        JsonObject invite = peer.frame("RTMP_CALL_EVENT_TYPE_INCOMING");
        assertEquals(ME, invite.get("number").getAsString());
        String id = invite.get("id").getAsString();

        // A reject from the callee must show the busy screen with the user_busy text, remove the
        // session, and then finish the screen.
        peer.send("{\"t\":\"call\",\"op\":\"reject\",\"id\":\"" + id + "\"}");
        waitFor("the busy screen", () -> shown() instanceof PhoneFragmentBusy);
        assertEquals(screen.get().getString(R.string.user_busy),
                ((TextView) screen.get().findViewById(R.id.view_call_trying_textView_info)).getText().toString());
        assertNull(AvSession.findSession(id));
        waitFor("the call screen to close", () -> screen.get().isFinishing());
    }

    @Test
    public void callToANumberOutsideTheNetworkShowsTheNotFoundScreen() throws Exception {
        // This number has no account on the back end, so the call must end on the not-found
        // screen, whose close button finishes the activity.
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
        peer.send("{\"t\":\"call\",\"op\":\"invite\",\"id\":\"c4\",\"to\":\"" + ME + "\"}");
        // The ringing frame confirms that the program has rung before the notification is used.
        peer.frame("RTMP_CALL_EVENT_TYPE_RINGING");

        callNotification().findViewById(R.id.answer_btn).performClick();
        // The acceptance is read from the session before the peer's ACCEPTED frame, and only then
        // is the call screen opened, which must go straight to the in-call fragment.
        waitFor("the answer", () -> AvSession.findSession("c4").isAccepted());
        peer.frame("RTMP_CALL_EVENT_TYPE_ACCEPTED");
        openCallScreen();
        waitFor("the in-call screen", () -> shown() instanceof PhoneFragmentInCall);

        screen.get().findViewById(R.id.video_phone_hold).performClick();
        // Holding locally makes the peer receive REMOTE_HOLD and marks the local session as held.
        peer.frame("RTMP_CALL_EVENT_TYPE_REMOTE_HOLD");
        assertTrue(AvSession.findSession("c4").isLocalHeld());
        screen.get().findViewById(R.id.vie1w_call_trying_imageButton_hang).performClick();
        peer.frame("RTMP_CALL_EVENT_TYPE_CLOSED");
        waitFor("the call screen to close", () -> screen.get().isFinishing());
        assertNull(AvSession.findSession("c4"));
    }

    @Test
    public void homeOpenedDuringACallShowsTheWayBackToItAndCanBeLeft() throws Exception {
        assertTrue(CallLauncher.startCall(RuntimeEnvironment.getApplication(), "+" + PEER, "Peer"));
        openCallScreen();
        // Reading the peer's incoming frame confirms that the placed call reached the peer before
        // home is opened.
        String id = peer.frame("RTMP_CALL_EVENT_TYPE_INCOMING").get("id").getAsString();

        // The user goes to the home screen while the call rings, and leaves it again.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The return-to-call link is visible while the call rings.
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.return_to_call_tv).getVisibility());
        // Home is destroyed before the hang-up, so the call screen alone ends the call.
        home.pause().stop().destroy();

        screen.get().findViewById(R.id.vie1w_call_trying_imageButton_hang).performClick();
        waitFor("the call screen to close", () -> screen.get().isFinishing());
        assertNull(AvSession.findSession(id));
    }

    @Test
    public void everyUnansweredCallIsAMissedCallInRecentsWithItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        peer.send("{\"t\":\"call\",\"op\":\"invite\",\"id\":\"c2\",\"to\":\"" + ME + "\"}");
        openCallScreen();
        waitFor("the incoming screen", () -> shown() instanceof PhoneFragmentIncoming);
        peer.frame("RTMP_CALL_EVENT_TYPE_RINGING");

        peer.send("{\"t\":\"call\",\"op\":\"hangup\",\"id\":\"c2\"}");
        waitFor("the call screen to close", () -> screen.get().isFinishing());
        // The system destroys the finished screen, so it hears no later call.
        screen.pause().stop().destroy();
        List<RecentCall> missed = ZangiEngine.getInstance().getStorageService().getMissedRecents();
        assertEquals(1, missed.size());
        // The missed call is recorded with the caller's number, "+" and PEER, as its note, and the
        // single-call title is used.
        assertEquals("+" + PEER, missed.get(0).getNote());
        awaitMissedNotification(app.getString(R.string.missed_call_title), "+" + PEER);

        // The same stranger again, then a caller from the address book: the title counts the missed calls.
        missCall(peer, "c5");
        // The second missed call switches to the plural title, prefixed with the count, here "2 ".
        awaitMissedNotification("2 " + app.getString(R.string.missed_calls_title), "+" + PEER);
        // The app comes to the foreground: the address book syncs, then the app goes to the background again.
        ZangiEngine.getInstance().setInBackground(false);
        waitFor("contact sync", () -> ZangiEngine.getInstance().getContactService().getContactCache().findContactByNumbers(FRIEND, null) != null);
        ZangiEngine.getInstance().setInBackground(true);
        // The friend's connection is closed by try-with-resources once its call has been missed.
        try (TestAccounts.Peer friend = new TestAccounts.Peer(backend, FRIEND)) {
            missCall(friend, "c6");
        }
        // Once the contact has synced, the notification text shows the address book name rather
        // than the number.
        awaitMissedNotification("3 " + app.getString(R.string.missed_calls_title), "Ada Stone");
        assertEquals(3, ZangiEngine.getInstance().getStorageService().getMissedRecents().size());
        // Recents and the audio router both count three missed calls.
        assertEquals(3, AudioRouter.INSTANCE.getMissedCallsCount());
    }

    @Test
    public void incomingCallDeclinedFromTheNotificationEndsForTheCaller() throws Exception {
        peer.send("{\"t\":\"call\",\"op\":\"invite\",\"id\":\"c3\",\"to\":\"" + ME + "\"}");
        peer.frame("RTMP_CALL_EVENT_TYPE_RINGING");

        callNotification().findViewById(R.id.decline_btn).performClick();
        // Declining from the notification ends the session, and the caller then receives a DECLINE
        // frame.
        waitFor("the call to end", () -> AvSession.findSession("c3") == null);
        peer.frame("RTMP_CALL_EVENT_TYPE_DECLINE");
    }

    @Test
    public void callRingsAgainOnceAPhoneCallAnsweredDuringTheLastOneHasEnded() throws Exception {
        answerOnTheCallScreen("c7");

        // A phone call rings and is answered (the phone as the call audio listens to it), the
        // caller hangs up meanwhile, then the phone call ends.
        TelephonyManager phone = ReflectionHelpers.getField(ZangiEngine.getInstance().getSoundService(), "telephonyManager");
        // State changes are only heard once the sound service has registered its listener, so the
        // test waits for it before ringing the phone.
        waitFor("the call audio to listen to the phone", () -> shadowOf(phone).getListener() != null);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The peer hangs up while the phone call is off hook, and the phone call returns to idle
        // only after the call screen is destroyed.
        peer.send("{\"t\":\"call\",\"op\":\"hangup\",\"id\":\"c7\"}");
        waitFor("the call screen to close", () -> screen.get().isFinishing());
        screen.pause().stop().destroy();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

        // The second call must ring and reach the in-call screen, which shows that ringing works
        // again once the phone call has ended.
        answerOnTheCallScreen("c8");
        peer.send("{\"t\":\"call\",\"op\":\"hangup\",\"id\":\"c8\"}");
        waitFor("the call screen to close", () -> screen.get().isFinishing());
    }

    /** The peer calls, and the call is answered on the call screen the program opens. */
    private void answerOnTheCallScreen(String id) throws Exception {
        peer.send("{\"t\":\"call\",\"op\":\"invite\",\"id\":\"" + id + "\",\"to\":\"" + ME + "\"}");
        // The screen is opened right after the invite. The incoming fragment must show before the
        // peer's RINGING frame is read, and the answer tap is followed by ACCEPTED and then the
        // in-call fragment.
        openCallScreen();
        waitFor("the incoming screen", () -> shown() instanceof PhoneFragmentIncoming);
        peer.frame("RTMP_CALL_EVENT_TYPE_RINGING");
        screen.get().findViewById(R.id.answer_btn).performClick();
        peer.frame("RTMP_CALL_EVENT_TYPE_ACCEPTED");
        waitFor("the in-call screen", () -> shown() instanceof PhoneFragmentInCall);
    }

    /** The caller rings and hangs up before the answer. */
    private static void missCall(TestAccounts.Peer caller, String id) throws Exception {
        caller.send("{\"t\":\"call\",\"op\":\"invite\",\"id\":\"" + id + "\",\"to\":\"" + ME + "\"}");
        caller.frame("RTMP_CALL_EVENT_TYPE_RINGING");
        caller.send("{\"t\":\"call\",\"op\":\"hangup\",\"id\":\"" + id + "\"}");
        // The call counts as missed once its session is gone, and only then does the next call or
        // check run.
        waitFor("the call to end", () -> AvSession.findSession(id) == null);
    }

    /** Waits for the missed-call notification to show this title and caller. */
    private static void awaitMissedNotification(String title, String caller) {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the missed-call notification " + title, () -> {
            // title and caller are compared with String.valueOf of the extras, so a missing extra
            // reads as "null" and never matches. The poll continues until the notification under
            // this id has both values.
            Notification n = shadowOf(notifications).getNotification(19833899);
            return n != null && title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    && caller.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
    }

    /**
     * The buttons of the call notification that the program's foreground service shows, as the system would.
     */
    private View callNotification() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = awaitStart(ForegroundService.class, () -> shadowOf(app).getNextStartedService());
        // The service is built from the intent the program started and run through create and one
        // start command. The RemoteViews of its last foreground notification are then inflated
        // into a FrameLayout, so the buttons can be clicked like ordinary views.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    /**
     * The call screen the program started, brought up as the system would.
     */
    private void openCallScreen() {
        Intent started = awaitStart(CallingFragmentActivity.class, () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // setup takes the screen through create, start and resume, and the tests then read its
        // fragments through shown.
        screen = Robolectric.buildActivity(CallingFragmentActivity.class, started).setup();
    }

    /**
     * The last start of this component that the program asked for.
     */
    private static Intent awaitStart(Class<?> component, Supplier<Intent> nextStarted) {
        // A one-element array holds the result because the lambda cannot assign a local variable.
        Intent[] started = new Intent[1];
        waitFor(component.getSimpleName() + " to be started", () -> {
            // Each poll drains every queued start request and keeps the last one for this
            // component; requests for other components are dropped.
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
        // The call screen shows its current phase as the fragment in main_layout_general, which
        // the tests compare by type.
        return screen.get().getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
    }

    /** Waits as the calls' timers need: the main looper's clock moves on 50 ms a round. */
    private static void waitFor(String what, BooleanSupplier condition) {
        // Every wait in this class polls at a 50 ms step.
        TestAccounts.waitFor(what, 50, condition);
    }
}
