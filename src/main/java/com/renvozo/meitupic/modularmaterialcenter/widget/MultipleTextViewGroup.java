/*
 * Builds a horizontal row of small TextViews from a list of strings, one per entry and in list
 * order. Each call to setTextViews clears the row and rebuilds it, and both constructors force
 * horizontal orientation.
 */
package com.renvozo.meitupic.modularmaterialcenter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A row of small label texts, one TextView per label.
 */
public class MultipleTextViewGroup extends LinearLayout {

    public MultipleTextViewGroup(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public MultipleTextViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTextViews(List<String> texts) {
        // Old labels are removed before the null check, so passing null leaves an empty row rather
        // than stale labels.
        removeAllViews();
        if (texts == null) {
            return;
        }
        // 6dp converted to pixels for the screen density, e.g. 18px at density 3.
        int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        for (String text : texts) {
            TextView textView = new TextView(getContext());
            textView.setText(text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            // The gap is right padding on every label, including the last one.
            textView.setPadding(0, 0, gap, 0);
            addView(textView);
        }
    }
}
