/*
 * Holds one country, read from a cursor row or built from its three values, and shows itself as
 * the country's name.
 */
package com.zalrebex.zangi.core.model.data;

import android.database.Cursor;

import java.io.Serializable;

/**
 * A country of the common database: its ISO code, name and calling code (a row of countries).
 */
public class CountryRecord implements Serializable {

    /**
     * Stays 0 when built from the three values, since only the cursor constructor sets it.
     */
    private long id;
    private String iso;
    private String name;
    private int code;

    public CountryRecord(String iso, String name, int code) {
        this.iso = iso;
        this.name = name;
        this.code = code;
    }

    /**
     * Needs the cursor on a row with iso, title, code and id columns; title becomes the name.
     */
    public CountryRecord(Cursor c) {
        this(c.getString(c.getColumnIndex("iso")), c.getString(c.getColumnIndex("title")), c.getInt(c.getColumnIndex("code")));
        id = c.getLong(c.getColumnIndex("id"));
    }

    public long getId() {
        return id;
    }

    public String getIso() {
        return iso;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
