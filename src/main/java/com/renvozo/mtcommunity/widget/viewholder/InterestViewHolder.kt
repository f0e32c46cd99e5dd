/*
 * Binds an InterestFeedBean into a recycler row: the interest items and the adapter position go to
 * the row's InterestView, the title goes to a TextView, and the subtitle view is shown only when
 * the subtitle has non-blank text.
 */
package com.renvozo.mtcommunity.widget.viewholder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.InterestFeedBean
import com.renvozo.mtcommunity.widget.InterestView

class InterestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(bean: InterestFeedBean?, pos: Int) {
        itemView.findViewById<InterestView>(R.id.communityInterestView).data = bean?.interest?.items
        itemView.findViewById<InterestView>(R.id.communityInterestView).adapterPos = pos
        itemView.findViewById<TextView>(R.id.title).text = bean?.interest?.title
        // A null bean, a null interest or a null subtitle all count as blank here, so the subtitle
        // view is hidden rather than left showing text from a recycled row.
        if (bean?.interest?.subTitle.isNullOrBlank()) {
            itemView.findViewById<TextView>(R.id.subTitle).visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(R.id.subTitle).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.subTitle).text = bean?.interest?.subTitle
        }
    }
}
