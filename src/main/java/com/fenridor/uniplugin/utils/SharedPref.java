/*
 * Wraps one private SharedPreferences file chosen by name and offers boolean writes and reads;
 * every getInstance call builds a new wrapper around that file.
 */
package com.fenridor.uniplugin.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 文件的读写封装，按文件名取实例
 */
public class SharedPref {

    private final SharedPreferences preferences;

    private SharedPref(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static SharedPref getInstance(String name, Context context) {
        return new SharedPref(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public void putSharePrefBoolean(String key, boolean value) {
        // apply writes to disk in the background, but the new value can be read back at once.
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * defValue is returned when the key was never written.
     */
    public boolean getSharePrefBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }
}
