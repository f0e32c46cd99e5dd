/*
 * Asks the host for the user's current location and posts the result back to the page. handleWork
 * only calls SDKCaller.callLocationScheme. The answer comes back to handleEvent as a
 * LocationResultEvent, which is turned into a post-message script for this command's handler code.
 */
package com.renvozo.mtcpweb.jsbridge.command.common;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.renvozo.mtcpweb.jsbridge.command.JavascriptCommand;
import com.renvozo.mtcpweb.jsbridge.generator.CommonScriptFactory;
import com.renvozo.mtcpweb.manager.SDKCaller;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

import java.util.HashMap;

/**
 * 更新用户的当前位置
 */
public class LocationCommand extends JavascriptCommand {

    public LocationCommand(@NonNull Activity activity, @NonNull CommonWebView commonWebView, @NonNull Uri uri) {
        super(activity, commonWebView, uri);
    }

    @Override
    public void handleWork() {
        SDKCaller.callLocationScheme(mActivity);
    }

    @Override
    public void handleEvent(@NonNull Object event) {
        // Other event types are ignored. Values are sent as strings: success true, longitude 116.4
        // and latitude 39.9 become "true", "116.4" and "39.9".
        if (event instanceof LocationResultEvent) {
            LocationResultEvent resultEvent = (LocationResultEvent) event;
            HashMap<String, String> map = new HashMap<>();
            map.put("success", String.valueOf(resultEvent.success));
            map.put("longitude", resultEvent.longitude + "");
            map.put("latitude", resultEvent.latitude + "");
            load(CommonScriptFactory.createPostMessageScript(getHandlerCode(), map));
        }
    }

    /**
     * Event carrying one location result; the constructor sets all three fields.
     */
    public static class LocationResultEvent implements UnProguard {
        public boolean success;
        public double longitude;
        public double latitude;

        public LocationResultEvent(boolean success, double longitude, double latitude) {
            this.success = success;
            this.longitude = longitude;
            this.latitude = latitude;
        }
    }
}
