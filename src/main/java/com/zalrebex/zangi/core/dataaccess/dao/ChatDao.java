/*
 * Reads and writes the gif_Table rows that back Giphy objects. query is the only read path: it
 * turns every matching row into a Giphy, newest gif_time first. getGiphy builds on it, and
 * saveGiphy uses getGiphy to choose between insert and update. Failures on either side are caught
 * and only logged, so callers get an empty result or an unchanged table.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;

/**
 * The downloaded GIFs (gif_Table), one row per GIF id.
 */
public class ChatDao {

    private static final String TAG = ChatDao.class.getSimpleName();
    private final Context context;

    public ChatDao(Context context) {
        this.context = context;
    }

    /**
     * Rows read before an exception stay in the list, so a failure part way returns a partial list
     * instead of throwing.
     */
    private ArrayList<Giphy> query(String where, String[] args) {
        ArrayList<Giphy> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableDatabase(context);
            // A missing database gives the empty list, not an error.
            if (db == null) return result;
            cursor = db.query("gif_Table", null, where, args, null, null, "gif_time DESC");
            while (cursor.moveToNext()) {
                result.add(new Giphy(cursor));
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    public Giphy getGiphy(String id) {
        // A null id gives null without a query; if several rows share the id, the one with the
        // highest gif_time wins.
        if (id == null) return null;
        ArrayList<Giphy> list = query("gif_id = ?", new String[]{id});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Every GIF, the most recently used first.
     */
    public ArrayList<Giphy> getAllGiphies() {
        return query(null, null);
    }

    /**
     * Inserts the GIF; a GIF already stored under its id is updated instead, unless keepExisting.
     */
    public void saveGiphy(Giphy giphy, boolean keepExisting) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableDatabase(context);
            // A null id makes getGiphy return null, so such a GIF is always inserted; with
            // keepExisting true a stored GIF keeps its old path and time.
            if (getGiphy(giphy.getId()) != null) {
                if (!keepExisting) updateGiphy(giphy);
                return;
            }
            db.insert("gif_Table", null, toContentValues(giphy));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void updateGiphy(Giphy giphy) {
        try {
            DatabaseManager.getWritableDatabase(context).update("gif_Table", toContentValues(giphy), "gif_id = ?", new String[]{giphy.getId()});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void deleteGiphy(String id) {
        if (id == null) return;
        try {
            DatabaseManager.getWritableDatabase(context).delete("gif_Table", "gif_id = ?", new String[]{id});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * saveGiphy and updateGiphy both write through this mapping, so a field is stored only if it
     * is put here.
     */
    private ContentValues toContentValues(Giphy giphy) {
        ContentValues values = new ContentValues();
        values.put("gif_id", giphy.getId());
        values.put("gif_path", giphy.getPath());
        values.put("gif_thumb_path", giphy.getThumbPath());
        values.put("gif_time", giphy.getTime());
        values.put("gif_height", giphy.getHeight());
        values.put("gif_width", giphy.getWidth());
        return values;
    }
}
