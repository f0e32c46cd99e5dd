/*
 * An app-compatible text view whose XML constructor turns off the font padding and calls
 * AccountSdkFacade.getAccountInfo; the one-argument constructor keeps the default padding.
 */
package com.renvozo.library.account.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import account.eventbus.AccountSdkFacade;

public class AccountCustomTitleTextView extends AppCompatTextView {

    public AccountCustomTitleTextView(Context context) {
        super(context);
    }

    public AccountCustomTitleTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setIncludeFontPadding(false);
        AccountSdkFacade.getAccountInfo();
    }
}
