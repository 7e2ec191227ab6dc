/*
 * Maps call history rows in the recents table to RecentCall objects and back. Reads go through
 * query, which sorts by startTime descending with an optional row limit, and read, which builds
 * each RecentCall; addRecent writes the same columns, so the two mappings must stay in step. Each
 * call stores start and end times: the duration is derived on read and the end time on write.
 * Errors are logged and swallowed, leaving empty lists, false or unchanged rows.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The call history (recents): one row per call, keyed by the call id kept in the recent's comment.
 */
public class RecentContactDao {

    private static final String TAG = RecentContactDao.class.getSimpleName();
    private final Context context;

    public RecentContactDao(Context context) {
        this.context = context;
    }

    private RecentCall read(Cursor c) {
        RecentCall recent = new RecentCall();
        recent.setId(c.getLong(c.getColumnIndex("id")));
        recent.setType(CallType.fromCode(c.getInt(c.getColumnIndex("status"))));
        long start = c.getLong(c.getColumnIndex("startTime"));
        recent.setTimestamp(start);
        // Duration is end minus start, clamped at zero: start 1000 and end 1600 give 600, while
        // end 900 gives 0 instead of -100.
        recent.setDuration(Math.max(0, c.getLong(c.getColumnIndex("endTime")) - start));
        recent.setNumber(c.getString(c.getColumnIndex("number")));
        // Columns hold other fields than their names suggest: e164number holds the note, call_id
        // the comment, network_call_name the title and email the message; addRecent writes them
        // the same way.
        recent.setNote(c.getString(c.getColumnIndex("e164number")));
        recent.setComment(c.getString(c.getColumnIndex("call_id")));
        recent.setTitle(c.getString(c.getColumnIndex("network_call_name")));
        recent.setMessage(c.getString(c.getColumnIndex("email")));
        return recent;
    }

    private List<RecentCall> query(String where, String[] args, String limit) {
        List<RecentCall> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableDatabase(context);
            if (db == null) return result;
            // The limit is passed as text, so "1" yields only the newest matching row and null
            // yields all rows.
            cursor = db.query("recents", null, where, args, null, null, "startTime DESC", limit);
            while (cursor.moveToNext()) {
                result.add(read(cursor));
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Every call, the latest first.
     */
    public List<RecentCall> getAllRecents() {
        return query(null, null, null);
    }

    public List<RecentCall> getMissedRecents() {
        return query("status = ?", new String[]{String.valueOf(CallType.MISSED.getCode())}, null);
    }

    /**
     * The latest call with this number, or null.
     */
    public RecentCall getRecentByNumber(String number) {
        if (number == null) return null;
        List<RecentCall> list = query("number = ?", new String[]{number}, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public Boolean containsRecent(String callId) {
        // A null call id gives false without querying; otherwise one row with that call_id is
        // enough for true.
        return callId != null && !query("call_id = ?", new String[]{callId}, "1").isEmpty();
    }

    public boolean addRecent(RecentCall recent) {
        try {
            ContentValues values = new ContentValues();
            // A recent without a type is stored with status 0.
            values.put("status", recent.getType() != null ? recent.getType().getCode() : 0);
            values.put("startTime", recent.getTimestamp());
            // End time is start plus duration, e.g. timestamp 1000 and duration 600 store 1600,
            // which read turns back into 600.
            values.put("endTime", recent.getTimestamp() + recent.getDuration());
            values.put("number", recent.getNumber());
            values.put("e164number", recent.getNote());
            values.put("call_id", recent.getComment());
            values.put("network_call_name", recent.getTitle());
            values.put("email", recent.getMessage());
            long id = DatabaseManager.getWritableDatabase(context).insert("recents", null, values);
            // The id is set even when insert fails and returns -1, so the caller then sees -1 as
            // the id and false as the result.
            recent.setId(id);
            return id != -1;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Moves the start of the call with this call id, keeping its duration.
     */
    public void updateRecentTime(Long timestamp, String callId) {
        try {
            DatabaseManager.getWritableDatabase(context).execSQL(
                    "UPDATE recents SET endTime = endTime - startTime + ?, startTime = ? WHERE call_id = ?",
                    new Object[]{timestamp, timestamp, callId});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void deleteRecent(String number) {
        try {
            DatabaseManager.getWritableDatabase(context).delete("recents", "number = ?", new String[]{number});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void deleteAllRecents() {
        try {
            // A null where clause deletes every row of the table.
            DatabaseManager.getWritableDatabase(context).delete("recents", null, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
