package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.data.CountryRecord;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The countries of the common database.
 */
public class CountryDao {

    private static final String TAG = CountryDao.class.getSimpleName();
    private final Context context;

    public CountryDao(Context context) {
        this.context = context;
    }

    private List<CountryRecord> query(String where, String[] args, String orderBy) {
        List<CountryRecord> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getUserReadableDatabase(context);
            cursor = db.query("countries", null, where, args, null, null, orderBy);
            while (cursor.moveToNext()) {
                result.add(new CountryRecord(cursor));
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Every country, by name.
     */
    public List<CountryRecord> getAllRecords() {
        return query(null, null, "title");
    }

    /**
     * The countries with this calling code.
     */
    public List<CountryRecord> getRecords(int code) {
        return query("code = ?", new String[]{String.valueOf(code)}, "title");
    }

    /**
     * The countries whose calling code starts the number ("+" allowed), longest code first.
     */
    public List<CountryRecord> getRecords(String phoneNumber) {
        String digits = phoneNumber == null ? "" : phoneNumber.replace("+", "");
        return query("? LIKE code || '%'", new String[]{digits}, "LENGTH(code) DESC, title");
    }

    /**
     * The country with this ISO code or name (any case), or null.
     */
    public CountryRecord getRecord(String key) {
        if (key == null) return null;
        List<CountryRecord> list = query("iso = ? OR title = ? COLLATE NOCASE", new String[]{key.toUpperCase(), key}, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The country with this name (any case), or null.
     */
    public CountryRecord findRecord(String name) {
        if (name == null) return null;
        List<CountryRecord> list = query("title = ? COLLATE NOCASE", new String[]{name}, null);
        return list.isEmpty() ? null : list.get(0);
    }
}
