/*
 * Stores media size values per conversation in t_c_size, one row per jid. query is the shared
 * reader, returning rows in t_c_size_field_id order; getConversationSize takes the first of them,
 * saveConversationSize upserts by jid and deleteConversationSize removes by jid. Exceptions are
 * logged and swallowed, leaving an empty or partial result, null, or an unchanged table.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The media sizes per conversation, one row of t_c_size per jid.
 */
public class ConversationSizeDao {

    private static final String TAG = ConversationSizeDao.class.getSimpleName();
    private final Context context;

    public ConversationSizeDao(Context context) {
        this.context = context;
    }

    private List<ConversationSize> query(String where, String[] args) {
        List<ConversationSize> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableDatabase(context);
            if (db == null) return result;
            // Rows come back in t_c_size_field_id order, so if a jid had several rows the lowest
            // one would be the one getConversationSize returns.
            cursor = db.query("t_c_size", null, where, args, null, null, "t_c_size_field_id");
            while (cursor.moveToNext()) {
                result.add(new ConversationSize(cursor));
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    public ConversationSize getConversationSize(String jid) {
        // A null jid gives null without a query.
        if (jid == null) return null;
        List<ConversationSize> sizes = query("t_c_size_jid = ?", new String[]{jid});
        return sizes.isEmpty() ? null : sizes.get(0);
    }

    public List<ConversationSize> getConversationSizes() {
        return query(null, null);
    }

    /**
     * Updates the row of the size's jid, or inserts one when there is none.
     */
    public void saveConversationSize(ConversationSize size) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableDatabase(context);
            ContentValues values = new ContentValues();
            values.put("t_c_size_jid", size.getJid());
            values.put("t_c_images_size", size.getImagesSize());
            values.put("t_c_videos_size", size.getVideosSize());
            values.put("t_c_files_size", size.getFilesSize());
            values.put("t_c_voice_size", size.getVoiceSize());
            // update returns the number of rows changed; 0 means this jid has no row yet, so one
            // is inserted and its row id, or -1 if SQLite rejects it, is set on the size.
            if (db.update("t_c_size", values, "t_c_size_jid = ?", new String[]{size.getJid()}) == 0) {
                size.setId(db.insert("t_c_size", null, values));
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void deleteConversationSize(ConversationSize size) {
        // A null size does nothing; otherwise the row is found by jid alone, not by the size's id.
        if (size == null) return;
        try {
            DatabaseManager.getWritableDatabase(context).delete("t_c_size", "t_c_size_jid = ?", new String[]{size.getJid()});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Lets SQLite drop the page cache it holds for this process.
     */
    public void releaseCache() {
        // A static call, so it frees SQLite memory for the whole process, not only for this table.
        SQLiteDatabase.releaseMemory();
    }
}
