package com.renvozo.webview.mtscript;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the web container that the app gives once: extra values for the page's init event
 * (script literals by name) and the folder of the local H5 modules.
 */
public class WebH5Config {
    private final Map<String, String> jsInitExtraParams = new HashMap<>();
    private String webH5DirPath;

    public void setJsInitExtraParams(Map<String, String> params) {
        jsInitExtraParams.clear();
        if (params != null) {
            jsInitExtraParams.putAll(params);
        }
    }

    public Map<String, String> getJsInitExtraParams() {
        return jsInitExtraParams;
    }

    public void setWebH5DirPath(String path) {
        webH5DirPath = path;
    }

    public String getWebH5DirPath() {
        return webH5DirPath;
    }
}
