/*
 * Stores one end-to-end status per peer id in end_to_end_subscription and reads it back as a
 * UserSubscription. The status is kept as the ordinal of CryptSubscriptionStatus.
 * setUserSubscription first reads the current row through getUserSubscription, then writes the new
 * status, and reports the result of comparing the two as a CryptStatusInfo. Errors are logged and
 * become null or are ignored.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.endtoend.UserSubscription;
import com.zalrebex.zangi.core.endtoend.enums.CryptStatusInfo;
import com.zalrebex.zangi.core.endtoend.enums.CryptSubscriptionStatus;
import com.zalrebex.zangi.core.utils.Logger;

/**
 * Whether each peer has end-to-end encryption on (end_to_end_subscription).
 */
public class End2EndSubscriptionDao {

    private static final String TAG = End2EndSubscriptionDao.class.getSimpleName();
    private final Context context;

    public End2EndSubscriptionDao(Context context) {
        this.context = context;
    }

    public UserSubscription getUserSubscription(String userId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableDatabase(context);
            // A missing database or a null userId returns null, the same as a peer with no stored
            // row.
            if (db == null || userId == null) return null;
            cursor = db.query("end_to_end_subscription", null, "end_to_end_subscription_id = ?", new String[]{userId}, null, null, null);
            if (!cursor.moveToFirst()) return null;
            int status = cursor.getInt(cursor.getColumnIndex("end_to_end_subscription_status"));
            // The stored ordinal is mapped back through values(), so reordering
            // CryptSubscriptionStatus changes the meaning of stored rows. An ordinal out of range
            // throws, and the catch below turns that into null.
            return new UserSubscription(userId, CryptSubscriptionStatus.values()[status]);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Stores the peer's status and tells how it compares with the status stored before.
     */
    public CryptStatusInfo setUserSubscription(UserSubscription subscription) {
        // The old row has to be read before the write, or the comparison would see the new status.
        // A failed read counts as no row and leads to ADDED.
        UserSubscription old = getUserSubscription(subscription.getUserId());
        try {
            ContentValues values = new ContentValues();
            values.put("end_to_end_subscription_id", subscription.getUserId());
            values.put("end_to_end_subscription_status", subscription.getStatus().ordinal());
            DatabaseManager.getWritableDatabase(context).insertWithOnConflict("end_to_end_subscription", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        // The result depends only on the old row and the new status. A write that failed and was
        // logged above still reports ADDED or CHANGED.
        if (old == null) return CryptStatusInfo.ADDED;
        return old.getStatus() == subscription.getStatus() ? CryptStatusInfo.UNCHANGED : CryptStatusInfo.CHANGED;
    }
}
