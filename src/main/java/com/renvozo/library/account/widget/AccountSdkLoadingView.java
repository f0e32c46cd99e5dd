package com.renvozo.library.account.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinner an account web page shows while it loads: start() shows it, stop() hides it.
 */
public class AccountSdkLoadingView extends ProgressBar {

    public AccountSdkLoadingView(Context context) {
        super(context);
    }

    public AccountSdkLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        setVisibility(VISIBLE);
    }

    public void stop() {
        setVisibility(GONE);
    }
}
