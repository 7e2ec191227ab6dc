/*
 * Keeps one end-to-end key row per peer in security_key, keyed by the peer's id. CryptManager
 * reads a peer's public key here before fetching it over the network, and writes it back once
 * fetched. Every exception is only logged, so a failed read returns null and a failed write leaves
 * no visible trace.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.endtoend.SecurityKey;
import com.zalrebex.zangi.core.utils.Logger;

/**
 * The end-to-end keys per peer (security_key).
 */
public class SecurityKeyDAO {

    private static final String TAG = SecurityKeyDAO.class.getSimpleName();
    private final Context context;

    public SecurityKeyDAO(Context context) {
        this.context = context;
    }

    public SecurityKey getSecurityKey(String userId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableDatabase(context);
            if (db == null || userId == null) return null;
            cursor = db.query("security_key", null, "security_key_id = ?", new String[]{userId}, null, null, null);
            // Only the first row is used; no row gives null.
            return cursor.moveToFirst() ? new SecurityKey(cursor) : null;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Stores the key, replacing the peer's earlier key.
     */
    public void setSecurityKey(SecurityKey key) {
        try {
            ContentValues values = new ContentValues();
            values.put("security_key_id", key.getUserId());
            // SecurityKey derives the length, so a key with no record data, as
            // CryptManager.peerKey stores, is written with 0.
            values.put("security_key_rec_data_length", key.getRecordDataLength());
            values.put("security_key_o_key_public", key.getPublicKey());
            values.put("security_key_record_data", key.getRecordData());
            // CONFLICT_REPLACE writes the whole row, so a value that is null in key is stored as
            // null rather than kept from the earlier row.
            DatabaseManager.getWritableDatabase(context).insertWithOnConflict("security_key", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void deleteSecurityKey(String userId) {
        if (userId == null) return;
        try {
            DatabaseManager.getWritableDatabase(context).delete("security_key", "security_key_id = ?", new String[]{userId});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
