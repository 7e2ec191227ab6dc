/*
 * Saves and loads SessionInfo records in the "users" table of the user database, which
 * DatabaseManager opens separately from the profile and message tables. Fields are mapped by
 * position: title goes to user_id, iconUrl to user_password and count to is_generated_password,
 * while user_country is always written as an empty string and never read back. Every method is
 * synchronized on the instance, so calls through one UserDao run one at a time. Errors are logged
 * and swallowed.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.cache.SessionInfo;
import com.zalrebex.zangi.core.utils.Logger;

public class UserDao {

    private static final String logTag = UserDao.class.getSimpleName();
    private Context context;
    public static final String[] columns = { "id",
            "user_id",
            "user_password",
            "is_generated_password",
            "user_country"
    };

    public UserDao(Context context) {
        this.context = context;
    }

    /**
     * Used by both insertUser and updateUser, so the two always write the same four columns.
     */
    private synchronized ContentValues toContentValues(SessionInfo sessionInfo) {
        ContentValues values = new ContentValues();
        values.put("user_id", sessionInfo.getTitle());
        values.put("user_password", sessionInfo.getIconUrl());
        values.put("is_generated_password", sessionInfo.getCount());
        values.put("user_country", "");
        return values;
    }

    /**
     * Looks up the row whose user_id equals key and reads only the first match; returns null when
     * there is none, when the database is unavailable or when a logged error occurs.
     */
    public synchronized SessionInfo getUser(String key) {
        SessionInfo sessionInfo = null;
        Cursor c = null;
        try {
            SQLiteDatabase sqlDB = DatabaseManager.getUserReadableDatabase(context);
            if (sqlDB == null) return null;

            final String WHERE = "user_id=?";
            c = sqlDB.query("users", columns, WHERE, new String[]{String.valueOf(key)}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    sessionInfo = readUser(c);
                }
            }
        } catch (Exception exc) {
            Logger.error(logTag, exc.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return sessionInfo;
    }

    public synchronized void updateUser(SessionInfo sessionInfo) {
        try {
            SQLiteDatabase sqlDB = DatabaseManager.getUserWritableDatabase(context);
            ContentValues contentValues = toContentValues(sessionInfo);

            // The row is chosen by title, which is also the user_id being written, so the key
            // stays the same; when no row has that user_id nothing is changed.
            sqlDB.update("users", contentValues, "user_id=?", new String[]{String.valueOf(sessionInfo.getTitle())});
        } catch (Exception exc) {
            Logger.error(logTag, exc.getMessage());
        }
    }

    /**
     * Reads only the three mapped columns, so id and user_country never reach the SessionInfo.
     */
    private synchronized SessionInfo readUser(Cursor cursor) {
        SessionInfo i = new SessionInfo();
        final int colName = cursor.getColumnIndex("user_id");
        final int colIcon = cursor.getColumnIndex("user_password");
        final int colCount = cursor.getColumnIndex("is_generated_password");
        i.setTitle(cursor.getString(colName));
        i.setIconUrl(cursor.getString(colIcon));
        i.setCount(cursor.getInt(colCount));
        return i;
    }


    /**
     * Inserts without first checking for an existing user_id, so whether a second insert for the
     * same user succeeds depends on the table's constraints.
     */
    public synchronized void insertUser(SessionInfo sessionInfo) {
        try {
            SQLiteDatabase sqlDB = DatabaseManager.getUserWritableDatabase(context);
            sqlDB.insert("users", null, toContentValues(sessionInfo));
        } catch (Exception exc) {
            Logger.error(logTag, exc.getMessage());
        }
    }
}
