/*
 * Turns backAction and closeAction command URLs into commands that receive the fragment's
 * listener, through which they register the page's back or close event. Any other host gives null,
 * so AggregateCommandGenerator moves on to the next generator.
 */
package com.renvozo.mtcpweb.jsbridge.generator;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvozo.mtcpweb.jsbridge.OnJsExecuteListener;
import com.renvozo.mtcpweb.jsbridge.command.JavascriptCommand;
import com.renvozo.mtcpweb.jsbridge.command.action.BackActionCommand;
import com.renvozo.mtcpweb.jsbridge.command.action.CloseActionCommand;
import com.renvozo.webview.core.CommonWebView;

/** The commands that register the page's own back and close handlers: backAction, closeAction. */
public class ActionCommandGenerator implements ICommandGenerator {

    @Nullable
    @Override
    public JavascriptCommand generateCommand(@NonNull Activity activity, @NonNull Fragment fragment,
                                             @NonNull CommonWebView webView, @NonNull Uri uri,
                                             @NonNull OnJsExecuteListener listener) {
        String host = uri.getHost();
        // The host must match exactly, case included; a null host matches neither and gives null.
        if ("backAction".equals(host)) {
            return new BackActionCommand(activity, webView, uri, listener);
        }
        if ("closeAction".equals(host)) {
            return new CloseActionCommand(activity, webView, uri, listener);
        }
        return null;
    }
}
