/*
 * Holds one peer's key material, either read from a security_key row or built by CryptManager
 * after it fetches a public key. The byte arrays are kept as passed, without copies, and the
 * record length is computed from the record rather than kept in a field.
 */
package com.zalrebex.zangi.core.endtoend;

import android.database.Cursor;

/**
 * The end-to-end key material kept for one peer, one row of security_key: the peer's public key
 * and the session record.
 */
public class SecurityKey {

    private String userId;
    private byte[] publicKey;
    private byte[] recordData;

    public SecurityKey(String userId, byte[] publicKey, byte[] recordData) {
        this.userId = userId;
        this.publicKey = publicKey;
        this.recordData = recordData;
    }

    public SecurityKey(Cursor c) {
        // Only these three columns are read; the stored record length is not, since
        // getRecordDataLength recomputes it.
        this(c.getString(c.getColumnIndex("security_key_id")), c.getBlob(c.getColumnIndex("security_key_o_key_public")),
                c.getBlob(c.getColumnIndex("security_key_record_data")));
    }

    public String getUserId() {
        return userId;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public byte[] getRecordData() {
        return recordData;
    }

    public void setRecordData(byte[] recordData) {
        this.recordData = recordData;
    }

    public int getRecordDataLength() {
        // A missing record, as when only a public key has been fetched, counts as length 0.
        return recordData != null ? recordData.length : 0;
    }
}
