package com.renvozo.webview.listener;

import java.util.Map;

/**
 * Adds request headers to each page load; isSafeUrl tells whether the URL is of a safe domain.
 */
public interface OnWebHeaderRegister {
    void register(Map<String, String> headers, boolean isSafeUrl);
}
