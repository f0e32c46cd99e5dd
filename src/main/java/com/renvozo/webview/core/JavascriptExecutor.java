package com.renvozo.webview.core;

import org.json.JSONArray;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs scripts in the page and hands their values to the callbacks, a string value without its
 * JSON quotes; after clear() no pending callback is called.
 */
class JavascriptExecutor {
    private final Set<JavascriptCallback> mPending = new HashSet<>();

    void execute(CommonWebView webView, String script, final JavascriptCallback callback) {
        synchronized (mPending) {
            mPending.add(callback);
        }
        webView.evaluateJavascript(script, value -> {
            synchronized (mPending) {
                if (!mPending.remove(callback)) {
                    return;
                }
            }
            callback.onReceiveValue(unquote(value));
        });
    }

    void clear() {
        synchronized (mPending) {
            mPending.clear();
        }
    }

    static String unquote(String value) {
        if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            try {
                return new JSONArray("[" + value + "]").getString(0);
            } catch (Exception ignore) {
            }
        }
        return value;
    }
}
