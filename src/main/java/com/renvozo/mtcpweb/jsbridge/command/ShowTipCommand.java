/*
 * Forwards a text tip from the page to the host: handleWork requests the parameters and passes the
 * model's value to the listener's onShotToast.
 */
package com.renvozo.mtcpweb.jsbridge.command;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.renvozo.mtcpweb.jsbridge.OnJsExecuteListener;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTScript;
import com.renvozo.webview.utils.UnProguard;

public class ShowTipCommand extends JavascriptCommand {

    private final Context mContext;
    private final OnJsExecuteListener mListener;

    public ShowTipCommand(@NonNull Activity activity, @NonNull CommonWebView commonWebView, @NonNull Uri uri,
                          @NonNull OnJsExecuteListener listener) {
        super(activity, commonWebView, uri);
        mListener = listener;
        mContext = activity;
    }

    @Override
    public void handleWork() {
        requestParams(new MTScript.MTScriptParamsCallback<Model>(Model.class) {
            @Override
            protected void onReceiveValue(Model model) {
                String value = model.value;
                // The value is passed on unchecked, so null or empty text reaches the listener as
                // well.
                mListener.onShotToast(value);
            }
        });
    }

    /**
     * Parameter shape for the tip. Only value is read here; type is not used.
     */
    public static class Model implements UnProguard {
        public String type;
        public String value;
    }
}
