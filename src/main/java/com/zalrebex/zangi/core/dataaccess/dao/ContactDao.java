/*
 * Maps ZangiContact and ZangiNumber objects to the contacts and numbers tables, joined in memory
 * by each number's contact_id matching a contact's extId rather than by a SQL join. Every contact
 * read goes through queryContacts, which selects the contacts and then attaches their numbers;
 * lookups by id, extId or number narrow it with a where clause and a limit of one. Writes key on
 * extId: saveContact replaces a contact and its numbers inside one transaction, and deletes remove
 * numbers before the contact. Exceptions are logged and become empty, null or zero results.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.enums.ContactFilterType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The synced contacts (contacts) and their numbers (numbers, linked by contact_id = extId).
 */
public class ContactDao {

    private static final String TAG = ContactDao.class.getSimpleName();
    private final Context context;

    public ContactDao(Context context) {
        this.context = context;
    }

    /**
     * Reads columns by name, so it does not depend on the table's column order; favorite is stored
     * as an integer and only 1 counts as true.
     */
    private ZangiContact readContact(Cursor c) {
        ZangiContact contact = new ZangiContact();
        contact.setId(c.getLong(c.getColumnIndex("id")));
        contact.setExtId(c.getLong(c.getColumnIndex("extId")));
        contact.setName(c.getString(c.getColumnIndex("name")));
        contact.setFirstName(c.getString(c.getColumnIndex("firstName")));
        contact.setLastName(c.getString(c.getColumnIndex("lastName")));
        contact.setPrefix(c.getString(c.getColumnIndex("name_prefix")));
        contact.setSuffix(c.getString(c.getColumnIndex("name_suffix")));
        contact.setMiddleName(c.getString(c.getColumnIndex("name_middle")));
        contact.setModifiedDate(c.getLong(c.getColumnIndex("modifyDate")));
        contact.setStatus(c.getInt(c.getColumnIndex("status")));
        contact.setPpUriSuffix(c.getString(c.getColumnIndex("contact_pp_uri")));
        contact.setFavorite(c.getInt(c.getColumnIndex("favorite")) == 1);
        contact.setVersion(c.getInt(c.getColumnIndex("version")));
        return contact;
    }

    /**
     * Writes the id too, so an insert keeps the contact's own id instead of getting a new one;
     * booleans are stored as 1 or 0.
     */
    private ContentValues toContentValues(ZangiContact contact) {
        ContentValues values = new ContentValues();
        values.put("id", contact.getId());
        values.put("extId", contact.getExtId());
        values.put("name", contact.getName());
        values.put("firstName", contact.getFirstName());
        values.put("lastName", contact.getLastName());
        values.put("name_prefix", contact.getPrefix());
        values.put("name_suffix", contact.getSuffix());
        values.put("name_middle", contact.getMiddleName());
        values.put("modifyDate", contact.getModifiedDate());
        values.put("status", contact.getStatus());
        values.put("contact_pp_uri", contact.getPpUriSuffix());
        values.put("zangi", contact.isZangi() ? 1 : 0);
        values.put("favorite", contact.isFavorite() ? 1 : 0);
        values.put("version", contact.getVersion());
        return values;
    }

    /**
     * contact_id comes from getContactExtId, which is how queryContacts later finds the number's
     * owner; the three flags are stored as 1 or 0.
     */
    private ContentValues toContentValues(ZangiNumber number) {
        ContentValues values = new ContentValues();
        values.put("display_number", number.getNumber());
        values.put("display_email", number.getEmail());
        values.put("e164number", number.getFullNumber());
        values.put("label", number.getLabel());
        values.put("contact_id", number.getContactExtId());
        values.put("is_zangi", number.isZangi() ? 1 : 0);
        values.put("is_favorite", number.isFavorite() ? 1 : 0);
        values.put("is_syncProfile", number.isSyncProfile() ? 1 : 0);
        return values;
    }

