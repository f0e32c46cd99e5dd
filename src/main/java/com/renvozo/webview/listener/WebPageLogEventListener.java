package com.renvozo.webview.listener;

import android.content.Context;

import java.util.HashMap;

/**
 * Receives the statistics events of a web page.
 */
public interface WebPageLogEventListener {
    void onWebPageLogEvent(Context context, String url, HashMap<String, String> params, String eventId);
}
