package com.zalrebex.zangi.screens.sms.gallery;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses dates written with a SimpleDateFormat pattern in one time zone and locale; safe to share
 * between threads. Two-digit years fall in the hundred years from centuryStart when it is given.
 */
class FormatParser {
    private final SimpleDateFormat format;

    FormatParser(String pattern, TimeZone timeZone, Locale locale, Date centuryStart) {
        format = new SimpleDateFormat(pattern, locale != null ? locale : Locale.getDefault());
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        format.setLenient(false);
        if (centuryStart != null) {
            format.set2DigitYearStart(centuryStart);
        }
    }

    public Object parseObject(String source, ParsePosition pos) {
        synchronized (format) {
            return format.parse(source, pos);
        }
    }
}
