/*
 * Runs contact sync between a fake device address book and the test back end. setUp gives FRIEND
 * and NEW_FRIEND accounts on the back end, leaves STRANGER without one, grants the contacts
 * permission and installs AddressBook as the contacts provider holding Ada Stone and Boris. The
 * engine reads that provider through its content resolver, and a contact added later notifies the
 * provider's change URI, which the test waits on to see a second sync. The second test follows the
 * same names into the home screen's contacts tab, its search, and a message notification.
 */
package com.zalrebex.zangi.core.services.impl;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;

import com.atomcall.atom.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.MainTabsAdapter;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.TestAccounts;

import static backend.TestAccounts.waitFor;
import static com.zalrebex.zangi.screens.HomeScreensTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contact sync: the address book goes to the server, which tells which numbers have an account;
 * only those are marked and found as app contacts, keeping their names, and a later change of the
 * address book is picked up by the observer the contact service registers.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

    private static final String ME = "37491000021";
    private static final String FRIEND = "37491000022";
    /**
     * STRANGER is in the address book but never signed in, so the server has no account for it.
     */
    private static final String STRANGER = "37491000023";
    private static final String NEW_FRIEND = "37491000024";
    private Backend backend;
    private AddressBook book;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0);
        // Signing in gives these two numbers accounts on the back end before the engine syncs.
        TestAccounts.signIn(backend, FRIEND);
        TestAccounts.signIn(backend, NEW_FRIEND);
        // Reading the provider needs READ_CONTACTS, granted to the test application here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers AddressBook under the contacts authority, so the engine's queries of
        // ContactsContract URIs reach it.
        book = Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        book.add(1, "Ada Stone", FRIEND);
        book.add(2, "Boris", STRANGER);
    }

    @After
    public void tearDown() {
        TestAccounts.stopEngineAndBackend();
    }

    @Test
    public void onlyRegisteredNumbersAreMarkedAndFound() {
        TestAccounts.startAs(backend, ME);
        ContactSyncService contacts = ZangiEngine.getInstance().getContactService();
        // the app comes to the foreground: contacts sync
        ZangiEngine.getInstance().setInBackground(false);
        // The cache gains FRIEND only after the server has answered the sync, so the test polls
        // for it.
        TestAccounts.waitFor("contact sync", () -> contacts.getContactCache().findContactByNumbers(FRIEND, null) != null);

        assertTrue(contacts.getContactByNumber(FRIEND).isZangi());
        assertFalse(contacts.getContactByNumber(STRANGER).isZangi());
        List<ZangiContact> found = contacts.searchContacts("Ada", 1, false);
        assertEquals(1, found.size());
        assertEquals("Ada Stone", found.get(0).getName());
        // Boris is in the address book but has no account, so searching his name finds nothing.
        assertTrue(contacts.searchContacts("Bor", 1, false).isEmpty());

        // add notifies Contacts.CONTENT_URI, which is what lets the contact service's observer see
        // the new entry.
        book.add(3, "Carl", NEW_FRIEND);
        TestAccounts.waitFor("address book change", () -> contacts.getContactCache().findContactByNumbers(NEW_FRIEND, null) != null);
        assertTrue(contacts.getContactByNumber(NEW_FRIEND).isZangi());
    }

    /**
     * The address book's names are the ones the program keeps: the contacts tab lists the synced
     * contacts by name and finds one by it, and a message from one is titled with its name.
     */
    @Test
    public void syncedContactsAreListedFoundAndNotifiedByName() throws Exception {
        // Bo Kim is added before the engine starts, so the first sync already includes him.
        book.add(3, "Bo Kim", NEW_FRIEND);
        TestAccounts.startAs(backend, ME);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = home.findViewById(R.id.pager);
        // Page 2 of the pager is the contacts tab; its fragment's view is taken from the adapter
        // to search it for names.
        pager.setCurrentItem(2);
        View tab = ((MainTabsAdapter) pager.getAdapter()).getFragment(2).getView();
        waitFor("the names listed", () -> findText(tab, "Ada Stone") != null && findText(tab, "Bo Kim") != null);

        // The tab's own menu replaces the chat tab's on the next frame.
        waitFor("the tab's search", 20, () -> home.getToolbar().getMenu().findItem(R.id.search) != null);
        MenuItem search = home.getToolbar().getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Bo", false);
        waitFor("Bo found", () -> findText(tab, "Bo Kim") != null && findText(tab, "Ada Stone") == null);

        // Bo's client connects as NEW_FRIEND and is closed when the block ends.
        try (TestAccounts.Peer bo = new TestAccounts.Peer(backend, NEW_FRIEND)) {
            bo.send("msg", "{\"to\":\"" + ME + "\",\"msgId\":\"b1\",\"msg\":\"hi\",\"msgInfo\":\"\",\"msgType\":\"TXT\",\"type\":\"chat\",\"time\":\""
                    + System.currentTimeMillis() + "\"}");
            NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
            waitFor("the message's notification", () -> shadowOf(manager).getNotification(NEW_FRIEND.hashCode()) != null);
            // The title is the address book's name for the number.
            assertEquals("Bo Kim", shadowOf(manager).getNotification(NEW_FRIEND.hashCode()).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
    }

    /** The device address book: contacts with a name and one phone number each, answered as the contacts provider's tables. */
    public static class AddressBook extends ContentProvider {
        private SQLiteDatabase db;
        /** The tables written to, in order. */
        public final List<Uri> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // create(null) gives an in-memory database that lasts as long as the provider.
            db = SQLiteDatabase.create(null);
            // The four tables share one column set; in data, data2 and data3 hold the given and
            // family names, and in phones data2 holds the phone type.
            for (String table : new String[]{"contacts", "phones", "emails", "data"}) {
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER, contact_id INTEGER, display_name TEXT, mimetype TEXT, data1 TEXT,"
                        + " data2 INTEGER, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, contact_last_updated_timestamp INTEGER)");
            }
            return true;
        }

        /** A contact named "given family" or "given". */
        public void add(long id, String name, String number) {
            // The parameters are id, name, number and time; in the SQL, ?1 reuses the first, so
            // _id and contact_id both get the id and the bare ? marks after it take parameters 2,
            // 3 and 4.
            Object[] row = {id, name, number, System.currentTimeMillis()};
            db.execSQL("INSERT INTO contacts (_id, contact_id, display_name, data1, contact_last_updated_timestamp) VALUES (?, ?1, ?, ?, ?)", row);
            // The phone row's data2 of 2 is the contacts provider's mobile phone type.
            db.execSQL("INSERT INTO phones (_id, contact_id, display_name, data1, data2, contact_last_updated_timestamp) VALUES (?, ?1, ?, ?, 2, ?)", row);
            // "Ada Stone" gives the given name Ada and the family name Stone; "Boris" has no
            // family part, stored as null.
            String[] parts = name.split(" ", 2);
            db.execSQL("INSERT INTO data (contact_id, mimetype, data1, data2, data3) VALUES (?, ?, ?, ?, ?)", new Object[]{id,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, parts[0], parts.length > 1 ? parts[1] : null});
            // Notifying the contacts URI is what lets an observer registered on it see the change.
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A phone_lookup URI matches the phones table by number with every plus removed on
            // both sides, so "+374…" and "374…" find the same row.
            List<String> path = uri.getPathSegments();
            if (path.get(0).equals("phone_lookup")) {
                return db.query("phones", projection, "replace(data1, '+', '') = ?", new String[]{uri.getLastPathSegment().replace("+", "")}, null, null, null);
            }
            // data/phones and data/emails read their own tables, data alone reads data, and any
            // other first segment is used as the table name.
            return db.query(path.get(0).equals("data") && path.size() > 1 ? path.get(1) : path.get(0), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Records each written URI and answers with that URI plus the running count, 1 for the
            // first insert.
            inserted.add(uri);
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is deleted, and 0 rows are reported; update does the same.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
