/*
 * An image view that derives the missing dimension from an aspect ratio. When the height spec size
 * is 0, the height follows the width; when the width spec size is 0, the width follows the height.
 * For the height case, the ratio comes from setImageWidth/setImageHeight when both are set, and
 * otherwise from the drawable's intrinsic size. Those values are cleared on detach. Any exception
 * during the calculation, such as division by a zero intrinsic size, falls back to normal
 * ImageView measuring.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

class ScaleImageView : ImageView {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        imageWidth = 0
        imageHeight = 0
    }

    private var imageWidth = 0
    private var imageHeight = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        try {
            val drawable = this.drawable
            if (drawable == null) {
                // With no drawable the view measures as 0x0, whatever the specs say.
                setMeasuredDimension(0, 0)
            } else {
                val mWidth = View.MeasureSpec.getSize(widthMeasureSpec)
                val mHeight = View.MeasureSpec.getSize(heightMeasureSpec)

                when {
                    mHeight == 0 && mWidth == 0 -> setMeasuredDimension(mWidth, mHeight)
                    mHeight == 0 -> {
                        //set height
                        if (imageWidth != 0 && imageHeight != 0) {
                            // Integer math: a width of 300 with an image of 1080x1920 gives 300 *
                            // 1920 / 1080 = 533.
                            setMeasuredDimension(mWidth, mWidth * imageHeight / imageWidth);
                        } else {
                            setMeasuredDimension(mWidth, mWidth * drawable.intrinsicHeight / drawable.intrinsicWidth)
                        }
                    }
                    // The width-from-height case uses only the drawable's intrinsic size; it
                    // ignores the values from setImageWidth/setImageHeight.
                    mWidth == 0 -> setMeasuredDimension(mHeight * drawable.intrinsicWidth / drawable.intrinsicHeight, mHeight)
                    else -> setMeasuredDimension(mWidth, mHeight)
                }
            }

        } catch (e: Exception) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }

    }

    /**
     * Both setters must be given a non-zero value for the override ratio to apply. The value is
     * read only on the next measure pass, since neither setter requests a layout.
     */
    fun setImageHeight(mImageHeight: Int) {
        this.imageHeight = mImageHeight
    }

    fun setImageWidth(mImageWidth: Int) {
        this.imageWidth = mImageWidth
    }
}
