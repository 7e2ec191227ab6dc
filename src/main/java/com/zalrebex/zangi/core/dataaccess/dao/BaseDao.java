package com.zalrebex.zangi.core.dataaccess.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A DAO whose rows become objects of type T: read from a cursor row, or looked up by row id.
 */
public abstract class BaseDao<T> {

    public abstract T fromCursor(Cursor cursor);

    public abstract T getById(long id);

    /**
     * Lets SQLite drop the page cache it holds for this process.
     */
    public void releaseCache() {
        SQLiteDatabase.releaseMemory();
    }
}
