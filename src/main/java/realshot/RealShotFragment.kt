/*
 * AbstractVideoFeedFragment drives the grid through the overrides here: span count, spacing, item
 * count, binding, clicks, removal and like changes. All of these read presenter.dataList. A
 * FeedPresenter made by createMyFeeds fills that list and reports back through dataCallback. The
 * first page loads in onViewCreated, and later pages load when the list asks for more.
 */
package realshot

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.AbstractVideoFeedFragment
import com.renvozo.mtcommunity.common.FeedPresenter
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.widget.viewholder.SquareFeedHolder
import display.DensityUtils
import toast.ToastUtil

/**
 * The real-shot feed: a two-column grid of the feeds shot with the app, loaded page by page from
 * the real-shoot timeline (FeedPresenter type 34). A tap opens the feed's video page.
 */
class RealShotFragment : AbstractVideoFeedFragment() {

    private var presenter: FeedPresenter? = null

    /**
     * Both callbacks return early when activitySafely is null, so a load that finishes after the
     * fragment has lost its activity touches no views.
     */
    private val dataCallback = object : FeedPresenter.DataCallback {
        override fun onDataLoaded(result: List<FeedBean>?, refresh: Boolean, checkSame: Boolean, noCache: Boolean, sameData: Boolean) {
            if (activitySafely == null) return
            // The callback gives no changed range, so the whole adapter is redrawn.
            recyclerView?.adapter?.notifyDataSetChanged()
            if (getDataCount() == 0) {
                showEmptyState()
            }
        }

        override fun onResponse(respone: ResponseBean?) {
            if (activitySafely == null) return
            // The error state shows only when nothing is listed yet, so a failed later page keeps
            // the items already shown.
            if (getDataCount() == 0) {
                showErrorState()
            }
            if (respone != null && !TextUtils.isEmpty(respone.msg)) {
                ToastUtil.showShortToast(respone.msg)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.community_fragment_real_shot, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter is created with the view, so each new view starts from a fresh list.
        presenter = FeedPresenter.FACTORY.createMyFeeds(dataCallback)
        recyclerView?.setLoadMoreListener { presenter?.load() }
        presenter?.load()
    }

    override fun getSpanCount(): Int = 2

    override fun getSpacing(): Int = DensityUtils.dp2px(4f)

    /**
     * This stays 0 until the presenter exists.
     */
    override fun getDataCount(): Int = presenter?.dataList?.size ?: 0

    override fun getDataList(): List<*>? = presenter?.dataList

    override fun isFullSpan(position: Int): Boolean = false

    override fun bindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // getOrNull skips a position past the list's end, such as one left over after a removal.
        val bean = presenter?.dataList?.getOrNull(position) ?: return
        val context = context ?: return
        if (holder is SquareFeedHolder) {
            holder.bind(context, bean, position)
        }
    }

    override fun onItemClickAt(view: View, position: Int) {
        val bean = presenter?.dataList?.getOrNull(position) ?: return
        val activity = activitySafely ?: return
        // The click opens the video detail page with this feed, the fixed value 7 and the feed
        // title string.
        ImageDetailActivity.startVideoDetailActivity(activity, bean, 7, getString(R.string.meitu_community_video_feed_title))
    }

    override fun onItemAnimationReset() {
    }

    override fun removeItemAt(position: Int) {
        // Only the data list changes here; no adapter notification is made in this method.
        presenter?.dataList?.removeAt(position)
    }

    override fun onFeedLiked(feedId: String?, isLiked: Int) {
        val bean = presenter?.dataList?.firstOrNull { TextUtils.equals(feedId, it.feed_id) } ?: return
        // The like is toggled only when the stored state differs. With is_liked 0, an event with 1
        // flips it; a second event with 1 leaves it as it is.
        if (bean.is_liked != isLiked) {
            bean.changeLikeStatus()
            recyclerView?.adapter?.notifyDataSetChanged()
        }
    }

    companion object {
        fun newInstance(): RealShotFragment = RealShotFragment()
    }
}
