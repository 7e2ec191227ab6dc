/*
 * Keeps app settings in a private SharedPreferences file and mirrors every entry in an in-memory
 * map. Getters read only the map, while setters update both the map and a single shared editor.
 * Writes reach storage only when a setter is called with commit true or when clear runs; until
 * then they wait in the editor. The constructor runs once through the holder class, loads the map
 * and makes sure a current country ISO is present. Screen size and density getters remember a
 * measured value in a field and in stored settings so that later calls skip measuring.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.call.SettingsStore;
import com.zalrebex.zangi.core.model.data.CountryRecord;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PreferenceKeys;
import com.zalrebex.zangi.core.utils.DisplayUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SettingsService extends ZangiServiceBase implements SettingsStore {
    private static final String TAG = SettingsService.class.getSimpleName();
    private SharedPreferences prefs;
    /**
     * Zero means the value is not known yet. Each screen getter fills its field on the first
     * nonzero result, and a zero measurement leaves the field at zero so the next call tries
     * again.
     */
    private int screenWidth = 0;
    private int screenRealWidth = 0;
    private int screenHeight = 0;
    private int screenRealHeight = 0;
    private int dpi = 0;
    /**
     * A single editor is reused by every setter, so uncommitted puts pile up here until a later
     * commit. A null editor signals that settings could not be opened, and then getters return
     * defaults and setters return false.
     */
    private SharedPreferences.Editor editor;
    /**
     * Static map of every setting by key. Getters consult only this map and never prefs, so every
     * write has to pass through putCached to be seen.
     */
    private static Map<String, Object> cache;


    /**
     * Private, so the only instance comes from SingletonHolder.
     */
    private SettingsService() {
        // If no main context is available, prefs and editor stay null and the object runs in its
        // degraded, default-returning mode.
        Context context = MainApplication.Companion.getMainContext();
        cache = new HashMap<String, Object>();
        if (context != null) {
            prefs = context.getSharedPreferences("com.zalrebex.zangi.core.c.b", Context.MODE_PRIVATE);
            editor = prefs.edit();
            // Copies every stored entry into the map, keeping the runtime type Android returned
            // for it, which the typed getters later cast.
            Map<String, ?> allPrefs = prefs.getAll();
            cache = new HashMap<String, Object>();
            Iterator it = allPrefs.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                cache.put((String) pair.getKey(), pair.getValue());
            }
            // When only the AppConstants country key is present, its value is resolved to a
            // country record and that record's ISO is stored. An unknown value leaves the ISO
            // unset for the fallback below.
            if (!cache.containsKey("CURRENT_COUNTRY_ISO") && cache.containsKey(AppConstants.currentCountryKey)) {
                String currentCountry = (String) cache.get(AppConstants.currentCountryKey);
                CountryRecord countryRecord = MainApplication.Companion.getCommonStorageService().getCountry(currentCountry);
                if (countryRecord != null) {
                    putString("CURRENT_COUNTRY_ISO", countryRecord.getIso());
                }
            }

            // Fall back to the first known entry when no country is stored yet
            if (!cache.containsKey("CURRENT_COUNTRY_ISO")) {
                // This write is not committed, so it exists only in the map and the editor until
                // some later commit. An empty country list makes get(0) throw
                // IndexOutOfBoundsException, which aborts construction.
                putString("CURRENT_COUNTRY_ISO", MainApplication.Companion.getCommonStorageService().getAllCountries().get(0).getIso());
            }
        }
    }

    /**
     * The holder class is initialized on the first call, and JVM class initialization constructs
     * the instance exactly once.
     */
    public static SettingsService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final SettingsService INSTANCE = new SettingsService();
    }

    @Override
    public boolean putInt(String key, int value, boolean commit) {

        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return false;
        }
        putCached(key, value);
        editor.putInt(key, value);
        if (commit) {
            return editor.commit();
        }
        return true;
    }

    @Override
    public boolean putInt(String key, int value) {
        // Defaults to no commit, so the value stays pending in the editor.
        return putInt(key, value, false);
    }

    @Override
    public boolean putString(String key, String value) {
        return putString(key, value, false);
    }

    @Override
    public boolean putString(String key, String value, boolean commit) {

        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return false;
        }
        putCached(key, value);
        editor.putString(key, value);
        if (commit) {
            return editor.commit();
        }


        return true;
    }

    @Override
    public boolean putLong(String key, long value) {
        return putLong(key, value, false);
    }

    @Override
    public boolean putLong(String key, long value, boolean commit) {
        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return false;
        }
        putCached(key, value);
        editor.putLong(key, value);
        if (commit) {
            return editor.commit();
        }
        return true;
    }

    @Override
    public boolean putFloat(String key, float value, boolean commit) {

        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return false;
        }
        putCached(key, value);
        editor.putFloat(key, value);
        if (commit) {
            return editor.commit();
        }
        return true;
    }

    @Override
    public boolean putBoolean(String key, boolean value) {
        return putBoolean(key, value, false);
    }

    @Override
    public boolean putBoolean(String key, boolean value, boolean commit) {

        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return false;
        }
        putCached(key, value);
        editor.putBoolean(key, value);
        if (commit) {
            return editor.commit();
        }
        return true;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return defaultValue;
        }
        Object res = cache.get(key);
        if (res == null)
            return defaultValue;
        // A key stored with another type makes this cast throw ClassCastException rather than
        // return the default; the same holds for every typed getter.
        return (Integer) res;
    }

    @Override
    public String getString(String key, String defaultValue) {
        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return defaultValue;
        }
        Object res = cache.get(key);
        if (res == null)
            return defaultValue;
        return (String) res;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return defaultValue;
        }
        Object res = cache.get(key);
        if (res == null)
            return defaultValue;
        return (Long) res;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return defaultValue;
        }
        Object res = cache.get(key);
        if (res == null)
            return defaultValue;
        return (Float) res;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return defaultValue;
        }
        Object res = cache.get(key);
        if (res == null)
            return defaultValue;
        return (Boolean) res;
    }

    /**
     * Whether a download left unfinished goes on when its message is shown again (on unless
     * turned off).
     */
    public boolean isTransferResumeEnabled() {
        return getBoolean("TRANSFER_RESUME_ENABLED.com.beint.zangi.core.c.b", true);
    }

    /**
     * The connect options and flags handed to the native client on every connect.
     */
    public int getConnectOption() {
        return getInt("CONNECT_OPTION.com.beint.zangi.core.c.b", 0);
    }

    public int getConnectFlags() {
        return getInt("CONNECT_FLAGS.com.beint.zangi.core.c.b", 0);
    }

    /**
     * The stored audio processing settings handed to the native engine with a call's codecs, or
     * null when none are stored.
     */
    public String getCustomAudioSettings() {
        return getString("AUDIO_SETTINGScom.beint.zangi.core.c.b", null);
    }

    @Override
    public boolean clear() {
        // The map is emptied even when the editor is null, so later getters return defaults. With
        // an editor, all stored entries are removed and the removal is committed immediately.
        cache.clear();
        if (editor == null) {
            Logger.error(TAG, "Settings are null");
            return false;
        }
        return editor.clear().commit();
    }

    @Override
    public int getScreenHeight(int defHeight) {
        // Lookup runs in three levels: the field, then the value stored through the configuration
        // service, then a measurement that is stored without commit. Index 1 of the measured pair
        // is the height. For example, with the field and the stored value both 0, a measurement of
        // {1080, 2160} stores and returns 2160. A measured 0 is still stored, but defHeight is
        // returned and the field stays 0.
        if (screenHeight == 0) {
            screenHeight = ZangiEngine.getInstance().getConfigurationService().getInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", 0);
            if (screenHeight == 0) {
                int[] screenWidthHeight = DisplayUtils.getScreenSize(getContext());
                ZangiEngine.getInstance().getConfigurationService().putInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", screenWidthHeight[1]);
                screenHeight = screenWidthHeight[1];
                if (screenHeight == 0) {
                    return defHeight;
                }
            }
        }
        return screenHeight;
    }

    @Override
    public int getScreenRealHeight(int defHeight) {
        if (screenRealHeight == 0) {
            // Works the same way as getScreenHeight(int), but uses the real screen size and its
            // own stored key.
            screenRealHeight = ZangiEngine.getInstance().getConfigurationService().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 0);
            if (screenRealHeight == 0) {
                int[] screenWidthHeight = DisplayUtils.getRealScreenSize(getContext());
                ZangiEngine.getInstance().getConfigurationService().putInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", screenWidthHeight[1]);
                screenRealHeight = screenWidthHeight[1];
                if (screenRealHeight == 0) {
                    return defHeight;
                }
            }
        }
        return screenRealHeight;
    }

    @Override
    public boolean start() {
        Logger.debug(TAG, "starting...");
        // Only logs; all loading already happened in the constructor.
        return true;

    }

    @Override
    public boolean stop() {
        // Only logs; pending uncommitted edits are not committed here.
        Logger.debug(TAG, "stopping...");
        return true;

    }

    @Override
    public int getScreenHeight() {
        // Uses the same lookup as getScreenHeight(int), with a fixed 640 as the result when the
        // measurement gives 0.
        if (screenHeight == 0) {
            screenHeight = ZangiEngine.getInstance().getConfigurationService().getInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", 0);
            if (screenHeight == 0) {
                int[] screenWidthHeight = DisplayUtils.getScreenSize(getContext());
                ZangiEngine.getInstance().getConfigurationService().putInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", screenWidthHeight[1]);
                screenHeight = screenWidthHeight[1];
                if (screenHeight == 0) {
                    return 640;
                }
            }
        }
        return screenHeight;
    }

    @Override
    public int getQuarterScreenWidth() {
        // Integer division truncates, so a width of 1081 gives 270.
        return getScreenWidth() / 4;
    }

    @Override
    public int getScreenRealWidth() {
        if (screenRealWidth == 0) {
            // Takes index 0 of the real size, the width, and returns 480 when the measurement is
            // 0.
            screenRealWidth = ZangiEngine.getInstance().getConfigurationService().getInt("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b", 0);
            if (screenRealWidth == 0) {
                int[] screenWidthHeight = DisplayUtils.getRealScreenSize(getContext());
                ZangiEngine.getInstance().getConfigurationService().putInt("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b", screenWidthHeight[0]);
                screenRealWidth = screenWidthHeight[0];
                if (screenRealWidth == 0) {
                    return 480;
                }
            }
        }
        return screenRealWidth;
    }

    @Override
    public int getScreenRealHeight() {
        if (screenRealHeight == 0) {
            // Returns 480 rather than a caller default when the real height measures 0.
            screenRealHeight = ZangiEngine.getInstance().getConfigurationService().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 0);
            if (screenRealHeight == 0) {
                int[] screenWidthHeight = DisplayUtils.getRealScreenSize(getContext());
                ZangiEngine.getInstance().getConfigurationService().putInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", screenWidthHeight[1]);
                screenRealHeight = screenWidthHeight[1];
                if (screenRealHeight == 0) {
                    return 480;
                }
            }
        }
        return screenRealHeight;
    }

    // Keeps the in-memory copy of the preferences in step with the editor
    public synchronized void putCached(String key, Object object) {
        // Adds the key if it is missing, then walks every entry and overwrites the one whose key
        // matches, so the key ends up mapped to object. Synchronization keeps concurrent setters
        // from interleaving their map updates.
        if (!cache.containsKey(key)) {
            cache.put(key, object);
        }
        for (Map.Entry<String, Object> entry : cache.entrySet()) {
            if (entry.getKey().equals(key)) {
                entry.setValue(object);
            }
        }
    }

    @Override
    public int getScreenWidth() {
        if (screenWidth == 0) {
            // Width comes from index 0 of the measured pair; a zero measurement is stored but 480
            // is returned.
            screenWidth = ZangiEngine.getInstance().getConfigurationService().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0);
            if (screenWidth == 0) {
                int[] screenWidthHeight = DisplayUtils.getScreenSize(getContext());
                ZangiEngine.getInstance().getConfigurationService().putInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", screenWidthHeight[0]);
                screenWidth = screenWidthHeight[0];
                if (screenWidth == 0) {
                    return 480;
                }
            }
        }
        return screenWidth;
    }

    @Override
    public int getDpi() {
        if (dpi == 0) {
            // Unlike the screen getters, this uses this instance's own getInt and putInt and
            // commits at once, so the measured density reaches storage immediately. A stored or
            // measured 0 leaves the field at 0, and the next call repeats the work.
            dpi = getInt(PreferenceKeys.DPI, 0);
            if (dpi == 0) {
                dpi = DisplayUtils.getDensityDpi(MainApplication.Companion.getMainContext());
                putInt(PreferenceKeys.DPI, dpi, true);
            }
        }
        return dpi;

    }
}
