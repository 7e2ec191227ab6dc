/*
 * Maps MemberConfiguration objects to rows of t_member_configuration, found by group jid in
 * t_m_c_group_id. Each call gets the database through MainApplication's context rather than taking
 * one from the caller. getConfiguration builds an object from the first matching row.
 * insertConfiguration stamps the jid onto the object, writes it and stores the new row id.
 * updateConfiguration rewrites the mapped columns of the rows that carry the object's
 * conversationId. Failures are logged, and reads then return null.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.database.Cursor
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.MemberConfiguration
import com.zalrebex.zangi.core.utils.Logger

/**
 * The member settings of the groups (t_member_configuration), keyed by the group jid.
 */
object MemberConfigurationDao {
    private val TAG = MemberConfigurationDao::class.java.simpleName

    fun getConfiguration(jid: String?): MemberConfiguration? {
        if (jid == null) return null
        var cursor: Cursor? = null
        try {
            val db = DatabaseManager.getReadableDatabase(MainApplication.getContext()) ?: return null
            cursor = db.query("t_member_configuration", null, "t_m_c_group_id = ?", arrayOf(jid), null, null, null)
            // Only the first row is read when several rows share a group id.
            return if (cursor.moveToFirst()) MemberConfiguration(cursor) else null
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
            return null
        } finally {
            cursor?.close()
        }
    }

    /**
     * The four permission settings are stored as enum ordinals. The row id is not put, so an
     * insert gets a new id and an update keeps the existing one.
     */
    private fun toContentValues(config: MemberConfiguration): ContentValues {
        val values = ContentValues()
        values.put("t_m_c_add_member", config.addMember.ordinal)
        values.put("t_m_c_admin_state", config.adminState.ordinal)
        values.put("t_m_c_edit_name", config.editName.ordinal)
        values.put("t_m_c_edit_photo", config.editPhoto.ordinal)
        values.put("t_m_c_group_id", config.conversationId)
        values.put("t_m_c_member_id", config.memberId)
        return values
    }

    fun insertConfiguration(config: MemberConfiguration, jid: String?) {
        // The jid must be set before toContentValues runs, because that reads conversationId. A
        // null jid stores a row that getConfiguration can never find.
        config.conversationId = jid
        try {
            // insert returns -1 on failure, and that -1 becomes the configuration's id.
            config.id = DatabaseManager.getWritableDatabase(MainApplication.getContext()).insert("t_member_configuration", null, toContentValues(config))
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }
    }

    fun updateConfiguration(config: MemberConfiguration) {
        try {
            // Every row with this group id is overwritten, including its member id. A null
            // conversationId cannot be bound, so the call throws and is only logged.
            DatabaseManager.getWritableDatabase(MainApplication.getContext()).update("t_member_configuration", toContentValues(config),
                    "t_m_c_group_id = ?", arrayOf(config.conversationId))
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
        }
    }
}
