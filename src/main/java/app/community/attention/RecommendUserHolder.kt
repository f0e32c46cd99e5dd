/*
 * Renders one recommended user as a card: name, slogan, avatar, gender icon, constellation,
 * location, a follow button and a horizontal strip of that user's media covers, ending in a
 * load-more card. A successful follow in FollowView triggers a request for recommendations based
 * on the followed user, then shows a toast and posts events. Tapping a cover passes a rapid-tap
 * check and a network check, reports analytics, then opens the user's page if logged in or starts
 * login otherwise. The strip's adapter, decoration and follow listener are set up once in init,
 * and updateView only rebinds values.
 */
package app.community.attention

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.text.TextUtils
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.requests.UserApi
import app.ads.download.UserDisplayHelper
import app.community.recommend.RecommendUserItem
import listener.ItemClickListener
import clickutil.RapidActionGuard
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.library.account.city.util.AccountSdkPlace
import com.renvozo.library.account.city.util.PlaceUtils
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.common.bean.FeedMedia
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.follow.FollowCallback
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.viewholder.InterceptRecyclerView
import com.renvozo.mtcommunity.widget.viewholder.RecommendUserListViewHolder
import com.renvozo.util.ActivityUtils
import com.renvozo.util.ImageThumbnailUtils
import app.ads.download.FollowStateMapper
import androidx.lifecycle.LifecycleOwner
import recycler.BaseListAdapter
import recycler.BaseViewHolder2
import events.EventDispatcher
import toast.ToastUtil
import display.DensityUtils
import utils.NetworkUtils

class RecommendUserHolder private constructor(group: ViewGroup, @LayoutRes layoutRes: Int) : BaseViewHolder2<RecommendUserBean>(group, layoutRes) {

    /**
     * Assigned in init, so it is non-null by the time updateView runs.
     */
    private var mediaAdapter: BaseListAdapter<FeedMedia>? = null

    private val followHelper = UserApi()

    /**
     * Looks the view up on every access instead of caching it.
     */
    val followView: View
        get() = itemView.findViewById(R.id.followView)

    /**
     * Declared before init, because property initializers and init blocks run in source order.
     * Declared after init, this would still be null when it is passed to MediaAdapter.
     */
    private val mediaClickListener = MediaClickListener()

    /**
     * Also declared before init so the listener exists when init registers it with the FollowView.
     */
    private val followListener = object : FollowCallback {
        override fun onFollowChanged(userId: Long, follow: Boolean) {
            // Only a follow reacts; an unfollow callback does nothing here.
            if (follow) {
                // Requests recommendations for the followed user's id.
                followHelper.loadRecommendsFirstPage(userId,
                        "1", 0.0, 0.0, 15, object : PagerResponseCallback<RecommendUserBean>() {
                    override fun onPageResult(list: List<RecommendUserBean>?, firstPage: Boolean, endReached: Boolean, fromSearch: Boolean) {
                        super.onPageResult(list, firstPage, endReached, fromSearch)
                        // Only the first returned user is posted, paired with the followed user's
                        // id. A null or empty page posts nothing.
                        if (list != null && !list.isEmpty()) {
                            EventDispatcher.getDefault().post(RecommendUserItem(userId, list[0]))
                        }
                    }
                })
                // The toast and the success event come right after the request is issued, not
                // inside its callback, so they do not wait for its result.
                ToastUtil.showResToast(R.string.meitu_app_home_attention_success)
                EventDispatcher.getDefault().post(RecommendUserListViewHolder.FollowSuccessEvent())
            }
        }

        // State-only changes are ignored.
        override fun onFollowStateChanged(state: FollowView.FollowState) {

        }
    }

    init {
        itemView.findViewById<InterceptRecyclerView>(R.id.recommendRecyclerView).layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        mediaAdapter = MediaAdapter(mediaClickListener)
        itemView.findViewById<InterceptRecyclerView>(R.id.recommendRecyclerView).adapter = mediaAdapter
        // Added once here; adding it during each bind would stack another decoration every time
        // the holder is reused.
        itemView.findViewById<InterceptRecyclerView>(R.id.recommendRecyclerView).addItemDecoration(ItemSpacingDecoration())
        itemView.findViewById<FollowView>(R.id.followView).setFollowListener(followListener)
        itemView.findViewById<FollowView>(R.id.followView).loginActiveType = 28
        itemView.findViewById<FollowView>(R.id.followView).loginRequestCode = 40
    }

