package com.zalrebex.zangi.core.call;

/**
 * Mixes int-keyed getters with String-keyed typed put/get pairs. The two key spaces are separate
 * methods.
 */
public interface SettingsStore extends ServiceCallback {

	public int getFlag(int key);

	public int getIndex(int key);

	public int getLastVersion();

	public int getState();

	public int getSettingsVersion();

	public int getLaunchCount();

	public int getCounter();

	public int getSessionCount();

	public boolean putString(String key, String value);

	/**
	 * This overload takes an explicit commit flag, while the two-argument form leaves that choice
	 * to the implementation.
	 */
	public boolean putString(String key, String value, boolean commit);

	public String getString(String key, String def);

	public boolean putBoolean(String key, boolean value);

	public boolean putBoolean(String key, boolean value, boolean commit);

	/**
	 * Has the same signature as the two-argument putBoolean but is a separate method.
	 */
	public boolean setBoolean(String key, boolean value);

	public boolean putLong(String key, long value);

	public boolean putLong(String key, long value, boolean commit);

	public long getLong(String key, long def);

	public boolean putInt(String key, int value);

	public boolean putInt(String key, int value, boolean commit);

	public int getInt(String key, int def);

	/**
	 * Only a commit-flag form exists for floats.
	 */
	public boolean putFloat(String key, float value, boolean commit);

	public float getFloat(String key, float def);

	public boolean clear();
}
