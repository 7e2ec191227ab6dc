/*
 * Stores and reads link preview rows in table_links, each tied to a message id and a chat jid and
 * looked up or rewritten by its image name. toContentValues is the one mapping from a MessageLink
 * to columns, shared by inserts and updates, while reads rebuild a MessageLink straight from the
 * cursor. Every database call catches and logs its exceptions, so a failure reaches callers only
 * as a null result or a write that did not happen.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.utils.Logger;

/**
 * The links found in messages and their previews (table_links).
 */
public class MessageLinkDao {

    private static final String TAG = MessageLinkDao.class.getSimpleName();
    private final Context context;

    public MessageLinkDao(Context context) {
        this.context = context;
    }

    private ContentValues toContentValues(MessageLink link) {
        ContentValues values = new ContentValues();
        values.put("table_links_msg_id", link.getMsgId());
        values.put("table_links_conv_jid", link.getConvJid());
        values.put("table_links_uri", link.getUri());
        values.put("table_links_uri_status", link.getUriStatus());
        values.put("table_links_title", link.getTitle());
        values.put("table_links_description", link.getDescription());
        values.put("table_links_image_name", link.getImageName());
        return values;
    }

    /**
     * Returns the first matching row, or null when no row matches, when the readable database is
     * unavailable, or when the query throws; the cursor is closed in every case.
     */
    public MessageLink getLinkByImageName(String imageName) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableDatabase(context);
            if (db == null) return null;
            cursor = db.query("table_links", null, "table_links_image_name = ?", new String[]{imageName}, null, null, null);
            return cursor.moveToFirst() ? new MessageLink(cursor) : null;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public void saveLink(MessageLink link) {
        try {
            DatabaseManager.getWritableDatabase(context).insert("table_links", null, toContentValues(link));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Rewrites the link's row, found by its image name.
     */
    public void updateLink(MessageLink link) {
        try {
            // All columns are rewritten, so the message id and chat jid of the matched rows are
            // replaced too, and every row sharing the image name is changed.
            DatabaseManager.getWritableDatabase(context).update("table_links", toContentValues(link), "table_links_image_name = ?", new String[]{link.getImageName()});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void deleteLinks(String msgId) {
        delete("table_links_msg_id = ?", msgId);
    }

    /**
     * Deletes the links of the chat, and the links whose message no longer exists.
     */
    public void deleteChatLinks(String jid) {
        // The second condition sweeps orphans: a link whose table_links_msg_id is absent from the
        // msgId column of the message table is removed even when it belongs to another chat.
        delete("table_links_conv_jid = ? OR table_links_msg_id NOT IN (SELECT msgId FROM message)", jid);
    }

    private void delete(String where, String arg) {
        // A null id returns before any delete runs, so no rows are removed.
        if (arg == null) return;
        try {
            DatabaseManager.getWritableDatabase(context).delete("table_links", where, new String[]{arg});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Lets SQLite drop the page cache it holds for this process.
     */
    public void releaseCache() {
        SQLiteDatabase.releaseMemory();
    }
}
