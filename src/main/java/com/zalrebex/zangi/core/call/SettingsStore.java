/*
 * Contract for screen metrics and typed String-keyed settings. Each put returns a boolean, and
 * each get takes a default of its own type.
 */
package com.zalrebex.zangi.core.call;

/**
 * Mixes the screen-size getters with String-keyed typed put/get pairs.
 */
public interface SettingsStore extends ZangiService {

	public int getScreenWidth();

	public int getScreenHeight();

	/**
	 * Overload with an int default, as getScreenRealHeight(int) has; the width getters have no
	 * such form.
	 */
	public int getScreenHeight(int defHeight);

	public int getScreenRealWidth();

	public int getScreenRealHeight();

	public int getScreenRealHeight(int defHeight);

	public int getQuarterScreenWidth();

	public int getDpi();

	public boolean putString(String key, String value);

	/**
	 * Each put type has a form with a trailing commit flag; putFloat exists only in that form,
	 * with no two-argument overload.
	 */
	public boolean putString(String key, String value, boolean commit);

	public String getString(String key, String def);

	public boolean putBoolean(String key, boolean value);

	public boolean putBoolean(String key, boolean value, boolean commit);

	public boolean getBoolean(String key, boolean def);

	public boolean putLong(String key, long value);

	public boolean putLong(String key, long value, boolean commit);

	public long getLong(String key, long def);

	public boolean putInt(String key, int value);

	public boolean putInt(String key, int value, boolean commit);

	public int getInt(String key, int def);

	public boolean putFloat(String key, float value, boolean commit);

	public float getFloat(String key, float def);

	/**
	 * Returns a boolean, like the put methods, rather than void.
	 */
	public boolean clear();
}
