/*
 * Turns a raw HTTP response into typed success or failure callbacks. onResponse checks the status
 * code and body, parses the body into a ResponseBean envelope, and sends business errors (non-zero
 * ret) to handleResponseFailure, with extra steps for token expiry and a help-page code. Otherwise
 * it passes the envelope to processResponseData. That method decodes the data field against the
 * type argument captured from the subclass: as a string, through a custom JsonDeserializer, as a
 * list via handleResponseList, or as a single object via handleResponseSuccess. Both onResponse
 * and onException first unregister any auto-cancel URL that BaseApi set.
 */
package com.renvozo.mtcommunity.common.network.api.impl;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.renvozo.common.AppConfigDialog;
import com.renvozo.framework.R;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import crash.CrashReporter;
import json.JsonUtils;
import app.net.download.StringResponseHandler;
import app.util4.HomeNavigator;
import app.util4.RequestRegistry;
import app.community.WebLauncher2;

public abstract class BaseResponseCallback<T> extends StringResponseHandler {

    /**
     * Only an exact 200 counts as success; any other code, including other 2xx codes, is reported
     * as a network failure.
     */
    private static final int HTTP_RESPONSE_CODE_SUCCESS_ = 200;

    /**
     * A data field equal to this empty object is reported as a success with a null result instead
     * of being decoded.
     */
    private static final JsonElement EMPTY_RESULT = new JsonParser().parse("{}").getAsJsonObject();

    protected final String TAG = getClass().getSimpleName();

    // 缓存的 key
    private String cacheKey = null;
    // 缓存的 userid
    private long cacheUid = 0;
    // 自动取消的 request 的 url
    private String autoCancelUrl = null;

    /**
     * When set, data is decoded with a Gson built around this deserializer for the captured type,
     * and the list handling is bypassed.
     */
    private JsonDeserializer jsonDeserializer;
    /**
     * Last envelope passed to handleResponseFailure or the three-argument handleResponseSuccess;
     * each new response overwrites it.
     */
    private ResponseBean mResponseBean;
    /**
     * Stays null when the runtime class's superclass carries no type argument, for instance a raw
     * anonymous subclass; data is then delivered as a string.
     */
    private Type type;

    public BaseResponseCallback() {
        this(null, null);
    }

    /**
     * useCache is ignored; this behaves exactly like the no-argument constructor.
     */
    public BaseResponseCallback(boolean useCache) {
        this(null, null);
    }

    public BaseResponseCallback(JsonDeserializer jsonDeserializer, String cacheKey) {
        this.jsonDeserializer = jsonDeserializer;
        // The first type argument of the runtime class's direct superclass is taken; for new
        // BaseResponseCallback<User>() {} that is User.
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            this.type = ((ParameterizedType) type).getActualTypeArguments()[0];
        }

