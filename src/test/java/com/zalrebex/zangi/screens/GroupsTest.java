/*
 * Drives the group-chat screens end to end under Robolectric against a local back end. Each test
 * opens real activities from real intents, taps views and menu items, then checks what the peer
 * connection receives and what the engine's storage holds. setUp starts the back end, prepares
 * storage and permissions, and restarts the engine until a registration success is reported, then
 * opens the peer; tearDown destroys the activities the test showed, closes the peer and stops
 * engine and back end. Groups are made either on the group screen (createGroup, nameGroup),
 * leaving this user as owner, or by a create event the peer sends (peerCreatesGroup), leaving this
 * user a plain member. The helpers share the screens list and the peer, and most idle the main
 * looper around a step so posted work has run before the next lookup.
 */
package com.zalrebex.zangi.screens;

import static backend.TestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.atomcall.atom.R;
import com.google.gson.JsonObject;
import com.zalrebex.zangi.EngineStartTask;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.ConversationMessageAdapter;
import com.zalrebex.zangi.core.events.RegistrationEvent;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ContactSyncTest;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.screens.contacts.ActionSheetDialog;
import com.zalrebex.zangi.screens.sms.ChatFragment;
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView;
import com.zalrebex.zangi.screens.sms.groupchat.RoomMembersFragment;
import com.zalrebex.zangi.screens.sms.groupchat.RoomSettingsFragment;
import com.zalrebex.zangi.screens.sms.groupchat.SelectOwnerAdapterItem;
import com.zalrebex.zangi.screens.sms.groupchat.SelectOwnerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import backend.TestAccounts;

