package com.renvozo.mtcommunity.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class SquareByHeightImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The specs are swapped: width follows the height constraint, and height follows the
        // width.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
    }
}
