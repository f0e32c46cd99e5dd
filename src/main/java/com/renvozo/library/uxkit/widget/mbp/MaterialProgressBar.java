package com.renvozo.library.uxkit.widget.mbp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The kit's progress bar: a horizontal ProgressBar for download progress, whose indeterminate
 * mode runs {@link IndeterminateHorizontalProgressDrawable}.
 */
public class MaterialProgressBar extends ProgressBar {

    public MaterialProgressBar(Context context) {
        this(context, null);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminateDrawable(new IndeterminateHorizontalProgressDrawable(context));
    }
}
