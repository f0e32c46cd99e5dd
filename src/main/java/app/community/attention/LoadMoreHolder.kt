/*
 * Provides the fixed-size trailing card of a horizontal media strip. It has no data to show, so
 * its only work is sizing the card once when it is created.
 */
package app.community.attention

import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.cardview.widget.CardView
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedMedia
import recycler.BaseViewHolder2
import display.DensityUtils

class LoadMoreHolder private constructor(group: ViewGroup, @LayoutRes layoutRes: Int) : BaseViewHolder2<FeedMedia>(group, layoutRes) {

    init {
        // Sized like the cover cells so the card lines up with them in the strip; for example, a
        // 1080 px screen at density 3 gives (1080 - 72) / 3 = 336 px.
        itemView.findViewById<CardView>(R.id.cardView).layoutParams.width = itemSize
        itemView.findViewById<CardView>(R.id.cardView).layoutParams.height = itemSize
    }


    /**
     * Left empty because the card shows no bound content.
     */
    override fun updateView() {

    }

    class Creator {

        fun create(parent: ViewGroup): LoadMoreHolder {
            return LoadMoreHolder(parent, R.layout.community_item_attention_recommend_loadmore)
        }
    }

    companion object {

        private val itemSize = (DensityUtils.getScreenWidth() - DensityUtils.dp2px(24f)) / 3

        val FACTORY = Creator()
    }
}
