package com.zalrebex.zangi.screens.sms.gallery;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A Format that hands formatting to FormatPrinter and parsing to FormatParser, with instances
 * cached per pattern, time zone and locale.
 */
public class DateFormatter extends Format implements TimeFormatter,LocaleFormatter {
    /**
     * The cache calls createInstance only when it has no entry for the key it is given.
     */
    private static final FormatCache<DateFormatter> CACHE = new FormatCache<DateFormatter>() {
        @Override
        protected DateFormatter createInstance(final String pattern, final TimeZone timeZone, final Locale locale) {
            return new DateFormatter(pattern, timeZone, locale);
        }
    };

    /** The parser method delegate */
    private final FormatParser parser;

    /** The printer method delegate */
    private final FormatPrinter printer;

    /**
     * Get a DateFormatter instance using the specified format and
     * locale and no explicit time zone. The formatter will be cached based on
     * the combination of format and locale.
     */
    public static DateFormatter getInstance(final String format,Locale locale) {
        // Passes a null time zone, so the cache key is only format and locale.
        return CACHE.getInstance(format, null, locale);
    }

    /**
     * Constructs a new DateFormatter.
     *
     * @param pattern the format pattern
     * @param timeZone time zone to use
     * @param locale locale to use
     */
    protected DateFormatter(final String pattern, final TimeZone timeZone, final Locale locale) {
        // A null centuryStart is passed on to the parser.
        this(pattern, timeZone, locale, null);
    }

    /**
     * Constructs a new DateFormatter.
     *
     * @param pattern the format pattern
     * @param timeZone time zone to use
     * @param locale locale to use
     * @param centuryStart passed on to the parser
     */
    protected DateFormatter(final String pattern, final TimeZone timeZone, final Locale locale, final Date centuryStart) {
        printer = new FormatPrinter(pattern, timeZone, locale);
        parser  = new FormatParser(pattern, timeZone, locale, centuryStart);
    }

    /**
     * Compares two objects for equality.
     *
     * @param obj the reference object with which to compare
     * @return {@code true} if this object is the same as the obj
     * argument; {@code false} otherwise.
     * @see Format#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode compare the printer only, so parser settings such as centuryStart
        // do not affect them.
        if (! (obj instanceof DateFormatter) ) {
            return false;
        }
        DateFormatter other = (DateFormatter) obj;
        return printer.equals(other.printer);
    }

    // Format methods
    //-----------------------------------------------------------------------
    @Override
    public StringBuffer format(final Object obj, final StringBuffer toAppendTo, final FieldPosition pos) {
        // Returns the same buffer it was given, so callers can keep appending to it.
        printer.format(obj, toAppendTo, pos);
        return toAppendTo;
    }

    /**
     * Returns a hash code compatible with equals.
     *
     * @return a hash code compatible with equals
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        return printer.hashCode();
    }

    @Override
    public Object parseObject(final String source, final ParsePosition pos) {
        return parser.parseObject(source, pos);
    }

    /**
     * Gets a debugging string version of this formatter.
     *
     * @return a debugging string
     */
    @Override
    public String toString() {
        // The string is built from the printer's pattern, locale and time zone ID.
        return "FastDateFormat[" + printer.getPattern() + "," + printer.getLocale() + "," + printer.getTimeZone().getID() + "]";
    }

    /**
     * Formats a java.util.Date.
     *
     * @param d  the date to format
     * @return the formatted date
     */
    public String formatDate(Date d) {
        return printer.format(d);
    }

}
