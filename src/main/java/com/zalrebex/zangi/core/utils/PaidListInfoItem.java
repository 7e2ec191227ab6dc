package com.zalrebex.zangi.core.utils;

/**
 * A paid call of the user's call history, as the server lists it.
 */
public class PaidListInfoItem {
    private String callee;
    private long date;
    private String countryName;
    private String operator;
    private double rate;

    public String getCallee() {
        return callee;
    }

    public long getDate() {
        return date;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getOperator() {
        return operator;
    }

    public double getRate() {
        return rate;
    }
}
