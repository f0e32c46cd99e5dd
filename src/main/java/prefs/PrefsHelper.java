/*
 * Each call opens the named private file from the application held by BaseApplication and reads or
 * writes one typed value. getPrefs and getSharedPreferences just return getPreferences. Getters
 * return the given default when the key is absent, and getInt without a default uses 0. Reading a
 * key that was stored under another type throws ClassCastException.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvozo.library.application.BaseApplication;

/**
 * Reads and writes the app's SharedPreferences, by file name and key.
 */
public final class PrefsHelper {

    private PrefsHelper() {
    }

    public static SharedPreferences getPreferences(String name) {
        // Android caches SharedPreferences per file name, so opening the file on every call
        // returns the same instance and does not reload it.
        return BaseApplication.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPrefs(String name) {
        return getPreferences(name);
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return getPreferences(name);
    }

    public static int getInt(String name, String key) {
        return getInt(name, key, 0);
    }

    public static int getInt(String name, String key, int defValue) {
        return getPreferences(name).getInt(key, defValue);
    }

    public static void putInt(String name, String key, int value) {
        // Each setter makes its own editor and applies one value, so several puts are separate
        // writes.
        getPreferences(name).edit().putInt(key, value).apply();
    }

    public static long getLong(String name, String key, long defValue) {
        return getPreferences(name).getLong(key, defValue);
    }

    public static void putLong(String name, String key, long value) {
        getPreferences(name).edit().putLong(key, value).apply();
    }

    public static float getFloat(String name, String key, float defValue) {
        return getPreferences(name).getFloat(key, defValue);
    }

    public static void putFloat(String name, String key, float value) {
        getPreferences(name).edit().putFloat(key, value).apply();
    }

    public static boolean getBoolean(String name, String key, boolean defValue) {
        return getPreferences(name).getBoolean(key, defValue);
    }

    public static void putBoolean(String name, String key, boolean value) {
        getPreferences(name).edit().putBoolean(key, value).apply();
    }

    public static String getString(String name, String key, String defValue) {
        return getPreferences(name).getString(key, defValue);
    }

    /**
     * A null value is treated by the editor as removing the key.
     */
    public static void putString(String name, String key, String value) {
        getPreferences(name).edit().putString(key, value).apply();
    }
}
