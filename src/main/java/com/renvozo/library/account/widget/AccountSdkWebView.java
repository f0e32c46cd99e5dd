/*
 * Adds nothing to the shared web view it extends; its two constructors pass the context and layout
 * attributes straight through.
 */
package com.renvozo.library.account.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.renvozo.webview.core.CommonWebView;

/**
 * The web view of the account web pages.
 */
public class AccountSdkWebView extends CommonWebView {

    public AccountSdkWebView(Context context) {
        super(context);
    }

    public AccountSdkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
