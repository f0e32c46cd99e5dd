package com.renvozo.webview.listener;

/**
 * Receives how long a web page took to load.
 */
public interface WebPageTimeEventListener {
    void onWebPageTimeEvent(String url, long costMillis);
}
