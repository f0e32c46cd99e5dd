/*
 * Builds a fixed horizontal row of five children in code, left to right: a back icon, a text
 * action that starts as the cancel label, the title, a right icon and a right text action. The
 * title takes all the width the others leave, every child is as tall as the bar's height
 * dimension, and both icons are square. Only the back icon and the title show at first; the show,
 * hide and updateTitle methods toggle the others, and the listener setters wire taps to them.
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
 * The Material-style top bar of the account web pages and pickers: back (or close), title and right-hand actions.
 */
public class AccountSdkMDTopBarView extends LinearLayout {

    /**
     * Each child gets an id so that a listener shared by several children can tell which one was
     * tapped by comparing the view's id, as happens when setOnLeftClickListener gives one listener
     * to both left views.
     */
    public static final int LEFT_ID = R.id.accountsdk_topbar_left;
    public static final int LEFT_SUB_ID = R.id.accountsdk_topbar_left_sub;
    public static final int RIGHT_ID = R.id.accountsdk_topbar_right;
    public static final int RIGHT_TITLE_ID = R.id.accountsdk_topbar_right_title;
    /** Whether a tap on the right-hand text does anything. */
    public static boolean RIGHT_TITLE_ENABLED = true;

    /**
     * Package-visible so that the subclass in this package can set its own listeners on these
     * children.
     */
    final ImageView leftView;
    final TextView leftSubView;
    final TextView titleView;
    final ImageView rightView;
    final TextView rightTitleView;

    public AccountSdkMDTopBarView(Context context) {
        this(context, null);
    }

    public AccountSdkMDTopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int height = getResources().getDimensionPixelSize(R.dimen.accountsdk_top_bar_height);
        leftView = new ImageView(context);
        leftView.setId(LEFT_ID);
        leftView.setImageResource(R.drawable.accountsdk_mtrl_back_sel);
        leftView.setScaleType(ImageView.ScaleType.CENTER);
        addView(leftView, new LayoutParams(height, height));
        leftSubView = new TextView(context);
        leftSubView.setId(LEFT_SUB_ID);
        leftSubView.setGravity(Gravity.CENTER);
        leftSubView.setText(R.string.accountsdk_cancel);
        leftSubView.setVisibility(GONE);
        addView(leftSubView, new LayoutParams(LayoutParams.WRAP_CONTENT, height));
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        // Zero width with weight 1 lets the title fill whatever the fixed-size icons and
        // wrap-content texts leave, so it stays between them.
        addView(titleView, new LayoutParams(0, height, 1f));
        rightView = new ImageView(context);
        rightView.setId(RIGHT_ID);
        rightView.setVisibility(GONE);
        addView(rightView, new LayoutParams(height, height));
        rightTitleView = new TextView(context);
        rightTitleView.setId(RIGHT_TITLE_ID);
        rightTitleView.setGravity(Gravity.CENTER);
        rightTitleView.setVisibility(GONE);
        addView(rightTitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, height));
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /** Sets the title and the texts of the left and right actions; an empty text hides that action. */
    public void updateTitle(String title, String leftText, String rightText) {
        titleView.setText(title);
        leftSubView.setText(leftText);
        // For example, updateTitle("Bind", "", "Skip") hides the left text and shows "Skip" on the
        // right.
        leftSubView.setVisibility(leftText == null || leftText.isEmpty() ? GONE : VISIBLE);
        rightTitleView.setText(rightText);
        rightTitleView.setVisibility(rightText == null || rightText.isEmpty() ? GONE : VISIBLE);
    }

    public void showBackButton() {
        leftView.setVisibility(VISIBLE);
    }

    public void hideBackButton() {
        leftView.setVisibility(GONE);
    }

    /**
     * The close action is the left text view, so a later updateTitle with an empty left text hides
     * it again.
     */
    public void showCloseButton() {
        leftSubView.setVisibility(VISIBLE);
    }

    public void hideCloseButton() {
        leftSubView.setVisibility(GONE);
    }

    public void setOnLeftClickListener(View.OnClickListener listener) {
        leftView.setOnClickListener(listener);
        leftSubView.setOnClickListener(listener);
    }

    public void setOnRightClickListener(View.OnClickListener listener) {
        rightView.setOnClickListener(listener);
    }

    public void setOnRightTitleClickListener(View.OnClickListener listener) {
        rightTitleView.setOnClickListener(listener);
    }
}
