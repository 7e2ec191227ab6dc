/*
 * Robolectric tests drive the home activity's tab pager, the dialer, the add-contact screen and
 * the recent service against a back-end that is started once for the class. Each test seeds data
 * through the engine's singleton services: messages, profiles, contacts or missed calls. It then
 * opens a screen, switches pages with tab and polls the view tree with findText inside waitFor
 * until rows appear or vanish. setUp runs before every test to grant permissions, store ME as the
 * signed-in identity and reset the saved tab. Storage comes from the shared engine and nothing
 * here clears it, so data saved by one test can still show in a later one.
 */
package com.zalrebex.zangi.screens;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.services.impl.ContactSyncTest;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.MainTabsAdapter;
import com.zalrebex.zangi.addcontact.AddContact;
import com.zalrebex.zangi.core.call.DataManager;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity;
import com.zalrebex.zangi.utils.SimpleTextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static backend.TestAccounts.saveContact;
import static backend.TestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen of a signed-in user: the chat list it opens on (pinned chats first) and its
 * search, a stored contact in the contacts tab with its info, the dialer's suggestion for typed
 * digits, and calls in the recent tab and its search.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    /**
     * The signed-in user's number: setUp stores it as the identity, and message makes it the
     * recipient of every message.
     */
    private static final String ME = "37491000002";
    /**
     * The contacts and dialer tests store this number with saveContact and then expect its row to
     * read "Ann Lee".
     */
    private static final String PEER = "37455123456";
    private DataManager storage;

    /**
     * The back-end is started once before the first test of the class; stopBackend stops it after
     * the last one.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        backend.Backend.start(0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.Backend.stop();
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted on the application's shadow, so every activity built later in
        // the test sees them as granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.RECORD_AUDIO);
        // Stores ME under the identity key that the configuration service is read by elsewhere in
        // these tests, so the screens act for that signed-in user.
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ME, true);
        storage = ZangiEngine.getInstance().getStorageService();
        // As at a new start, home opens on the chat list, not on the tab an earlier test left open.
        NotificationHelper.getInstance().getAudioPlayer().getArguments().putInt("com.atomcall.atom.CURRENT_TAB_POSITION", 0);
    }

    /** The shown text view (or SimpleTextView, as in the contact rows) under root whose text contains text, or null. */
    public static View findText(View root, String text) {
        // A hidden view is skipped together with all its children, so a row hidden by a search
        // filter counts as absent.
        if (root == null || !root.isShown()) {
            return null;
        }
        // SimpleTextView is read separately because it is not a TextView; other views yield null
        // and are only searched through.
        CharSequence shown = root instanceof TextView ? ((TextView) root).getText()
                : root instanceof SimpleTextView ? ((SimpleTextView) root).getText() : null;
        // Matching is by substring, so "Bob" matches a row reading "Bob Stone".
        if (shown != null && shown.toString().contains(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Depth-first and in child order: the first match wins, and a parent's own text is
            // checked before its children.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds an incoming message whose sender and chat are the same peer; time sets the order of
     * chats, and each test passes its own id.
     */
    private static ZangiMessage message(String msgId, String chat, String text, long time) {
        ZangiMessage m = new ZangiMessage();
        m.setMsgId(msgId);
        m.setChat(chat);
        m.setFrom(chat);
        m.setTo(ME);
        m.setMsg(text);
        m.setTime(time);
        m.setIncoming(true);
        return m;
    }

    private HomeActivity openHome() {
        // setup() takes the activity through create, start and resume, and idling the main looper
        // runs posted work before the test reads views.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    /**
     * Positions used here: 0 is the chat list, 1 is recents and 2 is contacts.
     */
    private static Fragment tab(HomeActivity home, int position) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        // Idling after setCurrentItem lets the pager create and attach the page before its
        // fragment is fetched from the adapter.
        ShadowLooper.idleMainLooper();
        return ((MainTabsAdapter) pager.getAdapter()).getFragment(position);
    }

    @Test
    public void homeOpensWithTheChatListPinnedFirst() {
        // m1 is older (1000 vs 2000), so only the pin can put it above m2.
        storage.saveConversationMessage(message("m1", "37455000001", "older chat", 1000L));
        storage.saveConversationMessage(message("m2", "37455000002", "newer chat", 2000L));
        storage.updatePinned(storage.getConversation("37455000001"), true);

        HomeActivity home = openHome();
        assertEquals(0, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        Fragment chats = ((MainTabsAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter()).getFragment(0);
        assertTrue(chats instanceof com.zalrebex.zangi.screens.sms.SmsTabScreen);
        // The rows are awaited rather than asserted at once, because they may appear only after
        // the list has loaded.
        waitFor("both chats", () -> findText(chats.getView(), "older chat") != null && findText(chats.getView(), "newer chat") != null);

        // The pinned chat is listed above the newer one.
        int[] older = new int[2];
        int[] newer = new int[2];
        // Index 1 of the location is the y coordinate, so a smaller value means higher on screen.
        findText(chats.getView(), "older chat").getLocationOnScreen(older);
        findText(chats.getView(), "newer chat").getLocationOnScreen(newer);
        assertTrue("pinned chat first", older[1] < newer[1]);
    }

    /** The search of the tab shown, opened from its icon in the toolbar, with the text typed. */
    private static void search(HomeActivity home, int item, String text) {
        // item is the menu id of the shown tab's search icon: searchSms for the chat list, search
        // for recents.
        android.view.MenuItem icon = home.getToolbar().getMenu().findItem(item);
        icon.expandActionView();
        // Idling after expanding lets the SearchView be set up before the query is typed; passing
        // false filters without submitting.
        ShadowLooper.idleMainLooper();
        ((SearchView) icon.getActionView()).setQuery(text, false);
    }

    @Test
    public void theChatListSearchFindsAChatByItsPeersNameAndByAMessage() {
        // The profile gives the peer's chat the title "Bob Stone", so the first query can only
        // match a name; the other chat has no profile and is found only by its message.
        Profile bob = new Profile("37455222333");
        bob.setFirstName("Bob");
        bob.setLastName("Stone");
        storage.saveProfiles(Collections.singletonList(bob));
        storage.saveConversationMessage(message("m3", "37455222333", "lunch at noon", 3000L));
        storage.saveConversationMessage(message("m4", "37455000004", "meeting moved", 4000L));
        HomeActivity home = openHome();
        Fragment chats = tab(home, 0);
        waitFor("both chats", () -> findText(chats.getView(), "Bob Stone") != null && findText(chats.getView(), "meeting moved") != null);

        search(home, R.id.searchSms, "Bob");
        // Requiring the other chat to be gone proves that the list filters, and not only that
        // Bob's row shows.
        waitFor("Bob's chat alone", () -> findText(chats.getView(), "Bob Stone") != null && findText(chats.getView(), "meeting moved") == null);
        search(home, R.id.searchSms, "moved");
        waitFor("the message alone", () -> findText(chats.getView(), "meeting moved") != null && findText(chats.getView(), "Bob Stone") == null);
        // Closing the search lists every chat again (its text is shared by every chat list).
        home.getToolbar().collapseActionView();
        waitFor("both chats again", () -> findText(chats.getView(), "Bob Stone") != null && findText(chats.getView(), "lunch at noon") != null);
    }

    @Test
    public void aStoredContactShowsInContactsAndItsInfoOpens() {
        saveContact(PEER);
        HomeActivity home = openHome();
        // Tab 2 is the contacts list.
        Fragment contacts = tab(home, 2);
        waitFor("the contact row", () -> findText(contacts.getView(), "Ann Lee") != null);

        View row = findText(contacts.getView(), "Ann Lee");
        // The loop climbs from the matched text up to the list's direct child, which is the row
        // view the click is performed on.
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Robolectric records the started intent without launching it, so the test builds
        // ContactInfoActivity from that intent itself.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull("contact info is started", started);
        assertEquals(ContactInfoActivity.class.getName(), started.getComponent().getClassName());

        ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, started).setup().get();
        waitFor("the contact in its info", () -> findText(info.getWindow().getDecorView(), "Ann Lee") != null);
    }

    @Test
    public void anEmailRowAddedToANewContactIsShown() {
        AddContact add = Robolectric.buildActivity(AddContact.class).setup().get();
        // The e-mail list holds no rows before this click, so a count of 1 means the click added
        // exactly one.
        add.findViewById(R.id.add_contact_add_email_layout_id).performClick();
        android.support.v7.widget.RecyclerView emails = add.findViewById(R.id.add_contact_email_recycler_view);
        assertNotNull("the e-mail rows have an adapter", emails.getAdapter());
        assertEquals(1, emails.getAdapter().getItemCount());
    }

    /** A name the address book already has: the dialog asks what to do, and "Create new contact" writes a new one. */
    @Test
    public void aContactNamedLikeAnotherIsCreatedAsChosenInTheDialog() {
        // A fake address book is registered under the contacts authority, so the activity's
        // contact queries and writes reach it; it already holds an "Ann Lee".
        ContactSyncTest.AddressBook book = Robolectric.setupContentProvider(ContactSyncTest.AddressBook.class, ContactsContract.AUTHORITY);
        book.add(7, "Ann Lee", PEER);
        AddContact add = Robolectric.buildActivity(AddContact.class).setup().get();
        ((EditText) add.findViewById(R.id.add_contact_first_name_id)).setText("Ann");
        ((EditText) add.findViewById(R.id.add_contact_last_name_id)).setText("Lee");
        // The screen takes no confirm within a second of the last one.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        shadowOf(add).clickMenuItem(R.id.confirm_contact);
        ShadowLooper.idleMainLooper();

        // The dialog is searched by the text of its create_new_contact string, so the check
        // follows the app's wording.
        View create = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), add.getString(R.string.create_new_contact));
        assertNotNull("the dialog offers to create a new contact", create);
        create.performClick();
        // inserted records the URIs the provider was asked to insert into; the raw-contacts URI
        // there means a new contact was written.
        assertTrue("a new contact is written", book.inserted.contains(ContactsContract.RawContacts.CONTENT_URI));
        assertTrue(add.isFinishing());
    }

    @Test
    public void theDialerFindsAContactByDigits() {
        saveContact(PEER);
        ScreenDialerActivity dialer = Robolectric.buildActivity(ScreenDialerActivity.class).setup().get();
        // The digits 5, 5, 1, 2, 3 make "55123", which is a run inside PEER (374 55123 456), so
        // the dialer must match digits anywhere in a number.
        for (int id : new int[]{R.id.button5, R.id.button5, R.id.button1, R.id.button2, R.id.button3}) {
            dialer.findViewById(id).performClick();
        }
        waitFor("the contact for 55123", () -> findText(dialer.getWindow().getDecorView(), "Ann Lee") != null);
        assertEquals("55123", ((TextView) dialer.findViewById(R.id.screen_tab_dialer_editText_number)).getText().toString());
    }

    private static void missedCall(String caller, String id) {
        missedCall(caller, id, System.currentTimeMillis());
    }

    /**
     * The caller is stored with a leading "+" and the id is kept as the comment; asserting
     * addRecent's result makes a failed insert fail here and not later in a view wait.
     */
    private static void missedCall(String caller, String id, long time) {
        RecentCall call = new RecentCall();
        call.setNote("+" + caller);
        call.setType(CallType.MISSED);
        call.setTimestamp(time);
        call.setComment(id);
        assertTrue(ZangiEngine.getInstance().getRecentService().addRecent(call, false, id));
    }

    @Test
    public void aRecentCallShowsInRecents() {
        // Not the number of the contact other tests store (the row would show the contact's name).
        String caller = "37455765432";
        missedCall(caller, "call-1");

        HomeActivity home = openHome();
        Fragment recents = tab(home, 1);
        waitFor("the call in recents", () -> findText(recents.getView(), caller) != null);
        assertNotNull(findText(recents.getView(), home.getString(R.string.status_missed)));
    }

    @Test
    public void callsOfOneNumberAWeekApartAreTwoRowsInRecents() {
        String caller = "37455333444";
        long now = System.currentTimeMillis();
        // 7 * 24 * 3600000 = 604800000 ms, exactly one week before now.
        missedCall(caller, "call-4", now - 7 * 24 * 3600000L);
        missedCall(caller, "call-5", now);

        int rows = 0;
        // Rows are counted by the caller in their title; two calls a week apart must stay as two
        // rows rather than merge into one.
        for (RecentConversation row : ZangiEngine.getInstance().getRecentService().getRecents(false)) {
            if (row.getTitle().contains(caller)) rows++;
        }
        assertEquals(2, rows);
    }

    @Test
    public void theRecentsSearchKeepsTheCallsThatMatch() {
        // The later query "7654" occurs in 37455765432 but not in 37455111222.
        missedCall("37455765432", "call-2");
        missedCall("37455111222", "call-3");
        HomeActivity home = openHome();
        Fragment recents = tab(home, 1);
        waitFor("both calls", () -> findText(recents.getView(), "37455765432") != null && findText(recents.getView(), "37455111222") != null);

        search(home, R.id.search, "7654");
        // The non-matching row must vanish first; only then is the matching one asserted to
        // remain.
        waitFor("the matching call alone", () -> findText(recents.getView(), "37455111222") == null);
        assertNotNull(findText(recents.getView(), "37455765432"));
    }
}
