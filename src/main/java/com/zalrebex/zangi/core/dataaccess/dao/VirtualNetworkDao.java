/*
 * Keeps the virtual networks in t_virtual_network, one row per network id. getVirtualNetworks
 * builds them from the rows in id order. saveVirtualNetwork writes one network with
 * replace-on-conflict, and saveVirtualNetworks swaps the whole set by emptying the table and then
 * writing each network in turn. Exceptions are only logged, leaving an empty or partial list or an
 * unchanged table.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The virtual networks the user belongs to (t_virtual_network).
 */
public class VirtualNetworkDao {

    private static final String TAG = VirtualNetworkDao.class.getSimpleName();
    private final Context context;

    public VirtualNetworkDao(Context context) {
        this.context = context;
    }

    public List<VirtualNetwork> getVirtualNetworks() {
        List<VirtualNetwork> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableDatabase(context);
            if (db == null) return result;
            // Rows come in t_v_n_id order; t_v_n_nikname is the column the table uses for the
            // nickname.
            cursor = db.query("t_virtual_network", null, null, null, null, null, "t_v_n_id");
            while (cursor.moveToNext()) {
                result.add(new VirtualNetwork(cursor.getLong(cursor.getColumnIndex("t_v_n_id")),
                        cursor.getString(cursor.getColumnIndex("t_v_n_nikname")),
                        cursor.getString(cursor.getColumnIndex("t_v_n_label")),
                        cursor.getString(cursor.getColumnIndex("t_v_n_callname"))));
            }
        } catch (Exception e) {
            // A throw mid-read returns the networks read up to that point.
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Stores the network, replacing the row with the same id.
     */
    public void saveVirtualNetwork(VirtualNetwork network) {
        try {
            ContentValues values = new ContentValues();
            values.put("t_v_n_id", network.getNetworkId());
            values.put("t_v_n_nikname", network.getNickname());
            values.put("t_v_n_label", network.getLabel());
            values.put("t_v_n_callname", network.getCallName());
            // A row with the same t_v_n_id is replaced as a whole, so a value that is null in
            // network is stored as null.
            DatabaseManager.getWritableDatabase(context).insertWithOnConflict("t_virtual_network", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Replaces the stored networks with the given ones.
     */
    public void saveVirtualNetworks(Collection<VirtualNetwork> networks) {
        // The table is emptied before the null check, so a null collection leaves no networks
        // stored, just as an empty one does.
        clearVirtualNetworks();
        if (networks == null) return;
        for (VirtualNetwork network : networks) {
            // Each network is a separate insert with its own error handling, so if one fails the
            // others are still stored and only that one is missing.
            saveVirtualNetwork(network);
        }
    }

    public void clearVirtualNetworks() {
        try {
            DatabaseManager.getWritableDatabase(context).delete("t_virtual_network", null, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
