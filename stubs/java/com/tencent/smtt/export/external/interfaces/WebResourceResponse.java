// Stand-in for the Tencent X5 SDK class of this name: wraps the platform response.
package com.tencent.smtt.export.external.interfaces;

public class WebResourceResponse {
    private final android.webkit.WebResourceResponse response;

    public WebResourceResponse(android.webkit.WebResourceResponse response) {
        this.response = response;
    }

    public int getStatusCode() {
        return response == null ? 0 : response.getStatusCode();
    }

    public String getReasonPhrase() {
        return response == null ? null : response.getReasonPhrase();
    }
}
