/*
 * A FrameLayout that follows vertical nested scrolling by shifting its own content through
 * scrollY, which is kept between -dismissDistance and 0. When the nested scroll stops, it animates
 * either back to 0 or to -dismissDistance. Reaching -dismissDistance calls the dismiss listener.
 * An MTSwipeRefreshLayout target gets a callback that turns its spinner movement into a downward
 * pull of this layout.
 */
package com.renvozo.mtcommunity.favorites.dialog

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.renvozo.mtcommunity.widget.MTSwipeRefreshLayout
import display.DensityUtils

class FavoritesTrendsPullDownLayout : FrameLayout {

  companion object {
    /**
     * 500dp in pixels, computed once for the class; at density 2 this is 1000 px.
     */
    val dismissDistance = (DensityUtils.dpToPx(500f)).toInt()
  }

  private var animator: ValueAnimator? = null
  private var dismissListener: OnDismissListener? = null

  /**
   * Dismiss fires only on the final frame (fraction 1) landing on -dismissDistance, so a spring
   * back to 0 never dismisses.
   */
  private val updateListener = ValueAnimator.AnimatorUpdateListener {
    scrollY = it.animatedValue as Int
    if (scrollY == -dismissDistance && it.animatedFraction == 1f) {
      dismissListener?.onDismiss()
    }
  }

  // 将滚动范围限制在 [-dismissDistance, 0]
  override fun setScrollY(value: Int) {
    // Every offset, including scrollBy, passes through here. With dismissDistance 1000, a value of
    // 20 becomes 0 and -1200 becomes -1000.
    if (value > 0) {
      super.setScrollY(0)
    } else if (value < -dismissDistance) {
      super.setScrollY(-dismissDistance)
    } else {
      super.setScrollY(value)
    }
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  // 松手后根据下拉距离决定回弹或关闭
  private fun animateSettle(forceToDismiss: Boolean) {
    // A running settle animation is left alone rather than restarted.
    if (animator?.isRunning == true) {
      return
    }
    val dismiss: Boolean
    // Integer division sets the threshold: with 1000, scrollY -400 dismisses and -300 springs
    // back.
    if (forceToDismiss || scrollY < -dismissDistance / 3) {
      dismiss = true
    } else {
      dismiss = false
    }
    animator = ValueAnimator.ofInt(scrollY, if (dismiss) -dismissDistance else 0)
    animator?.addUpdateListener(updateListener)
    animator?.setDuration(150)?.start()
  }

  fun scrollBy(distance: Int) {
    scrollY += distance
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    if (animator?.isRunning == true) {
      animator?.cancel()
    }
  }

  override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
    super.onNestedPreScroll(target, dx, dy, consumed)
    // Nothing is taken while scrollY is 0. Once pulled, e.g. scrollY -200 with dy 50 becomes -150,
    // and all of dy is reported consumed.
    if (scrollY < 0) {
      scrollBy(dy)
      consumed[1] = dy
    }
  }

  override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int): Boolean {
    (target as? MTSwipeRefreshLayout)?.let {
      // The callback is installed only once per target.
      if (it.getMoveSpinnerConsumedListener() == null) {
        it.setMoveSpinnerConsumedListener(object : MTSwipeRefreshLayout.MoveSpinnerConsumedListener {
          override fun onMoveSpinnerConsumed(consumed: FloatArray) {
            // A spinner move of 30 becomes scrollBy(-30), pulling the content down, and the move
            // is then zeroed.
            scrollBy(- (consumed?.get(0)?.toInt() ?: 0))
            consumed?.let {
              it[0] = 0F
            }
          }
        })
      }
    }
    return nestedScrollAxes and View.SCROLL_AXIS_VERTICAL != 0
  }

  override fun onStopNestedScroll(child: View) {
    super.onStopNestedScroll(child)
    // Settles without forcing, so the pull distance decides the outcome.
    animateSettle(false)
  }

  fun setOnDismissListener(listener: OnDismissListener) {
    dismissListener = listener
  }

  interface OnDismissListener {
    fun onDismiss()
  }
}
