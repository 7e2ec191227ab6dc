/*
 * Null-tolerant string checks and number parsing that return a default instead of throwing.
 */
package com.zalrebex.zangi.core.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static String empty() {
        return "";
    }

    /**
     * The number in the text, or defaultValue when the text is no number.
     */
    public static long parseLong(String s, long defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            // Spaces around the text are trimmed first, so " 42 " gives 42, while "4.2", "" or a
            // value past the long range gives defaultValue.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            // A value past the int range, such as "3000000000", also gives defaultValue.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
