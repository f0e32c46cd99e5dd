/*
 * Turns a count link into an analytics event. execute reads the event name and copies every other
 * link parameter, except the handler, into a string map. It reports both through EventReporter,
 * and a link with no event name is refused.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import java.util.HashMap;
import java.util.Map;

import app.script2.ScriptBase;

/**
 * Count link of the short scheme (host "count_appsflyer"): reports the event the link names ("event"), with the link's other
 * parameters, through the app's analytics wrapper.
 */
public class MTXXCountAppsFlyerScript extends ScriptBase {

    public MTXXCountAppsFlyerScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getMTXXCountAppsFlyerScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new MTXXCountAppsFlyerScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        String event = getParam("event");
        if (TextUtils.isEmpty(event)) {
            return false;
        }
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, Object> all = getParamMap();
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            // The event name and the handler code are kept out of the reported parameters, and
            // each other value goes through String.valueOf, so a null value arrives as "null". For
            // example, event=share&handler=3&from=home reports "share" with {from=home}.
            if (!"event".equals(entry.getKey()) && !"handler".equals(entry.getKey())) {
                params.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // When the link held only event and handler, the map is empty and null is reported in
        // place of an empty map.
        EventReporter.onEvent(event, params.isEmpty() ? null : params);
        return true;
    }

    @Override
    public boolean canHandle() {
        return false;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }
}
