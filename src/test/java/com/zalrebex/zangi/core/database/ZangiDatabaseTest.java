/*
 * Opens the app database through ZangiDatabaseHelper and checks its full schema, its upgrade from
 * a legacy file, and the common store of countries and session info. setUp stores the user's own
 * number before any database is opened, and tearDown stops the storage service. The helpers tables
 * and count read sqlite_master and single values straight from SQLite. The legacy test writes an
 * old schema at version 56 under zangi.db, lets the helper open the database, and asserts the
 * file's removal and the upgraded contents.
 */
package com.zalrebex.zangi.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.cache.SessionInfo;
import com.zalrebex.zangi.core.call.ChatListStore;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseManager;
import com.zalrebex.zangi.core.model.data.CountryRecord;
import com.zalrebex.zangi.core.utils.PhoneUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app database is created with its whole schema, an older one (under the legacy file name) is
 * renamed and upgraded, and the common database holds the countries and the stored session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class) // no start thread opens the database before the test
public class ZangiDatabaseTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37491000001", true);
    }

    @After
    public void tearDown() {
        ZangiEngine.getInstance().getStorageService().stop();
    }

    /**
     * Lists every table in the schema, SQLite's own included, so callers check only for presence.
     */
    private static List<String> tables(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    /**
     * Returns the first column of the first row as an int, or -1 when the query yields no row, so
     * a missing row is told apart from a zero.
     */
    private static int count(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    @Test
    public void createsEveryTable() {
        SQLiteDatabase db = ZangiDatabaseHelper.Companion.getInstance(context).getWritableDatabase();
        List<String> names = tables(db);
        // Only presence is checked, so extra tables do not fail the test, and the failure message
        // names the missing table.
        for (String table : new String[]{"settings", "zibil_conversations", "recents", "numbers", "contacts", "bucket",
                "bucket_images", "bucket_box", "box_images", "blocked_numbers", "user_profile", "gif_Table", "message",
                "t_conversation", "t_group", "t_chat_members", "table_links", "mute_items", "message_live_duration",
                "t_c_size", "message_info", "security_key", "end_to_end_subscription", "t_member_configuration",
                "t_virtual_network", "t_msg_status"}) {
            assertTrue(table, names.contains(table));
        }
        // The database file is named by the encoded form of zangi plus .db, not by the legacy
        // zangi.db.
        assertTrue(context.getDatabasePath(PhoneUtils.encodeName("zangi") + ".db").exists());
    }

    @Test
    public void renamesAndUpgradesLegacyDatabase() {
        File legacy = context.getDatabasePath("zangi.db");
        // The databases folder may not exist yet in a fresh application, and openOrCreateDatabase
        // needs it.
        legacy.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(legacy, null);
        old.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
        old.execSQL("CREATE TABLE recents (id INTEGER PRIMARY KEY AUTOINCREMENT, status INT, call_id TEXT)");
        old.execSQL("CREATE TABLE numbers (id INTEGER PRIMARY KEY AUTOINCREMENT, display_number TEXT, contact_id INT)");
        old.execSQL("CREATE TABLE t_group (g_group_id INTEGER PRIMARY KEY AUTOINCREMENT, g_name TEXT, g_uid TEXT)");
        old.execSQL("CREATE TABLE t_chat_members (m_id INTEGER PRIMARY KEY AUTOINCREMENT, m_chatjid TEXT, m_memberrole INT)");
        old.execSQL("CREATE TABLE t_conversation (c_conversation_id INTEGER PRIMARY KEY AUTOINCREMENT, c_conversation_jid TEXT)");
        old.execSQL("CREATE TABLE message (message_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT)");
        old.execSQL("CREATE TABLE user_profile (id INTEGER PRIMARY KEY, first_name TEXT)");
        // One member per case of the role remap: a has 0, b has 3, and c has 1, which the upgrade
        // leaves alone.
        old.execSQL("INSERT INTO t_chat_members (m_chatjid, m_memberrole) VALUES ('a', 0), ('b', 3), ('c', 1)");
        ContentValues networks = new ContentValues();
        // A virtual network list kept as JSON in settings, which the upgrade moves into its own
        // table.
        networks.put("key", "com.atomcall.atom.VIRTUAL_NETWORK_LIST");
        networks.put("value", "[{\"networkId\":7,\"nickname\":\"me\",\"label\":\"Office\",\"callName\":\"Desk\"}]");
        old.insert("settings", null, networks);
        // Version 56 makes the helper run every upgrade step from there to its current version.
        old.setVersion(56);
        old.close();

        // Opening through the helper renames the legacy file and runs the upgrade.
        SQLiteDatabase db = ZangiDatabaseHelper.Companion.getInstance(context).getWritableDatabase();

        assertFalse(legacy.exists());
        assertEquals(65, db.getVersion());
        // Roles are remapped in order: 0 becomes 2, then 3 becomes 0; others stay.
        assertEquals(2, count(db, "SELECT m_memberrole FROM t_chat_members WHERE m_chatjid = ?", "a"));
        assertEquals(0, count(db, "SELECT m_memberrole FROM t_chat_members WHERE m_chatjid = ?", "b"));
        assertEquals(1, count(db, "SELECT m_memberrole FROM t_chat_members WHERE m_chatjid = ?", "c"));
        // The settings entry has become one row keyed by its networkId 7 and carrying its label.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM t_virtual_network WHERE t_v_n_id = 7 AND t_v_n_label = 'Office'"));
        assertTrue(tables(db).contains("t_member_configuration"));
        try (Cursor c = db.rawQuery("SELECT * FROM message LIMIT 1", null)) {
            // getColumnIndex gives -1 for a missing column, so any other index shows the upgrade
            // added the column.
            assertTrue(c.getColumnIndex("TABLE_MESSAGE_IS_VIDEO_URL") > -1);
        }
    }

    @Test
    public void commonStoreKeepsCountriesAndSession() {
        ChatListStore store = MainApplication.Companion.getCommonStorageService();
        // start opens the common database before any read.
        store.start();
        // Every entry of CountryList is stored; the lookup by "am" returns the record with calling
        // code 374.
        assertEquals(CountryList.countries.size(), store.getAllCountries().size());
        CountryRecord armenia = store.getCountry("am");
        assertNotNull(armenia);
        assertEquals(374, armenia.getCode());
        // The longest calling code that starts the number wins.
        assertEquals("AM", store.getCountriesByNumber("+37491000001").get(0).getIso());

        // Saving a session with the same title twice updates the stored one instead of adding
        // another: the icon URL changes, the count stays 1, and the users table holds one row.
        SessionInfo session = new SessionInfo();
        session.setTitle("37491000001");
        session.setIconUrl("secret");
        session.setCount(1);
        store.saveSessionInfo(session);
        session.setIconUrl("changed");
        store.saveSessionInfo(session);
        SessionInfo stored = store.getSessionInfo("37491000001");
        assertEquals("changed", stored.getIconUrl());
        assertEquals(1, stored.getCount());
        assertEquals(1, count(DatabaseManager.getUserReadableDatabase(context), "SELECT COUNT(*) FROM users"));
    }
}
