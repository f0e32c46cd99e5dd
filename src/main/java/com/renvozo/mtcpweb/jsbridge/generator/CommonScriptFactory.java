package com.renvozo.mtcpweb.jsbridge.generator;

import com.renvozo.webview.mtscript.MTJavaScriptFactory;

import java.util.Map;

/** Scripts that the web component loads into its pages. */
public class CommonScriptFactory {

    /** The page event that tells it the user's state (login) changed. */
    public static final String EVENT_UPDATE = "MTJsUpdate";

    /**
     * The answer under handlerCode whose data holds the params; their values are script literals
     * ("1", "'text'", "true"). Null params answer with no data.
     */
    public static String createPostMessageScript(String handlerCode, Map<String, String> params) {
        if (params == null) {
            return MTJavaScriptFactory.createJsPostString(handlerCode, (String) null);
        }
        StringBuilder data = new StringBuilder("{");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (data.length() > 1) {
                data.append(',');
            }
            data.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return MTJavaScriptFactory.createJsPostString(handlerCode, data.append('}').toString());
    }

    /** Dispatches the page event eventName. */
    public static String createDispatchEventScript(String eventName) {
        return "javascript:window.MTJs && MTJs.dispatchEvent('" + eventName + "');";
    }

    public static String createUpdateDispatchScript() {
        return createDispatchEventScript(EVENT_UPDATE);
    }
}
