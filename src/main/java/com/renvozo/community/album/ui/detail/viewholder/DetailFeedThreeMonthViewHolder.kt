/*
 * Binds a month header row. The wrapper's month start time is shown as a numeric month and year,
 * with no day of the month.
 */
package com.renvozo.community.album.ui.detail.viewholder

import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import com.renvozo.community.album.ui.detail.ThreeColumnMediaWrapper
import com.renvozo.community.album.widget.recyclerview.RecyclerBaseHolder

/**
 * Month text show which column is three in detail feed list.
 */
class DetailFeedThreeMonthViewHolder(view: View) : RecyclerBaseHolder<ThreeColumnMediaWrapper>(view) {

    companion object {}

    /**
     * The item view itself must be a TextView, or this cast fails.
     */
    override fun onBindData() {
        (itemView as TextView).text = DateUtils.formatDateTime(
            itemView.context,
            bean.monthStartTimeInMillis,
            DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_NO_MONTH_DAY or DateUtils.FORMAT_SHOW_YEAR
        )
    }
}
