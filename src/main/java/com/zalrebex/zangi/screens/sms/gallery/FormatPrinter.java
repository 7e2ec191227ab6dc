/*
 * Wraps one SimpleDateFormat fixed at construction and routes every print through it under a lock
 * on that format object, because SimpleDateFormat keeps mutable calendar state between calls. The
 * pattern, zone and locale are kept beside it so that two printers can be compared by settings,
 * not by identity.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Prints dates with a SimpleDateFormat pattern in one time zone and locale; safe to share between
 * threads. Takes a Date, a Calendar or a time in milliseconds.
 */
class FormatPrinter {
    private final String pattern;
    private final TimeZone timeZone;
    private final Locale locale;
    private final SimpleDateFormat format;

    FormatPrinter(String pattern, TimeZone timeZone, Locale locale) {
        this.pattern = pattern;
        // A null zone or locale is resolved once, here, so the getters, equals and hashCode never
        // see null, and later changes to the defaults do not affect this printer.
        this.timeZone = timeZone != null ? timeZone : TimeZone.getDefault();
        this.locale = locale != null ? locale : Locale.getDefault();
        this.format = new SimpleDateFormat(pattern, this.locale);
        this.format.setTimeZone(this.timeZone);
    }

    /**
     * Converts a Date, Calendar or Long (milliseconds since the epoch) to a Date, then appends the
     * text to toAppendTo and returns that same buffer. Any other type, or null, throws with the
     * class name or "<null>".
     */
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        Date date;
        if (obj instanceof Date) {
            date = (Date) obj;
        } else if (obj instanceof Calendar) {
            date = ((Calendar) obj).getTime();
        } else if (obj instanceof Long) {
            date = new Date((Long) obj);
        } else {
            throw new IllegalArgumentException("Unknown class: " + (obj == null ? "<null>" : obj.getClass().getName()));
        }
        synchronized (format) {
            return format.format(date, toAppendTo, pos);
        }
    }

    public String format(Date date) {
        synchronized (format) {
            return format.format(date);
        }
    }

    public String getPattern() {
        return pattern;
    }

    public Locale getLocale() {
        return locale;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FormatPrinter)) {
            return false;
        }
        FormatPrinter other = (FormatPrinter) obj;
        // Uses the same three fields as hashCode, so equal printers hash alike.
        return pattern.equals(other.pattern) && timeZone.equals(other.timeZone) && locale.equals(other.locale);
    }

    @Override
    public int hashCode() {
        // Mixes the three hashes with the factor 13, so the same parts in another order give
        // another value.
        return pattern.hashCode() + 13 * (timeZone.hashCode() + 13 * locale.hashCode());
    }
}
