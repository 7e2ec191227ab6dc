/*
 * Keeps conversation mutes in mute_items and reads them back as ConversationMute objects. getMute
 * and getMutes both go through the private query helper, which reads all columns ordered by
 * mute_id. That helper returns an empty list when the database is missing or any step throws.
 * saveMute writes with replace-on-conflict and records the new row id on the mute. deleteMute
 * removes rows by mute_item_strid, the same column getMute searches, so a mute is found and
 * deleted by its number rather than its row id.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.mute.model.ConversationMute;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation mutes, one row of mute_items per conversation number.
 */
public class EventDao {

    private static final String TAG = EventDao.class.getSimpleName();
    private final Context context;

    public EventDao(Context context) {
        this.context = context;
    }

    private List<ConversationMute> query(String where, String[] args) {
        List<ConversationMute> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableDatabase(context);
            if (db == null) return result;
            // Ordering by mute_id means that if several rows share a number, getMute returns the
            // one with the lowest mute_id.
            cursor = db.query("mute_items", null, where, args, null, null, "mute_id");
            while (cursor.moveToNext()) {
                // Each ConversationMute reads its fields from the current row. The projection is
                // null, so every column of mute_items is available to it.
                result.add(new ConversationMute(cursor));
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * The mute of the conversation with this number, or null.
     */
    public ConversationMute getMute(String number) {
        // A null number cannot be bound as an argument, so the query throws. The helper logs it,
        // and the empty list makes this return null.
        List<ConversationMute> mutes = query("mute_item_strid = ?", new String[]{number});
        return mutes.isEmpty() ? null : mutes.get(0);
    }

    public List<ConversationMute> getMutes() {
        return query(null, null);
    }

    /**
     * Stores the mute, replacing an earlier mute of the same number.
     */
    public boolean saveMute(ConversationMute mute) {
        try {
            ContentValues values = new ContentValues();
            values.put("mute_item_strid", mute.getJidNumber());
            values.put("mute_item_convid", mute.getConversationId());
            values.put("mute_item_znumid", mute.getNumberId());
            // The mute option is stored as its enum ordinal, so reordering those constants changes
            // the meaning of stored rows.
            values.put("mute_type", mute.getMuteOption().ordinal());
            values.put("mute_time", mute.getStartTime());
            values.put("mute_delta", mute.getDuration());
            long id = DatabaseManager.getWritableDatabase(context).insertWithOnConflict("mute_items", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // The id is set even when the insert fails, so a failed save leaves the mute with id
            // -1 as well as returning false.
            mute.setId(id);
            return id != -1;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
    }

    public boolean deleteMute(ConversationMute mute) {
        try {
            // Returns true only when at least one row with this number was removed.
            return DatabaseManager.getWritableDatabase(context).delete("mute_items", "mute_item_strid = ?", new String[]{mute.getJidNumber()}) > 0;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
    }
}
