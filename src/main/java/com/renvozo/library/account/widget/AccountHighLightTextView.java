package com.renvozo.library.account.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import account.eventbus.AccountSdkFacade;

public class AccountHighLightTextView extends AccountSdkClickableTextView {

    private static final int[] BACKGROUND_ATTRS = new int[]{android.R.attr.background};

    private int defaultTextColor;

    public AccountHighLightTextView(Context context) {
        super(context);
        defaultTextColor = getTextColors().getDefaultColor();
    }

    public void resetTextColor() {
        setTextColor(defaultTextColor);
    }

    public AccountHighLightTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        final TypedArray ta = context.obtainStyledAttributes(attrs, BACKGROUND_ATTRS);
        // When no background attribute was given, the inherited default background is removed.
        if (!ta.hasValue(0)) {
            setBackground(null);
        }
        ta.recycle();
        AccountSdkFacade.getAccountInfo();
        // Read after the XML text color has been applied, so resetTextColor() brings that color
        // back.
        defaultTextColor = getTextColors().getDefaultColor();
    }
}
