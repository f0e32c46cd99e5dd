/*
 * Stacks two full-size ImageViews in a FrameLayout, a GIF view and a cover view. The cover is
 * added second, so it draws on top of the GIF view.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

class GifImageLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val gifImageView: ImageView
    val coverImageView: ImageView

    init {
        gifImageView = ImageView(context)
        coverImageView = ImageView(context)

        addView(gifImageView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        addView(coverImageView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    }
}
