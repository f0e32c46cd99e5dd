/*
 * Shows page dots as RadioButtons in a RadioGroup and moves the checked dot as a bound ViewPager
 * changes page. With six or more pages, only a three-dot window is full size; its neighbours are
 * scaled to 0.67 and 0.33, and every other dot is scaled to zero. The whole group is shifted by
 * translationX so the window's middle dot stays at the group's centre. setPages builds this state
 * and must run before paging, because onPageSelected only moves the window and translationOffset
 * relative to what setPages left.
 */
package com.renvozo.community.album.base.preview.widget

import android.content.Context
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.viewpager.widget.ViewPager
import com.renvozo.community.album.base.R
import kotlin.math.round

class SexyIndicator(context: Context, attrs: AttributeSet?) : RadioGroup(context, attrs) {

  private var pageCount = 0

  /**
   * windowStart and windowEnd are the inclusive first and last indices of the full-size window,
   * which always spans three dots.
   */
  private var windowStart = 0

  private var windowEnd = 0

  /**
   * The running translationX target; onPageSelected adjusts it by steps instead of recomputing it.
   */
  private var translationOffset = 0f


  private val pageListener: ViewPager.OnPageChangeListener = IndicatorPageListener()

  /**
   * Used as both the dot size and the gap, so dot i's centre lies at (2i + 0.5) × dotSpacing.
   */
  private val dotSpacing : Int = round(6 * resources.displayMetrics.density).toInt()

  init {
    // Configures the group's own animator, which the later translationX moves use.
    animate().setInterpolator(DecelerateInterpolator()).setDuration(300)
    // in edit mode, preview sample pages
    if (isInEditMode) setPages(10, 5)
  }

  /**
   * When pages > 1, currentPage must be below pages, because its child is dereferenced. With one
   * page or none, the group is hidden and the existing dots are kept.
   */
  fun setPages(pages: Int, currentPage: Int) {
    // setup pages
    pageCount = pages
    // don't bother with indicators if there's just one page
    if (pages > 1) {
      val count = childCount
      if (pages > count) {
        for (newDot in 0 until pages - count) {
          val rdo = RadioButton(context)
          rdo.setButtonDrawable(null)
          rdo.setBackgroundResource(R.drawable.meitu_app__indicator_item_sel)
          rdo.animate().setInterpolator(DecelerateInterpolator()).setDuration(300)
          val params = LayoutParams(dotSpacing, dotSpacing)
          addView(rdo, params)
        }
      } else if (pages < count) {
        removeViews(pages, count - pages)
      }
      // now all buttons are in place
      run {
        // Resets every dot to full size and gives each dot except the last a right margin, so
        // scales left over from an earlier call don't linger.
        var i = 0
        val len = childCount
        while (i < len) {
          val rdo = getChildAt(i)
          rdo.scaleX = 1f
          rdo.scaleY = 1f
          (rdo.layoutParams as LayoutParams).rightMargin = if (i == len - 1) 0 else dotSpacing
          i++
        }
      }
      translationX = 0f
      if (pages >= 6) {
        // The window holds currentPage at its right end, or starts at 0 near the beginning.
        if (currentPage < 2) {
          windowStart = 0
          windowEnd = 2
        }else{
          windowStart = currentPage-2
          windowEnd = currentPage
        }
        // The offset centres dot windowEnd - 1. For example, 10 pages with current page 5 gives
        // window 3..5, a half width of 9.5 and a dot 4 centre of 8.5, so translationX = +1 ×
        // dotSpacing.
        val oldWindowEnd = windowEnd - 1
        val availableAsLeftOffset = (pages*2 - 1)/2f
        val selfLeftOffset = oldWindowEnd *2+0.5f
        translationOffset = (availableAsLeftOffset-selfLeftOffset)*dotSpacing
        translationX= translationOffset
        if (windowStart - 1 >= 0) scaleDot(windowStart - 1, 0.67f)
        if (windowStart - 2 >= 0) scaleDot(windowStart - 2, 0.33f)
        var i = windowStart - 3
        while (i >= 0) {
          scaleDot(i, 0f)
          i--
        }
        if (windowEnd + 1 < pages) scaleDot(windowEnd + 1, 0.67f)
        if (windowEnd + 2 < pages) scaleDot(windowEnd + 2, 0.33f)
        var dotIndex = windowEnd + 3
        while (dotIndex < pages) {
          scaleDot(dotIndex, 0f)
          dotIndex++
        }
      }
      // Selects the dot by its view id, relying on RadioGroup assigning ids to added RadioButtons.
      check(getChildAt(currentPage).id)
      visibility = VISIBLE
    } else {
      visibility = GONE
    }
  }
  fun bindViewPager(viewPager: ViewPager) {
    viewPager.addOnPageChangeListener(pageListener)
  }

