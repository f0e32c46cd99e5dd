package com.renvozo.library.account.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The top bar of the account web pages and pickers: back, close, title and right-hand actions. Unlike
 * the Material bar it is built on, a click listener set on it goes to the back and right buttons.
 */
public class AccountSdkTopBar extends AccountSdkMDTopBarView {

    public AccountSdkTopBar(Context context) {
        this(context, null);
    }

    public AccountSdkTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sends taps on the back and right buttons to listener. */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        leftView.setOnClickListener(listener);
        rightView.setOnClickListener(listener);
    }

    public void setOnBackClickListener(View.OnClickListener listener) {
        leftView.setOnClickListener(listener);
    }

    public void setOnClickLeftSubListener(View.OnClickListener listener) {
        leftSubView.setOnClickListener(listener);
    }

    public void setOnClickRighTitleListener(View.OnClickListener listener) {
        rightTitleView.setOnClickListener(listener);
    }

    /** Drops the listeners, so the bar no longer holds its screen. */
    public void release() {
        leftView.setOnClickListener(null);
        leftSubView.setOnClickListener(null);
        rightView.setOnClickListener(null);
        rightTitleView.setOnClickListener(null);
    }
}
