/*
 * Stores each Persistence value in one private preferences file under that value's key; put picks
 * the typed setter from the value's runtime class, and get returns the value as the type it was
 * stored with.
 */
package com.renvozo.library.analytics.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

/** Reads and writes the SDK's persistent values (Persistence) in its own preferences. */
public class StorageManager {

    private static final String PREFS = "teemo_storage";

    private final SharedPreferences prefs;

    public StorageManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored value, or null when none was put. */
    public Object get(Persistence persistence) {
        // Reading through getAll needs no type, so callers cast the result to what put stored.
        return prefs.getAll().get(persistence.key);
    }

    public void put(Persistence persistence, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(persistence.key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(persistence.key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(persistence.key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(persistence.key, (Long) value);
        } else {
            // Other types, Float and Double among them, are stored as their String form.
            editor.putString(persistence.key, String.valueOf(value));
        }
        editor.apply();
    }
}
