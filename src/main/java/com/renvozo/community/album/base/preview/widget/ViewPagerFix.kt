/*
 * Passes the three ViewPager touch entry points through unchanged, but when one throws
 * IllegalArgumentException it prints the stack trace and returns false, so the event counts as
 * unhandled.
 */
package com.renvozo.community.album.base.preview.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager that swallows IllegalArgumentException thrown while handling touch events.
 */
open class ViewPagerFix(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    // Only IllegalArgumentException is caught; any other exception still propagates.
    return try {
      super.dispatchTouchEvent(ev)
    } catch (e: IllegalArgumentException) {
      e.printStackTrace()
      false
    }
  }

  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    return try {
      super.onInterceptTouchEvent(ev)
    } catch (e: IllegalArgumentException) {
      e.printStackTrace()
      false
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(ev: MotionEvent): Boolean {
    return try {
      super.onTouchEvent(ev)
    } catch (e: IllegalArgumentException) {
      e.printStackTrace()
      false
    }
  }
}
