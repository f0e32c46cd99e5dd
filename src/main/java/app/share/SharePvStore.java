/*
 * Stores the per-strategy pv count map as one JSON string under a single preference key.
 * loadPvRecords returns null when nothing or an empty string is stored, otherwise the map Gson
 * rebuilds with ShareStrategy keys and Long values. savePvRecords serializes the whole map and
 * stores it through PreferenceUtils, replacing any earlier record.
 */
package app.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvozo.share.ShareStrategy;

import app.prefs.PreferenceUtils;
import json.JsonUtils;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * pv数存储
 */
public class SharePvStore {
    /**
     * 存储的字段
     */
    private static String KEY = "sp_share_pv_record_list";

    public static HashMap<ShareStrategy,Long> loadPvRecords(Context context) {
        HashMap<ShareStrategy,Long> records = null;
        String recordsJson = PreferenceUtils.getString(context, KEY);
        if (TextUtils.isEmpty(recordsJson)) {
            return records;
        }
        Gson gson = new Gson();
        // The TypeToken keeps the generic key and value types that erasure would drop, so keys
        // come back as ShareStrategy values rather than strings.
        Type currentType = new TypeToken<HashMap<ShareStrategy,Long>>() {
        }.getType();
        records = gson.fromJson(recordsJson, currentType);
        return records;
    }

    public static void savePvRecords(Context context, HashMap<ShareStrategy,Long> imageRecords) {
        // Save uses the shared Gson from JsonUtils while load builds a new Gson, so both must
        // produce and read the same JSON form of the enum keys.
        Gson gson = JsonUtils.getGson();
        String recordsJson = gson.toJson(imageRecords);
        SharedPreferences prefs = PreferenceUtils.getDefaultPrefs(context);
        PreferenceUtils.putStringPrefsCommit(prefs, KEY, recordsJson);
    }
}
