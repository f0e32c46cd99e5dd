package storage;

import android.content.Context;
import android.content.SharedPreferences;
import com.renvozo.library.application.BaseApplication;

/** Key-value settings kept in one SharedPreferences file per table name. */
public final class PreferenceStore {
    private PreferenceStore() {
    }

    private static SharedPreferences table(String table) {
        return BaseApplication.getApplication().getSharedPreferences(table, Context.MODE_PRIVATE);
    }

    public static String getString(String table, String key, String defValue) {
        return table(table).getString(key, defValue);
    }

    public static void putString(String table, String key, String value) {
        table(table).edit().putString(key, value).apply();
    }
}
