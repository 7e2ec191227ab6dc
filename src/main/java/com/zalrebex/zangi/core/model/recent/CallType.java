/*
 * Maps each call type to a fixed integer code from 1 to 7, and fromCode turns a stored code back
 * into its constant.
 */
package com.zalrebex.zangi.core.model.recent;

public enum CallType {
    INCOMING(1, "Incoming"), OUTGOING(2, "Outgoing"), CALLBACK(3, "Callback"), CANCELED(
            4, "Canceled"), MISSED(5, "Missed"), FAILED(6,
            "Failed"), CALL_OUT(7, "Zangi_out");
    private int code;

    /**
     * The text label is accepted but not stored; only the code is kept.
     */
    private CallType(int code, String type) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static CallType fromCode(int code) {
        for (CallType cT : CallType.values()) {
            if (code == cT.getCode()) {
                return cT;
            }
        }
        // Unknown codes, such as 0 or 8, give null.
        return null;
    }
}
