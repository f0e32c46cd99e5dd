/*
 * Requests ad settings with a POST to a fixed path, tagging each request with a fresh UUID join
 * id. It validates the URL, and every outcome ends in exactly one callback. A 200 response without
 * error_code is saved through SettingsManager.saveCache before handleResponse; all other cases
 * call handleException. Each path also reports the elapsed time and a status code through
 * AdReporter.
 */
package app.settings;

import android.text.TextUtils;

import ads.analytics.AdReporter;

import app.net.download.JsonResponseHandler;

import com.renvozo.business.ads.core.agent.OkHttpClientTask;
import com.renvozo.business.ads.core.utils.UrlSchemeUtils;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.grace.http.impl.HttpResponseHandler;

import logging.Logger2;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 调用接口进行结果请求
 *
 */

public class SettingsTask extends OkHttpClientTask<String> {
    private static final boolean DEBUG3 = Logger2.DEBUG;

    /**
     * 每次执行 setting 请求时都生成新的adjoinid
     */
    private String adJoinId;

    //获取广告配置接口
    public SettingsTask() {
        // Fixes the HTTP method and the endpoint path; the parameters are added in fillParams.
        super("POST", "/lua/advertv4/getsetting.json");
    }

    /**
     * 填充请求参数
     */
    @Override
    protected void fillParams(Map<String, String> params) {
        // A new UUID is generated on each fill and kept in the field, so failure reports use the
        // same id that was sent.
        adJoinId = UUID.randomUUID().toString();
        params.put("ad_join_id", adJoinId);
        if (DEBUG3) {
            Logger2.debug("SettingsTask", params.toString());
        }
    }

    @Override
    protected void performRequest(final String method, String url, final HttpResponseHandler callback) {
        if (DEBUG3) {
            Logger2.info("SettingsTask", "requestAsync url:" + url);
        }
        // Captured before validation so every report, including the invalid-URL one, measures from
        // this point.
        final long startTime = System.currentTimeMillis();
        // An invalid URL never reaches the network: the callback gets an exception with a null
        // request, and the failure is reported with code 11005.
        if (!UrlSchemeUtils.isValidUrl(url)) {
            if (callback != null) {
                callback.handleException(null, new Exception("Url validation failed! url = [" + url + "]"));
            }
            /* SETTING统计性能上报 */
            AdReporter.reportSetting2(startTime, 11005, adJoinId);
            return;
        }
        super.performRequest(method, url, new JsonResponseHandler() {
            @Override
            public void onException(HttpRequest2 request, Exception e) {
                if (DEBUG3) {
                    Logger2.debug("SettingsTask", "API settings response error : " + e.getMessage());
                }
                if (callback != null) {
                    callback.handleException(null, e);
                }
                AdReporter.reportSetting2(startTime, 11005, adJoinId);
            }

            @Override
            public void onResponse(int statusCode,
                                   Map<String, List<String>> responseHeaders,
                                   JSONObject responseJson) {

                // Only a 200 body without error_code is saved and passed to handleResponse; other
                // responses are not saved and reach the callback through handleException.
                if (statusCode == 200) {
                    // A 200 body carrying error_code is treated as a failure and nothing is saved.
                    if (responseJson.has("error_code")) {
                        int errorCode = responseJson.optInt("error_code");
                        if (callback != null) {
                            callback.handleException(null, new Exception("API settings error_code : " + errorCode));
                        }
                    } else {
                        // 保存settings数据到preference
                        saveSettingsResponse(responseJson.toString());
                        if (DEBUG3) {
                            Logger2.debug("SettingsTask", "API settings 保存完setting信息，回调handleResponse， callback : " + callback);
                        }
                        // The callback runs only after saving, so SettingsManager clears its
                        // in-flight flag after the cache has been updated; a null response is
                        // passed.
                        if (callback != null) {
                            callback.handleResponse(null);
                        }
                    }
                } else {
                    if (DEBUG3) {
                        Logger2.debug("SettingsTask", "API settings response failed : " + statusCode);
                    }
                    if (callback != null) {
                        callback.handleException(null, new Exception("API settings response failed : " + statusCode));
                    }
                }
                /* setting统计性能上报 */
                String adJoinId = "";
                // This local variable shadows the field and takes the id from the response body;
                // org.json's optString gives an empty string when the key is absent.
                if (responseJson != null) {
                    adJoinId = responseJson.optString("ad_join_id");
                }
                // Code 10000 is reported for every response that reaches onResponse, including
                // non-200 statuses and bodies with error_code.
                AdReporter.reportSetting2(startTime, 10000, adJoinId);
            }

        });

    }

    /**
     * 将 setting 接口返回结果保存到缓存
     */
    protected void saveSettingsResponse(String response) {
        if (DEBUG3) {
            Logger2.debug("SettingsTask", "getSettings response : " + response);
        }

        // An empty body is not passed to saveCache, so nothing is persisted for it.
        if (TextUtils.isEmpty(response)) {
            return;
        }
        if (DEBUG3) {
            Logger2.debug("SettingsTask", "doResponse, settingsBean is not null, save it to cache.");
        }

        SettingsManager.saveCache(response);
    }
}
