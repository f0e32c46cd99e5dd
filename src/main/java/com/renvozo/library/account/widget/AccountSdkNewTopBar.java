/*
 * Lays out a horizontal bar of three children built in code: a square back icon, a title that
 * fills the remaining width and a right-hand text that reads the login-help label. The right text
 * stays hidden until a click listener is given to it, and every child takes the bar's height
 * dimension.
 */
package com.renvozo.library.account.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.library.account.R;

/**
 * The account screens' top bar: a back button on the left, a title and a text action on the
 * right.
 */
public class AccountSdkNewTopBar extends LinearLayout {

    private final ImageView backView;
    private final TextView titleView;
    private final TextView rightTitleView;

    public AccountSdkNewTopBar(Context context) {
        this(context, null);
    }

    public AccountSdkNewTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // This one dimension sets both the back icon's square size and the height of each child.
        int height = getResources().getDimensionPixelSize(R.dimen.accountsdk_top_bar_height);
        backView = new ImageView(context);
        backView.setId(R.id.accountsdk_topbar_back);
        backView.setImageResource(R.drawable.accountsdk_mtrl_back_sel);
        backView.setScaleType(ImageView.ScaleType.CENTER);
        addView(backView, new LayoutParams(height, height));
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, new LayoutParams(0, height, 1f));
        rightTitleView = new TextView(context);
        rightTitleView.setId(R.id.accountsdk_topbar_right_title);
        rightTitleView.setGravity(Gravity.CENTER);
        rightTitleView.setText(R.string.accountsdk_login_help);
        rightTitleView.setVisibility(GONE);
        addView(rightTitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, height));
    }

    /**
     * Back taps do nothing until a listener is set here; the bar has no default back action of its
     * own.
     */
    public void setOnBackClickListener(View.OnClickListener listener) {
        backView.setOnClickListener(listener);
    }

    /** Shows the right-hand action and calls listener when it is tapped. */
    public void setOnRightTitleClickListener(View.OnClickListener listener) {
        // A null listener hides the action again, so passing null removes both the tap handling
        // and the text from the bar.
        rightTitleView.setVisibility(listener == null ? GONE : VISIBLE);
        rightTitleView.setOnClickListener(listener);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
