/*
 * A TextView subclass whose XML constructor also calls AccountSdkFacade.getAccountInfo once
 * TextView has applied its attributes; the one-argument constructor adds nothing.
 */
package com.renvozo.library.account.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

import account.eventbus.AccountSdkFacade;

public class AccountNoticeTitleTextView extends TextView {

    public AccountNoticeTitleTextView(Context context) {
        super(context);
    }

    public AccountNoticeTitleTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        AccountSdkFacade.getAccountInfo();
    }
}
