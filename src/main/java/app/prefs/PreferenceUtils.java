/*
 * Static wrappers over Android SharedPreferences with three kinds of method: those with no file
 * name use a default file, the Named ones take a file name, and the Prefs ones take an already
 * opened SharedPreferences. Most context-taking methods resolve the file through getPrefs, which
 * falls back to the application context on null and opens the file in private mode. Reads take a
 * key with a default, and writes go through an editor. Writes use apply, except the Commit
 * variants and clearPrefs, which write synchronously.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvozo.library.application.BaseApplication;

/**
 * Sp保存值工具类
 */

public class PreferenceUtils {
    /**
     * Name of the file used by every method without a prefsName or SharedPreferences argument. It
     * is a non-final static, so changing it redirects all those calls at once.
     */
    private static String defaultPrefName = "setting";
    //------------------------------------------------------------

    public static void putInt2(Context context, String key, int value) {
        // apply returns at once and persists later; a read made right after still sees the new
        // value from the in-memory copy.
        getDefaultPrefs(context).edit().putInt(key, value).apply();
    }

    public static void putLong2(Context context, String key, long value) {
        putLongPrefs(getDefaultPrefs(context), key, value);
    }

    public static void putString2(Context context, String key, String value) {
        putStringPrefs(getDefaultPrefs(context), key, value);
    }

    //------------------------------------------------------------
    public static void putFloatNamed(Context context, String prefsName, String key, float value) {
        putFloatPrefs(getPrefs(context, prefsName), key, value);
    }

    public static void putIntNamed(Context context, String prefsName, String key, int value) {
        getPrefs(context, prefsName).edit().putInt(key, value).apply();
    }

    public static void putLongNamed(Context context, String prefsName, String key, long value) {
        putLongPrefs(getPrefs(context, prefsName), key, value);
    }

    public static void putStringNamed(Context context, String prefsName, String key, String value) {
        putStringPrefs(getPrefs(context, prefsName), key, value);
    }

    public static void putBooleanNamed(Context context, String prefsName, String key, boolean value) {
        getPrefs(context, prefsName).edit().putBoolean(key, value).apply();
    }

