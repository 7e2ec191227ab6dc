package com.zalrebex.zangi.core.services.impl;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.Backend;
import backend.TestAccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contact sync: the address book goes to the server, which tells which numbers have an account;
 * only those are marked and found as app contacts, and a later change of the address book is
 * picked up by the observer the contact service registers.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

    private static final String ME = "37491000021";
    private static final String FRIEND = "37491000022";
    private static final String STRANGER = "37491000023";
    private static final String NEW_FRIEND = "37491000024";
    private Backend backend;
    private AddressBook book;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0);
        TestAccounts.signIn(backend, FRIEND);
        TestAccounts.signIn(backend, NEW_FRIEND);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        book = Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        book.add(1, "Anna", FRIEND);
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
        TestAccounts.waitFor("contact sync", () -> contacts.getContactCache().findContactByNumbers(FRIEND, null) != null);

        assertTrue(contacts.getContactByNumber(FRIEND).isZangi());
        assertFalse(contacts.getContactByNumber(STRANGER).isZangi());
        List<ZangiContact> found = contacts.searchContacts("Ann", 1, false);
        assertEquals(1, found.size());
        assertEquals("Anna", found.get(0).getName());
        assertTrue(contacts.searchContacts("Bor", 1, false).isEmpty());

        book.add(3, "Carl", NEW_FRIEND);
        TestAccounts.waitFor("address book change", () -> contacts.getContactCache().findContactByNumbers(NEW_FRIEND, null) != null);
        assertTrue(contacts.getContactByNumber(NEW_FRIEND).isZangi());
    }

    /** The device address book: contacts with one phone number each, answered as the contacts provider's tables. */
    public static class AddressBook extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String table : new String[]{"contacts", "phones", "emails", "data"}) {
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER, contact_id INTEGER, display_name TEXT, mimetype TEXT, data1 TEXT,"
                        + " data2 INTEGER, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, contact_last_updated_timestamp INTEGER)");
            }
            return true;
        }

        public void add(long id, String name, String number) {
            Object[] row = {id, name, number, System.currentTimeMillis()};
            db.execSQL("INSERT INTO contacts (_id, contact_id, display_name, data1, contact_last_updated_timestamp) VALUES (?, ?1, ?, ?, ?)", row);
            db.execSQL("INSERT INTO phones (_id, contact_id, display_name, data1, data2, contact_last_updated_timestamp) VALUES (?, ?1, ?, ?, 2, ?)", row);
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> path = uri.getPathSegments();
            if (path.get(0).equals("phone_lookup")) {
                return db.query("phones", projection, "replace(data1, '+', '') = ?", new String[]{uri.getLastPathSegment().replace("+", "")}, null, null, null);
            }
            return db.query(path.get(0).equals("data") && path.size() > 1 ? path.get(1) : path.get(0), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
