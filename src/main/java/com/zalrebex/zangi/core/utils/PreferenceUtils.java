package com.zalrebex.zangi.core.utils;

import com.zalrebex.zangi.ZangiEngine;

/**
 * The user's notification and chat switches, kept as text in the storage service's settings,
 * where the chat screens read them too.
 */
public final class PreferenceUtils {

    private PreferenceUtils() {
    }

    public static void putString(String key, String value) {
        ZangiEngine.getInstance().getStorageService().putString(key, value);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return ZangiEngine.getInstance().getStorageService().getBoolean(key, defaultValue);
    }
}
