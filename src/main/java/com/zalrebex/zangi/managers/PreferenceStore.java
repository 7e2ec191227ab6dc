package com.zalrebex.zangi.managers;

import com.zalrebex.zangi.ZangiEngine;

/**
 * Reads the user's switches from the storage service's settings.
 */
public class PreferenceStore {

    /**
     * The switch stored under key, or null when none is stored.
     */
    public Boolean getBooleanOrNull(String key) {
        String value = ZangiEngine.getInstance().getStorageService().getString(key, null);
        return value == null ? null : Boolean.valueOf(value);
    }

    /**
     * A switch that is on unless it was turned off.
     */
    public boolean isEnabled(String key) {
        return ZangiEngine.getInstance().getStorageService().getBoolean(key, true);
    }
}
