/*
 * A TextView subclass whose XML constructor also calls AccountSdkFacade.getAccountInfo after the
 * standard attribute setup; the one-argument constructor adds nothing to TextView.
 */
package com.renvozo.library.account.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

import account.eventbus.AccountSdkFacade;

public class AccountCustomSubTitleTextView extends TextView {

    public AccountCustomSubTitleTextView(Context context) {
        super(context);
    }

    public AccountCustomSubTitleTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        AccountSdkFacade.getAccountInfo();
    }
}
