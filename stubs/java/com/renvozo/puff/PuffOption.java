// Stand-in for the upload SDK's per-upload options (outside SDK, no registry serves it): extra
// values, form fields and headers, mime type, user agent and a hook run when the upload is ready.
package com.renvozo.puff;

import java.util.HashMap;
import java.util.Map;

public class PuffOption {
    public interface ReadyHandler {
        void onReady();
    }

    public String mimeType;
    public ReadyHandler readyHandler;
    private String userAgent;
    private boolean keepSuffix;
    private final Map<String, Object> extras = new HashMap<>();
    private final Map<String, String> extraFields = new HashMap<>();
    private final Map<String, String> extraHeaders = new HashMap<>();

    public PuffOption copy() {
        PuffOption option = new PuffOption();
        option.mimeType = mimeType;
        option.readyHandler = readyHandler;
        option.userAgent = userAgent;
        option.keepSuffix = keepSuffix;
        option.extras.putAll(extras);
        option.extraFields.putAll(extraFields);
        option.extraHeaders.putAll(extraHeaders);
        return option;
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public boolean containsExtra(String key) {
        return extras.containsKey(key);
    }

    public Map<String, String> getExtraFields() {
        return extraFields;
    }

    public Map<String, String> getExtraHeaders() {
        return extraHeaders;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        extraHeaders.put("User-Agent", userAgent);
    }

    public boolean isKeepSuffix() {
        return keepSuffix;
    }

    public void setKeepSuffix(boolean keepSuffix) {
        this.keepSuffix = keepSuffix;
    }
}
