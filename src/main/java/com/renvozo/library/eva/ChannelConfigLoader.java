/*
 * Fills a map with channel configuration parsed from JSON, taken from a payload entry in the APK
 * signing block when one is present and from the asset channel/appconfig.json otherwise. Each
 * top-level key is typed by its prefix before the slash and stored under the full key as a
 * matching Java value, while "channel" is kept as a plain string. When verification is requested
 * the payload is used only if a second signature entry checks out, and a failed check leaves the
 * map untouched instead of falling back to the asset. Parse and type errors are swallowed, so
 * callers get whatever keys could be read.
 */
package com.renvozo.library.eva;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.channel.ApkSigningBlockReader;

final class ChannelConfigLoader {

    // 优先读取APK签名块中的配置，读取不到时使用assets中的配置
    @NonNull
    static void load(Context context, File apk, @NonNull Map<String, Object> ret, boolean isVerify) {
        // data stays null when the APK file is missing or unreadable, which leads to the asset
        // config.
        String data = null;
        if (apk.exists() && apk.canRead()) {
            data = readPayload(apk);
        }
        // An absent entry (empty string) and a read error (null) both lead to the asset config.
        if (TextUtils.isEmpty(data)) {
            loadAssetConfig(context, ret);
        } else {
            boolean flag = true;
            if (isVerify) {
                // The signature is checked against the payload text and the app's certificate
                // fingerprint.
                byte[] sign = readPayloadSign(apk);
                flag = ProfileBackgroundManager.verifySignature(data, sign, ProfileBackgroundManager.getCertFingerprint(context));
            }
            // On a failed check nothing is filled and the asset config is not tried.
            if (flag) {
                fillFromJson(ret, data);
            }
        }
    }

    private static String readPayload(File apk) {
        try {
            byte[] data = ApkSigningBlockReader.getValueById(apk, 0x71912138);
            // An absent entry becomes an empty string while an exception gives null; load treats
            // both the same.
            return data == null ? "" : new String(data, "UTF-8");
        } catch (Exception e) {
            Log.e("Eva", "PayloadReader failed.", e);
            return null;
        }
    }

    private static byte[] readPayloadSign(File apk) {
        try {
            // Returns null when reading fails, and that null is passed on to verifySignature.
            return ApkSigningBlockReader.getValueById(apk, 0x71912139);
        } catch (Exception e) {
            Log.e("Eva", "PayloadReader Sign failed.", e);
            return null;
        }
    }

    /**
     * Null or malformed JSON leaves the map as it was.
     */
    public static void fillFromJson(@NonNull Map<String, Object> ret, @Nullable String json) {
        if (json != null) {
            try {
                fillFromJsonObject(ret, new JSONObject(json));
            } catch (JSONException ignore) {
            }
        }
    }

    /**
     * putResourceValue catches its own errors, so a bad value skips only its key; this outer catch
     * ends the loop only on errors from the iteration itself.
     */
    private static void fillFromJsonObject(@NonNull Map<String, Object> ret, @NonNull JSONObject j) {
        try {
            Iterator<String> keyIterator = j.keys();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next().toString();
                putResourceValue(ret, key, j);
            }
        } catch (Exception e) {
        }
    }

    private static void loadAssetConfig(@NonNull Context context, @NonNull Map<String, Object> ret) {
        InputStreamReader reader = null;
        try {
            // Any failure opening or parsing the asset leaves the map unchanged; closing the
            // reader also closes the asset stream.
            InputStream is = context.getAssets().open("channel/appconfig.json");
            reader = new InputStreamReader(is, "UTF-8");
            AppConfigFileReader configFileReader = new AppConfigFileReader(reader);
            JSONObject j = new JSONObject(configFileReader);
            fillFromJsonObject(ret, j);
        } catch (Exception ignore) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    // key 形如 "类型/名称"，按类型读取对应的值
    private static void putResourceValue(Map<String, Object> ret, String key, JSONObject j) {
        try {
            // channel is the only key taken without a type prefix.
            if ("channel".equals(key)) {
                ret.put(key, j.getString(key));
                return;
            }

            // Any other key without a slash is ignored.
            int slash = key.indexOf('/');
            if (slash == -1) {
                return;
            }

            String type = key.substring(0, slash);
            // The prefix maps to a code and the code chooses how the value is read; an unknown
            // prefix keeps -1 and the key is skipped. For example "integer-array/x": [1, 2] is
            // stored as int[] {1, 2} under "integer-array/x".
            int resourceId = -1;
            switch (type) {
                case "string":
                    resourceId = 1;
                    break;
                case "color":
                    resourceId = 2;
                    break;
                case "array":
                    resourceId = 6;
                    break;
                case "string-array":
                    resourceId = 7;
                    break;
                case "integer-array":
                    resourceId = 8;
                    break;
                case "dimen":
                    resourceId = 3;
                    break;
                case "fraction":
                    resourceId = 4;
                    break;
                case "integer":
                    resourceId = 5;
                    break;
                case "bool":
                    resourceId = 0;
                    break;
                default:
                    break;
            }

            switch (resourceId) {
                case 1:
                    ret.put(key, j.getString(key));
                    break;
                case 6:
                case 7:
                    // array and string-array both become String[]; an empty array is not stored at
                    // all.
                    JSONArray stringArray = j.getJSONArray(key);
                    if (stringArray != null && stringArray.length() > 0) {
                        String[] stringArrayToPut = new String[stringArray.length()];
                        for (int k = 0; k < stringArray.length(); k++) {
                            stringArrayToPut[k] = stringArray.getString(k);
                        }
                        ret.put(key, stringArrayToPut);
                    }
                    break;
                case 8:
                    JSONArray intArray = j.getJSONArray(key);
                    if (intArray != null && intArray.length() > 0) {
                        int[] intArrayResultToPut = new int[intArray.length()];
                        for (int index = 0; index < intArray.length(); index++) {
                            intArrayResultToPut[index] = intArray.getInt(index);
                        }
                        ret.put(key, intArrayResultToPut);
                    }
                    break;

                case 2:
                case 4:
                case 3:
                case 5:
                    // color, fraction, dimen and integer are all stored as Integer; a value of the
                    // wrong JSON type throws and the catch below drops the key.
                    ret.put(key, j.getInt(key));
                    break;
                case 0:
                    ret.put(key, j.getBoolean(key));
                    break;
                default:

                    break;
            }
        } catch (Exception e) {
        }
    }
}
