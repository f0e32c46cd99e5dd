/*
 * Static helpers over private-mode SharedPreferences files. The variants without a file name use
 * the file named "setting"; the others take a file name or an already opened SharedPreferences.
 * Writes go through apply, so the new value can be read at once while the disk write happens in
 * the background.
 */
package com.renvozo.album2.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {
    public static SharedPreferences getDefaultPrefs(final Context context) {
        return getPrefs(context, "setting");
    }

    public static SharedPreferences getPrefs(final Context context, final String preferenceName) {
        return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    public static  boolean getBoolean2(final Context context, final String key, final boolean defaultValue) {
        return getDefaultPrefs(context).getBoolean(key, defaultValue);
    }

    public static int getIntWithDefault(final Context context, final String key, final int defaultValue) {
        return getIntFromPrefs(getDefaultPrefs(context), key, defaultValue);
    }

    public static int getIntFromNamedPrefs(Context context, final String prefsName, final String key) {
        return getIntOrNegOne(getPrefs(context, prefsName), key);
    }

    /**
     * Returns -1 when the key is absent.
     */
    public static int getIntOrNegOne(final SharedPreferences prefs, final String key) {
        return prefs.getInt(key, -1);
    }

    public static int getIntFromPrefs(final SharedPreferences prefs, final String key, final int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public static String getStringValue(final Context context, final String key) {
        return getStringFromPrefs(getDefaultPrefs(context), key);
    }

    public static String getStringFromPrefs(final SharedPreferences prefs, final String key) {
        // Returns null when the key is absent.
        return prefs.getString(key, null);
    }

    public static long getLong(final Context context, final String key, final long defaultValue) {
        return getDefaultPrefs(context).getLong(key, defaultValue);
    }

    public static void putLongValue(final Context context, final String key, final long value) {
        putLongToPrefs(getDefaultPrefs(context), key, value);
    }

    public static void putStringValue(final Context context, final String key, final String value) {
        putStringToPrefs(getDefaultPrefs(context), key, value);
    }

    /**
     * The third argument is used as the key, and the value is written into the named file.
     */
    public static void putIntToNamedPrefs(Context context, final String namedPrefsKey
            , final String IUserId, final int value) {
        getPrefs(context, namedPrefsKey).edit().putInt(IUserId, value).apply();
    }
    public static void putStringToNamedPrefs(final Context context, final String namedPrefsKey,
                                     final String IUserId, final String value) {
        putStringToPrefs(getPrefs(context, namedPrefsKey), IUserId, value);
    }

    public static void putBooleanValue(final Context context, final String key
            , final boolean value) {
        getDefaultPrefs(context).edit().putBoolean(key, value).apply();
    }
    public static void putLongToPrefs(final SharedPreferences prefs, final String key, final long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public static void putStringToPrefs(final SharedPreferences prefs, final String key
            , final String value) {
        prefs.edit().putString(key, value).apply();
    }
}
