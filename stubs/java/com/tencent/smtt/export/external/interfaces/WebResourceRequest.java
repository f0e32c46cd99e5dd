// Stand-in for the Tencent X5 SDK class of this name: wraps the platform request.
package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

import java.util.Map;

public class WebResourceRequest {
    private final android.webkit.WebResourceRequest request;

    public WebResourceRequest(android.webkit.WebResourceRequest request) {
        this.request = request;
    }

    public Uri getUrl() {
        return request == null ? null : request.getUrl();
    }

    public boolean isForMainFrame() {
        return request != null && request.isForMainFrame();
    }

    public String getMethod() {
        return request == null ? null : request.getMethod();
    }

    public Map<String, String> getRequestHeaders() {
        return request == null ? null : request.getRequestHeaders();
    }
}
