/*
 * Wraps a SharedPreferences handed in by the caller; its protected typed getters and setters are
 * meant to be called from a subclass that names the keys.
 */
package com.lanretro.aquasmart.utility;

import android.content.SharedPreferences;

/**
 * Typed reads and writes over one SharedPreferences file; getters return the given default when
 * the key was never written.
 */
public class SharedPreferenceUtil {

    /**
     * The only state; every call works on this file.
     */
    private final SharedPreferences sharedPreferences;

    public SharedPreferenceUtil(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    protected String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    protected void setString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getString already sees the value.
        sharedPreferences.edit().putString(key, value).apply();
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        // Reading a key that holds another type, such as a string, throws ClassCastException
        // rather than returning the default.
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    protected void setBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    protected int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    protected void setInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }
}
