package com.renvozo.webview.mtscript;

import java.util.HashMap;

/**
 * A request that a page asks the app to send for it.
 */
public class NetworkConfig {
    public boolean isMeituProxy;
    public String requestURL;
    public HashMap<String, String> requestParams;
    /** In milliseconds; 0 for the default. */
    public int timeout;
}
