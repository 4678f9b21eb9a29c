package com.misavo.cyclinglib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to the private "IUnityPlayerPrefs" file, which also holds "CurrentMaBiaoData".
 * Writes use apply(), so the in-memory value changes at once and the disk write follows later.
 * Reading a key with a different type than it was stored with throws ClassCastException.
 */
public class PlayerPrefsManager {
	
	public final SharedPreferences preferences;
	
	public PlayerPrefsManager(Context context) {
		// Renaming this file makes previously stored values unreachable.
		preferences = context.getSharedPreferences("IUnityPlayerPrefs", Context.MODE_PRIVATE);
	}
	
	// Save a boolean value to PlayerPrefs
	public void setBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}
	
	// Retrieve a boolean value from PlayerPrefs
	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}
	
	// Save a float value to PlayerPrefs
	public void setFloat(String key, float value) {
		preferences.edit().putFloat(key, value).apply();
	}
	
	// Retrieve a float value from PlayerPrefs
	public float getFloat(String key, float defaultValue) {
		return preferences.getFloat(key, defaultValue);
	}
	
	// Save an integer value to PlayerPrefs
	public void setInt(String key, int value) {
		preferences.edit().putInt(key, value).apply();
	}
	
	// Retrieve an integer value from PlayerPrefs
	public int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}
	
	// Save a string value to PlayerPrefs
	public void setString(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}
	
	// Retrieve a string value from PlayerPrefs
	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}
	
	// Delete a key from PlayerPrefs
	public void deleteKey(String key) {
		preferences.edit().remove(key).apply();
	}
	
	// Delete all keys in PlayerPrefs
	public void deleteAll() {
		preferences.edit().clear().apply();
	}
}
