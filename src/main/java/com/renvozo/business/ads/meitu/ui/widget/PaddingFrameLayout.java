package com.renvozo.business.ads.meitu.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/** The frame that holds an ad's elements; the adjustment keeps its padding once its size is known. */
public class PaddingFrameLayout extends FrameLayout {
    private final Rect adPadding = new Rect();

    public PaddingFrameLayout(Context context) {
        super(context);
    }

    /** Takes the padding the frame has now as the ad's padding. */
    public void updatePadding() {
        adPadding.set(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    /** Lays the children out again inside the ad's padding. */
    public void applyPadding() {
        setPadding(adPadding.left, adPadding.top, adPadding.right, adPadding.bottom);
        requestLayout();
    }

    public void addOnPreDrawListener(ViewTreeObserver.OnPreDrawListener listener) {
        getViewTreeObserver().addOnPreDrawListener(listener);
    }

    public void addOnScrollChangedListener(ViewTreeObserver.OnScrollChangedListener listener) {
        getViewTreeObserver().addOnScrollChangedListener(listener);
    }
}
