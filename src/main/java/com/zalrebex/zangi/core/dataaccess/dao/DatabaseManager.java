package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.database.CommonDatabaseHelper;
import com.zalrebex.zangi.core.database.ZangiDatabaseHelper;

/**
 * The one way the DAOs reach their databases: the app database (ZangiDatabaseHelper) and the
 * common database with the countries and users (CommonDatabaseHelper). The app database handle is
 * opened once and kept until reset.
 */
public class DatabaseManager {

    private static SQLiteDatabase database;

    /**
     * The app database, or null when it cannot be opened.
     */
    public static synchronized SQLiteDatabase getWritableDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            ZangiDatabaseHelper helper = ZangiDatabaseHelper.Companion.getInstance(context);
            database = helper != null ? helper.getWritableDatabase() : null;
        }
        return database;
    }

    public static SQLiteDatabase getReadableDatabase(Context context) {
        return getWritableDatabase(context);
    }

    public static SQLiteDatabase getUserWritableDatabase(Context context) {
        return CommonDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    public static SQLiteDatabase getUserReadableDatabase(Context context) {
        return CommonDatabaseHelper.getInstance(context).getReadableDatabase();
    }

    /**
     * Forgets the app database handle, so the next access opens the database again.
     */
    public static synchronized void reset() {
        database = null;
    }
}
