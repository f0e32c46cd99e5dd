/*
 * Stacks a 20sp title above a subtitle in a vertical layout built in code; the subtitle stays
 * hidden until setSubTitle gets non-empty text, and null or empty text hides it again.
 */
package com.renvozo.library.account.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A screen's second title with a subtitle under it.
 */
public class AccountSdkSecondTitleLayout extends LinearLayout {

    private final TextView titleView;
    private final TextView subTitleView;

    public AccountSdkSecondTitleLayout(Context context) {
        this(context, null);
    }

    public AccountSdkSecondTitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        // A plain number is read as scaled pixels, so the title follows the user's font size
        // setting.
        titleView.setTextSize(20);
        addView(titleView);
        subTitleView = new TextView(context);
        subTitleView.setVisibility(GONE);
        addView(subTitleView);
    }

    public void setSecondTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setSubTitle(CharSequence subTitle) {
        subTitleView.setText(subTitle);
        subTitleView.setVisibility(subTitle == null || subTitle.length() == 0 ? GONE : VISIBLE);
    }
}
