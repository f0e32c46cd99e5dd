/*
 * Lets the user drag the first child downward to close the hosting Activity, while the window
 * background fades and the child shrinks. onInterceptTouchEvent passes horizontal or multi-finger
 * gestures on and otherwise lets the ViewDragHelper decide. The helper callback keeps two flags:
 * pinned, which stays off until the child passes 40 dp down and then frees both axes, and
 * dismissArmed, which is read on release to either finish the Activity or settle the child back to
 * the position recorded in onLayout.
 */
package com.renvozo.community.album.base.preview.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.customview.widget.ViewDragHelper
import uk.co.senab.photoview.PhotoView

class DragDownToDismissLayout(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

  private val dragHelper: ViewDragHelper
  private var touchSlop = 0
  private var downX = 0f
  private var downY = 0f
  private var childLeft = 0
  private var childTop = 0
  /**
   * 40 dp in pixels, from system density; past this distance the drag is no longer limited to the
   * vertical axis.
   */
  private val dismissDistance = 40 * Resources.getSystem().displayMetrics.density

  var dragScaleEnable = true

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Returning true keeps the rest of the gesture coming here, so the helper sees every move and
    // the release.
    dragHelper.processTouchEvent(event)
    return true
  }

  private fun settleView(left: Int, top: Int) {
    dragHelper.settleCapturedViewAt(left, top)
  }

  override fun computeScroll() {
    // Advances the settle animation started by settleCapturedViewAt one frame at a time until it
    // finishes.
    if (dragHelper.continueSettling(true)) {
      invalidate()
    }
  }

  init {
    touchSlop = ViewConfiguration.get(context)
        .scaledTouchSlop
    dragHelper = ViewDragHelper.create(this, 1.0f, object : ViewDragHelper.Callback() {
      private var pinned = false
      private var dismissArmed = false

      override fun tryCaptureView(child: View, pointerId: Int): Boolean {
        val viewGroup = child as? ViewGroup
        val photoView = viewGroup?.getChildAt(0) as? PhotoView
        // A child that is not a ViewGroup holding a PhotoView at index 0 is captured only if it is
        // this layout's first child.
        if (photoView == null) {
          return child == getChildAt(0)
        }
        val imageMatrix = photoView.imageMatrix
        val values = FloatArray(9)
        imageMatrix.getValues(values)
        //图片未放大或者图片被放大但是已到达上边界时,需要拦截并捕获
        //图片被放大并且未到达上边界时不拦截
        return values[Matrix.MTRANS_Y] >= 0
      }

      override fun clampViewPositionVertical(
          child: View,
          top: Int,
          dy: Int
      ): Int {
        // Before pinning, upward moves are clamped to 0, so the child cannot rise above its start.
        // Once top passes dismissDistance, positions pass through unchanged on both axes until a
        // non-dismissing release resets pinned.
        if (pinned) {
          return top
        }
        if (top < 0) {
          return 0
        }

        if (top > dismissDistance) {
          pinned = true
        }
        return top
      }

      override fun clampViewPositionHorizontal(
          child: View,
          left: Int,
          dx: Int
      ): Int {
        return if (!pinned) {
          0
        } else left
      }

      override fun onViewPositionChanged(
          changedView: View,
          left: Int,
          top: Int,
          dx: Int,
          dy: Int
      ) {
        super.onViewPositionChanged(
            changedView, left, top, dx,
            dy
        )
        // Armed past a tenth of the height. With a height of 2000 px, top 500 arms it, alpha is
        // 0.75, the backdrop alpha becomes 191 and the child scales to 0.75.
        dismissArmed = top > height * 0.1
        //alpha 1-0
        val alpha = 1 - 1.0f * top / height
        if (context is Activity) {
          // A pinned child can move above 0, which gives an alpha over 1, so the value is capped
          // at 255.
          val guardAlpha = Math.min((255 * alpha).toInt(), 255)
          (context.window.decorView)
              .setBackgroundColor(
                  Color.argb(
                      guardAlpha,
                      Color.red(scrimColor), Color.green(
                      scrimColor
                  ),
                      Color.blue(scrimColor)
                  )
              )
        }
        if (dragScaleEnable) {
          // Scale follows alpha but stays within 0.5..1.
          var scale = Math.max(0.5f, Math.min(alpha, 1.0f))
          changedView.scaleX = scale
          changedView.scaleY = scale
        }
      }

      override fun onViewReleased(
          releasedChild: View,
          xvel: Float,
          yvel: Float
      ) {
        if (dismissArmed) {
          if (context is Activity) {
            (context as Activity).finish()
          }
        } else {
          // Clearing pinned restores the vertical-only clamp for the next drag.
          pinned = false
          settleView(childLeft, childTop)
          if (dragScaleEnable) {
            releasedChild.scaleX = 1.0f
            releasedChild.scaleY = 1.0f
          }
          invalidate()
        }
      }

      // A nonzero range lets the helper treat vertical moves as drags.
      override fun getViewVerticalDragRange(child: View): Int {
        return height / 2
      }
    })
  }

  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    when (ev.action) {
      MotionEvent.ACTION_DOWN -> {
        downX = ev.x
        downY = ev.y
      }
      MotionEvent.ACTION_MOVE -> {
        val absX = Math.abs(ev.x - downX)
        val absY = Math.abs(ev.y - downY)
        // Horizontal movement wins only after it passes touch slop and exceeds the vertical
        // movement.
        if (absX > touchSlop && absX > absY) {
          //横向滑动超过了一定阈值并且> absY，拒绝拦截事件，交给viewPager去处理
          return false
        }
      }
    }
    if (ev.pointerCount > 1) {
      //非单指触摸，拒绝拦截事件，交给viewPager去处理
      return super.onInterceptTouchEvent(ev)
    }
    //其它情况下询问是否拦截事件
    return dragHelper.shouldInterceptTouchEvent(ev)
  }

  override fun onLayout(
      changed: Boolean,
      left: Int,
      top: Int,
      right: Int,
      bottom: Int
  ) {
    super.onLayout(changed, left, top, right, bottom)
    // Remembers the first child's laid-out position as the spot to settle back to; the layout
    // needs at least one child.
    childLeft = getChildAt(0)
        .left
    childTop = getChildAt(0)
        .top
  }

  companion object {
    /**
     * Only the RGB part is used for the Activity backdrop; the alpha comes from the drag position.
     */
    var scrimColor = Color.BLACK
        private set
  }
}
