package com.zalrebex.zangi.core.utils;

/**
 * A payment of the user's payment history, as the server lists it: how it was paid, the amount
 * and when.
 */
public class CreditListInoItem {
    private String method;
    private double amount;
    private long date;

    public String getMethod() {
        return method;
    }

    public double getAmount() {
        return amount;
    }

    public long getDate() {
        return date;
    }
}
