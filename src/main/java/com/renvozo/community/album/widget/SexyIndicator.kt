/*
 * Shows a row of RadioButton dots for a ViewPager, each dot itemSpacing pixels square with
 * itemSpacing between dots. With six or more items, only a window of three dots, firstVisibleIndex
 * to selectedIndex, stays full size. The two dots on each side shrink to 0.67 and 0.33, the rest
 * shrink to 0, and the whole group shifts by translationX to keep the window centered.
 * setItemCountAndSelect sets this state directly, and the page listener recenters the window with
 * animations as pages change.
 */
package com.renvozo.community.album.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.viewpager.widget.ViewPager
import com.renvozo.community.album.R

class SexyIndicator(context: Context,
                    attrs: AttributeSet?) : RadioGroup(context, attrs) {

    private var firstVisibleIndex: Int = 0// 第一个可见指示点的索引
    private var selectedIndex: Int = 0// 最后一个可见指示点的索引
    /**
     * Six dp rounded to pixels; used as dot width, height and gap, so one dot plus its gap spans 2
     * * itemSpacing.
     */
    private val itemSpacing: Int
    private var itemCount: Int = 0// 子项个数
    /**
     * Current translationX of the group; page changes add or subtract whole dot pitches from it.
     */
    private var translationOffset: Float = 0f// 子项偏移量
    /**
     * Updates the dots in onPageSelected once it is added to a ViewPager.
     */
    private val pageChangeListener: ViewPager.OnPageChangeListener = IndicatorPageListener()

    init {
        val density = resources.displayMetrics.density
        itemSpacing = Math.rint((6 * density).toDouble()).toFloat().toInt()
        // Interpolator and duration for the group's own slide animations started by the listener.
        animate().interpolator = DecelerateInterpolator()
        animate().duration = 300
        if (isInEditMode) {
            // The layout preview shows ten dots with the sixth selected.
            setItemCountAndSelect(10, 5)
        }
    }

    private fun setItemScale(position: Int, scale: Float) {
        getChildAt(position).scaleX = scale
        getChildAt(position).scaleY = scale
    }

    fun setItemCountAndSelect(newCount: Int, position: Int) {
        itemCount = newCount
        // Zero or one item hides the indicator entirely.
        if (itemCount > 1) {
            val childCount = childCount
            if (newCount > childCount) {
                for (i in 0 until newCount - childCount) {
                    val radioButton = RadioButton(context)
                    radioButton.setButtonDrawable(null)
                    radioButton.setBackgroundResource(R.drawable.meitu_app__indicator_item_sel)
                    radioButton.animate().interpolator = DecelerateInterpolator()
                    radioButton.animate().duration = 300
                    val lp = RadioGroup.LayoutParams(itemSpacing, itemSpacing)
                    addView(radioButton, lp)
                }
            } else if (newCount < childCount) {
                // Surplus dots are removed from the end.
                removeViews(newCount, childCount - newCount)
            }
            var i = 0
            val childCount1 = this.childCount
            while (i < childCount1) {
                getChildAt(i).scaleX = 1f
                getChildAt(i).scaleY = 1f
                (getChildAt(i).layoutParams as RadioGroup.LayoutParams).rightMargin = if (i == childCount1 - 1) 0 else itemSpacing
                i++
            }
            // Cleared first, so rows of fewer than six dots stay unshifted.
            translationX = 0f
            if (newCount >= 6) {
                // Near the start the window is fixed at 0..2; otherwise it ends at position.
                if (position < 2) {
                    firstVisibleIndex = 0
                    selectedIndex = 2
                } else {
                    firstVisibleIndex = position - 2
                    selectedIndex = position
                }
                // Moves the window's middle dot, selectedIndex - 1, to the row center. With 10
                // dots and position 5, the window is 3..5 and the offset is (9.5 - 8.5) *
                // itemSpacing = itemSpacing.
                translationOffset = ((newCount * 2 - 1) / 2.0f - ((selectedIndex - 1) * 2 + 0.5f)) * itemSpacing
                translationX = translationOffset
                // On both sides, the two dots next to the window shrink in steps and all further
                // dots shrink to zero.
                if (firstVisibleIndex - 1 >= 0) {
                    setItemScale(firstVisibleIndex - 1, 0.67f)
                }
                if (firstVisibleIndex - 2 >= 0) {
                    setItemScale(firstVisibleIndex - 2, 0.33f)
                }
                i = firstVisibleIndex - 3
                while (i >= 0) {
                    setItemScale(i, 0f)
                    i--
                }
                if (selectedIndex + 1 < newCount) {
                    setItemScale(selectedIndex + 1, 0.67f)
                }
                if (selectedIndex + 2 < newCount) {
                    setItemScale(selectedIndex + 2, 0.33f)
                }
                i = selectedIndex + 3
                while (i < newCount) {
                    setItemScale(i, 0f)
                    i++
                }
            }
            // position must be a valid child index; checking its id makes it the RadioGroup's
            // selected dot.
            check(getChildAt(position).id)
            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }
    }

    private inner class IndicatorPageListener : ViewPager.SimpleOnPageChangeListener() {

        override fun onPageSelected(position: Int) {
            var position = position
            check(getChildAt(position).id)
            // Below six dots nothing scales or shifts, so only the checked dot changes.
            if (itemCount < 6) {
                return
            }
            // Selecting the middle dot of the window changes nothing else. Reaching
            // firstVisibleIndex or below shifts the window left, and reaching selectedIndex or
            // above shifts it right.
            if (position < selectedIndex || position > itemCount - 1) {
                if (position <= firstVisibleIndex) {
                    // Page 0 is moved to 1 so the window becomes 0..2; if the window is already
                    // there, nothing moves.
                    if (position == 0) {
                        if (position == firstVisibleIndex) {
                            return
                        }
                        position++
                    }
                    // The new window centers on position. This local selectedIndex shadows the
                    // field, which is written through this@SexyIndicator at the end.
                    val toIndex = position - 1
                    val selectedIndex = position + 1
                    for (i in toIndex..selectedIndex) {
                        getChildAt(i).animate().scaleX(1.0f).scaleY(1.0f).start()
                    }
                    if (selectedIndex + 1 < itemCount) {
                        getChildAt(selectedIndex + 1).animate().scaleX(0.67f).scaleY(0.67f).start()
                    }
                    if (selectedIndex + 2 < itemCount) {
                        getChildAt(selectedIndex + 2).animate().scaleX(0.33f).scaleY(0.33f).start()
                    }
                    for (i in selectedIndex + 3 until itemCount) {
                        getChildAt(i).animate().scaleX(0.0f).scaleY(0.0f).start()
                    }
                    if (toIndex - 1 >= 0) {
                        getChildAt(toIndex - 1).animate().scaleX(0.67f).scaleY(0.67f).start()
                    }
                    if (toIndex - 2 >= 0) {
                        getChildAt(toIndex - 2).animate().scaleX(0.33f).scaleY(0.33f).start()
                    }
                    for (i in toIndex - 3 downTo 0) {
                        getChildAt(i).animate().scaleX(0.0f).scaleY(0.0f).start()
                    }
                    // Moving the window left by k dots moves the row right by k pitches: window
                    // 3..5 selecting page 3 gives toIndex 2 and adds 2 * itemSpacing.
                    translationOffset = translationOffset + (firstVisibleIndex - toIndex) * 2 * itemSpacing
                    this@SexyIndicator.animate().translationX(translationOffset).start()
                    firstVisibleIndex = toIndex
                    this@SexyIndicator.selectedIndex = selectedIndex
                }
            } else {
                // The last page is moved back one so the window ends at the last dot; if it
                // already does, nothing moves.
                if (position == itemCount - 1) {
                    if (position == selectedIndex) {
                        return
                    }
                    position--
                }
                val toIndex = position - 1
                val selectedIndex = position + 1
                for (i in toIndex..selectedIndex) {
                    getChildAt(i).animate().scaleX(1.0f).scaleY(1.0f).start()
                }
                if (selectedIndex + 1 < itemCount) {
                    getChildAt(selectedIndex + 1).animate().scaleX(0.67f).scaleY(0.67f).start()
                }
                if (selectedIndex + 2 < itemCount) {
                    getChildAt(selectedIndex + 2).animate().scaleX(0.33f).scaleY(0.33f).start()
                }
                for (i in selectedIndex + 3 until itemCount) {
                    getChildAt(i).animate().scaleX(0.0f).scaleY(0.0f).start()
                }
                if (toIndex - 1 >= 0) {
                    getChildAt(toIndex - 1).animate().scaleX(0.67f).scaleY(0.67f).start()
                }
                if (toIndex - 2 >= 0) {
                    getChildAt(toIndex - 2).animate().scaleX(0.33f).scaleY(0.33f).start()
                }
                for (i in toIndex - 3 downTo 0) {
                    getChildAt(i).animate().scaleX(0.0f).scaleY(0.0f).start()
                }
                // Mirror of the left case: window 3..5 selecting page 5 gives window 4..6 and
                // subtracts 2 * itemSpacing.
                translationOffset = translationOffset - (selectedIndex - this@SexyIndicator.selectedIndex) * 2 * itemSpacing
                this@SexyIndicator.animate().translationX(translationOffset).start()
                firstVisibleIndex = toIndex
                this@SexyIndicator.selectedIndex = selectedIndex
            }
        }
    }

    companion object
}
