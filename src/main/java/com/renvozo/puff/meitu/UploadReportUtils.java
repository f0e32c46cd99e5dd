/*
 * Builds upload report data. toReportJson turns PuffStatistics into a flat JSON object with
 * truncated error text and the SDK version. buildUserAgent joins module, app, device and OS
 * details into a slash-separated string. setIgnoreHubbleTimeout sets an OkHttpClient field by
 * reflection.
 */
package com.renvozo.puff.meitu;

import android.text.TextUtils;

import com.renvozo.puff.PuffManager;
import com.renvozo.puff.VersionInfo;

import device.puff.DeviceInfo;
import device.puff.PuffStatistics;

import java.lang.reflect.Field;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger2;

public class UploadReportUtils {
    public static JSONObject toReportJson(PuffStatistics statistics) {
        JSONObject json = new JSONObject();
        try {
            // TextUtils.isEmpty is true for null or empty, and in that case partKey + "" writes
            // "null" for a null key and "" for an empty one.
            if (!TextUtils.isEmpty(statistics.partKey)) {
                json.put("local_file_path", statistics.partKey);
            } else {
                json.put("local_file_path", statistics.partKey + "");
            }
            json.put("file_size", statistics.fileSize);
            json.put("chunk_size", statistics.chunkSize);
            json.put("mode", statistics.mode);
            json.put("start_time", statistics.uploadStartTimeMillis);
            json.put("end_time", statistics.uploadEndTimeMillis);
            // Also stores the result back into statistics.uploadTimeMillis, clamped at -1: a start
            // of 1000 and an end of 4000 give 3000, while an end of 0 gives -1.
            json.put("upload_time", statistics.uploadTimeMillis = Math.max(-1, statistics.uploadEndTimeMillis - statistics.uploadStartTimeMillis));
            json.put("result", statistics.result);
            json.put("thread_number", statistics.retries);
            if (statistics.extra != null) {
                json.put("ext_info", statistics.extra.toString());
            }
            JSONArray array = new JSONArray();
            // A null domainList or clientErrorCodeList throws here. Any failure keeps the keys
            // already written, and the catch sets error_msg to the exception text.
            for (String host : statistics.domainList) {
                array.put(host);
            }
            json.put("domain", array);
            json.put("token_app", statistics.module);
            json.put("token_start_time", statistics.tokenStartTimeMillis);
            json.put("token_end_time", statistics.tokenEndTimeMillis);
            json.put("progress", statistics.uploadedSize);
            JSONArray errorArr = new JSONArray();
            for (String code : statistics.clientErrorCodeList) {
                errorArr.put(code);
            }
            json.put("client_error_code", errorArr);
            json.put("fileType", statistics.fileType);
            json.put("file_key", statistics.fileKey);
            json.put("error_msg", truncateErrorMsg(statistics.errorMessage));
            json.put("sdk_version", VersionInfo.getVersion());
            json.put("http_code", statistics.httpCode);
            json.put("cdn_ip", new JSONArray(statistics.cdnAddressList));
        } catch (Throwable e) {
            Logger2.error(e);
            try {
                json.put("error_msg", truncateErrorMsg(e.toString()));
            } catch (JSONException e1) {
                Logger2.print(e1);
            }
        }
        return json;
    }

    /**
     * 构造UA
     *
     * @param module 模块名
     * @param tag    附加在UA末尾的标识
     */
    public static String buildUserAgent(String module, String tag) {
        StringBuilder uaBuilder = new StringBuilder();
        // module must not be null. For example, module "photo" and tag "f1" give "PHOTO/<app
        // version>/<device model>/<OS version>/f1".
        uaBuilder.append(module.toUpperCase());
        uaBuilder.append("/").append(DeviceInfo.getAppVersion(PuffManager.getContext()));
        uaBuilder.append("/").append(DeviceInfo.getDeviceModel());
        uaBuilder.append("/").append(DeviceInfo.getOsVersion());
        uaBuilder.append("/").append(tag);
        return uaBuilder.toString();
    }

    private static String truncateErrorMsg(String msg) {
        // The limit is 5120 characters: a 6000-character message keeps its first 5120, and null
        // passes through unchanged.
        int maxLen = 1024 * 5;
        if (msg != null && msg.length() > maxLen) {
            msg = msg.substring(0, maxLen);
        }
        return msg;
    }

    /**
     * 利用反射强制设置okhttp是否忽略hubble的超时设置
     *
     * @param ignore 设置是否忽略hubble的超时设置
     * @return 是否设置成功
     */
    public static boolean setIgnoreHubbleTimeout(OkHttpClient okHttpClient, boolean ignore) {
        if (okHttpClient == null) {
            return false;
        }
        boolean result = false;
        try {
            // getDeclaredField throws when the OkHttpClient class in use declares no such field.
            // That failure, like any other, prints a stack trace and returns false.
            Field ignoreHubbleTimeout = OkHttpClient.class.getDeclaredField("ignoreHubbleTimeout");
            ignoreHubbleTimeout.setAccessible(true);
            ignoreHubbleTimeout.setBoolean(okHttpClient, ignore);
            // true is returned only after setBoolean succeeds.
            result = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }
}
