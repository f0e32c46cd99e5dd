/*
 * Plain SeekBar whose two-argument constructor applies the platform's standard seek bar style
 * attribute.
 */
package com.renvozo.library.uxkit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class MTSeekBar extends SeekBar {

    public MTSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public MTSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
