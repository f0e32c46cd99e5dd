package com.renvozo.album2.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The album's photo grid: a GridView that scrolls header and footer views with its rows (the
 * served in.srain.cube grid does the work).
 */
public class GridViewWithHeaderAndFooter extends in.srain.cube.views.GridViewWithHeaderAndFooter {

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
