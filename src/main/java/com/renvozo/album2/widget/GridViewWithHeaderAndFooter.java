package com.renvozo.album2.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The album's photo grid: a GridView that scrolls header and footer views with its rows (the
 * served in.srain.cube grid does the work). Before the grid is laid out it has no row height (0):
 * the served grid would measure a row at the column count it has not worked out yet (-1), which
 * with a header row reads header -1.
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

    @Override
    public int getRowHeight() {
        return getNumColumns() == AUTO_FIT ? 0 : super.getRowHeight();
    }
}
