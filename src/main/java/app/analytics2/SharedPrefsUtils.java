/*
 * Thin helpers over the private "Default" SharedPreferences file.
 */
package app.analytics2;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsUtils {

    public static String getString4(Context context, String name, String defaultVal) {
        if (context == null) {
            // A null context gives "", not defaultVal.
            return "";
        }
        SharedPreferences sp = context.getSharedPreferences("Default", Context.MODE_PRIVATE);
        return sp.getString(name, defaultVal);
    }

    public static void putString(Context context, String name, String value) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("Default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Concatenation turns a null value into the text "null". apply writes to disk in the
        // background.
        editor.putString(name, value + "");
        editor.apply();
    }

}
