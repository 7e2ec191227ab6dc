/*
 * A plain holder for a contact card shown in contact info. Callers fill it through the setters and
 * read it back through the getters, with no checks and no defaults beyond Java's. The numbers list
 * is kept as the very reference passed in, so a later change to that list is seen through
 * getNumbers too.
 */
package com.zalrebex.zangi.core.contactinfo;

import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.List;

/**
 * A contact that is not in the address book, handed to contact info: a contact card received in a
 * chat, with its name and numbers.
 */
public class ContactInfoParams {
    /**
     * Stays 0 until setTimestamp is called; nothing here gives it a unit.
     */
    private long timestamp;
    private String name;
    private String number;
    private boolean zangi;
    /**
     * Null until set; BUBLE_CLICK is the only value ClickSourceType has.
     */
    private ClickSourceType clickSource;
    private List<ZangiNumber> numbers;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isZangi() {
        return zangi;
    }

    public void setZangi(boolean zangi) {
        this.zangi = zangi;
    }

    public ClickSourceType getClickSource() {
        return clickSource;
    }

    public void setClickSource(ClickSourceType clickSource) {
        this.clickSource = clickSource;
    }

    public List<ZangiNumber> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<ZangiNumber> numbers) {
        this.numbers = numbers;
    }
}
