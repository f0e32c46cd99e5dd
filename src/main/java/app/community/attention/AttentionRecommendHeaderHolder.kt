/*
 * Shows a header row for a list of recommended users: an optional title and up to three small
 * circular avatars. Opening the recommendation page is the row's only action, triggered by a tap
 * anywhere on it after an analytics event is sent. Binding goes through updateView, which sets
 * each avatar slot's visibility from the list size and then loads images into the visible slots.
 * All holders share the avatar size, the image transformation and the factory held in the
 * companion object. Instances can only be made through FACTORY, because the constructor is
 * private.
 */
package app.community.attention

import android.graphics.Bitmap
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.recommend.AttentionRecommendActivity
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import com.renvozo.mtcommunity.widget.CircleBorderTransformation
import com.renvozo.util.ActivityUtils
import display.DensityUtils
import frame.GlideRequestsFactory
import recycler.BaseViewHolder2

/**
 * The bound data is the whole user list, not a single user, so one holder renders one header row.
 */
class AttentionRecommendHeaderHolder private constructor(group: ViewGroup, @LayoutRes layoutRes: Int) : BaseViewHolder2<List<RecommendUserBean>>(group, layoutRes) {


    init {
        // The listener covers the whole item view, so a tap anywhere on the row counts.
        itemView.setOnClickListener {
            // The event is sent before the activity lookup, so it is recorded even if no page
            // opens.
            PageTracker.getInstance().trackEventWithId(1, 9999, "find_more_friends_click", 0, 1, null)
            // The page loads the recommendations for the current user itself.
            ActivityUtils.getActivity(itemView)?.let {
                AttentionRecommendActivity.startAttentionRecommendActivity(it, AccountLoginHelper.getCurrentUid(), 0, "0", 0)
            }
        }
    }


    override fun updateView() {
        // Uses the data set by the base holder's binding, which may be null; bindAvatars handles
        // that case.
        bindAvatars(data)
    }

    fun setTitle(title: String?) {
        // A null or empty title hides the view entirely rather than showing blank text.
        if (!TextUtils.isEmpty(title)) {
            itemView.findViewById<TextView>(R.id.recommendTitle).text = title
            itemView.findViewById<TextView>(R.id.recommendTitle).visibility = View.VISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.recommendTitle).visibility = View.GONE
        }
    }

    private fun bindAvatars(bean: List<RecommendUserBean>?) {
        // The slot count comes from the list size, and a null list counts as zero, which hides
        // every avatar. For example, a list of 5 users shows all three slots, while a list of 2
        // hides the third.
        when (bean?.size ?: 0) {

            0 -> {
                itemView.findViewById<ImageView>(R.id.recommendAvatar1).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.recommendAvatar2).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.recommendAvatar3).visibility = View.GONE
            }
            1 -> {
                itemView.findViewById<ImageView>(R.id.recommendAvatar1).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.recommendAvatar2).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.recommendAvatar3).visibility = View.GONE
            }
            2 -> {
                itemView.findViewById<ImageView>(R.id.recommendAvatar1).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.recommendAvatar2).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.recommendAvatar3).visibility = View.GONE
            }
            else -> {
                itemView.findViewById<ImageView>(R.id.recommendAvatar1).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.recommendAvatar2).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.recommendAvatar3).visibility = View.VISIBLE
            }
        }
        // Only indices 0 to 2 load an image; later users are skipped. A null list loads nothing,
        // and the slots were already hidden above.
        bean?.forEachIndexed { index, item ->
            when (index) {
                0 -> GlideRequestsFactory.with(itemView.context)
                        .load(item.avatar_url)
                        .override(avatarSizePx)
                        .transform(avatarTransform)
                        .placeholder(R.drawable.icon_default_header)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(itemView.findViewById<ImageView>(R.id.recommendAvatar1))
                1 -> GlideRequestsFactory.with(itemView.context)
                        .load(item.avatar_url)
                        .override(avatarSizePx)
                        .transform(avatarTransform)
                        .placeholder(R.drawable.icon_default_header)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(itemView.findViewById<ImageView>(R.id.recommendAvatar2))
                2 -> GlideRequestsFactory.with(itemView.context)
                        .load(item.avatar_url)
                        .override(avatarSizePx)
                        .transform(avatarTransform)
                        .placeholder(R.drawable.icon_default_header)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(itemView.findViewById<ImageView>(R.id.recommendAvatar3))
            }
        }

    }


    class Creator {

        fun create(parent: ViewGroup): AttentionRecommendHeaderHolder {
            return AttentionRecommendHeaderHolder(parent, R.layout.community_item_attention_recommend_header)
        }
    }

    companion object {

        /**
         * Computed once, when the companion is initialized, and shared by every holder.
         */
        private val avatarSizePx = DensityUtils.dp2px(24f)

        /**
         * MultiTransformation applies its transformations in order, so the bitmap is cropped to a
         * circle first and the white border is then drawn on the cropped result.
         */
        private val avatarTransform = MultiTransformation<Bitmap>(CircleCrop(), CircleBorderTransformation(2, Color.parseColor("#ffffff"), true))

        /**
         * The only way to build this holder, since the constructor is private.
         */
        val FACTORY = Creator()
    }
}
