/*
 * Static access to one private preferences file. Every getter and setter goes through prefs(), so
 * a call made before init throws IllegalStateException. Writes use apply, which changes the
 * in-memory values at once and saves to disk in the background.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's small key-value settings (ad timings, flags), kept in one SharedPreferences file; init() is called at start. */
public final class Prefs {
    private static final String NAME = "app_prefs";
    private static SharedPreferences preferences;

    private Prefs() {
    }

    public static void init(Context context) {
        // Taking the application context means the static field never holds on to an activity.
        preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs() {
        // This is a guard against use before init, not lazy opening.
        if (preferences == null) {
            throw new IllegalStateException("Prefs.init was not called");
        }
        return preferences;
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /**
     * A missing key reads as 0 here, while the other getters take a caller's default.
     */
    public static long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }
}
