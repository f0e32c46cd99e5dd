/*
 * Reads the parameters that a JS API call carries in a URI and hands them to a callback as JSON
 * text or as a Gson-parsed model. Each parse method first stores the URI in a field that every
 * helper reads, then branches. When the query has a non-empty handler parameter, it runs a
 * getParams script with that handler in the web view and passes the script's result on
 * asynchronously. Otherwise it turns the query parameters into a map, serializes it with
 * GsonHelper and calls back at once, with null when there are none.
 */
package app.webview;

import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.core.JavascriptCallback;
import com.renvozo.webview.utils.GsonHelper;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.Logger2;

/**
 * 用于WebView中交互传递参数时, 解析JSApi参数的工具类
 */
public class WebViewParamParser {
    /**
     * Set by each parse call and read by the query helpers; a later parse call replaces it.
     */
    private Uri uri;
    private CommonWebView webView;

    public WebViewParamParser(CommonWebView webview) {
        this.webView = webview;
    }

    /**
     * 将url中的#转换为其他字符, 防止被截断
     */
    private String escapeHash(String queryValue) {
        // '#' is swapped for a placeholder before Uri.parse so it is not read as the start of a
        // fragment and the query is not cut there; a literal placeholder already in the URI also
        // comes back as '#'.
        return queryValue.replaceAll("#", "@_@");
    }

    /**
     * 将url中的转换过来的字符重新转回为#
     */
    private String unescapeHash(String queryValue) {
        return queryValue.replaceAll("@_@", "#");
    }

    private String getHandler() {
        String handlerValue = getQueryParam("handler");
        if (TextUtils.isEmpty(handlerValue)) {
            handlerValue = "0";
        }
        return handlerValue;
    }

    /**
     * Re-parses the whole URI on each call and returns null for a missing or empty value, so
     * callers cannot tell those two cases apart.
     */
    private String getQueryParam(String key) {
        if (uri != null) {
            String param = escapeHash(uri.toString());
            Uri parsedUri = Uri.parse(param);

            String value = parsedUri.getQueryParameter(key);

            if (!TextUtils.isEmpty(value)) {
                return unescapeHash(value);
            }
        }
        return null;
    }

    /**
     * Each value is tried as a JSON object, then as a JSON array, then kept as plain text:
     * a={"x":1} maps a to a map holding x=1, b=[1,2] maps b to the strings "1" and "2", c=hi maps
     * c to "hi", and an empty value is stored as null. A repeated name keeps only its first value.
     */
    private HashMap<String, Object> getParamMap() {
        if (uri != null) {
            String paramString = escapeHash(uri.toString());
            Uri parsedUri = Uri.parse(paramString);
            Set<String> paramNames = parsedUri.getQueryParameterNames();

            if (paramNames != null && paramNames.size() > 0) {
                HashMap<String, Object> map = new HashMap<>(paramNames.size());

                for (String param : paramNames) {
                    String value = getQueryParam(param);

                    if (!TextUtils.isEmpty(value)) {
                        // try jsonObject
                        try {
                            JSONObject fuck = new JSONObject(value);

                            HashMap<String, Object> objectMap = new HashMap<>();

                            // Only top-level keys are copied; nested objects or arrays stay as
                            // org.json values inside the map.
                            for (Iterator<String> it = fuck.keys(); it.hasNext(); ) {
                                String key = String.valueOf(it.next());
                                objectMap.put(key, fuck.get(key));
                            }

                            map.put(param, objectMap);
                            Logger2.debug("MTWebViewParseUtil", "getParamMap, is jsonObject");
                        } catch (Exception e) {
                            // try jsonArray
                            try {
                                JSONArray fuckArray = new JSONArray(value);

                                List<String> array = new ArrayList<>(fuckArray.length());

                                // getString turns each element into text, so numbers in the array
                                // end up as strings.
                                for (int i = 0; i < fuckArray.length(); i++) {
                                    array.add(fuckArray.getString(i));
                                }

                                map.put(param, array);
                                Logger2.debug("MTWebViewParseUtil", "getParamMap, is jsonArray");
                            } catch (Exception ee) {
                                // it is just a normal String
                                map.put(param, value);
                                Logger2.debug("MTWebViewParseUtil", "getParamMap, is normal string");
                            }
                        }
                    } else {
                        map.put(param, value);
                    }
                }
                return map;
            }
        }
        return null;
    }

