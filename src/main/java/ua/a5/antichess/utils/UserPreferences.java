package ua.a5.antichess.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's options and statistics in the app's shared preferences. The constructor only keeps
 * the context, so it may be built before an activity has one.
 */
public class UserPreferences {
	public static final String PREFS_NAME = "ua.a5.antichess.PREFERENCES";
	public static final String STATISTIC_PREFIX = "STATISTIC_";

	private Context context;

	public UserPreferences(Context context) {
		this.context = context;
	}

	private SharedPreferences getPreferences() {
		// Looked up on every call, so the context is needed only once a value is read or written.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Returns -1 for a key never stored. */
	public int getIntPreference(String key) {
		return getPreferences().getInt(key, -1);
	}

	public void setIntPreferences(String key, int value) {
		// commit writes synchronously, so the value is on disk when this returns.
		getPreferences().edit().putInt(key, value).commit();
	}

	public boolean getBooleanPreference(String key) {
		return getBooleanPreference(key, false);
	}

	public boolean getBooleanPreference(String key, boolean defaultValue) {
		return getPreferences().getBoolean(key, defaultValue);
	}

	public void setBooleanPreference(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}

	/** The stored statistics, or null when none were ever stored. */
	public HashMap<String, Integer> getHashMap() {
		// Stays null, not an empty map, when no key has the prefix.
		HashMap<String, Integer> map = null;
		for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
			if (entry.getKey().startsWith(STATISTIC_PREFIX)) {
				if (map == null) map = new HashMap<String, Integer>();
				// The prefix is dropped: STATISTIC_wins comes back under "wins". The cast relies
				// on every prefixed value having been stored as an int, as setHashMap does.
				map.put(entry.getKey().substring(STATISTIC_PREFIX.length()), (Integer) entry.getValue());
			}
		}
		return map;
	}

	public void setHashMap(HashMap<String, Integer> map) {
		SharedPreferences.Editor editor = getPreferences().edit();
		for (Map.Entry<String, Integer> entry : map.entrySet()) {
			// The prefix separates statistics from the options in the same file. Keys not in map
			// keep their stored values.
			editor.putInt(STATISTIC_PREFIX + entry.getKey(), entry.getValue());
		}
		editor.commit();
	}
}
