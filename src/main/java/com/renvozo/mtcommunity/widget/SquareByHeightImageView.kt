package com.renvozo.mtcommunity.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class SquareByHeightImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both width and height follow the height constraint, so the view stays square.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec)
    }
}
