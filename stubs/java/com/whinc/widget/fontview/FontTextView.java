/*
 * Stand-in for the FontView library's FontTextView (com.whinc.widget.fontview, not served): a text
 * view; the album's layouts give it no custom font, so it draws in the theme's font.
 */
package com.whinc.widget.fontview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FontTextView extends AppCompatTextView {

    public FontTextView(Context context) {
        super(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
