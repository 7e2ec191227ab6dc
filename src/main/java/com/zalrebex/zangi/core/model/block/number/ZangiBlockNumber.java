/*
 * Carries one blocked number as a plain bean. Fields change only through their setters, which do
 * no checks, so id stays 0 and both strings stay null until set.
 */
package com.zalrebex.zangi.core.model.block.number;

import java.io.Serializable;

/**
 * A blocked number (a row of blocked_numbers) and its extra field, the contact's extId.
 */
public class ZangiBlockNumber implements Serializable {

    private long id;
    private String blockedNumber;
    private String blockedExField;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBlockedNumber() {
        return blockedNumber;
    }

    public void setBlockedNumber(String blockedNumber) {
        this.blockedNumber = blockedNumber;
    }

    public String getBlockedExField() {
        return blockedExField;
    }

    public void setBlockedExField(String blockedExField) {
        this.blockedExField = blockedExField;
    }
}
