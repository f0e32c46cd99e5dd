package com.renvozo.mtcommunity.widget.player

import android.annotation.TargetApi
import android.graphics.Outline
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewOutlineProvider

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class RoundOutlineProvider(private val radius: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // Rounds corners by radius in pixels over a rect from 0,0 to the view's width and height.
        // Needs API 21.
        outline.setRoundRect(Rect(0, 0, view.width, view.height), radius)
    }
}
