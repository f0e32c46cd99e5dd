/*
 * Subclasses name the SharedPreferences file in getTableName. Each read or write reopens that
 * private file from the application held by GlobalAdConfig, so getString and putValues always work
 * on the same table.
 */
package preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.utils.preference.PreferenceValues;

import java.util.Map;

/** A named preference table of the ad SDK: strings read by key, values written together. */
public abstract class BasePreference {

    protected abstract String getTableName();

    private SharedPreferences table() {
        return GlobalAdConfig.getApplication().getSharedPreferences(getTableName(), Context.MODE_PRIVATE);
    }

    protected String getString(String key) {
        // A key never written reads as null.
        return table().getString(key, null);
    }

    protected void putValues(PreferenceValues values) {
        SharedPreferences.Editor editor = table().edit();
        for (Map.Entry<String, String> entry : values.getValues().entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // All entries go out in one apply, so they land together.
        editor.apply();
    }
}
