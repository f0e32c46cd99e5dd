/*
 * Reports analytics events to the statistics endpoint under the AccountSdkFacade.getClientSecret()
 * prefix. Each report method queues a Runnable on ThreadUtils, and the Runnable builds a fresh
 * request. It attaches the access token header when one exists and fills the base parameters plus
 * category, action and label. It then adds an optional value and a source_from marker for
 * half-screen scenes, logs through logEventDebug, signs the request and sends it with no response
 * handler. The methods differ only in how value is supplied: absent, a plain string, or a map
 * flattened into one string.
 */
package account.api;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.grace.http.HttpRequest2;

import java.util.HashMap;
import java.util.Map;

import utils.ThreadUtils;
import account.eventbus.AccountSdkFacade;
import api.AccountApi;

/**
 * 数据统计接口
 */
public class StatisticsReporter {

    private static String statisticsPath = "/statistics/event.json";

    /**
     * The log line is only built when debugging is on. A key missing from params is appended as
     * the text null, as value always is for reportEvent.
     */
    private static void logEventDebug(HashMap<String, String> params) {
        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            StringBuilder logInfo = new StringBuilder();
            logInfo.append("category:").append(params.get("category")).append(",");
            logInfo.append("cation:").append(params.get("action")).append(",");
            logInfo.append("label:").append(params.get("label")).append(",");
            logInfo.append("value:").append(params.get("value")).append(",");
            logInfo.append("source_from:").append(params.get("source_from"));
            Log.i("MTAccountStatistic", logInfo.toString());
        }
    }

    /**
     * 统计事件
     */
    public static void reportEvent(@Nullable final SceneType sceneType, final String category, final String action, final String label) {
        // The try covers only the hand-off to ThreadUtils.execute. An exception raised inside
        // run() on another thread would not reach it.
        try {
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    HttpRequest2 r = new HttpRequest2();
                    String access_token = AccountSdkFacade.getAccessToken();
                    // Events are still sent when no user is signed in. Only the header is left
                    // off, and the same missing token is still passed to signRequest.
                    if (!TextUtils.isEmpty(access_token)) {
                        r.addHeader("Access-Token", access_token);
                    }

                    String url = AccountSdkFacade.getClientSecret() + statisticsPath;
                    r.url(url);
                    HashMap<String, String> params = AccountApi.buildBaseParams(AccountSdkFacade.getLoginClientId());
                    params.put("category", category);
                    params.put("action", action);
                    params.put("label", label);

                    // A null sceneType, like any scene other than HALF_SCREEN, leaves source_from
                    // unset.
                    if (sceneType == SceneType.HALF_SCREEN) {
                        params.put("source_from", "mta_native_pop_ups");
                    }
                    logEventDebug(params);

                    AccountApi.signRequest(r, false, access_token, params, false);

                    // A null handler means the response and any error are ignored.
                    AccountApi.getClient().execute(r, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 统计事件
     */
    public static void reportEventWithValue(@Nullable final SceneType sceneType, final String category, final String action, final String label, @Nullable final String value) {
        try {
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    HttpRequest2 r = new HttpRequest2();
                    String access_token = AccountSdkFacade.getAccessToken();
                    if (!TextUtils.isEmpty(access_token)) {
                        r.addHeader("Access-Token", access_token);
                    }

                    String url = AccountSdkFacade.getClientSecret() + statisticsPath;
                    r.url(url);
                    HashMap<String, String> params = AccountApi.buildBaseParams(AccountSdkFacade.getLoginClientId());
                    params.put("category", category);
                    params.put("action", action);
                    params.put("label", label);
                    // A null or empty value leaves the key out rather than sending an empty
                    // string.
                    if (!TextUtils.isEmpty(value)) {
                        params.put("value", value);
                    }
                    if (sceneType == SceneType.HALF_SCREEN) {
                        params.put("source_from", "mta_native_pop_ups");
                    }
                    logEventDebug(params);
                    AccountApi.signRequest(r, false, access_token, params, false);

                    AccountApi.getClient().execute(r, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 统计事件,value为键值对参数
     */
    public static void reportEventWithMap(@Nullable final SceneType sceneType, final String category, final String action, final String label, @Nullable final Map<String, String> value) {
        try {
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    HttpRequest2 r = new HttpRequest2();
                    String access_token = AccountSdkFacade.getAccessToken();
                    if (!TextUtils.isEmpty(access_token)) {
                        r.addHeader("Access-Token", access_token);
                    }

                    String url = AccountSdkFacade.getClientSecret() + statisticsPath;
                    r.url(url);

                    HashMap<String, String> params = AccountApi.buildBaseParams(AccountSdkFacade.getLoginClientId());
                    params.put("category", category);
                    params.put("action", action);
                    params.put("label", label);
                    // Entries whose value is null or the literal string null are dropped, and the
                    // rest are joined as key=value with &. For example, {a=1, b=null, c=x} gives
                    // a=1&c=x, in the map's iteration order.
                    if (value != null && !value.isEmpty()) {
                        StringBuilder tempString = new StringBuilder();
                        for (Map.Entry<String, String> entry : value.entrySet()) {
                            if (entry.getValue() != null && !"null".equals(entry.getValue())) {
                                tempString.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
                            }
                        }
                        // Strips the trailing separator. If every entry was dropped, the buffer
                        // stays empty and value is still sent as an empty string, whereas a null
                        // or empty map omits the key.
                        if (tempString.length() > 0 && tempString.toString().endsWith("&")) {
                            tempString.deleteCharAt(tempString.length() - 1);
                        }
                        params.put("value", tempString.toString());
                    }
                    if (sceneType == SceneType.HALF_SCREEN) {
                        params.put("source_from", "mta_native_pop_ups");
                    }

                    logEventDebug(params);

                    AccountApi.signRequest(r, false, access_token, params, false);

                    AccountApi.getClient().execute(r, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Where a camera hands the statistics events it reports (CameraStatistics passes them to its
     * statistics platform).
     */
    public interface Callback {
        void onReportMap(String eventName, Map<String, String> params);

        void onReportValue(String eventName, String key, String value);
    }
}