/**
 * Group chats of the program's user ("me", the engine started as the program starts it) with a
 * second user who speaks to the back end's relay directly.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /**
     * ME is the account the engine here signs in as, and PEER the one the peer connection speaks
     * for; OTHER and NEWCOMER are further accounts that some tests sign in on the back end before
     * picking or adding them.
     */
    private static final String ME = "37491000041";
    private static final String PEER = "37491000042";
    private static final String OTHER = "37491000043";
    private static final String NEWCOMER = "37491000044";

    private Backend backend;
    private TestAccounts.Peer peer;
    /**
     * Every activity controller that show() builds is kept here, so tearDown can end the screens
     * still alive after each test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A new back end for each test; tests reach it through backend.baseUrl() rather than a
        // fixed address.
        backend = Backend.start(0);
        // A device with its storage in place, the app's folders made as at its start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        com.zalrebex.zangi.core.utils.MediaUtils.checkStorageAndCreateDirs();
        // Granted up front, so screens that read contacts or storage find these permissions
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The account is signed in before the engine is started below, so registration uses ME.
        TestAccounts.signInAs(backend, ME);
        // Collects each registration result the notification center reports, so the loops below
        // can test for OK or NOK with contains().
        BlockingQueue<RegistrationEvent> events = new LinkedBlockingQueue<>();
        NotificationCenter.addObserver(this, NotificationCenter.EventType.REGISTRATION_EVENT,
                data -> { events.add(((RegistrationEventArgs) data).getEventType()); return kotlin.Unit.INSTANCE; });
        // The engine outlives each test in this JVM and may keep a retry delay or a late failure
        // from the previous one: it is started again, as a fresh process would start, until it registers.
        for (int attempt = 0; attempt < 3 && !events.contains(RegistrationEvent.REGISTRATION_OK); attempt++) {
            ZangiEngine.getInstance().unregister();
            RegistrationService.INSTANCE.onRegistrationConnected();
            // Cleared after the unregister, so a result left from it or from an earlier attempt is
            // not read as this attempt's outcome.
            events.clear();
            EngineStartTask.INSTANCE.run();
            // Each attempt waits at most 15 seconds of wall-clock time; a NOK ends the wait early
            // and the outer loop tries again while attempts remain.
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && !events.contains(RegistrationEvent.REGISTRATION_OK)
                    && !events.contains(RegistrationEvent.REGISTRATION_NOK)) {
                // Runs work posted to the main looper, where registration results may be
                // delivered, then sleeps 20 ms before polling again.
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        }
        // After three attempts without an OK, the test fails here, before its own body runs.
        assertTrue("registration", events.contains(RegistrationEvent.REGISTRATION_OK));
        // Removed so later registration events do not pile up in a queue no one reads.
        NotificationCenter.removeObserver(this);

        // The peer is opened only once the engine here is registered.
        peer = new TestAccounts.Peer(backend, PEER);
    }

    @After
    public void tearDown() throws Exception {
        // Screens already destroyed during the test are skipped, so none is taken through pause,
        // stop and destroy a second time.
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
        // peer is still null when setUp failed before making it.
        if (peer != null) peer.close();
        TestAccounts.stopEngineAndBackend();
    }

    @Test
    public void groupMadeFromPickedContactsReachesItsMembersAndCarriesMessages() throws Exception {
        // OTHER is signed in on the back end so it can be picked as a known account alongside
        // PEER.
        TestAccounts.signIn(backend, OTHER);
        addressBook(PEER, "Pat Lee", OTHER, "Oli Fox");
        // Home's new-chat button opens the contacts picker; two contacts picked make a group.
        Activity home = show(HomeActivity.class, null);
        // The button takes no tap within a second of the last one, as a person is slower.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        home.findViewById(R.id.fabButton).performClick();
        ShadowLooper.idleMainLooper();
        // The picker is the activity shown from the intent TestAccounts.started gives for
        // BaseFragmentActivity after the tap.
        Activity picker = show(BaseFragmentActivity.class, TestAccounts.started(BaseFragmentActivity.class));
        tapContact(picker, "Pat Lee");
        tapContact(picker, "Oli Fox");
        // Confirming the two picks starts the group screen; its intent is read from the picker and
        // handed to nameGroup.
        confirm(picker);
        String uid = nameGroup(shadowOf(picker).getNextStartedActivity(), "Friends");
        Conversation group = storage(uid);
        assertTrue(group.isGroup());
        // The account that made the group from the picker holds the owner role.
        assertEquals(MemberRole.OWNER, group.getMe().getMemberType());

        Activity chat = openChat(group);
        send(chat, "hello all");
        // awaitMessage skips text-event bodies of other types, so only the chat message is read.
        JsonObject message = awaitMessage("TXT");
        assertEquals("hello all", message.get("msg").getAsString());
        // A group message comes from ME followed by "/" and the group's uid.
        assertEquals(ME + "/" + uid, message.get("from").getAsString());
    }

    @Test
    public void openMessageInfoMovesAMemberFromDeliveredToSeenWhenTheReceiptArrives() throws Exception {
        String uid = peerCreatesGroup("Info");
        Activity chat = openChat(storage(uid));
        send(chat, "who is in?");
        String msgId = awaitMessage("TXT").get("msgId").getAsString();
        // The peer reports delivery of this message, addressed to ME.
        peer.send("delivered", "{\"msgId\":\"" + msgId + "\",\"to\":\"" + ME + "\"}");
        // Once storage holds a status record for PEER on this message, the receipt has been
        // processed.
        waitFor("the member's receipt", () -> ZangiEngine.getInstance().getStorageService().getMessageStatusInfo(msgId, PEER) != null);

        // The chat's message list adapter, whose message-details action opens the info screen.
        ConversationMessageAdapter messages = (ConversationMessageAdapter) ((RecyclerView) chat(chat).getView().findViewById(R.id.chat_recycler_view)).getAdapter();
        messages.showMessageDetails(ZangiEngine.getInstance().getStorageService().findMessage(msgId, true));
        Activity info = show(BaseFragmentActivity.class, TestAccounts.started(BaseFragmentActivity.class));
        RecyclerView list = info.findViewById(R.id.recycler_view);
        String delivered = info.getString(R.string.msg_status_delivered_to);
        String seen = info.getString(R.string.msg_status_seen_by);
        // The list is laid out on each poll so rows for newly loaded data are bound before
        // findText looks at them.
        waitFor("the member under delivered", () -> { layOut(list); return findText(list, delivered) != null; });

        peer.send("seen", "{\"msgId\":\"" + msgId + "\",\"from\":\"" + ME + "\"}");
        // Both checks together show the member moved: the seen heading appears and the delivered
        // heading is gone, so the member is not listed twice.
        waitFor("the member under seen", () -> { layOut(list); return findText(list, seen) != null && findText(list, delivered) == null; });
    }

    @Test
    public void renameInGroupInfoOpenedFromTheChatReachesThePeer() throws Exception {
        String uid = peerCreatesGroup("Team");
        Activity chat = openChat(storage(uid));
        // Tapping the chat's title starts the group's members screen; the assertion below checks
        // which activity was started.
        chat(chat).onTitleClick();
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(GroupMembersActivity.class.getName(), next.getComponent().getClassName());
        Activity info = show(GroupMembersActivity.class, next);
        ShadowLooper.idleMainLooper();

        // The first confirm opens the name for editing and the second submits the new text.
        confirm(info);
        ((EditText) info.findViewById(R.id.group_name_edit)).setText("Team two");
        confirm(info);
        JsonObject renamed = awaitMessage("CHANGE_ROOM");
        assertEquals("Team two", renamed.get("msgInfo").getAsString());
        // The stored group name changes as well as the message sent to the peer.
        assertEquals("Team two", storage(uid).getZangiGroup().getFiledName());
    }

    @Test
    public void ownerHandsTheGroupToAMemberAndLeaves() throws Exception {
        String uid = createGroup("Club");
        Activity info = openInfo(uid);
        // As owner, leaving opens the choice of a new owner instead of leaving at once, unlike
        // memberLeavesWithoutChoosingAnOwner.
        leaveKeepingHistory(info);
        peerOwnerRow(info).performClick();
        ShadowLooper.idleMainLooper();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        JsonObject room = awaitGroupEvent("ZLChatGroup_INFO");
        // The room info the peer receives names PEER as the first owner and no longer lists ME
        // among the members.
        assertEquals(PEER, room.getAsJsonArray("owners").get(0).getAsString());
        assertFalse(room.getAsJsonArray("members").toString().contains(ME));
        // Storage drops ME from the group once the hand-over is done.
        waitFor("the group left", () -> storage(uid).getMe() == null);
        waitFor("the screens closed", info::isFinishing);
    }

    /** While the hand-over waits for the server, tapping the chosen member again asks nothing a second time. */
    @Test
    public void secondTapOnTheNewOwnerWhileTheHandOverIsPendingAsksNoMore() throws Exception {
        String uid = createGroup("Relay");
        Activity info = openInfo(uid);
        leaveKeepingHistory(info);
        View peerRow = peerOwnerRow(info);
        peerRow.performClick();
        ShadowLooper.idleMainLooper();
        // The dialog the first tap opened is kept, to compare against whatever is latest after the
        // second tap.
        android.app.Dialog asked = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) asked).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        peerRow.performClick();
        ShadowLooper.idleMainLooper();
        // The latest dialog is still the first one, so the second tap opened none.
        assertSame(asked, ShadowDialog.getLatestDialog());
    }

    /** A name of only spaces is refused on rename: the group keeps its name. */
    @Test
    public void renameToOnlySpacesIsRefusedAndTheGroupKeepsItsName() throws Exception {
        String uid = peerCreatesGroup("Squad");
        Activity info = openInfo(uid);
        confirm(info);
        ((EditText) info.findViewById(R.id.group_name_edit)).setText("   ");
        confirm(info);
        // The name field stays visible, so the screen is still editing after the refused submit.
        assertEquals(View.VISIBLE, info.findViewById(R.id.group_name_edit).getVisibility());
        assertEquals("Squad", storage(uid).getZangiGroup().getFiledName());
    }

    @Test
    public void ownerSetsWhoMayRenameAndDeletesTheGroup() throws Exception {
        String uid = createGroup("Board");
        Activity info = openInfo(uid);
        // Located by its title text; the settings row is shown to the owner.
        View settingsRow = findText(info.getWindow().getDecorView(), info.getString(R.string.group_settings_title));
        assertEquals(View.VISIBLE, settingsRow.getVisibility());
        settingsRow.performClick();
        ShadowLooper.idleMainLooper();
        // The settings fragment's list; it is laid out by hand so its rows exist as children.
        RecyclerView rows = ((RoomSettingsFragment) fragment(info, RoomSettingsFragment.class)).recyclerView;
        layOut(rows);

        // Row 1 is who may edit the name (all members in a new group): admins only.
        rows.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first choice in the dialog is admins only, which the event to the peer carries as
        // memberEditName 0.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        JsonObject rule = awaitGroupEvent("ZLChatGroup_MEMBER_EDIT_NAME");
        assertEquals(0, rule.get("memberEditName").getAsInt());

        // Row 0 opens the admins, where the owner turns off "all members are admins".
        rows.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView admins = findView(fragment(info, RoomMembersFragment.class).getView(), RecyclerView.class);
        layOut(admins);
        // The first row of the admins list toggles "all members are admins"; turning it off is
        // sent with allAdmins set to MemberRole.MEMBER's ordinal.
        admins.getChildAt(0).performClick();
        JsonObject roles = awaitGroupEvent("ZLChatGroup_CHANGE_ROLE_ALL");
        assertEquals(MemberRole.MEMBER.ordinal(), roles.get("allAdmins").getAsInt());

        // The last row, the owner's alone, deletes the group.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitGroupEvent("ZLChatGroup_DELETE_ROOM");
        // A deleted group stays in storage, marked kicked.
        waitFor("the group shown as deleted", () -> storage(uid).isKicked());
    }

    @Test
    public void renameByAnotherMemberIsShownAsASystemMessage() throws Exception {
        String uid = peerCreatesGroup("Crew");
        // A group rename as another member sends it: an empty msg, the new name in msgInfo, and
        // type CHANGE_ROOM.
        peer.send("msg", "{\"to\":\"" + uid + "\",\"msgId\":\"r1\",\"msg\":\"\",\"msgInfo\":\"Crew two\","
                + "\"msgType\":\"CHANGE_ROOM\",\"type\":\"groupchat\",\"time\":\"" + System.currentTimeMillis() + "\"}");
        // The stored name is taken from the message's msgInfo.
        waitFor("the new name", () -> "Crew two".equals(storage(uid).getZangiGroup().getFiledName()));
        // The rename is also kept as a message under its own msgId, with the CHANGE_ROOM type
        // checked below.
        ZangiMessage shown = ZangiEngine.getInstance().getStorageService().getMessageById("r1");
        assertNotNull(shown);
        assertEquals(ZangiMessage.MessageType.CHANGE_ROOM, shown.getMsgType());
    }

    @Test
    public void newPhotoFromTheCropperIsUploadedAndAnnounced() throws Exception {
        String uid = createGroup("Pics");
        Activity info = openInfo(uid);
        // The first confirm opens the group for editing, where a new photo can be set.
        confirm(info);
        File cropped = new File(info.getCacheDir(), "cropped.png");
        try (OutputStream out = new java.io.FileOutputStream(cropped)) {
            // A blank 300 by 300 bitmap written as PNG serves as the cropped picture.
            android.graphics.Bitmap.createBitmap(300, 300, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The cropper's result is handed straight to the info fragment as onActivityResult, with
        // the cropped file's URI under MediaStore.EXTRA_OUTPUT.
        fragment(info, GroupInfoFragmentView.class).onActivityResult(6709, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropped)));
        // The second confirm saves the edit, which uploads the photo and announces it to the
        // members.
        confirm(info);
        awaitMessage("CHANGE_ROOM_AVATAR");
        // The uploaded avatar must be served by the back end under the group's uid; a 200 answer
        // shows it was stored.
        HttpURLConnection stored = (HttpURLConnection) new URL(backend.baseUrl() + "files/atomprofile/" + uid + "/avatar").openConnection();
        assertEquals(200, stored.getResponseCode());
    }

    @Test
    public void ownerAddsATypedNumberFromTheContactsPicker() throws Exception {
        // NEWCOMER is signed in on the back end so the server knows the typed number.
        TestAccounts.signIn(backend, NEWCOMER);
        String uid = createGroup("Adders");
        Activity info = openInfo(uid);
        info.findViewById(R.id.add_group_member).performClick();
        ShadowLooper.idleMainLooper();
        // The shown toolbar whose menu holds the search item, among the toolbars of the screen and
        // its fragments.
        Toolbar bar = toolbarWith(info, R.id.search);
        // The search item is expanded before its view is read, as a user opens search before
        // typing.
        bar.getMenu().findItem(R.id.search).expandActionView();
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView) bar.getMenu().findItem(R.id.search).getActionView();
        // The query is set without submitting it; the list filters on the typed text.
        search.setQuery(NEWCOMER, false);
        RecyclerView found = info.findViewById(R.id.rv_contacts);
        // The typed number shows up as a row once the list has looked it up.
        waitFor("the typed number listed", () -> found.getAdapter().getItemCount() > 0);
        layOut(found);
        // The list takes no tap within half a second of the last one, as a person is slower.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        found.getChildAt(0).performClick();
        // Once the server knows the number, it is picked and the search is cleared.
        waitFor("the number picked", () -> search.getQuery().length() == 0);
        // The confirm item is on the same toolbar as the search, so it is tapped there directly.
        bar.getMenu().performIdentifierAction(R.id.confirm_button, 0);
        // The join message names the added number in msgInfo.
        assertEquals(NEWCOMER, awaitMessage("JOIN_ROOM").get("msgInfo").getAsString());
        assertTrue(storage(uid).getZangiGroup().containsMember(NEWCOMER));
    }

    @Test
    public void ownerAddsATappedContactFromTheContactsPicker() throws Exception {
        TestAccounts.signIn(backend, NEWCOMER);
        // NEWCOMER is put in the address book under a name, so it is picked by tapping that name.
        addressBook(NEWCOMER, "Nia Cole");
        String uid = createGroup("Tappers");
        Activity info = openInfo(uid);
        info.findViewById(R.id.add_group_member).performClick();
        tapContact(info, "Nia Cole");
        toolbarWith(info, R.id.search).getMenu().performIdentifierAction(R.id.confirm_button, 0);
        assertEquals(NEWCOMER, awaitMessage("JOIN_ROOM").get("msgInfo").getAsString());
    }

    @Test
    public void ownerRemovesAMember() throws Exception {
        String uid = createGroup("Team");
        Activity info = openInfo(uid);
        ViewGroup rows = info.findViewById(R.id.group_contacts_layout);
        View row = null;
        // Takes the first member row that has no "you" text, so it belongs to PEER or OTHER, not
        // to ME.
        for (int i = 0; i < rows.getChildCount() && row == null; i++) {
            if (findText(rows.getChildAt(i), info.getString(R.string.you)) == null) row = rows.getChildAt(i);
        }
        // A long press on a member row opens the removal dialog for the owner.
        row.performLongClick();
        ShadowLooper.idleMainLooper();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String removed = awaitMessage("KICK_ROOM").get("msgInfo").getAsString();
        // Which member is removed depends on row order, so either one is accepted, and storage
        // must no longer list that one.
        assertTrue(removed.equals(PEER) || removed.equals(OTHER));
        assertFalse(storage(uid).getZangiGroup().containsMember(removed));
    }

    /** A member who does not own the group leaves at once, with no new owner to choose. */
    @Test
    public void memberLeavesWithoutChoosingAnOwner() throws Exception {
        String uid = peerCreatesGroup("Walkers");
        Activity info = openInfo(uid);
        leaveKeepingHistory(info);
        // A plain member's leave is sent at once as a LEAVE_ROOM message.
        awaitMessage("LEAVE_ROOM");
        assertNull(storage(uid).getMe());
        // No owner-choice fragment was added anywhere in the screen.
        assertTrue(((android.support.v4.app.FragmentActivity) info).getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof SelectOwnerFragment));
    }

    /** Settings and removing members are for the owner and the admins: a plain member gets neither. */
    @Test
    public void plainMemberGetsNoGroupSettingsNorRemoval() throws Exception {
        String uid = peerCreatesGroup("Guests");
        // A group the peer made leaves ME as a plain member.
        assertEquals(MemberRole.MEMBER, storage(uid).getMe().getMemberType());
        Activity info = openInfo(uid);
        // The settings row exists but is hidden for a plain member.
        assertEquals(View.GONE, findText(info.getWindow().getDecorView(), info.getString(R.string.group_settings_title)).getVisibility());
        ViewGroup rows = info.findViewById(R.id.group_contacts_layout);
        // Every member row, including ME's, gets a long press; none should open a dialog.
        for (int i = 0; i < rows.getChildCount(); i++) rows.getChildAt(i).performLongClick();
        ShadowLooper.idleMainLooper();
        // Robolectric resets its dialog record for each test, so null means none of the long
        // presses opened a dialog.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    /** Each message that arrives reloads home's chat list while the next ones are being stored. */
    @Test
    public void homeChatListKeepsUpWithGroupMessagesArrivingWhileItLoads() throws Exception {
        String uid = peerCreatesGroup("Talk");
        Activity home = show(HomeActivity.class, null);
        // Forty messages n1 to n40 are sent back to back without waiting, so they arrive while
        // earlier ones are still being stored and the list reloads.
        for (int i = 1; i <= 40; i++) {
            peer.send("msg", "{\"to\":\"" + uid + "\",\"msgId\":\"n" + i + "\",\"msg\":\"note " + i + "\",\"msgInfo\":\"\",\"msgType\":\"TXT\","
                    + "\"type\":\"groupchat\",\"time\":\"" + System.currentTimeMillis() + "\"}");
        }
        // The last note appearing in home's pager shows the list caught up with every arrival.
        waitFor("the last note listed", () -> findText(home.findViewById(R.id.pager), "note 40") != null);
    }

    /** Picks two contacts and names the group, as the contacts picker hands them to the group screen; returns its uid. */
    private String createGroup(String name) throws Exception {
        // Each picked contact carries the same raw number as both its number and its full number.
        ArrayList<ZangiNumber> picked = new ArrayList<>();
        for (String n : new String[]{PEER, OTHER}) {
            ZangiNumber number = new ZangiNumber();
            number.setNumber(n);
            number.setFullNumber(n);
            picked.add(number);
        }
        // The picked numbers go under the key the group screen reads, with "ABC" set to
        // FROM_HOME_ACTIVITY as a group is made from home.
        return nameGroup(new Intent(RuntimeEnvironment.getApplication(), GroupMembersActivity.class)
                .putExtra("com.atomcall.atom.GET_GROUP_CHAT_NUMBERS", picked).putExtra("ABC", "FROM_HOME_ACTIVITY"), name);
    }

    /** Names the group on the group screen the picker's intent opens; returns its uid once it is stored. */
    private String nameGroup(Intent intent, String name) throws Exception {
        Activity screen = show(GroupMembersActivity.class, intent);
        ShadowLooper.idleMainLooper();
        ((EditText) screen.findViewById(R.id.group_name_edit)).setText(name);
        // Confirming on the named group screen creates the group.
        confirm(screen);
        // The create event the peer receives carries the title typed and the new group's roomUid.
        JsonObject room = awaitGroupEvent("ZLChatGroup_CREATE_INFO");
        assertEquals(name, room.get("title").getAsString());
        String uid = room.get("roomUid").getAsString();
        // Both the conversation and its group must be in storage before the uid is returned.
        waitFor("the group stored", () -> storage(uid) != null && storage(uid).getZangiGroup() != null);
        return uid;
    }

    /**
     * The address book holds these contacts (number, name, number, name, …); each has its number as
     * its id, so none is taken for a contact an earlier test in this JVM stored. The app comes to
     * the foreground and they sync.
     */
    private static void addressBook(String... numbersAndNames) {
        // A content provider under the contacts authority serves the address book for this test.
        ContactSyncTest.AddressBook book = Robolectric.setupContentProvider(ContactSyncTest.AddressBook.class, ContactsContract.AUTHORITY);
        // Arguments are read in pairs: ("37491000042", "Pat Lee") adds id 37491000042, name Pat
        // Lee, number 37491000042; an odd count throws when reading the missing name.
        for (int i = 0; i < numbersAndNames.length; i += 2) book.add(Long.parseLong(numbersAndNames[i]), numbersAndNames[i + 1], numbersAndNames[i]);
        ZangiEngine.getInstance().setInBackground(false);
    }

    /** Taps the contact listed under the name in the screen's contacts picker, once it is listed. */
    private static void tapContact(Activity screen, String name) {
        ShadowLooper.idleMainLooper();
        RecyclerView list = screen.findViewById(R.id.rv_contacts);
        waitFor(name + " listed", () -> {
            layOut(list);
            // The list is laid out on each poll so rows for newly synced contacts are bound.
            return HomeScreensTest.findText(list, name) != null;
        });
        // The list takes no tap within half a second of the last one, as a person is slower.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View row = HomeScreensTest.findText(list, name);
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The peer makes a group of the two of them; returns its uid once it is stored here. */
    private String peerCreatesGroup(String title) throws Exception {
        // The uid is "gid" plus the lower-cased title, e.g. "Info" gives "gidinfo"; each test uses
        // its own title.
        String uid = "gid" + title.toLowerCase();
        // The create event's body is itself a JSON string inside the frame, built by quote(); only
        // ME is listed as member, with the peer as creator.
        peer.send("{\"t\":\"group\",\"kind\":\"ZLChatGroup_CREATE\",\"body\":" + quote("{\"roomUid\":\"" + uid + "\",\"title\":\"" + title
                + "\",\"members\":[\"" + ME + "\"]}") + "}");
        // Also waits for the stored name to equal the title, so the whole create event has been
        // applied.
        waitFor("the group stored", () -> storage(uid) != null && storage(uid).getZangiGroup() != null
                && title.equals(storage(uid).getZangiGroup().getFiledName()));
        return uid;
    }

    private Activity openInfo(String uid) {
        // The stored conversation is passed with "ABC" set to FROM_CHAT, opening the info of an
        // existing group rather than naming a new one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupMembersActivity.class)
                .putExtra("com.atomcall.atom.GET_GROUP_CHAT", storage(uid)).putExtra("ABC", "FROM_CHAT");
        Activity info = show(GroupMembersActivity.class, intent);
        ShadowLooper.idleMainLooper();
        return info;
    }

    /** The chat of the conversation, opened as the chat navigator opens it, once its screen is shown. */
    private Activity openChat(Conversation conversation) {
        // The navigator is given the conversation before the screen is built, so the screen opens
        // that chat.
        ChatNavigator.Navigator.setConversation(conversation);
        Activity chat = show(EmptyActivity.class, null);
        // chat() idles the looper on each poll, so the chat fragment can be added and its view
        // made.
        waitFor("the chat", () -> chat(chat) != null && chat(chat).getView() != null);
        return chat;
    }

    /** Types the text in the chat's input and taps send. */
    private static void send(Activity chat, String text) {
        findView(chat.findViewById(R.id.chat_input_container), EditText.class).setText(text);
        chat.findViewById(R.id.send_button).performClick();
    }

    private <T extends Activity> T show(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are ready when
        // it is returned.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        // Kept for tearDown, which ends every screen still alive.
        screens.add(screen);
        return screen.get();
    }

    private static Conversation storage(String uid) {
        // Returns null while the conversation is not yet stored, which the waits in this class
        // poll for.
        return ZangiEngine.getInstance().getStorageService().getConversation(uid);
    }

    /** Taps the confirm item of the toolbar shown. */
    private static void confirm(Activity screen) {
        // The first shown toolbar with the confirm item takes the tap; the looper is then idled so
        // its effects have run.
        toolbarWith(screen, R.id.confirm_button).getMenu().performIdentifierAction(R.id.confirm_button, 0);
        ShadowLooper.idleMainLooper();
    }

    private static Toolbar toolbarWith(Activity screen, int item) {
        ShadowLooper.idleMainLooper();
        for (Toolbar toolbar : findViews(screen.getWindow().getDecorView(), Toolbar.class, new ArrayList<>())) {
            // Only a shown toolbar counts, so a hidden one holding the same item is passed over;
            // the first match in tree order wins.
            if (toolbar.isShown() && toolbar.getMenu().findItem(item) != null) return toolbar;
        }
        throw new AssertionError("no menu item " + item);
    }

    /** Taps "leave" on the group's info screen and keeps the history, the sheet's first choice. */
    private static void leaveKeepingHistory(Activity info) {
        info.findViewById(R.id.leave_group_layout).performClick();
        ShadowLooper.idleMainLooper();
        // The leave choices are listed in the action sheet's fragment.
        ListView choices = findView(fragment(info, ActionSheetDialog.class).getView(), ListView.class);
        // Item 0 of the sheet keeps the history when leaving.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        ShadowLooper.idleMainLooper();
    }

    /** The peer's row on the list of members who may own the group. */
    private static View peerOwnerRow(Activity info) {
        // The list of possible owners in the owner-choice fragment, laid out by hand so its rows
        // exist as children.
        RecyclerView list = ((SelectOwnerFragment) fragment(info, SelectOwnerFragment.class)).selectOwnerView.recyclerView;
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is an owner item whose source number identifies the member; the peer's row
            // is the one with PEER.
            if (((SelectOwnerAdapterItem) list.getChildAt(i)).getSource().getNumber().equals(PEER)) return list.getChildAt(i);
        }
        // Null when the peer is not listed; callers tapping it then fail with a
        // NullPointerException.
        return null;
    }

    private static void layOut(RecyclerView list) {
        // Exact sizes of 1080 by 1920 give the list room to bind its rows; without a layout it has
        // no children to find or tap.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private static Fragment fragment(Activity screen, Class<?> type) {
        // Searched breadth first: each fragment's child fragments are appended to the list as it
        // is visited, so nested fragments are found too.
        List<Fragment> all = new ArrayList<>(((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (type.isInstance(all.get(i))) return all.get(i);
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        // Fails the test when no fragment of the type is added.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static ChatFragment chat(Activity screen) {
        ShadowLooper.idleMainLooper();
        // Found by the tag "ChatFragment"; null until the chat fragment has been added.
        return (ChatFragment) ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("ChatFragment");
    }

    private static <T extends View> T findView(View root, Class<T> type) {
        List<T> found = findViews(root, type, new ArrayList<>());
        // The first match in depth-first order, root first, or null when there is none.
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T extends View> List<T> findViews(View root, Class<T> type, List<T> found) {
        // The root itself counts, before its children in order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) findViews(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    private static View findText(View root, String text) {
        for (android.widget.TextView v : findViews(root, android.widget.TextView.class, new ArrayList<>())) {
            // Compares the whole text exactly, case included; subclasses of TextView such as
            // buttons and edit fields are checked too.
            if (text.contentEquals(v.getText())) return v;
        }
        return null;
    }

    /** The body of the next message of this type the peer gets. */
    private JsonObject awaitMessage(String msgType) throws Exception {
        while (true) {
            // Reads text-message frames one after another and drops those whose type differs or
            // that have no msgType; any time limit comes from peer.next.
            JsonObject body = peer.next("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE");
            if (body.has("msgType") && msgType.equals(body.get("msgType").getAsString())) return body;
        }
    }

    /** The room the peer is told of with the next group event of this kind. */
    private JsonObject awaitGroupEvent(String kind) throws Exception {
        // The next instant-message frame of this kind, decoded to its body.
        return TestAccounts.Peer.body(peer.frame("RTMP_CHAT_EVENT_TYPE_INST_MESSAGE", kind));
    }

    private static String quote(String json) {
        // Turns the text into a JSON string literal: {"a":1} becomes "{\"a\":1}", with quotes
        // added and inner quotes escaped.
        return new com.google.gson.JsonPrimitive(json).toString();
    }
}