    override fun updateView() {
        // A bean without a media list empties the strip, so a rebound card keeps no earlier user's media.
        if (mediaAdapter != null) {
            mediaAdapter!!.resetItems(data?.medias ?: emptyList())
        }
        itemView.findViewById<TextView>(R.id.recommendName).text = data?.screen_name
        itemView.findViewById<TextView>(R.id.recommendDesc).text = data?.slogan
        // Asks for an 80-size thumbnail of the avatar, and a missing identity type is passed as 0.
        val avatar = ImageThumbnailUtils.getThumbnailUrl(data?.avatar_url, 80)
        UserDisplayHelper.loadAvatar(itemView.findViewById<ImageView>(R.id.recommendAvatar), avatar, data?.identity_type?:0)

        // The constant is compared first, so null data or an unknown gender code falls through to
        // hiding the icon.
        if (FEMALE == data?.gender) {
            itemView.findViewById<ImageView>(R.id.recommendGender).setImageResource(R.drawable.meitu_community_icon_usermain_nickname_female)
            itemView.findViewById<ImageView>(R.id.recommendGender).visibility = View.VISIBLE
        } else if (MALE == data?.gender) {
            itemView.findViewById<ImageView>(R.id.recommendGender).setImageResource(R.drawable.meitu_community_icon_usermain_nickname_male)
            itemView.findViewById<ImageView>(R.id.recommendGender).visibility = View.VISIBLE
        } else {
            itemView.findViewById<ImageView>(R.id.recommendGender).visibility = View.GONE
        }

        // A missing friendship status is mapped from 0.
        val followState = FollowStateMapper.toFollowState(data?.friendship_status ?: 0)
        itemView.findViewById<FollowView>(R.id.followView).bindUser(data?.uid?:0, followState)
        itemView.findViewById<FollowView>(R.id.followView).setScm(data?.scm)
        // The button shows only for an unfollowed user; every other state hides it.
        if (followState == FollowView.FollowState.UN_FOLLOW) {
            itemView.findViewById<FollowView>(R.id.followView).visibility = View.VISIBLE
        } else {
            itemView.findViewById<FollowView>(R.id.followView).visibility = View.GONE
        }

        // isNullOrEmpty also covers null data, which hides the view.
        if (data?.constellation.isNullOrEmpty()) {
            itemView.findViewById<TextView>(R.id.constellationView).visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(R.id.constellationView).text = data?.constellation
            itemView.findViewById<TextView>(R.id.constellationView).visibility = View.VISIBLE
        }

        // Missing ids become 0; a null result hides the location view.
        val location = formatLocation(data?.country_id ?: 0, data?.province_id ?: 0, data?.city_id ?: 0)
        if (location.isNullOrEmpty()) {
            itemView.findViewById<TextView>(R.id.locationView).visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(R.id.locationView).text = location
            itemView.findViewById<TextView>(R.id.locationView).visibility = View.VISIBLE
        }

    }

    /** Builds the location text for the given place ids, or null when the place is not valid. */
    private fun formatLocation(country_id: Int, province_id: Int, city_id: Int): String? {
        val place = AccountSdkPlace(country_id, province_id, city_id)
        // An invalid place returns null at once.
        val hasLocationInfo = PlaceUtils.isPlaceValid(BaseApplication.getApplication(), place)
        if (!hasLocationInfo) {
            return null
        } else {
            var showLocation = place.textTwoSpace
            // Splits on single spaces and drops trailing empty pieces, so a text starting with a
            // space yields an empty first piece.
            val strArray = showLocation.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val strStartWithSpace = strArray[0]
            // An empty first piece means the text starts with a space, and it is returned
            // unchanged.
            if (TextUtils.isEmpty(strStartWithSpace)) {
                return showLocation
            } else {
                // For country id 100000, the first word is removed, except for the three province
                // ids below, where only the first two-space gap is removed.
                if (place.country.id == 100000) {
                    val regularRemoveCountry = strStartWithSpace.length
                    if (place.province?.id == 710000 || place.province?.id == 820000 || place.province?.id == 810000) {
                        showLocation = showLocation.replaceFirst("  ".toRegex(), "")
                    } else {
                        try {
                            // Cuts the first word plus the one character after it; for example, "X
                            // Y Z" becomes "Y Z". If the text is only that word, the index is past
                            // the end, the exception is caught, and the text stays whole.
                            showLocation = showLocation.substring(regularRemoveCountry + 1)
                        } catch (e: StringIndexOutOfBoundsException) {

                        }
                    }
                } else {
                    // For other countries, only the first and last pieces are kept, joined by two
                    // spaces, so ["A","B","C"] becomes "A  C". A single piece stays as it is.
                    if (strArray.size != 1) {
                        showLocation = strArray[0] + "  " + strArray[strArray.size - 1]
                    } else {
                        showLocation = strArray[0]
                    }
                }
                return showLocation
            }
        }
    }

