/*
 * Binds one favorites collection into a list row: a private marker, its name, a formatted count
 * and up to five cover thumbnails. The constructor looks up the child views once. bind then
 * refreshes them from a FavoritesBean and, when there are thumbnails, moves all four
 * ConstraintLayout guidelines so the shown covers fill the row, because a reused holder still
 * carries the previous item's state.
 */
package com.renvozo.mtcommunity.widget.viewholder

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.RecyclerView
import app.net.params.NumberFormatter
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.util.ImageThumbnailUtils
import frame.GlideRequestsFactory
import display.DensityUtils

class FavoritesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var nameView: TextView = itemView.findViewById(R.id.tv_name)
    private var countView: TextView = itemView.findViewById(R.id.tv_count)
    private var privateFlagView: ImageView = itemView.findViewById(R.id.iv_private_flag)

    /**
     * Five slots, filled in init. They stay nullable, so a slot missing from the layout is skipped
     * through ?. instead of failing construction the way the non-null views above would.
     */
    private var coverViews = Array<ImageView?>(5){null}
    /**
     * Read from resources on this holder's first bind and reused after that.
     */
    private var countFormat: String? = null

    /**
     * One dp in pixels, used as the end offset for guidelines that are not needed.
     */
    private val oneDpPx = DensityUtils.dpToPx(1f)

    private val guideline1: Guideline = itemView.findViewById(R.id.guide_line1)
    private val guideline2: Guideline = itemView.findViewById(R.id.guide_line2)
    private val guideline3: Guideline = itemView.findViewById(R.id.guide_line3)
    private val guideline4: Guideline = itemView.findViewById(R.id.guide_line4)

    init {
        coverViews[0] = itemView.findViewById(R.id.iv_cover0)
        coverViews[1] = itemView.findViewById(R.id.iv_cover1)
        coverViews[2] = itemView.findViewById(R.id.iv_cover2)
        coverViews[3] = itemView.findViewById(R.id.iv_cover3)
        coverViews[4] = itemView.findViewById(R.id.iv_cover4)
    }

    fun bind(context: Context, bean: FavoritesBean?) {
        // A null bean leaves the row showing whatever it last displayed.
        if (bean == null) return

        if (countFormat == null) {
            countFormat = itemView.resources.getString(R.string.meitu_community_favorites_count_format)
        }

        // Status 1 shows the private marker. Any other value hides it with GONE, so it takes no
        // space.
        if (bean.status == 1) {
            privateFlagView.visibility = View.VISIBLE
        } else {
            privateFlagView.visibility = View.GONE
        }

        nameView.text = bean.name
        countView.text = String.format(countFormat!!, NumberFormatter.formatCount(bean.feedCount))

        if (bean.thumbs.isNullOrEmpty()) {
            for (coverView in coverViews) {
                // With no thumbnails, every slot becomes invisible but keeps its space, and the
                // guidelines keep their positions from the previous bind.
                coverView?.visibility = View.INVISIBLE
            }
        } else {
            // Slot i shows thumbnail i. Thumbnails past the fifth are never shown, and slots past
            // the end of the list become INVISIBLE.
            for (i in coverViews.indices) {
                if (i < bean.thumbs.size) {
                    val thumb = if (bean.thumbs.isNullOrEmpty()) null else bean.thumbs[i]
                    // An empty entry starts no load; its slot is cleared to the placeholder.
                    if (!TextUtils.isEmpty(thumb)) {
                        coverViews[i]?.let {
                            // waitForLayout makes Glide wait until the view has been measured
                            // before it picks a size to load.
                            GlideRequestsFactory.with(context)
                                    .load(ImageThumbnailUtils.getBaseThumbnailUrl(thumb))
                                    .placeholder(R.drawable.community_favorite_cover_place_holder)
                                    .dontAnimate()
                                    .into(DrawableImageViewTarget(it).waitForLayout())
                        }
                    } else {
                        coverViews[i]?.let {
                            // Clearing cancels any earlier request for this reused view, so an old
                            // cover cannot arrive late and replace the placeholder.
                            GlideRequestsFactory.with(context).clear(it)
                            it.setImageResource(R.drawable.community_favorite_cover_place_holder)
                        }
                    }
                    coverViews[i]?.visibility = View.VISIBLE
                } else {
                    coverViews[i]?.visibility = View.INVISIBLE
                }
            }

            // Arrange the cover grid according to the number of thumbnails
            if (bean.thumbs.size > 4) {
                guideline1.setGuidelinePercent(0.75f)
                guideline2.setGuidelinePercent(0.5f)
                guideline3.setGuidelinePercent(0.75f)
                guideline4.setGuidelinePercent(0.75f)
            } else if (bean.thumbs.size == 4) {
                guideline1.setGuidelinePercent(0.75f)
                guideline2.setGuidelinePercent(0.5f)
                guideline3.setGuidelinePercent(0.75f)
                // A percent of -1 unsets the percentage, so the guideline uses its end offset
                // instead. With four covers, only guideline4 sits 1dp from the end.
                guideline4.setGuidelinePercent(-1f)
                guideline4.setGuidelineEnd(oneDpPx)
            } else if (bean.thumbs.size == 3) {
                guideline1.setGuidelinePercent(0.75f)
                guideline2.setGuidelinePercent(0.5f)
                guideline3.setGuidelinePercent(-1f)
                guideline3.setGuidelineEnd(oneDpPx)
                guideline4.setGuidelinePercent(-1f)
                guideline4.setGuidelineEnd(oneDpPx)
            } else if (bean.thumbs.size == 2) {
                // With two covers, only guideline2 keeps a percentage (50%). The other three are
                // pinned 1dp from the end.
                guideline1.setGuidelinePercent(-1f)
                guideline1.setGuidelineEnd(oneDpPx)
                guideline2.setGuidelinePercent(0.5f)
                guideline3.setGuidelinePercent(-1f)
                guideline3.setGuidelineEnd(oneDpPx)
                guideline4.setGuidelinePercent(-1f)
                guideline4.setGuidelineEnd(oneDpPx)
            } else if (bean.thumbs.size == 1) {
                // A single cover pins all four guidelines 1dp from the end.
                guideline1.setGuidelinePercent(-1f)
                guideline1.setGuidelineEnd(oneDpPx)
                guideline2.setGuidelinePercent(-1f)
                guideline2.setGuidelineEnd(oneDpPx)
                guideline3.setGuidelinePercent(-1f)
                guideline3.setGuidelineEnd(oneDpPx)
                guideline4.setGuidelinePercent(-1f)
                guideline4.setGuidelineEnd(oneDpPx)
            }
        }
    }

    companion object {
        val LAYOUT_RES = R.layout.community_item_favorites
    }
}
