/*
 * Builds a wrap-content popup whose content view is a single centered white TextView, exposed
 * through getPrimaryTextView so callers set its text and place the window.
 */
package com.renvozo.library.uxkit.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Small bubble over a seek bar's thumb that shows one line of text (the bar's value).
 */
public class BubblePopupWindow extends PopupWindow {

    private final TextView primaryTextView;

    public BubblePopupWindow(Context context) {
        super(new TextView(context), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        primaryTextView = (TextView) getContentView();
        primaryTextView.setGravity(Gravity.CENTER);
        primaryTextView.setTextColor(Color.WHITE);
        setBackgroundDrawable(new ColorDrawable(0xCC000000));
        // The popup takes no touch events, so touches go to the window beneath it.
        setTouchable(false);
    }

    public TextView getPrimaryTextView() {
        return primaryTextView;
    }
}
