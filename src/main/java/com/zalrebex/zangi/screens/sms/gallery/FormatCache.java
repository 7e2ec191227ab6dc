/*
 * Keeps one instance per pattern, zone and locale for subclasses that build it in createInstance.
 * getInstance resolves a null zone or locale to the current default before building the key, so a
 * null argument and the default it stands for share one entry.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Formats made once per pattern, time zone and locale and then shared. A null time zone or locale
 * stands for the default one.
 */
abstract class FormatCache<F> {

    private final ConcurrentMap<String, F> instances = new ConcurrentHashMap<>();

    protected abstract F createInstance(String pattern, TimeZone timeZone, Locale locale);

    public F getInstance(String pattern, TimeZone timeZone, Locale locale) {
        if (pattern == null) {
            throw new NullPointerException("pattern must not be null");
        }
        TimeZone zone = timeZone != null ? timeZone : TimeZone.getDefault();
        Locale loc = locale != null ? locale : Locale.getDefault();
        // The key is the list's text, e.g. pattern "yyyy-MM-dd", zone "UTC" and locale "en_US"
        // give "[yyyy-MM-dd, UTC, en_US]". Zones are told apart only by their ID.
        String key = Arrays.asList(pattern, zone.getID(), loc.toString()).toString();
        F format = instances.get(key);
        if (format == null) {
            // Two threads can both miss and both create an instance. putIfAbsent keeps whichever
            // was stored first, and the loser returns that one instead of its own, so every caller
            // gets the same instance for a key.
            F created = createInstance(pattern, zone, loc);
            format = instances.putIfAbsent(key, created);
            if (format == null) {
                format = created;
            }
        }
        return format;
    }
}
