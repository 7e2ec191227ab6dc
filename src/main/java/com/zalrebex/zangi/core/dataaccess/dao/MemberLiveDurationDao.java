/*
 * Keeps message_live_duration rows, each holding a message id and a time, and turns them into
 * LiveDuration objects. getById and getExpired go through the private query helper, which reads
 * whole rows of the table. That helper returns an empty list when the database is missing or a
 * step throws. fromCursor handles rows from other queries that join this table, where its columns
 * may be missing or null. saveLiveDuration inserts a row and gives the object its id, and delete
 * later matches on that id, so an object must be saved before it can be deleted.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * When the media of each message arrived (message_live_duration).
 */
public class MemberLiveDurationDao extends BaseDao<LiveDuration> {

    private static final String TAG = MemberLiveDurationDao.class.getSimpleName();
    private final Context context;

    public MemberLiveDurationDao(Context context) {
        this.context = context;
    }

    /**
     * The live duration joined to a message row, or null when the join found none.
     */
    @Override
    public LiveDuration fromCursor(Cursor cursor) {
        int idIndex = cursor.getColumnIndex("message_live_duration_id");
        // getColumnIndex gives -1 when the cursor has no such column, and a NULL id means the join
        // found no row. Both cases return null rather than a LiveDuration built from empty fields.
        if (idIndex < 0 || cursor.isNull(idIndex)) {
            return null;
        }
        return new LiveDuration(cursor);
    }

    @Override
    public LiveDuration getById(long id) {
        // The id is bound as text, and only the first matching row is used.
        List<LiveDuration> list = query("message_live_duration_id = ?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The live durations that started before the given time (seconds).
     */
    public List<LiveDuration> getExpired(long before) {
        // The comparison is strict. With before = 1000, a row with time 999 is returned and a row
        // with time 1000 is not.
        return query("message_live_duration_time < ?", new String[]{String.valueOf(before)});
    }

    private List<LiveDuration> query(String where, String[] args) {
        List<LiveDuration> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableDatabase(context);
            if (db == null) return result;
            cursor = db.query("message_live_duration", null, where, args, null, null, null);
            while (cursor.moveToNext()) {
                result.add(new LiveDuration(cursor));
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Inserts the live duration and gives it its row id.
     */
    public void saveLiveDuration(LiveDuration liveDuration) {
        try {
            ContentValues values = new ContentValues();
            values.put("message_live_duration_msg_id", liveDuration.getMsgId());
            values.put("message_live_duration_time", liveDuration.getTime());
            // insert returns -1 on failure instead of throwing. That -1 becomes the id, so a later
            // delete with it matches nothing.
            liveDuration.setId(DatabaseManager.getWritableDatabase(context).insert("message_live_duration", null, values));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void delete(LiveDuration liveDuration) {
        try {
            // Matches only on the row id, so the object must carry the id that saveLiveDuration
            // assigned.
            DatabaseManager.getWritableDatabase(context).delete("message_live_duration", "message_live_duration_id = ?",
                    new String[]{String.valueOf(liveDuration.getId())});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
