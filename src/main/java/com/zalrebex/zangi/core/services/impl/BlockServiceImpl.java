/*
 * Stores blocked numbers in the blocked_numbers table, taking the writable database from
 * DatabaseManager anew on each access. A single-number add only touches the table. addBlockNumbers
 * and removeBlockNumbers first normalize each entry in the given country, change the table, and
 * then send the whole list to the server on the background executor, so they return before the
 * server answers. Lookups and deletions treat a number with and without "+" as the same entry.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.call.BlockNumberCallback;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseManager;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The blocked numbers: kept in the blocked_numbers table and, when blocked or unblocked from a
 * screen, on the server's block list too (which stops the blocked users' messages and calls).
 */
public class BlockServiceImpl implements BlockNumberCallback {

    private static final String TAG = BlockServiceImpl.class.getSimpleName();
    private static final BlockServiceImpl INSTANCE = new BlockServiceImpl();

    public static BlockServiceImpl getInstance() {
        return INSTANCE;
    }

    private SQLiteDatabase db() {
        // No database handle is kept in a field; every operation asks DatabaseManager again.
        return DatabaseManager.getWritableDatabase(MainApplication.getMainContext());
    }

    @Override
    public synchronized void addBlockNumber(ZangiBlockNumber blockNumber) {
        // Synchronized so that the existence check and the insert cannot interleave with another
        // add. A null number, or one already stored in either "+" form, is skipped without an
        // error.
        if (blockNumber == null || blockNumber.getBlockedNumber() == null
                || getBlockNumber(blockNumber.getBlockedNumber()) != null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("number", blockNumber.getBlockedNumber());
        values.put("ext_field", blockNumber.getBlockedExField());
        // SQLiteDatabase.insert returns -1 on failure, and that value then becomes the object's
        // id.
        blockNumber.setId(db().insert("blocked_numbers", null, values));
    }

    @Override
    public ZangiBlockNumber getBlockNumber(String number) {
        if (number == null) {
            return null;
        }
        // Every "+" is removed, so "+15551234" becomes "15551234" and the query matches rows
        // stored as "15551234" or "+15551234".
        String plain = number.replace("+", "");
        try (Cursor c = db().query("blocked_numbers", null, "number = ? OR number = ?",
                new String[]{plain, "+" + plain}, null, null, null)) {
            // Returns only the first row when both forms happen to be stored.
            return c.moveToFirst() ? read(c) : null;
        }
    }

    @Override
    public List<ZangiBlockNumber> getBlockNumbers() {
        List<ZangiBlockNumber> list = new ArrayList<>();
        // Ordered by the id column, so the list follows row ids and not the numbers.
        try (Cursor c = db().query("blocked_numbers", null, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                list.add(read(c));
            }
        }
        return list;
    }

    /**
     * Blocks the numbers, read in the given country (the "title" of the list), here and on the
     * server.
     */
    @Override
    public void addBlockNumbers(List<String> list, String title) {
        // Keeps the size and order of the input, one entry for each element given.
        List<String> numbers = normalize(list, title);
        for (String number : numbers) {
            ZangiBlockNumber blockNumber = new ZangiBlockNumber();
            blockNumber.setBlockedNumber(number);
            blockNumber.setBlockedExField("");
            // A number that is already blocked is skipped locally but still remains in the list
            // sent to the server.
            addBlockNumber(blockNumber);
        }
        // Sent only after every insert, with the normalized numbers whether or not each one was
        // new.
        sendToServer(numbers, "add");
    }

    @Override
    public void removeBlockNumbers(List<String> list, String title) {
        List<String> numbers = normalize(list, title);
        for (String number : numbers) {
            String plain = number.replace("+", "");
            // Removes every row that matches either form, so both copies go when both exist.
            db().delete("blocked_numbers", "number = ? OR number = ?",
                    new String[]{plain, "+" + plain});
        }
        sendToServer(numbers, "remove");
    }

    @Override
    public void clearBlockedNumbers() {
        // Only the local table is cleared; the server's block list is not told.
        db().delete("blocked_numbers", null, null);
    }

    @Override
    public void onComplete() {
        // Reads the whole table just to log its size.
        Logger.debug(TAG, "blocked numbers: " + getBlockNumbers().size());
    }

    private List<String> normalize(List<String> list, String country) {
        List<String> numbers = new ArrayList<>();
        for (String n : list) {
            // When normalization gives null, the raw entry is kept, so nothing in the list is
            // dropped.
            String number = PhoneUtils.normalizeNumber(n, country, false);
            numbers.add(number != null ? number : n);
        }
        return numbers;
    }

    private void sendToServer(final List<String> numbers, final String action) {
        MainApplication.getBackgroundExecutor().execute(() -> {
            try {
                // Any failure is only logged, and the local table keeps its change either way.
                ContactsApi.getInstance().manageBlockedNumbers(numbers, action, true);
            } catch (Exception e) {
                Logger.error(TAG, "block list " + action + ": " + e.getMessage());
            }
        });
    }

    private ZangiBlockNumber read(Cursor c) {
        ZangiBlockNumber blockNumber = new ZangiBlockNumber();
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks one of these
        // columns.
        blockNumber.setId(c.getLong(c.getColumnIndexOrThrow("id")));
        blockNumber.setBlockedNumber(c.getString(c.getColumnIndexOrThrow("number")));
        blockNumber.setBlockedExField(c.getString(c.getColumnIndexOrThrow("ext_field")));
        return blockNumber;
    }
}
