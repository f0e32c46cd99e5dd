/*
 * Stores the recent sticker list as Gson JSON under one preference key, and shifts a full list to
 * make room for a new entry.
 */
package com.renvozo.meitupic.modularembellish.text;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;

import java.util.List;

import app.prefs.PreferenceUtils;

public class RecordedWatermarks {

    public static void saveRecordedWatermarks(Object entities) {
        java.lang.reflect.Type type = new TypeToken<List<StickerEntity>>() {
        }.getType();
        // Null is stored as an empty string, which loadRecordedWatermarks reads back as null.
        String json = entities != null ? GsonHolder.get().toJson(entities, type) : "";
        PreferenceUtils.putString2(BaseApplication.getApplication(), "sp_key_auto_recorded_watermarks", json);
    }

    /**
     * Unchecked generic: callers receive a List<StickerEntity> typed as T, and parse failures are
     * printed and give null.
     */
    public static <T> T loadRecordedWatermarks() {
        String json = PreferenceUtils.getString(BaseApplication.getApplication(), "sp_key_auto_recorded_watermarks");
        if (!TextUtils.isEmpty(json)) {
            try {
                return new GsonBuilder().serializeNulls().create().fromJson(json, new TypeToken<List<StickerEntity>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static void addRecordedWatermark(List data, Object entity) {
        int size = data.size();

        // Shifts every entry one slot left, drops the duplicated tail and appends, so [a,b,c] plus
        // d gives [b,c,d]. The list must not be empty.
        for (int j = 0; j < size - 1; j++) {
            data.set(j, data.get(j + 1));
        }

        data.remove(size - 1);

        data.add(entity);
    }
}
