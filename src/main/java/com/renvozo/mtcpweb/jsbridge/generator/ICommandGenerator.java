package com.renvozo.mtcpweb.jsbridge.generator;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvozo.mtcpweb.jsbridge.OnJsExecuteListener;
import com.renvozo.mtcpweb.jsbridge.command.JavascriptCommand;
import com.renvozo.webview.core.CommonWebView;

/** Makes the command that a page's URL names; null when the URL is none of its commands. */
public interface ICommandGenerator {

    @Nullable
    JavascriptCommand generateCommand(@NonNull Activity activity, @NonNull Fragment fragment,
                                      @NonNull CommonWebView webView, @NonNull Uri uri,
                                      @NonNull OnJsExecuteListener listener);
}
