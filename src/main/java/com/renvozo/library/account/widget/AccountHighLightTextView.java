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
    }

    public void resetTextColor() {
        setTextColor(defaultTextColor);
    }

    public AccountHighLightTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        final TypedArray ta = context.obtainStyledAttributes(attrs, BACKGROUND_ATTRS);
        // A zero resource id means no background attribute was given, so the inherited default
        // background is removed.
        if (ta.getResourceId(0, 0) == 0) {
            setBackground(null);
        }
        ta.recycle();
        AccountSdkFacade.getAccountInfo();
        // Read after the XML text color has been applied, so resetTextColor() brings that color
        // back. With the one-argument constructor this stays 0, a fully transparent color.
        defaultTextColor = getTextColors().getDefaultColor();
    }
}
