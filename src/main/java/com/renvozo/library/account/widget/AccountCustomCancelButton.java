/*
 * A plain button whose XML constructor turns off the font padding and calls
 * AccountSdkFacade.getAccountInfo; the one-argument constructor adds nothing to Button.
 */
package com.renvozo.library.account.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import account.eventbus.AccountSdkFacade;

public class AccountCustomCancelButton extends Button {

    public AccountCustomCancelButton(Context context) {
        super(context);
    }

    public AccountCustomCancelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIncludeFontPadding(false);
        AccountSdkFacade.getAccountInfo();
    }
}
