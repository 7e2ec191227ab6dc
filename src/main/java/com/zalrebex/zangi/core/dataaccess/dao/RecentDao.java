/*
 * Stores groups in the t_group table and reads them back with their members, which ChatMemberDao
 * keeps. Lookups by id or by uid go through one query helper that builds the group from the first
 * row and then attaches its members. saveGroup chooses between insert and update by first looking
 * the uid up. Both paths end by rewriting the members with the group's id and uid. Every method
 * catches and logs its own exceptions, so a failure shows up as null, false or nothing at all
 * rather than as a throw.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.utils.Logger;

/**
 * The groups (t_group) with their members.
 */
public class RecentDao {

    private static final String TAG = RecentDao.class.getSimpleName();
    private final Context context;
    /**
     * Member rows are read and written through this, which keeps a group and its members in step.
     */
    private final ChatMemberDao memberDao;

    public RecentDao(Context context) {
        this.context = context;
        this.memberDao = new ChatMemberDao(context);
    }

    /**
     * Returns the group built from the first matching row with its members attached. It returns
     * null when the database is missing, arg is null, no row matches or any step throws, and a
     * caller can't tell these cases apart.
     */
    private ZangiGroup query(String where, String arg) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableDatabase(context);
            if (db == null || arg == null) return null;
            cursor = db.query("t_group", null, where, new String[]{arg}, null, null, null);
            if (!cursor.moveToFirst()) return null;
            ZangiGroup group = new ZangiGroup(cursor);
            // Members are looked up by the id just read from the row, so they are found only once
            // saveMembers has stored them under that id.
            group.setAllMembers(memberDao.getGroupMembers(group.getFiledId()));
            return group;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public ZangiGroup getGroupById(Long id) {
        // A null id gives a null arg, which query turns into null before touching the table.
        return query("g_group_id = ?", id == null ? null : String.valueOf(id));
    }

    public ZangiGroup getGroupByJid(String uid) {
        return query("g_uid = ?", uid);
    }

    /**
     * g_group_id is left out, so an insert takes the id SQLite hands back and an update keeps the
     * row's id. A missing configuration is stored as 0 and the sync flag as 1 or 0.
     */
    private ContentValues toContentValues(ZangiGroup group) {
        ContentValues values = new ContentValues();
        values.put("g_name", group.getFiledName());
        values.put("g_uid", group.getFiledUid());
        values.put("g_state", group.getStateMask());
        values.put("g_status", group.getStatus());
        values.put("g_avatar", group.getAvatarSize());
        values.put("g_configuration_id", group.getConfiguration() != null ? group.getConfiguration().getId() : 0);
        values.put("g_syncProfile", group.isSyncProfile() ? 1 : 0);
        values.put("g_type", group.getType());
        return values;
    }

    /**
     * Inserts the group, or updates it when a group with its uid is stored, and saves its members.
     */
    public boolean saveGroup(ZangiGroup group) {
        if (group == null) return false;
        // Groups are matched by uid, so saving another object with an already stored uid rewrites
        // that row instead of adding one.
        ZangiGroup stored = getGroupByJid(group.getFiledUid());
        if (stored != null) {
            // The stored id is copied in so updateGroup targets that row; without it updateGroup
            // would route straight back here.
            group.setFiledId(stored.getFiledId());
            return updateGroup(group);
        }
        try {
            long id = DatabaseManager.getWritableDatabase(context).insert("t_group", null, toContentValues(group));
            // insert reports failure as -1 instead of throwing. The group then keeps its old id
            // and no members are written.
            if (id == -1) return false;
            group.setFiledId(id);
            // Members are written only after the insert, so they can carry the id it returned.
            saveMembers(group);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Rewrites the group's row and its members.
     */
    public boolean updateGroup(ZangiGroup group) {
        // With no id the group goes through saveGroup, which either finds the row by uid and sets
        // the id or inserts a new row.
        if (group.getFiledId() == null) return saveGroup(group);
        try {
            int rows = DatabaseManager.getWritableDatabase(context).update("t_group", toContentValues(group), "g_group_id = ?",
                    new String[]{String.valueOf(group.getFiledId())});
            // Members are written whether or not any row matched, so the returned value reflects
            // only the t_group update.
            saveMembers(group);
            return rows > 0;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
    }

    private void saveMembers(ZangiGroup group) {
        for (ChatMember member : group.getAllMembers()) {
            // Each member is pointed at this group's current id and uid before it is saved.
            member.setGroupId(group.getFiledId());
            member.setGroupUid(group.getFiledUid());
            memberDao.saveMember(member);
        }
    }

    public void deleteGroup(String uid) {
        // The whole group, members included, is loaded only to learn its id.
        ZangiGroup group = getGroupByJid(uid);
        if (group != null) deleteGroupById(group.getFiledId());
    }

    public void deleteGroupById(Long id) {
        if (id == null) return;
        try {
            DatabaseManager.getWritableDatabase(context).delete("t_group", "g_group_id = ?", new String[]{String.valueOf(id)});
            // The group row goes first, then its members under the same id.
            memberDao.deleteMembers(id);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void deleteAllGroups() {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableDatabase(context);
            db.delete("t_group", null, null);
            // This empties t_chat_members entirely, not only the rows tied to one group.
            db.delete("t_chat_members", null, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Lets SQLite drop the page cache it holds for this process.
     */
    public void releaseCache() {
        // The call is static and process-wide, not tied to this object's context.
        SQLiteDatabase.releaseMemory();
    }

    /**
     * Marks the groups as not having the own profile yet, so the next message to each carries it.
     */
    public void clearSyncProfile() {
        try {
            ContentValues values = new ContentValues();
            values.put("g_syncProfile", 0);
            // With no where clause, every row of t_group is updated.
            DatabaseManager.getWritableDatabase(context).update("t_group", values, null, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
