/*
 * Turns a bridge URL from the page into one of three UI commands chosen by its host, e.g. a URL
 * whose host is showTip gives a ShowTipCommand with the listener; any other host, or none, gives
 * null.
 */
package com.renvozo.mtcpweb.jsbridge.generator;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvozo.mtcpweb.jsbridge.OnJsExecuteListener;
import com.renvozo.mtcpweb.jsbridge.command.JavascriptCommand;
import com.renvozo.mtcpweb.jsbridge.command.ShowAlertCommand;
import com.renvozo.mtcpweb.jsbridge.command.ShowTipCommand;
import com.renvozo.mtcpweb.jsbridge.command.UserFreeCommand;
import com.renvozo.webview.core.CommonWebView;

/** The page-UI commands: showAlert, showTip, userFree (leave the page). */
public class MTECCommandGenerator implements ICommandGenerator {

    @Nullable
    @Override
    public JavascriptCommand generateCommand(@NonNull Activity activity, @NonNull Fragment fragment,
                                             @NonNull CommonWebView webView, @NonNull Uri uri,
                                             @NonNull OnJsExecuteListener listener) {
        // The host carries the command name and is matched case-sensitively; getHost() is null
        // when the URI has no authority part, and a switch on a null String would throw, hence the
        // check.
        String host = uri.getHost();
        if (host == null) {
            return null;
        }
        switch (host) {
            case "showAlert":
                return new ShowAlertCommand(activity, webView, uri);
            case "showTip":
                return new ShowTipCommand(activity, webView, uri, listener);
            case "userFree":
                return new UserFreeCommand(activity, webView, uri, listener);
            default:
                return null;
        }
    }
}
