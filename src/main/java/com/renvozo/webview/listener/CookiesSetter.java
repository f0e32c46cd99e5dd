package com.renvozo.webview.listener;

import java.util.Map;

/**
 * Gives the cookies of a URL (kept for callers of the deprecated CommonWebView.setCookiesGenerator).
 */
public interface CookiesSetter {
    Map<String, String> getCookies(String url);
}
