/*
 * Shows the month of the photo list's top item in two stacked TextViews: the current one, and a
 * spare parked one view height below. updateDisplayedMonth runs as the list scrolls. Once the
 * bottom item is fully shown, it slides both labels by baseTranslationY so the other month pushes
 * in. When the end is no longer reached, it swaps which view is current. startTimeMillis,
 * startMonthKey and hadEndTime carry the state between calls, and setStartTimeInMillis resets
 * them.
 */
package com.renvozo.community.album.widget

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import android.widget.TextView
import com.renvozo.community.album.R
import java.util.Calendar
import java.util.Locale

/*
 * @Description 滑动时月份提示文字切换
 */

class MonthTextSwitcher(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * 首先显示的视图
     */
    private val firstTextView: TextView

    /**
     * 其次显示的视图
     */
    private val secondTextView: TextView

    private var currentViewIndex = 0//当前显示的视图索引，0-显示第一个, 1-显示第二个

    private val calendar = Calendar.getInstance(Locale.getDefault())

    private var startTimeMillis = 0L//照片列表 顶部第一个条目 的时间，当上拉越过这个边界时，当前显示的月份切换成下一个月份，下一个月份切换成上下个月份

    /**
     * YEAR * 100 + MONTH of startTimeMillis, with MONTH zero-based, so comparing keys orders
     * months in time.
     */
    private var startMonthKey = 0

    /**
     * Whether the previous update had a nonzero end time; used to detect entering and leaving the
     * end-reached state.
     */
    private var hadEndTime = false

    init {
        val themedContext = ContextThemeWrapper(context, R.style.MelveBexDetailItemMonthText)
        firstTextView = TextView(themedContext, attrs)
        secondTextView = TextView(themedContext, attrs)
        addView(firstTextView)
        addView(secondTextView)
        // Posted because height is still 0 during init; after layout, the next view moves one view
        // height down, out of sight.
        post { getNextView().translationY = height.toFloat() }
    }

    private fun getCurrentView(): TextView = if (currentViewIndex == 0) firstTextView else secondTextView

    /**
     * With index 0 the second view is next; with index 1 the first view is.
     */
    private fun getNextView(): TextView = if (currentViewIndex == 1) firstTextView else secondTextView

    /**
     * @param endTimeMillis 照片列表底部，最后一个视图完全展示在RecyclerView后，将它的Item时间戳传到这里，如果还未显示到底部则传0
     * @param startTimeMillis 照片列表顶部条目的时间戳（毫秒）
     * @param baseTranslationY 底部最后一个视图完全展示在容器，此时容器内底部第一个视图的的距离（脱离此视图即不显示）
     */
    fun updateDisplayedMonth(endTimeMillis: Long,
                             startTimeMillis: Long,
                             baseTranslationY: Int) {
        val hadEndTime = endTimeMillis != 0L
        val hadStartTime = startTimeMillis != 0L
        when (hadStartTime) {
            // A zero start time clears the text and the stored key.
            false -> setStartTimeInMillis(0L)
            true -> when (this.startTimeMillis != 0L) {
                false -> {
                    // The first nonzero start only records the month and returns before hadEndTime
                    // is updated.
                    setStartTimeInMillis(startTimeMillis)
                    return
                }
                true -> {
                    calendar.timeInMillis = startTimeMillis
                    val monthKey = calendar.get(Calendar.YEAR) * 100 + calendar[Calendar.MONTH]
                    when (hadEndTime) {
                        true -> {
                            // On the first call with an end time, both labels are filled: the
                            // current one keeps the stored month, and the next one gets the new
                            // top month if it is earlier, else the end item's month.
                            if (!this.hadEndTime) {
                                getCurrentView().text = formatDate(this.startTimeMillis)
                                getNextView().text = formatDate(if (monthKey < startMonthKey) startTimeMillis else endTimeMillis)
                            }
                            // An earlier top month lifts the current label one height above
                            // baseTranslationY and puts the next label at it. Otherwise the
                            // current label sits at baseTranslationY with the next one a height
                            // above.
                            if (monthKey < startMonthKey) {
                                getCurrentView().translationY = baseTranslationY.toFloat() - height
                                getNextView().translationY = baseTranslationY.toFloat()
                            } else {
                                getCurrentView().translationY = baseTranslationY.toFloat()
                                getNextView().translationY = baseTranslationY.toFloat() - height
                            }
                        }
                        false -> {
                            // Leaving the end state adopts the new start month and swaps the
                            // views, so the label that slid in becomes current.
                            if (this.hadEndTime) {
                                this.startTimeMillis = startTimeMillis
                                this.startMonthKey = calendar.get(Calendar.YEAR) * 100 + calendar[Calendar.MONTH]
                                currentViewIndex = 1 - currentViewIndex
                            }
                            getCurrentView().text = formatDate(startTimeMillis)
                            getCurrentView().translationY = 0f
                            getNextView().translationY = height.toFloat()
                        }
                    }
                }
            }
        }
        // Stored last, so the next call can tell whether the end state just began or just ended.
        this.hadEndTime = hadEndTime
    }

    /**
     * Numeric date without the day of month, so only year and month show.
     */
    private fun formatDate(timeMillis: Long) = DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_NO_MONTH_DAY)

    fun setStartTimeInMillis(timeMillis: Long) {
        hadEndTime = false
        startTimeMillis = timeMillis
        calendar.timeInMillis = timeMillis
        startMonthKey = calendar.get(Calendar.YEAR) * 100 + calendar[Calendar.MONTH]
        getCurrentView().text = if (timeMillis == 0L) null else formatDate(timeMillis)
        getNextView().translationY = height.toFloat()
    }
}
