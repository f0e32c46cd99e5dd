/*
 * String response handler for APIs that return JSON whose data field holds an encrypted payload.
 * onResponse decrypts it with CryptoUtils and passes the plain text to onSuccess. Network errors,
 * parse or decrypt errors and empty results all end in onFailure2.
 */
package com.renvozo.business.ads.core.agent;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.net.download.StringResponseHandler;

import com.renvozo.grace.http.HttpRequest2;

import common.CryptoUtils;
import logging.Logger2;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 返回加密的callback类
 */
public abstract class EncryptResponseCallback extends StringResponseHandler {

    private static final boolean DEBUG = Logger2.DEBUG;

    public abstract void onSuccess(int code, String data);

    public abstract void onFailure2(Exception e, String response);

    /**
     * Exceptions, including checked ones, are rethrown unchecked through sneakyThrow, so the catch
     * in onResponse can hand them to onFailure2.
     */
    @Nullable
    private String parseResponse(String rawString) {
        try {
            JSONObject response = new JSONObject(rawString);
            String encrypted = response.getString("data");
            if (encrypted == null) {
                onException(null, new RuntimeException("no data field in getAppFilter API"));
                return null;
            }
            return CryptoUtils.decrypt(encrypted);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Relies on generic erasure: the cast to T is unchecked, so t is thrown as it is without being
     * wrapped, and the declared return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    @Override
    public void onException(HttpRequest2 request, Exception e) {
        if (DEBUG) {
            Logger2.error("EncryptResponseCallback", e.toString());
        }
        // Network failures have no body, so onFailure2 receives an empty string as the response.
        onFailure2(e, "");
    }

    @Override
    public void onResponse(final int code, Map<String, List<String>> headers, final String result) {
        try {
            String data = parseResponse(result);
            // An empty decrypted payload is reported through onFailure2.
            if (TextUtils.isEmpty(data)) {
                onFailure2(new RuntimeException("empty data in getAppFilter API"), result);
                return;
            }
            onSuccess(code, data);
        } catch (Exception e) {
            Logger2.printStackTrace(e);
            onFailure2(e, result);
        }
    }
}
