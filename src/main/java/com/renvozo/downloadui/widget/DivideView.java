/*
 * A light-gray, full-width divider line, set up entirely in its constructor.
 */
package com.renvozo.downloadui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/** A thin line between two download rows. */
public class DivideView extends View {
    public DivideView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        // The height is the screen density truncated to an int, but at least 1: density 2.75 gives
        // 2 px, and 0.75 gives 1 px.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, (int) context.getResources().getDisplayMetrics().density)));
    }
}
