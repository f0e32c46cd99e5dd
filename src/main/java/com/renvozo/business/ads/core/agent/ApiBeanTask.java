/*
 * Base for API calls whose response body is JSON mapped to a bean class. It wraps the parent's
 * OkHttp request with its own string handler and parses the body with GsonUtils into
 * getBeanClass(). It then reports either onApiSuccess with the bean or onApiFailed with an error
 * code. Subclasses supply the bean class and the two result hooks, and through HttpBaseTask the
 * form parameters.
 */
package com.renvozo.business.ads.core.agent;

import com.google.gson.JsonParseException;
import com.renvozo.business.ads.analytics.common.MtbAnalyticConstants;
import com.renvozo.business.ads.core.bean.ApiBaseBean;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.grace.http.impl.HttpResponseHandler;

import app.net.download.StringResponseHandler;

import utils.GsonUtils;
import logging.Logger2;

import java.util.List;
import java.util.Map;

public abstract class ApiBeanTask<T extends ApiBaseBean> extends OkHttpClientTask<T> {

    private long requestStartTime;

    protected ApiBeanTask(String method, String url) {
        super(method, url);
    }

    protected abstract void onApiSuccess(T apiBaseBean);

    protected abstract Class<T> getBeanClass();

    protected abstract void onApiFailed(int errorCode, Exception e);

    @Override
    protected void performRequest(String method, String url, HttpResponseHandler callback) {
        if (DEBUG2) {
            Logger2.debug("HttpClientTask", "requestAsyncInternal() called with: method = [" + method + "], url = [" + url + "], callback = [" + callback + "]");
        }

        requestStartTime = System.currentTimeMillis();
        // The callback passed in is not used: responses always go through this handler, so results
        // arrive only through onApiSuccess and onApiFailed.
        super.performRequest(method, url, new StringResponseHandler() {
            @Override
            public void onResponse(int code, Map<String, List<String>> headers, String response) {
                Logger2.info("sync_load请求返回");
                if (DEBUG2) {
                    Logger2.debug("HttpClientTask", "requestAsyncInternal onResponse");
                }
                ApiBaseBean r = null;
                try {
                    // Parse errors are swallowed here and r stays null, which sends the result to
                    // the failure branch below.
                    r = GsonUtils.fromJson(response, getBeanClass());
                } catch (Exception e) {
                    if (DEBUG2) {
                        Logger2.debug("HttpClientTask", "requestAsyncInternal onResponse Exception = " + e.toString());
                    }
                }
                if (r != null) {
                    onApiSuccess((T) r);
                } else {
                    // Both an unparseable body and one that parses to null are reported with code
                    // -200 and a JsonParseException.
                    onApiFailed(-200, new JsonParseException("json parase exception, result is null!"));
                }
            }

            @Override
            public void onException(HttpRequest2 request, Exception e) {
                if (DEBUG2) {
                    Logger2.debug("HttpClientTask", "requestAsyncInternal [onException] e = " + e);
                }
                // Transport errors are turned into an error code by
                // MtbAnalyticConstants.ErrorCodes.toErrorCode, and the original exception is
                // passed along.
                onApiFailed(MtbAnalyticConstants.ErrorCodes.toErrorCode(e), e);
            }
        });
    }
}
