/*
 * Persists group membership in t_chat_members, where a member is identified by its group row id
 * together with its number (m_chatjid). getGroupMembers reads one group's rows in m_id order;
 * saveMember is an upsert keyed by that pair; the two delete methods remove one pair or a whole
 * group. Each method catches exceptions and only logs them, so reads can come back empty and
 * writes can leave the table unchanged.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of the groups (t_chat_members).
 */
public class ChatMemberDao {

    private static final String TAG = ChatMemberDao.class.getSimpleName();
    private final Context context;

    public ChatMemberDao(Context context) {
        this.context = context;
    }

    /**
     * The members of the group with this row id, in the order they were added.
     */
    public List<ChatMember> getGroupMembers(Long groupId) {
        List<ChatMember> result = new ArrayList<>();
        // A null group id returns an empty list, never null, so callers can iterate the result
        // directly.
        if (groupId == null) return result;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableDatabase(context);
            if (db == null) return result;
            cursor = db.query("t_chat_members", null, "m_member_group_id = ?", new String[]{String.valueOf(groupId)}, null, null, "m_id");
            while (cursor.moveToNext()) {
                result.add(new ChatMember(cursor));
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Updates the member's row in its group, or inserts it when the group has no such number.
     */
    public void saveMember(ChatMember member) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableDatabase(context);
            ContentValues values = new ContentValues();
            values.put("m_chatjid", member.getNumber());
            values.put("m_chatemail", member.getMemberEmail());
            values.put("m_member_group_id", member.getGroupId());
            values.put("m_member_chat_uid", member.getGroupUid());
            // The role is stored as the enum's ordinal, so the order of the member type constants
            // is what gives stored rows their meaning.
            values.put("m_memberrole", member.getMemberType().ordinal());
            values.put("m_member_configuration_id", member.getConfigurationId());
            values.put("m_memberjid", member.getMemberJid());
            String[] args = {String.valueOf(member.getGroupId()), String.valueOf(member.getNumber())};
            // update returns how many rows changed; 0 means the group has no such number yet, so
            // the row is inserted and its new row id, or -1 if SQLite rejects it, is written back
            // onto the member.
            if (db.update("t_chat_members", values, "m_member_group_id = ? AND m_chatjid = ?", args) == 0) {
                member.setId(db.insert("t_chat_members", null, values));
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void deleteMember(ChatMember member) {
        try {
            // Matches the same group id and number pair that saveMember keys on.
            DatabaseManager.getWritableDatabase(context).delete("t_chat_members", "m_member_group_id = ? AND m_chatjid = ?",
                    new String[]{String.valueOf(member.getGroupId()), String.valueOf(member.getNumber())});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * A null id does nothing; otherwise every member of the group goes in one statement.
     */
    public void deleteMembers(Long groupId) {
        if (groupId == null) return;
        try {
            DatabaseManager.getWritableDatabase(context).delete("t_chat_members", "m_member_group_id = ?", new String[]{String.valueOf(groupId)});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
