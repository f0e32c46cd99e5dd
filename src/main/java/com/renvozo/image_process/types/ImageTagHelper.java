/*
 * Turns detection results into tag data: a classifier category id becomes a score over the fixed
 * CATEGORIES list, and face data becomes one gender label per face, as JSON or as plain strings.
 * Three static maps keyed by category name hold JSON objects, JSON arrays and comma-joined longs
 * for the life of the process. Nothing here evicts or synchronizes those maps, so callers share
 * them across threads and screens.
 */
package com.renvozo.image_process.types;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.ext.MTFaceData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageTagHelper {
    /**
     * Key order for every category score output; categoryName returns entries of this array, which
     * keeps its equals checks against these keys true.
     */
    public final static String[] CATEGORIES = new String[] {
        "animal", "architecture", "food", "landscape", "person", "text", "other"
    };

    /**
     * 分类编号转换为分类名，未知编号返回 null
     */
    private static @Nullable String categoryName(int categoryId) {
        // Ids 0 and 6 both map to "other", and 7 maps to "text", so ids do not follow array order;
        // for example id 5 gives CATEGORIES[4], "person".
        switch (categoryId) {
            case 0:
                return CATEGORIES[6];
            case 1:
                return CATEGORIES[0];
            case 2:
                return CATEGORIES[1];
            case 3:
                return CATEGORIES[2];
            case 4:
                return CATEGORIES[3];
            case 5:
                return CATEGORIES[4];
            case 6:
                return CATEGORIES[6];
            case 7:
                return CATEGORIES[5];
            default:
                return null;
        }
    }

    /**
     * Storing a null value makes get return null, the same as a key that was never put.
     */
    private static Map<String, JSONObject> objectCache = new HashMap<>();

    private static Map<String, JSONArray> arrayCache = new HashMap<>();

    private static Map<String, String> stringCache = new HashMap<>();

    public static @Nullable JSONObject getCachedObject(@NonNull String category) {
        return objectCache.get(category);
    }

    public static void putCachedObject(@NonNull String category, @Nullable JSONObject object) {
        objectCache.put(category, object);
    }

    public static @Nullable JSONArray getCachedArray(@NonNull String category) {
        return arrayCache.get(category);
    }

    public static void putCachedArray(@NonNull String category, @Nullable JSONArray array) {
        arrayCache.put(category, array);
    }

    public static @Nullable String getStoredString(@NonNull String category) {
        return stringCache.get(category);
    }

    public static void putStoredLongs(@NonNull String category, long... longs) {
        // For example putStoredLongs("food", 3, 15) stores "3,15"; an explicit null array stores
        // null.
        stringCache.put(category, joinLongs(longs));
    }

    public @Nullable static JSONObject buildCategoryJson(int category) {
        String categoryName = categoryName(category);
        if (categoryName == null) {
            return null;
        }
        // One-hot style scores: for id 5 the result is {animal:-1.0, architecture:-1.0, food:-1.0,
        // landscape:-1.0, person:1.0, text:-1.0, other:-1.0}, and ids 0 and 6 both score "other"
        // 1.0.
        int length = CATEGORIES.length;
        JSONObject jsonObject = new JSONObject();
        for (int i = 0; i < length; i++) {
            try {
                String key = CATEGORIES[i];
                // A JSONException skips only that key, so the object can hold fewer than seven
                // keys.
                jsonObject.put(key, key.equals(categoryName) ? 1.0 : -1.0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    public @Nullable static JSONArray buildGenderJsonArray(@Nullable MTFaceData faceData) {
        if (faceData == null) {
            return null;
        }
        // A null faceData or a count of zero or below returns null rather than an empty array.
        int count = faceData.getFaceCounts();
        if (count <= 0) {
            return null;
        }
        JSONArray genders = new JSONArray();
        for (int i = 0; i< count; i++) {
            JSONObject genderObject = new JSONObject();
            // Reads the feature list by index up to getFaceCounts, so that list must hold at least
            // count entries or get throws.
            FaceUtil.MTGender gender = FaceUtil.getGender(faceData.getFaceFeautures().get(i));
            try {
                if (gender == FaceUtil.MTGender.MALE) {
                    genderObject.put("gender", "male");
                } else if (gender == FaceUtil.MTGender.FEMALE){
                    genderObject.put("gender", "female");
                } else {
                    genderObject.put("gender", "unknown");
                }
                // Each face yields one object {"gender": "male" | "female" | "unknown"} in face
                // order; any gender that is neither MALE nor FEMALE becomes "unknown".
                genders.put(genderObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return genders;
    }

    private static @Nullable String joinLongs(long... longs) {
        if (longs == null) {
            return null;
        }
        StringBuilder  builder = new StringBuilder();
        for (int i = 0; i < longs.length; i++) {
            // The separator comes before every value but the first, so no trailing comma appears.
            builder.append(i == 0 ? longs[i] : "," + longs[i]);
        }
        return builder.toString();
    }

    public @Nullable static String[] buildCategoryStrings(int category) {
        String categoryName = categoryName(category);
        if (categoryName == null) {
            return null;
        }
        int length = CATEGORIES.length;
        String[] texts = new String[length];
        for (int i = 0; i < length; i++) {
            // Each entry is the name, a backspace character, then "1.0" for the match or "-1"
            // otherwise; for id 7 this gives "text\b1.0" and "animal\b-1".
            texts[i] = CATEGORIES[i] + '\b' + (CATEGORIES[i].equals(categoryName) ? "1.0" : "-1");
        }
        return texts;
    }

    /**
     * String form of buildGenderJsonArray, with the same labels in the same order; faceData must
     * not be null, and a count of zero or below returns null.
     */
    public static @Nullable String[] getGenders(@NonNull MTFaceData faceData) {
        int count = faceData.getFaceCounts();
        if (count > 0) {
            String[] genders = new String[count];
            for (int i = 0; i< count; i++) {
                FaceUtil.MTGender gender = FaceUtil.getGender(faceData.getFaceFeautures().get(i));
                if (gender == FaceUtil.MTGender.MALE) {
                    genders[i] = "male";
                } else if (gender == FaceUtil.MTGender.FEMALE){
                    genders[i] = "female";
                } else {
                    genders[i] = "unknown";
                }
            }
            return genders;
        }
        return null;
    }
}
