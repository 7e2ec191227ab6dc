/*
 * Drives the engine, signed in as ME, through the notifications it posts, with PEER as a second
 * client that sends and reads relay events through TestAccounts.Peer. setUp starts the back end,
 * gives every media source a fixed duration, signs the engine in and connects the peer, and
 * tearDown closes the peer before stopping engine and back end. A chat's notification is looked up
 * under the id PEER.hashCode(). Every wait polls through waitFor until its condition holds. The
 * helper receive sends a text to ME, and nextStarted drains the started-activity queue for one
 * class.
 */
package com.zalrebex.zangi;

import static backend.TestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.items.MuteItem;
import com.zalrebex.zangi.managers.ContactsManager;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.ContactInfoActivity;
import com.zalrebex.zangi.screens.EmptyActivity;
import com.zalrebex.zangi.screens.HomeScreensTest;
import com.zalrebex.zangi.services.call_service_forground.ForegroundService;

import backend.Backend;
import backend.TestAccounts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;

/**
 * The notifications the engine posts for a second user who speaks to the back end's relay
 * directly: a message (with its reply and open actions), one from a contact under the contact's name,
 * none for a muted chat, and an incoming call.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final String ME = "37491000041";
    private static final String PEER = "37491000042";

    private TestAccounts.Peer peer;
    private Backend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0);
        // MediaInfo(500, 0) gives every source a 500 ms duration and no preparation delay.
        app = RuntimeEnvironment.getApplication();
        // The call's tones play from the app's raw resources; the media player is a device.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Signs the engine in as ME; the peer is a separate client on the same back end, not the
        // engine.
        TestAccounts.startAs(backend, ME);
        peer = new TestAccounts.Peer(backend, PEER);
    }

    @After
    public void tearDown() throws Exception {
        // peer is still null when setUp failed before connecting it, and the check keeps tearDown
        // from hiding that first error behind a NullPointerException.
        if (peer != null) {
            peer.close();
        }
        TestAccounts.stopEngineAndBackend();
    }

    @Test
    public void messageIsNotifiedItsReplyReachesThePeerAndOpeningItShowsTheChat() throws Exception {
        // The profile the user gives at registration, which messages carry to new contacts.
        Profile me = new Profile(ME);
        me.setFirstName("Me");
        ZangiEngine.getInstance().getProfileService().saveMyProfile(me);
        receive("n1", "see you at six");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message is handled asynchronously, so the test polls for a notification under the
        // chat's id, the hash of the peer's number.
        waitFor("the chat's notification", () -> shadowOf(manager).getNotification(PEER.hashCode()) != null);
        Notification notification = shadowOf(manager).getNotification(PEER.hashCode());
        assertEquals("see you at six", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The first action is used as the reply; the result key of its first RemoteInput is where
        // the typed text must sit for the engine to read it.
        Notification.Action reply = notification.actions[0];
        Intent typed = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "on my way");
        // addResultsToIntent packs the bundle into the intent as the system does when the user
        // types into the notification, and send fills the pending intent with it.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
        reply.actionIntent.send(app, 0, typed);
        // peer.next waits for the next event of that type reaching the peer, and its msg field
        // shows the reply went out through the relay.
        assertEquals("on my way", peer.next("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE").get("msg").getAsString());

        // Tapping the notification starts NavigationManagerActivity; running its lifecycle with
        // setup is what starts EmptyActivity and points ChatNavigator at the peer's conversation.
        notification.contentIntent.send();
        Intent open = nextStarted(NavigationManagerActivity.class);
        Robolectric.buildActivity(NavigationManagerActivity.class, open).setup();
        assertNotNull(nextStarted(EmptyActivity.class));
        assertEquals(PEER, ChatNavigator.Navigator.getConversation().getConversationJid());
    }

    @Test
    public void aMessageFromAContactWhoseProfileHasAnotherNameIsNotifiedUnderTheContactsName() throws Exception {
        // Saves PEER as a contact; the title assertion below expects that contact's name rather
        // than "Annie", the name in the peer's profile.
        TestAccounts.saveContact(PEER);
        // The peer's own profile name, on the server and as loaded from it.
        TestAccounts.profileName(backend, PEER, "Annie");
        Profile profile = new Profile(PEER);
        profile.setFirstName("Annie");
        ZangiEngine.getInstance().getStorageService().saveProfiles(Collections.singletonList(profile));

        receive("n6", "hello from Ann");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the contact's notification", () -> shadowOf(manager).getNotification(PEER.hashCode()) != null);
        Notification notification = shadowOf(manager).getNotification(PEER.hashCode());
        assertEquals("Ann Lee", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aChatMutedForAnHourInContactInfoGetsNoNotificationUntilItIsUnmuted() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first message shows this chat is notified at all, and cancelAll clears it so the
        // later null check can only see a notification from the muted message.
        receive("n3", "first");
        waitFor("the chat's notification", () -> shadowOf(manager).getNotification(PEER.hashCode()) != null);
        manager.cancelAll();

        // Contact info of the number, as recents open it.
        ContactsManager.INSTANCE.setContactInfoParams("+" + PEER);
        Intent open = new Intent(app, ContactInfoActivity.class).putExtra(AbstractZangiActivity.EXTRA_FROM_PARAMS, true);
        ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, open).setup().get();
        View screen = info.getWindow().getDecorView();
        // The mute row appears only once the screen has loaded, so it is polled for.
        waitFor("the mute row", () -> HomeScreensTest.findText(screen, info.getString(R.string.mute_button)) != null);
        HomeScreensTest.findText(screen, info.getString(R.string.mute_button)).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Checks that list position 1 carries the third title of mute_array before choosing it,
        // with position and id both 1.
        assertEquals(app.getResources().getStringArray(R.array.mute_array)[2], ((MuteItem) options.getAdapter().getItem(1)).getTitle());
        options.performItemClick(null, 1, 1);
        // The label turning into unmute confirms the mute took effect.
        waitFor("the unmute row", () -> HomeScreensTest.findText(screen, info.getString(R.string.unmute)) != null);

        receive("n4", "quiet please");
        // With no notification to wait for, the test waits until the message is stored, then idles
        // the main looper so anything queued on it runs before the null check.
        waitFor("the muted chat's message", () -> ZangiEngine.getInstance().getStorageService().findMessage("n4", true) != null);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(manager).getNotification(PEER.hashCode()));

        HomeScreensTest.findText(screen, info.getString(R.string.unmute)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the mute row again", () -> HomeScreensTest.findText(screen, info.getString(R.string.mute_button)) != null);
        receive("n5", "back again");
        waitFor("the unmuted chat's notification", () -> shadowOf(manager).getNotification(PEER.hashCode()) != null);
    }

    @Test
    public void incomingCallIsNotifiedWithTheCallScreen() throws Exception {
        // The call arrives while the engine is marked as in the background, the case this test
        // covers.
        ZangiEngine.getInstance().setInBackground(true);
        // An invite with call id n2 addressed to ME; the hangup below ends the same call by that
        // id.
        peer.send("{\"t\":\"call\",\"op\":\"invite\",\"id\":\"n2\",\"to\":\"" + ME + "\"}");
        Intent[] started = new Intent[1];
        // Drains every started service and keeps the last ForegroundService intent; intents for
        // other services are taken off the queue and dropped.
        waitFor("the call's foreground service", () -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (ForegroundService.class.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        // Robolectric does not run started services by itself, so the service is built from the
        // captured intent and given a start command, which posts its foreground notification.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started[0]).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(Notification.CATEGORY_CALL, notification.category);
        // The call notification's full-screen intent opens CallingFragmentActivity.
        assertEquals(CallingFragmentActivity.class.getName(),
                shadowOf(notification.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        peer.send("{\"t\":\"call\",\"op\":\"hangup\",\"id\":\"n2\"}");
        // Waiting until no session n2 is left ends the call before tearDown stops the engine.
        waitFor("the call to end", () -> AvSession.findSession("n2") == null);
    }

    /**
     * Sends a chat text from PEER to ME with the given message id and the current time in
     * milliseconds as a string; id and text go into the JSON unescaped, so they must hold no
     * quotes or backslashes.
     */
    private void receive(String id, String text) throws Exception {
        peer.send("msg", "{\"to\":\"" + ME + "\",\"msgId\":\"" + id + "\",\"msg\":\"" + text
                + "\",\"msgInfo\":\"\",\"msgType\":\"TXT\",\"type\":\"chat\",\"time\":\"" + System.currentTimeMillis() + "\"}");
    }

    /**
     * Polls the application's started-activity queue until an intent for the given class turns up,
     * and returns the last such intent; intents for other activities are consumed, so a later call
     * only sees activities started after this one.
     */
    private Intent nextStarted(Class<?> activity) {
        Intent[] found = new Intent[1];
        waitFor(activity.getSimpleName() + " to be started", () -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (activity.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