    /**
     * The contacts matching the condition, ordered by name, each with its numbers.
     */
    private List<ZangiContact> queryContacts(String where, String[] args, String limit) {
        List<ZangiContact> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableDatabase(context);
            if (db == null) return result;
            // The limit applies to contacts only: with a limit of 10 at most ten contacts are
            // read, each with all of its numbers.
            cursor = db.query("contacts", null, where, args, null, null, "name COLLATE NOCASE", limit);
            // Indexes the selected contacts by extId so each number finds its owner in one lookup;
            // if two contacts share an extId only the last stays in the map and gets the numbers.
            Map<Long, ZangiContact> byExtId = new HashMap<>();
            while (cursor.moveToNext()) {
                ZangiContact contact = readContact(cursor);
                contact.setNumbers(new ArrayList<ZangiNumber>());
                result.add(contact);
                byExtId.put(contact.getExtId(), contact);
            }
            // The first cursor is closed before the variable is reused, so the finally block only
            // has the numbers cursor left to close.
            cursor.close();
            // Reads the whole numbers table, not just the selected contacts' rows, and skips
            // numbers whose owner was not selected; each contact gets its numbers in id order.
            cursor = db.query("numbers", null, null, null, null, null, "id");
            while (cursor.moveToNext()) {
                ZangiNumber number = new ZangiNumber(cursor);
                ZangiContact contact = byExtId.get(number.getContactExtId());
                if (contact != null) {
                    number.addContact(contact);
                    contact.getNumbers().add(number);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        // After an exception the contacts read so far are still returned, possibly with some of
        // their numbers missing.
        return result;
    }

    private ZangiContact queryContact(String where, String arg) {
        // A null key gives null without a query; with the limit of one and the name order, the
        // first matching contact by name wins.
        if (arg == null) return null;
        List<ZangiContact> list = queryContacts(where, new String[]{arg}, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    private ZangiNumber queryNumber(String where, String[] args) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableDatabase(context);
            if (db == null) return null;
            // Several matching numbers resolve to the one with the lowest id.
            cursor = db.query("numbers", null, where, args, null, null, "id", "1");
            return cursor.moveToFirst() ? new ZangiNumber(cursor) : null;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public List<ZangiContact> getAllContacts() {
        return queryContacts(null, null, null);
    }

    public List<ZangiContact> getFavoriteContacts() {
        return queryContacts("favorite = 1", null, null);
    }

    public int getContactCount() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableDatabase(context);
            // A missing database, an error and an empty table all give 0, so callers cannot tell
            // them apart.
            if (db == null) return 0;
            cursor = db.rawQuery("SELECT COUNT(*) FROM contacts", null);
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Contacts whose name (or, with byEmail, a number's email) starts with the letters, at most
     * maxListSize of them.
     */
    public List<ZangiContact> searchContacts(String letters, int maxListSize, boolean byEmail) {
        // A null prefix becomes "%", which matches every non-null name or email; SQLite's LIKE
        // ignores case for ASCII letters, so "jo" also finds "John".
        String pattern = (letters == null ? "" : letters) + "%";
        String where = byEmail
                ? "extId IN (SELECT contact_id FROM numbers WHERE display_email LIKE ?)"
                : "name LIKE ?";
        // A maxListSize of 0 or less means no limit; for example ("Jo", 5, false) runs name LIKE
        // 'Jo%' and returns at most five contacts.
        return queryContacts(where, new String[]{pattern}, maxListSize > 0 ? String.valueOf(maxListSize) : null);
    }

    public ZangiContact getContactById(long id) {
        return queryContact("id = ?", String.valueOf(id));
    }

    public ZangiContact getContactByExtId(long extId) {
        return queryContact("extId = ?", String.valueOf(extId));
    }

    /**
     * The contact owning the number (display or E.164 form, with or without "+").
     */
    public ZangiContact getContactByNumber(String number) {
        if (number == null) return null;
        // Example: "+37499123456" gives bare "37499123456"; e164number is compared with the bare
        // form and display_number with both, so a display number stored with or without "+" is
        // found.
        String bare = number.startsWith("+") ? number.substring(1) : number;
        return queryContact("extId IN (SELECT contact_id FROM numbers WHERE e164number = ? OR display_number = ? OR display_number = ?)", bare, number);
    }

    /**
     * Binds the bare form to the first two placeholders and the original to the third, in the
     * order getContactByNumber's clause expects.
     */
    private ZangiContact queryContact(String where, String bare, String number) {
        List<ZangiContact> list = queryContacts(where, new String[]{bare, bare, number}, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public ZangiNumber getZangiNumber(String number) {
        if (number == null) return null;
        String bare = number.startsWith("+") ? number.substring(1) : number;
        // Unlike getContactByNumber, display_number is compared only with the number as given, and
        // the same string is also tried as an email.
        return queryNumber("e164number = ? OR display_number = ? OR display_email = ?", new String[]{bare, number, number});
    }

    /**
     * With isZangi 1 only the contacts with an app number, else all of them, in the contacts' order.
     */
    public TreeSet<ZangiContact> getContactSet(int isZangi) {
        // TreeSet orders by ZangiContact's own comparison, not by the query's name order, and
        // keeps one of any contacts that compare as equal.
        return new TreeSet<>(isZangi == 1 ? queryContacts("zangi = 1", null, null) : getAllContacts());
    }

    public TreeSet<ZangiContact> getFilteredContacts(ContactFilterType filterType) {
        // A null filterType throws from the switch, outside any try, so the exception reaches the
        // caller.
        switch (filterType) {
            case ZANGI:
                return new TreeSet<>(queryContacts("zangi = 1", null, null));
            case NON_ZANGI:
                // A NULL flag counts as not having the app, so contacts never flagged land in this
                // set.
                return new TreeSet<>(queryContacts("zangi = 0 OR zangi IS NULL", null, null));
            default:
                // Any other filter value returns every contact.
                return new TreeSet<>(getAllContacts());
        }
    }

    /**
     * Inserts the contact with its numbers, replacing the stored contact with the same extId.
     */
    public void saveContact(ZangiContact contact) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableDatabase(context);
            // Delete and inserts form one transaction: if anything throws before
            // setTransactionSuccessful, endTransaction rolls back and the old contact and numbers
            // remain.
            db.beginTransaction();
            try {
                deleteContact(db, contact.getExtId());
                db.insert("contacts", null, toContentValues(contact));
                for (ZangiNumber number : contact.getNumbers()) {
                    // Each number is relinked to this contact's extId before insert; its id
                    // becomes the new row id, or -1 if SQLite rejects the row without throwing,
                    // and the transaction still commits.
                    number.setContactExtId(contact.getExtId());
                    number.setId(db.insert("numbers", null, toContentValues(number)));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Saves the contacts; with purge, the stored contacts not among them are deleted.
     */
    public void saveContacts(Collection<ZangiContact> contacts, boolean purge) {
        // Example: stored extIds 1, 2, 3 with contacts 2 and 4 and purge true deletes 1 and 3,
        // then replaces 2 and inserts 4; each contact is saved in its own transaction, so a
        // failure part way keeps the ones already saved.
        if (purge) {
            List<Long> keep = new ArrayList<>();
            for (ZangiContact contact : contacts) keep.add(contact.getExtId());
            for (ZangiContact stored : getAllContacts()) {
                if (!keep.contains(stored.getExtId())) deleteContact(stored.getExtId());
            }
        }
        for (ZangiContact contact : contacts) {
            saveContact(contact);
        }
    }

    /**
     * Rewrites the contact's row; with hasProfile its numbers are marked as having a synced
     * profile.
     */
    public void updateContact(ZangiContact contact, boolean hasProfile) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableDatabase(context);
            // Only a stored row with this extId changes; an unknown contact is not inserted, and
            // its numbers are left as they are apart from the flag below.
            db.update("contacts", toContentValues(contact), "extId = ?", new String[]{String.valueOf(contact.getExtId())});
            if (hasProfile) {
                ContentValues values = new ContentValues();
                values.put("is_syncProfile", 1);
                db.update("numbers", values, "contact_id = ?", new String[]{String.valueOf(contact.getExtId())});
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void updateContactFavorite(ZangiContact contact, int favorite) {
        try {
            ContentValues values = new ContentValues();
            values.put("favorite", favorite);
            DatabaseManager.getWritableDatabase(context).update("contacts", values, "extId = ?", new String[]{String.valueOf(contact.getExtId())});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Sets one column of the contacts table for every row, e.g. resets a flag.
     */
    public void updateContactValue(String column, String value) {
        try {
            ContentValues values = new ContentValues();
            values.put(column, value);
            // The column name goes straight into the update, so one that does not exist makes
            // SQLite raise an error that is only logged.
            DatabaseManager.getWritableDatabase(context).update("contacts", values, null, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void saveNumber(ZangiNumber number) {
        try {
            // Inserts without checking for a stored copy, so saving the same number twice gives
            // two rows; the new row id, or -1 on failure, is written back onto the number.
            number.setId(DatabaseManager.getWritableDatabase(context).insert("numbers", null, toContentValues(number)));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void updateNumber(ZangiNumber number) {
        try {
            // Matched by row id, so a number whose id matches no row changes nothing.
            DatabaseManager.getWritableDatabase(context).update("numbers", toContentValues(number), "id = ?", new String[]{String.valueOf(number.getId())});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void deleteContact(Long extId) {
        try {
            // Here the two deletes run as separate statements, not inside a transaction as they do
            // within saveContact.
            deleteContact(DatabaseManager.getWritableDatabase(context), extId);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Takes the database so saveContact can run it inside its transaction; numbers are removed
     * before the contact row.
     */
    private void deleteContact(SQLiteDatabase db, Long extId) {
        String[] args = {String.valueOf(extId)};
        db.delete("numbers", "contact_id = ?", args);
        db.delete("contacts", "extId = ?", args);
    }

    /**
     * Deletes the contact owning the number.
     */
    public void deleteContactByPhone(String phone) {
        // Uses getContactByNumber's matching, so when several contacts share the number only the
        // first by name is deleted.
        ZangiContact contact = getContactByNumber(phone);
        if (contact != null) deleteContact(contact.getExtId());
    }

    public void clearContacts() {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableDatabase(context);
            // Numbers go before contacts, as two separate statements.
            db.delete("numbers", null, null);
            db.delete("contacts", null, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Clears the app flags of all contacts and numbers, so the next sync sets them anew.
     */
    public void resetContacts() {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableDatabase(context);
            // Only the flag columns change; contacts, numbers and favorites stay.
            db.execSQL("UPDATE contacts SET zangi = 0");
            db.execSQL("UPDATE numbers SET is_zangi = 0");
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Marks the numbers as not having the own profile yet, so the next message to each carries it.
     */
    public void clearSyncProfile() {
        try {
            ContentValues values = new ContentValues();
            values.put("is_syncProfile", 0);
            DatabaseManager.getWritableDatabase(context).update("numbers", values, null, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