    //------------------------------------------------------------
    public static void putBoolean3(Context context, String key, boolean value) {
        getDefaultPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putFloatPrefs(SharedPreferences sp, String key, float value) {
        sp.edit().putFloat(key, value).apply();
    }

    public static void putLongPrefs(SharedPreferences sp, String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public static void putStringPrefs(SharedPreferences sp, String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public static void putBooleanPrefs(SharedPreferences sp, String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    //------------------------------------------------------------
    public static void putIntCommit(Context context, String key, int value) {
        // commit blocks until the file is written, so calling it on the main thread waits for the
        // disk. Its success result is discarded here.
        getDefaultPrefs(context).edit().putInt(key, value).commit();
    }

    public static void putBooleanCommit(Context context, String key, boolean value) {
        getDefaultPrefs(context).edit().putBoolean(key, value).commit();
    }

    public static void putStringPrefsCommit(SharedPreferences sp, String key, String value) {
        sp.edit().putString(key, value).commit();
    }

    //------------------------------------------------------------
    public static void removePreference(Context context, String key) {
        // Removes the key from the default file only; the same key in a named file is untouched.
        getDefaultPrefs(context).edit().remove(key).apply();
    }

    public static boolean clearPrefs(Context context, String name) {
        // Same null fallback as getPrefs, so a null context still reaches the application's file
        // of that name.
        Context applicationContext = context == null ? BaseApplication.getApplication() : context;
        // Empties every key of the named file, not one key, and returns commit's result.
        return applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static boolean containsKey(Context context, String key) {
        // Looks only in the default file.
        return getDefaultPrefs(context).contains(key);
    }

    //------------------------------------------------------------
    public static SharedPreferences getDefaultPrefs(Context context) {
        // Equivalent to getPrefs with the name held in defaultPrefName.
        return getPrefs(context, defaultPrefName);
    }

    /** The named preferences file opened in the given mode. */
    public static SharedPreferences getSharedPreferences(Context context, String prefName, int mode) {
        // Unlike getPrefs, a null context throws here, and the file is always opened through the
        // application context in the caller's mode.
        return context.getApplicationContext().getSharedPreferences(prefName, mode);
    }

    public static SharedPreferences getPrefs(Context context, String prefName) {
        // A null context falls back to the application, so callers without a context still reach
        // the same file.
        Context context2 = context == null ? BaseApplication.getApplication() : context;
        return context2.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanDefault(Context context, String name) {
        // A missing key reads as false from the default file.
        return getBoolean4(context, name, false);
    }

    public static boolean getBooleanNamed(Context context, String prefsName, String key, boolean defaultValue) {
        return getBooleanPrefsWithDefault(getPrefs(context, prefsName), key, defaultValue);
    }

    public static boolean getBoolean4(Context context, String name, boolean defaultValue) {
        return getDefaultPrefs(context).getBoolean(name, defaultValue);
    }

    public static boolean getBooleanPrefs(SharedPreferences sp, String key) {
        // A missing key reads as false.
        return sp.getBoolean(key, false);
    }

    public static boolean getBooleanPrefsWithDefault(SharedPreferences sp, String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    //------------------------------------------------------------
    public static float getFloat2(Context context, String name, float defaultValue) {
        return getDefaultPrefs(context).getFloat(name, defaultValue);
    }

    /**
     * Only getStringNamedWithDefault reaches this private helper. A missing key returns
     * defaultValue.
     */
    private static String getStringPrefsWithDefault(SharedPreferences sp, String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    public static int getInt(Context context, String key) {
        return getIntPrefs(getDefaultPrefs(context), key);
    }

    public static int getIntWithDefault(Context context, String key, int defaultValue) {
        return getIntPrefsWithDefault(getDefaultPrefs(context), key, defaultValue);
    }

    public static int getIntNamed(Context context, String prefsName, String key) {
        return getIntPrefs(getPrefs(context, prefsName), key);
    }

    public static int getIntNamedWithDefault(Context context, String prefsName, String key, int defaultValue) {
        return getIntPrefsWithDefault(getPrefs(context, prefsName), key, defaultValue);
    }

    public static int getIntPrefs(SharedPreferences sp, String key) {
        // A missing key reads as -1, so a stored -1 cannot be told apart from an absent key. Use
        // getIntPrefsWithDefault when -1 is a real value.
        return sp.getInt(key, -1);
    }

    public static int getIntPrefsWithDefault(SharedPreferences sp, String key, int defaultValue) {
        return sp.getInt(key, defaultValue);
    }

    public static long getLong(Context context, String key) {
        return getLongPrefs(getDefaultPrefs(context), key);
    }

    //------------------------------------------------------------
    public static long getLongWithDefault(Context context, String key, long defaultValue) {
        return getLongPrefsWithDefault(getDefaultPrefs(context), key, defaultValue);
    }

    public static long getLongNamed(Context context, String prefsName, String key) {
        return getLongPrefs(getPrefs(context, prefsName), key);
    }

    public static long getLongNamedWithDefault(Context context, String prefsName, String key, long defaultValue) {
        return getLongPrefsWithDefault(getPrefs(context, prefsName), key, defaultValue);
    }

    public static long getLongPrefs(SharedPreferences sp, String key) {
        // Missing keys give -1. BooleanSettings passes its own default of 0 instead, because it
        // needs an absent key to mean no bits set.
        return getLongPrefsWithDefault(sp, key, -1);
    }

    public static long getLongPrefsWithDefault(SharedPreferences sp, String key, long defaultValue) {
        return sp.getLong(key, defaultValue);
    }

    public static String getString(Context context, String key) {
        return getStringPrefs(getDefaultPrefs(context), key);
    }

    public static String getStringNamed(Context context, String prefsName, String key) {
        return getStringPrefs(getPrefs(context, prefsName), key);
    }

    public static String getStringNamedWithDefault(Context context, String prefsName, String key, String defaultValue) {
        return getStringPrefsWithDefault(getPrefs(context, prefsName), key, defaultValue);
    }

    public static String getStringPrefs(SharedPreferences sp, String key) {
        // A missing key gives null, so callers of every string getter without a default must check
        // for null.
        return sp.getString(key, (String) null);
    }

    //---------------------------- short names ----------------------------

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        // The short names below only forward to the numbered or Named methods, so both spellings
        // read and write the same files the same way.
        return getBoolean4(context, key, defaultValue);
    }

    public static boolean getBoolean(Context context, String prefsName, String key, boolean defaultValue) {
        return getBooleanNamed(context, prefsName, key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        putBoolean3(context, key, value);
    }

    public static void putBoolean(Context context, String prefsName, String key, boolean value) {
        putBooleanNamed(context, prefsName, key, value);
    }

    public static void putInt(Context context, String key, int value) {
        putInt2(context, key, value);
    }

    public static void putLong(Context context, String key, long value) {
        putLong2(context, key, value);
    }

    public static void putString(Context context, String key, String value) {
        putString2(context, key, value);
    }
}
