/*
 * Reads and writes per-member delivery status rows in t_msg_status, one per message and member.
 * Reads go through query, which returns rows ordered by t_msg_status_time ascending and yields an
 * empty list rather than null when nothing matches or the database fails. Writes build their
 * columns with toContentValues: saveStatusInfo adds a row, updateStatusInfo rewrites the row
 * matched by message id and user id, and the deletes remove rows by message or by chat jid.
 * Exceptions are logged and swallowed throughout.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-member statuses of group messages (t_msg_status).
 */
public class MessageStatusDao {

    private static final String TAG = MessageStatusDao.class.getSimpleName();
    private final Context context;

    public MessageStatusDao(Context context) {
        this.context = context;
    }

    private List<MessageStatusInfo> query(String where, String[] args) {
        List<MessageStatusInfo> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableDatabase(context);
            if (db == null) return result;
            // Ascending time order is what makes getStatusInfos list the earliest first and
            // decides which row getStatusInfo picks.
            cursor = db.query("t_msg_status", null, where, args, null, null, "t_msg_status_time");
            while (cursor.moveToNext()) {
                result.add(new MessageStatusInfo(cursor));
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * The status of the message for one member, or null.
     */
    public MessageStatusInfo getStatusInfo(String msgId, String userId) {
        List<MessageStatusInfo> list = query("t_msg_status_msg_id = ? AND t_msg_status_user_id = ?", new String[]{msgId, userId});
        // If more than one row exists for the pair, the one with the earliest status time is
        // returned.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The members that reached the given status for the message, earliest first.
     */
    public List<MessageStatusInfo> getStatusInfos(String msgId, int status) {
        // Selection args are strings, so the status is converted with String.valueOf, e.g. 2
        // becomes "2".
        return query("t_msg_status_msg_id = ? AND t_msg_status_msg_status = ?", new String[]{msgId, String.valueOf(status)});
    }

    private ContentValues toContentValues(MessageStatusInfo info) {
        ContentValues values = new ContentValues();
        values.put("t_msg_status_conv_jid", info.getJid());
        values.put("t_msg_status_msg_id", info.getMsgId());
        values.put("t_msg_status_msg_status", info.getMsgStatus());
        values.put("t_msg_status_time", info.getStatusTime());
        values.put("t_msg_status_user_id", info.getUserId());
        return values;
    }

    public void saveStatusInfo(MessageStatusInfo info) {
        try {
            // A plain insert: it does not look for an existing row for the same message and
            // member, which is what updateStatusInfo is for.
            DatabaseManager.getWritableDatabase(context).insert("t_msg_status", null, toContentValues(info));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void updateStatusInfo(MessageStatusInfo info) {
        try {
            DatabaseManager.getWritableDatabase(context).update("t_msg_status", toContentValues(info),
                    "t_msg_status_msg_id = ? AND t_msg_status_user_id = ?", new String[]{info.getMsgId(), info.getUserId()});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void deleteStatuses(String msgId) {
        delete("t_msg_status_msg_id = ?", msgId);
    }

    public void deleteChatStatuses(String jid) {
        delete("t_msg_status_conv_jid = ?", jid);
    }

    private void delete(String where, String arg) {
        // A null message id or jid returns without running a delete.
        if (arg == null) return;
        try {
            DatabaseManager.getWritableDatabase(context).delete("t_msg_status", where, new String[]{arg});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
