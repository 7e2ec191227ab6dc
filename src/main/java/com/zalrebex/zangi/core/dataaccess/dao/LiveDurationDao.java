/*
 * A key-value store over the settings table of the app database. getValue reads the value column
 * of the first row with the key and returns null when there is none. insertValue, updateValue and
 * deleteValue each log and swallow their errors, so callers never learn of a failed write.
 * insertValue always adds a row, while updateValue only changes rows that already exist. Callers
 * therefore choose between them by whether getValue found the key.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.utils.Logger;

/**
 * The key-value settings kept in the settings table of the app database.
 */
public class LiveDurationDao {

    private static final String TAG = LiveDurationDao.class.getSimpleName();
    private final Context context;

    public LiveDurationDao(Context context) {
        this.context = context;
    }

    /**
     * The stored value, or null when the key is not stored.
     */
    public String getValue(String key) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableDatabase(context);
            if (db == null) return null;
            cursor = db.query("settings", new String[]{"value"}, "key = ?", new String[]{key}, null, null, null);
            // A stored SQL NULL also comes back as null, so it cannot be told apart from a key
            // that is missing.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public void insertValue(String key, String value) {
        try {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            // insert reports failure by returning -1 rather than throwing. That result is dropped,
            // so a failed insert goes unnoticed.
            DatabaseManager.getWritableDatabase(context).insert("settings", null, values);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void updateValue(String key, String value) {
        try {
            ContentValues values = new ContentValues();
            values.put("value", value);
            // Updating a key that is not stored changes zero rows and adds nothing. insertValue is
            // needed for the first write.
            DatabaseManager.getWritableDatabase(context).update("settings", values, "key = ?", new String[]{key});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void deleteValue(String key) {
        try {
            DatabaseManager.getWritableDatabase(context).delete("settings", "key = ?", new String[]{key});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