        this.cacheKey = cacheKey;
    }

    /**
     * 子类可以通过配置此参数，选择在处理返回结果时，是否需要错误处理
     */
    protected boolean isNeedErrorHandling() {
        // Returning false lets envelopes with a non-zero ret go on to data decoding instead of
        // failing.
        return true;
    }

    /**
     * 子类可以通过配置此参数，选择在处理返回结果时，使用哪一个 gson 实例解析
     */
    protected boolean isNeedGsonSerializer() {
        // Also governs parsing of the envelope itself in onResponse, not only the data field.
        return false;
    }

    /**
     * Called once per element in the list loops, so the choice is re-evaluated for every item.
     */
    private Gson getGson() {
        return isNeedGsonSerializer() ? JsonUtils.createGson() : JsonUtils.getGson();
    }

    /**
     * 处理返回的内容
     *
     */
    @SuppressWarnings("unchecked")
    private void processResponseData(ResponseBean json) {
        JsonElement data = json.getData();
        if (null != type) {
            /**** String 简单类型处理 ***/
            if (type.equals(String.class)) {
                // JsonElement.toString gives JSON text, so a string value keeps its quotes, e.g.
                // "abc" rather than abc.
                T resultData = data == null ? null : (T) data.toString();
                handleResponseSuccess(json, resultData, false);
            } else {
                /**** 注册的Json Adapter ***/
                if (jsonDeserializer != null) {
                    // The deserializer's result goes straight to handleResponseSuccess, and null
                    // data yields a null result from Gson; this is the path PagerResponseCallback
                    // relies on.
                    Gson gson = new GsonBuilder().registerTypeAdapter(type, jsonDeserializer).create();
                    handleResponseSuccess(json, (T) gson.fromJson(json.getData(), type), false);
                } else {
                    if (data != null && !data.equals(EMPTY_RESULT)) {
                        List<T> result = null;

                        // A top-level array is decoded element by element and delivered only
                        // through handleResponseList, so handleResponseSuccess is not called and
                        // mResponseBean is not updated.
                        if (data.isJsonArray()) {
                            JsonArray jsonArray = data.getAsJsonArray();
                            result = new ArrayList<>();
                            for (int i = 0; i < jsonArray.size(); i++) {
                                T obj = getGson().fromJson(jsonArray.get(i), type);
                                result.add(obj);
                            }
                            handleResponseList(result, false);
                        } else {
                            // Only this object branch is caught here; a decoding error in the
                            // array branch above propagates to the catch in onResponse.
                            try {
                                // An object with an items key is treated as a list:
                                // {"items":[a,b],"next":x} yields a two-element list and the other
                                // keys are dropped.
                                if (data.getAsJsonObject().has("items")) {
                                    JsonArray jsonArray = data.getAsJsonObject().get("items").getAsJsonArray();
                                    result = new ArrayList<>();
                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        T t = getGson().fromJson(jsonArray.get(i), type);
                                        result.add(t);
                                    }
                                    handleResponseList(result, false);
                                } else {
                                    T t = getGson().fromJson(data, type);
                                    handleResponseSuccess(json, t, false);
                                }
                            } catch (Exception e) {
                                // A decode failure is reported as a non-network failure that
                                // carries the exception message.
                                CrashReporter.report(e);
                                ResponseBean errorObject = new ResponseBean();
                                errorObject.setError(e.getMessage());
                                handleResponseFailure(errorObject);
                            }
                        }
                    } else {
                        handleResponseSuccess(json, null, false);
                    }
                }
            }
        } else {
            // 无泛型类型时按字符串返回
            T resultData = data == null ? null : (T) data.toString();
            handleResponseSuccess(json, resultData, false);
        }

    }

    /**
     * Does nothing unless BaseApi set an auto-cancel URL; both onResponse and onException call it
     * first, so the registry entry is cleared on either outcome.
     */
    private void removeRequest() {
        if (TextUtils.isEmpty(autoCancelUrl)) {
            return;
        }

        RequestRegistry.unregister(autoCancelUrl);
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public long getCacheUid() {
        return cacheUid;
    }

    public ResponseBean getResponseBean() {
        return mResponseBean;
    }

    public Type getType() {
        return type;
    }

    /**
     * The base version only records the reason so that getResponseBean can return it.
     */
    public void handleResponseFailure(ResponseBean reason) {
        mResponseBean = reason;
    }

    @SuppressWarnings("unused")
    public void handleResponseList(List<T> responses, boolean hasCache) {
    }

    @SuppressWarnings("unused")
    public void handleResponseSuccess(ResponseBean response, T result, boolean hasCache) {
        // Stores the envelope, then forwards to the two-argument overload, which
        // PagerResponseCallback overrides.
        mResponseBean = response;
        handleResponseSuccess(result, hasCache);
    }

    @SuppressWarnings("unused")
    public void handleResponseSuccess(T result, boolean hasCache) {
        saveCache(result, hasCache);
    }

    private void saveCache(T result, boolean hasCache) {
    }

    public boolean isUseCache() {
        // Only the presence of a non-empty cacheKey is checked.
        return !TextUtils.isEmpty(cacheKey);
    }

    @Override
    public void onException(HttpRequest2 request, Exception e) {
        removeRequest();

        // Transport exceptions are marked as network errors with the exception message, but no
        // user-facing msg is set, unlike the status-code and empty-body cases.
        ResponseBean errorObject = new ResponseBean();
        errorObject.setNetworkError(true);
        errorObject.setError(e.getMessage());
        handleResponseFailure(errorObject);
    }

    @Override
    public void onResponse(int respCode, Map<String, List<String>> headers, String respBody) {
        removeRequest();
        // 网络层直接回调处理
        if (HTTP_RESPONSE_CODE_SUCCESS_ != respCode) {
            // For example, a 500 yields the error "Http Response Code is : 500" together with the
            // localized network-error message.
            ResponseBean errorObject = new ResponseBean();
            errorObject.setNetworkError(true);
            errorObject.setMsg(BaseApplication.getApplication().getString(R.string.feedback_error_network));
            errorObject.setError("Http Response Code is : " + String.valueOf(respCode));
            handleResponseFailure(errorObject);
            return;
        }

        // A null or empty body after a 200 is also treated as a network failure.
        if (TextUtils.isEmpty(respBody)) {
            ResponseBean errorObject = new ResponseBean();
            errorObject.setNetworkError(true);
            errorObject.setMsg(BaseApplication.getApplication().getString(R.string.feedback_error_network));
            errorObject.setError("Http Response Body is null");
            handleResponseFailure(errorObject);
            return;
        }

        // 包装类
        ResponseBean responseBean = null;
        try {
            responseBean = (ResponseBean) getGson().fromJson(respBody, ResponseBean.class);
        } catch (Exception e) {
            // Envelope parse errors are not flagged as network errors.
            ResponseBean errorObject = new ResponseBean();
            errorObject.setError(e.getMessage());
            handleResponseFailure(errorObject);
            return;
        }

        // 包装类异常
        if (null == responseBean) {
            // Gson returns null for input such as a whitespace-only body or a literal null, which
            // lands here.
            ResponseBean errorObject = new ResponseBean();
            errorObject.setNetworkError(true);
            handleResponseFailure(errorObject);
            return;
        }

        // 包装类没异常，但有业务错误
        if (isNeedErrorHandling() && 0L != responseBean.getRet()) {
            // Token expiry or code 3040032 reports the failure first, then calls
            // HomeNavigator.scheduleHome with the server message.
            if (responseBean.isTokenExpired() || 3040032L == responseBean.getError_code()) {
                handleResponseFailure(responseBean);

                HomeNavigator.scheduleHome(responseBean.getMsg());
            } else {
                if (3040030L == responseBean.getError_code()) {
                    // The message is cleared before handleResponseFailure sees it, and the help
                    // page opens only after the failure callback returns.
                    responseBean.setMsg("");// 改由WebLauncher2.openHelpPage来处理
                }

                handleResponseFailure(responseBean);
            }

            // Checked apart from the branch above, so a token-expired envelope with code 3040030
            // keeps its message and still opens the help page.
            if (3040030L == responseBean.getError_code()) {
                WebLauncher2.openHelpPage();
            }

            return;
        }

        // 包装类通过，解析 json， respData 解析异常的 catch
        if (AppConfigDialog.configOverrideEnabled) {
            processResponseData(responseBean);
        } else {
            try {
                processResponseData(responseBean);
            } catch (Exception e) {
                ResponseBean errorObject = new ResponseBean();
                errorObject.setError(e.getMessage());
                handleResponseFailure(errorObject);
            }
        }
    }

    /**
     * BaseApi sets this before submission, and removeRequest uses it to unregister the request.
     */
    public void setAutoCancelUrl(String autoCancelUrl) {
        this.autoCancelUrl = autoCancelUrl;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public void setCacheUid(long cacheUid) {
        this.cacheUid = cacheUid;
    }


}