    private String buildGetParamsScript() {
        return "MTJs.getParams(" + getHandler() + ")";
    }

    private boolean hasHandler() {
        String handlerValue = getQueryParam("handler");
        return !TextUtils.isEmpty(handlerValue);
    }

    private static void invokeCallback(JsonCallback callback, String result) {
        callback.handleJson(result);
    }

    /**
     * 从URL中解析获得参数, 并且转换成对应的Model
     *
     * @param uri      带有参数的URL
     * @param callback 参数解析完后的回调监听
     */
    public <T extends UnProguard> void parseWithModel(Uri uri, final ModelCallback<T> callback) {
        // The field must be set before hasHandler and the other helpers run, since they all read
        // it. With a handler but no web view, the callback is never invoked.
        this.uri = uri;

        if (callback != null) {
            if (hasHandler()) {
                if (webView != null) {
                    // The script is built now from the current URI; the raw result arrives later
                    // and goes straight to the callback.
                    webView.executeJavascript(buildGetParamsScript(), new JavascriptCallback() {
                        @Override
                        public void onReceiveValue(String result) {
                            callback.parseJsonToModel(result);
                        }
                    });
                }
            } else {
                HashMap<String, Object> map = getParamMap();
                String json = null;
                if (map != null) {
                    json = GsonHelper.getInstance().toJson(map);
                }
                // Called even when json is null, leaving that case to parseJsonToModel.
                callback.parseJsonToModel(json);
            }
        }
    }

    /**
     * 从URL中解析获得参数, 并以JSON字符串回调
     *
     * @param uri      带有参数的URL
     * @param callback 参数解析完后的回调监听
     */
    public <T extends UnProguard> void parseWithCallback(Uri uri, final JsonCallback callback) {
        // Same flow as parseWithModel, but the callback receives JSON text through handleJson.
        this.uri = uri;

        if (callback != null) {
            if (hasHandler()) {
                if (webView != null) {
                    webView.executeJavascript(buildGetParamsScript(), (JavascriptCallback) result -> {
                        invokeCallback(callback, result);
                    });
                }
            } else {
                HashMap<String, Object> map = getParamMap();
                String json = null;
                if (map != null) {
                    json = GsonHelper.getInstance().toJson(map);
                }
                callback.handleJson(json);
            }
        }
    }

    /**
     * 解析参数得到Map类型的参数回调监听
     */
    public static abstract class JsonCallback {
        /**
         * Both delivery paths go through here, so the JSON, which may be null, is logged before
         * the subclass sees it.
         */
        protected void handleJson(String json) {
            Logger2.debug("MTWebViewParseUtil", "Auto parse json:" + json);
            onJsonParsed(json);
        }

        public abstract void onJsonParsed(String json);
    }

    /**
     * 解析参数得到Model类型的参数回调监听
     *
     * @param <T> 参数对应的Model对象
     */
    public static abstract class ModelCallback<T extends UnProguard> {
        private Class<T> modelClass;

        public ModelCallback(Class<T> modelClass) {
            this.modelClass = modelClass;
            checkModelClass();
        }

        /**
         * Only in debug builds, a no-arg instance is created to prove the model class can be built
         * by reflection; failure throws IllegalArgumentException out of the constructor.
         */
        protected void checkModelClass() {
            if (Utils.isDebug() && modelClass != null) {
                try {
                    modelClass.newInstance();
                } catch (Exception e) {
                    throw new IllegalArgumentException(
                            "代码错误:当前的参数模型class, 对外不可见! 请修改class的可见性 eg:[public static class Model implements UnProguard]");
                }
            }
        }

        public abstract void onModelParsed(T model);

        /**
         * When Gson gives no model, a fresh no-arg instance is used instead; if that also fails,
         * the stack trace is printed and onModelParsed is not called.
         */
        protected void parseJsonToModel(String json) {
            Logger2.debug("MTWebViewParseUtil", "Auto parse json:" + json);
            T model = GsonHelper.fromJsonNoException(json, modelClass);

            if (model == null) {
                Logger2.error("MTWebViewParseUtil", "Auto parse json to model failed, use the default model instance.");
                try {
                    // creaet default mode
                    model = modelClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (model != null) {
                onModelParsed(model);
            }
        }
    }
}
