/*
 * Shows a two-item menu (flip, save as sticker) in a PopupWindow beside a rectangle given by the
 * caller, placed relative to the anchor. The menu view is inflated once and reused, and each
 * showAtRect call dismisses any earlier window and wraps the view in a new one. A tap on either
 * item calls the listener and then dismisses the window, and any touch-down intercepted by a
 * BeautyVelnedorConstraintLayout anchor also dismisses it.
 */
package com.renvozo.meitupic.modularembellish

import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.core.widget.PopupWindowCompat
import com.renvozo.view.BeautyVelnedorConstraintLayout
import display.DensityUtils

/**
 * popupWindow显示和相关回调的帮助类
 * 主要提供一个弹窗,位置由调用方确定
 */
class PopupMenuHelper(private val anchor: ViewGroup, private val menuClickListener: MenuClickListener) {
    var popupWindow: PopupWindow? = null
        private set
    private val menuMarin: Int by lazy {
        DensityUtils.dpToPxInt(6f)
    }
    private val contentView: View by lazy {
        val menuView = LayoutInflater.from(anchor.context).inflate(R.layout.meitu_cutout_popup_menu, anchor, false)
        menuView.findViewById<View>(R.id.tv_flip).setOnClickListener {
            menuClickListener.onFlip()
            popupWindow?.dismiss()
        }
        menuView.findViewById<View>(R.id.tv_save_as_sticker).setOnClickListener {
            menuClickListener.onSaveAsSticker()
            popupWindow?.dismiss()
        }
        menuView
    }

    private var menuWidth = 0
    private var menuHeight = 0

    init {
        (anchor as? BeautyVelnedorConstraintLayout)?.apply {
            setInterceptTouchListener {
                if (it?.action?.and(MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    popupWindow?.dismiss()
                }
            }
        }
    }

    fun showAtRect(rect: Rect) {
        // Measures while either size is still zero, bounding both dimensions by the anchor's
        // width; later calls reuse the cached size.
        if (0 == menuHeight * menuWidth) {
            //第一次显示要计算宽高
            val spec = View.MeasureSpec.makeMeasureSpec(anchor.width, View.MeasureSpec.AT_MOST)
            contentView.measure(spec, spec)
            menuWidth = contentView.measuredWidth
            menuHeight = contentView.measuredHeight
        }

        //计算显示的X偏移量
        val offsetX = if (rect.left < menuWidth + menuMarin) {
            rect.right + menuMarin
        } else {
            rect.left - menuWidth - menuMarin
        }
        popupWindow?.dismiss()
        val window = PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false)
        popupWindow = window
        window.isOutsideTouchable = false
        window.setBackgroundDrawable(ColorDrawable(0x00000000))
        // Drop-down placement starts at the anchor's bottom, so subtracting anchor.height puts the
        // menu's top at the rectangle's vertical center in anchor coordinates.
        PopupWindowCompat.showAsDropDown(window, anchor, offsetX, rect.centerY() - anchor.height, Gravity.NO_GRAVITY)
    }

    interface MenuClickListener {
        fun onFlip()
        fun onSaveAsSticker()
    }
}