    class Creator {

        fun create(parent: ViewGroup): RecommendUserHolder {
            return RecommendUserHolder(parent, R.layout.community_item_attention_recommend)
        }
    }

    /**
     * An inner class, so it reads the outer holder's current data and itemView at click time.
     */
    inner class MediaClickListener : ItemClickListener<FeedMedia> {
        override fun onItemClick(v: View?, item: FeedMedia?, position: Int) {
            // Rapid repeat taps are dropped before any report or navigation.
            if (RapidActionGuard.isRapidTap()) {
                return
            }

            if (!NetworkUtils.isConnected(itemView.context)) {
                ToastUtil.showResToast(R.string.feedback_error_network)
                return
            }

            val feedId = item?.feed_id
            val opUid = data?.uid.toString()
            val feedType = item?.type
            val currentScm = data?.scm
            // The C segment is derived from the FollowView of this card.
            val spmC = "list_" + FeedEventReporter.getSpmSegD(itemView.findViewById<FollowView>(R.id.followView))
            // The D segment is the 1-based position, so the first cover reports "1".
            val spmD = (position + 1).toString()
            FeedEventReporter.reportRecommendUserThumbnailClick(feedId, opUid, feedType ?: 0, currentScm, spmC, spmD)

            // With no activity found, the click stops after the report.
            val activity = ActivityUtils.getActivity(v)
            if (activity != null) {
                // The activity is cast to LifecycleOwner, as the login helper takes one.
                ContinueActionAfterLoginHelper.getInstance().action(activity as LifecycleOwner, object : ContinueActionAfterLoginHelper.LoginActionCallback() {
                    override fun onLoggedIn() {
                        data?.let {
                            // Opens the bound user's page at tab 2, as long as data is still set.
                            UserHelper.startUserMainActivityAtTab(activity, it.uid, 2)
                        }
                    }

                    override fun onNotLoggedIn() {
                        AccountLoginHelper.loginWithTag(activity, 40, "default_tag", 27)
                    }
                })
            }
        }
    }

    // The extra last item is the load-more card.
    class MediaAdapter(clickListener: MediaClickListener) : BaseListAdapter<FeedMedia>(clickListener) {

        override fun getItemCount(): Int {
            // Always one more than the item count, so even an empty media list shows the load-more
            // card alone.
            return super.getItemCount() + 1
        }

        override fun getItemViewType(position: Int): Int {
            // The extra last position gets type -1. With 3 items, positions 0 to 2 are covers and
            // position 3 is the load-more card.
            return if (position >= items.size) {
                -1
            } else super.getItemViewType(position)
        }

        override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder2<FeedMedia> {
            return if (viewType == -1) {
                LoadMoreHolder.FACTORY.create(parent)
            } else MediaCoverHolder.FACTORY.create(parent)
        }

        override fun onBindViewHolder(holder: BaseViewHolder2<FeedMedia>, position: Int) {
            // The load-more position has no item, so it is left unbound.
            if (position < items.size) {
                holder.bindData(items[position])
            }
        }
    }

    /**
     * Gives the strip a full spacing margin at both outer edges and a quarter of it between cells.
     * At density 3, that is 48 px at the edges, and two neighbouring cells are 24 px apart.
     */
    private class ItemSpacingDecoration : RecyclerView.ItemDecoration() {

        private val spacing: Int = DensityUtils.dp2pxInt(16f)

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            val adapterPosition = parent.getChildAdapterPosition(view)
            // Branches are checked in order, so when the load-more card is the only item, it takes
            // the first-item branch. A view with no adapter position (-1) falls to the last
            // branch.
            when (adapterPosition) {
                0 -> {
                    outRect.left = spacing
                    outRect.right = outRect.left / 4
                }
                parent.adapter!!.itemCount - 1 -> {
                    outRect.left = spacing / 4
                    outRect.right = spacing
                }
                else -> {
                    outRect.left = spacing / 4
                    outRect.right = spacing / 4
                }
            }
        }
    }

    companion object {

        /**
         * The gender codes updateView compares against; any other value hides the icon.
         */
        private const val FEMALE = "f"
        private const val MALE = "m"

        val FACTORY = Creator()
    }

}
