/*
 * Lays out selectable interest tags in a two-column grid, with a confirm button in the right-hand
 * column of the last row. Assigning data rebuilds one inflated TextView per bean. Tapping a tag
 * flips both the view and its bean's isSelected flag, and confirm is enabled only while at least
 * one tag is selected. Confirming reports each selected bean, stores their ids as a comma-joined
 * string through InterestHelper and posts InterestConfirmEvent. adapterPos goes into every report,
 * so it should be set before confirm is tapped.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.community.util.DeviceUtils2
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.InterestBean
import com.renvozo.mtxx.global.config.InterestHelper
import event.InterestConfirmEvent
import events.EventDispatcher

/**
 * 感兴趣的tag(选择要关注的tag)
 */
class InterestView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ViewGroup(context, attrs, defStyleAttr) {
    companion object {
        /**
         * Default column width, used only when the width spec is not EXACTLY.
         */
        private val DEFAULT_WIDTH = DeviceUtils2.dp2px(64f)

        /**
         * Every child, tag or confirm, is measured to exactly this height, and each row advances
         * by ROW_HEIGHT + VERTICAL_GAP.
         */
        private val ROW_HEIGHT = DeviceUtils2.dp2px(24f)
        private val COLUMN_GAP = DeviceUtils2.dp2px(16f)
        private val VERTICAL_GAP = DeviceUtils2.dp2px(12f)
    }

    /**
     * Setting a list equal to the current one is ignored. Any other value, including null,
     * rebuilds the tag views.
     */
    var data: List<InterestBean>? = null
        set(value) {
            if (field != value) {
                field = value
                refreshItems()
            }
        }

    /**
     * Holds only tag views, in data order. confirmLayout is kept apart so that rebuilding the tags
     * never removes it.
     */
    private val tagViews = mutableListOf<TextView>()

    private val confirmLayout: ViewGroup

    private val itemClickListener: OnClickListener = OnClickListener { v -> onItemClick(v) }

    var adapterPos: Int = 0

    init {
        // Inflated with attachToRoot false and added once, so it survives every refreshItems.
        confirmLayout = LayoutInflater.from(context)
            .inflate(R.layout.community_feed_interest_item_confirm, this, false) as ViewGroup
        confirmLayout.setOnClickListener { onConfirmClick(it) }
        setConfirmEnable(false)
        addView(confirmLayout)
    }

    private fun onConfirmClick(view: View) {
        // Stores each bean's index in the full list, so reports carry its grid position rather
        // than its index among the selected beans.
        data?.forEachIndexed { index,
                               interestBean ->
            interestBean.position = index
        }
        val list = data?.filter { it.isSelected }

        list?.forEach {
            // Sends one report per selected bean, with adapterPos and position made 1-based; e.g.
            // the third tag of adapter item 0 reports "1" and "3".
            FeedEventReporter.reportRecommendInterestConfirm(
                (adapterPos + 1).toString(),
                (it.position + 1).toString(),
                "1",
                it.id
            )
        }

        val interests = list?.map { it.id }?.joinToString(",")
        // Null only when data is null. Then no ids are stored, but the event below is still
        // posted.
        if (interests != null) {
            InterestHelper.setPendingIds(interests)
            InterestHelper.setInterestIds(interests)
        }
        EventDispatcher.getInstance().post(InterestConfirmEvent())
    }

    private fun onItemClick(view: View) {
        val selected = view.isSelected
        // The view state and the bean flag are flipped together, because confirm later reads the
        // choice from the beans.
        view.isSelected = !selected

        (view.tag as? InterestBean)?.isSelected = !selected
        // Re-evaluated on every tap, so unselecting the last tag disables confirm again.
        setConfirmEnable(tagViews.any { it.isSelected })

    }

    private fun createTextView(tag: InterestBean): TextView {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.community_feed_interest_item, this, false) as TextView

        // The bean is kept in the view tag so that onItemClick can reach it without an index
        // lookup.
        view.tag = tag
        view.text = tag.name
        view.setOnClickListener(itemClickListener)

        return view
    }

    private fun layoutChild(child: View, x: Int, y: Int) {
        child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
    }

    private fun refreshItems() {
        if (data.isNullOrEmpty()) {
            tagViews.forEach { removeView(it) }
            tagViews.clear()
            return
        }

        if (tagViews.isNotEmpty()) {
            tagViews.forEach { removeView(it) }
            tagViews.clear()
        }
        // Tags are added after confirmLayout in child order. onLayout positions them by their
        // tagViews index, not by child index.
        data?.forEach {
            val item = createTextView(it)
            addView(item)
            tagViews.add(item)
        }
        invalidate()
    }

    private fun setConfirmEnable(enable: Boolean) {
        // The children are toggled as well, because setEnabled on a ViewGroup does not pass the
        // state down to them.
        confirmLayout.isEnabled = enable
        (0 until confirmLayout.childCount).forEach {
            confirmLayout.getChildAt(it)?.isEnabled = enable
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = measuredWidth
        // Two equal columns share the width left after padding and one gap; e.g. a 300 px width,
        // no padding and a 48 px gap give itemWidth 126 and columns at x 0 and 174.
        val itemWidth = (width - COLUMN_GAP - paddingStart - paddingEnd) / 2
        val colX = listOf(paddingStart, COLUMN_GAP + itemWidth + paddingStart)

        tagViews.forEachIndexed { index, view ->
            val left = colX[index % 2]
            val top = index / 2 * (ROW_HEIGHT + VERTICAL_GAP) + paddingTop
            layoutChild(view, left, top)
        }
        //确认
        val top = (tagViews.size / 2) * (ROW_HEIGHT + VERTICAL_GAP) + paddingTop
        // Confirm fills the cell after the last tag only when the tag count is odd. With 4 tags it
        // sits in row 2 on the right, and that row's left cell stays empty.
        layoutChild(confirmLayout, COLUMN_GAP + itemWidth + paddingStart, top)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val wMode = MeasureSpec.getMode(widthMeasureSpec)
        val hMode = MeasureSpec.getMode(heightMeasureSpec)
        // Without an exact width, the width is two DEFAULT_WIDTH columns plus the gap and padding,
        // i.e. 144 dp plus padding.
        val width: Int =
            if (wMode == MeasureSpec.EXACTLY) MeasureSpec.getSize(widthMeasureSpec) else DEFAULT_WIDTH * 2 + COLUMN_GAP + paddingStart + paddingEnd
        // Uses (n + 2) / 2 rows for n tags plus confirm, minus the trailing gap; e.g. 3 tags give
        // 2 rows: 2 × (24 + 12) − 12 = 60 dp plus padding.
        val height =
            if (hMode == MeasureSpec.EXACTLY) MeasureSpec.getSize(heightMeasureSpec)
            else (2 + (data?.size ?: 0)) / 2 * (ROW_HEIGHT + VERTICAL_GAP) - VERTICAL_GAP + paddingTop + paddingBottom

        val itemWidth = (width - COLUMN_GAP - paddingStart - paddingEnd) / 2
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != View.GONE) {
                // A non-negative child size makes getChildMeasureSpec return EXACTLY that size
                // whatever the parent mode. So each child is exactly itemWidth by ROW_HEIGHT.
                child.measure(
                    getChildMeasureSpec(
                        widthMeasureSpec,
                        0,
                        itemWidth
                    ), getChildMeasureSpec(heightMeasureSpec, 0, ROW_HEIGHT)
                )
            }
        }
        setMeasuredDimension(width, height)
    }


}
