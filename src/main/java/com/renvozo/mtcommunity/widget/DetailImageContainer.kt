/*
 * Adds nothing to FrameLayout: both constructors just pass context, attributes and default style
 * on to the superclass.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class DetailImageContainer : FrameLayout {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}
}