  private fun scaleDot(index: Int, scale: Float) {
    getChildAt(index).scaleX = scale
    getChildAt(index).scaleY = scale
  }

  private inner class IndicatorPageListener : ViewPager.SimpleOnPageChangeListener() {
    /**
     * Position must be a valid dot index. Landing on or past a window edge recentres the window on
     * the new page. For 10 pages with window 3..5, selecting 5 gives window 4..6, and
     * translationOffset drops by 2 × dotSpacing.
     */
    override fun onPageSelected(position: Int) {
      var index = position
      check(getChildAt(index).id)
      if (pageCount >= 6) {
        if (index >= windowEnd) {
          // Selecting the last page centres the window on pageCount - 2, so the window ends at the
          // last dot.
          if (index == pageCount - 1) {
            if(windowEnd == pageCount - 1){
              // the window already ends at the last dot
              return
            }
            //最后一个的位置从pageCount - 2 开始算起
            index = pageCount - 2
          }
          val oldWindowEnd = windowEnd
          windowStart = index - 1
          windowEnd = index + 1
          for (i in windowStart..windowEnd) {
            animateDotScale(i, 1f)
          }
          if (windowEnd + 1 < pageCount) animateDotScale(windowEnd + 1, 0.67f)
          if (windowEnd + 2 < pageCount) animateDotScale(windowEnd + 2, 0.33f)

          for (i in windowEnd + 3 until pageCount) {
            animateDotScale(i, 0f)
          }
          if (windowStart - 1 >= 0) animateDotScale(windowStart - 1, 0.67f)
          if (windowStart - 2 >= 0) animateDotScale(windowStart - 2, 0.33f)

          var dotIndex = windowStart - 3
          while (dotIndex >= 0) {
            animateDotScale(dotIndex, 0f)
            dotIndex--
          }
          val indexDiff = (windowEnd - oldWindowEnd)*2
          translationOffset -= indexDiff *dotSpacing
          animate()
            .translationX(translationOffset)
            .start()
        } else if (index <= windowStart) {
          if (index == 0) {
            if(windowStart == 0){
              // the window already starts at the first dot
              return
            }
           // Mirrors the forward case: page 0 centres the window on 1, so it starts at dot 0.
           index=1
          }
          val oldWindowStart = windowStart
          windowStart = index -1
          windowEnd = index + 1
          for (i in windowStart..windowEnd){
            animateDotScale(i, 1f)
          }
          if (windowEnd + 1 < pageCount) animateDotScale(windowEnd + 1, 0.67f)
          if (windowEnd + 2 < pageCount) animateDotScale(windowEnd + 2, 0.33f)

          for (i in windowEnd + 3 until pageCount) {
            animateDotScale(i, 0f)
          }
          if (windowStart - 1 >= 0) animateDotScale(windowStart - 1, 0.67f)
          if (windowStart - 2 >= 0) animateDotScale(windowStart - 2, 0.33f)

          var dotIndex = windowStart - 3
          while (dotIndex >= 0) {
            animateDotScale(dotIndex, 0f)
            dotIndex--
          }
          // Shifts right by two dot steps for each dot the window moved left.
          val indexDiff = (oldWindowStart - windowStart)*2
          translationOffset += indexDiff*dotSpacing
          animate()
              .translationX(translationOffset)
              .start()
        }
      }
    }

    private fun animateDotScale(index: Int, scale: Float) {
      // Uses each dot's own animator, whose interpolator and duration were set when the dot was
      // created.
      getChildAt(index).animate().scaleX(scale).scaleY(scale).start()
    }
  }

  companion object
}
