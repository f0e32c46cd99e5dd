/*
 * Provides an abstract base fragment that shows a feed in a RecyclerView on a staggered grid,
 * while subclasses supply item count, view types, binding, click handling and removal.
 * onViewCreated wires the recycler view, a SpacingItemDecoration, the layout manager from
 * createLayoutManager and the inner FeedAdapter, which sends view type, holder creation and
 * binding back to the fragment's overridable hooks. Scroll callbacks, onResume, onTopicChanged and
 * idle-handler requests drive reportExpose. It maps the visible adapter range to data indexes
 * through getHeaderOffset and sends batched exposure records whose shape depends on the concrete
 * subclass. Ad holders open a feedback popup whose choices remove the item through deleteItem, and
 * FeedEvent messages arrive through the default EventBus between onCreate and onDestroy.
 */
package com.renvozo.mtcommunity.common

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.renvozo.business.ads.core.bean.AllReportInfoBean
import com.renvozo.library.application.BaseApplication
import com.renvozo.community.album.widget.SecurePopupWindow
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.R.id as ViewId
import com.renvozo.mtcommunity.common.bean.AdsBean
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.HotBean
import com.renvozo.mtcommunity.common.bean.StatisticsFeedBean
import com.renvozo.mtcommunity.common.bean.StatisticsH5Bean
import com.renvozo.mtcommunity.common.bean.StatisticsLandmarkBean
import com.renvozo.mtcommunity.common.bean.StatisticsTagBean
import com.renvozo.mtcommunity.common.bean.StatisticsTopicBean
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.common.bean.TrackingBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.favorites.CommunityFavoritesFragment
import com.renvozo.mtcommunity.homepager.fragment.SaveAndShareFeedFragment
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import com.renvozo.mtcommunity.widget.viewholder.AdsItemFullHolder
import com.renvozo.mtcommunity.widget.viewholder.AdsItemHolder
import com.renvozo.mtcommunity.widget.viewholder.CommunityItemHolder
import com.renvozo.mtcommunity.widget.viewholder.HotH5ViewHolder
import com.renvozo.mtcommunity.widget.viewholder.InterestViewHolder
import com.renvozo.mtcommunity.widget.viewholder.SquareFeedHolder
import com.renvozo.mtcommunity.widget.viewholder.TopicItemViewHolder
import com.renvozo.mtcommunity.widget.viewholder.WebBannerHolder
import com.renvozo.mtxx.global.config.InterestHelper
import com.renvozo.util.RecyclerViewExposureHelper
import app.ads.download.PlaceHolderView
import analytics.report.ReportHelper
import analytics.report.StatisticsManager
import app.community.hot.HotFeedFragment
import app.community.hot.HotFragment
import app.image.TopicFragment
import app.landmark2.LandmarkFragment
import app.landmark2.LocationFeedFragment
import clickutil.RapidActionGuard
import feedback.ProgressFragment
import music.topic.MusicTopicFragment
import realshot.RealShotFragment
import tag.ui.TagFragment
import toast.ToastUtil
import display.DensityUtils
import community2.TopicCallback
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Arrays

/**
 * Subclasses fill in the abstract hooks, while this base class owns view setup, spacing, ad
 * feedback, item removal animation and exposure reporting, branching on the concrete subclass type
 * in several places.
 */
abstract class MultiFeedFragment : ProgressFragment(), TopicCallback {

    companion object {
        private const val TAG = "MultiFeed"
    }

    /**
     * Assigned in onViewCreated and later used with non-null assertions, so methods that touch it
     * throw if called before the view exists.
     */
    @JvmField protected var recyclerView: LoadMoreRecyclerView? = null
    @JvmField protected var layoutManager: StaggeredGridLayoutManager? = null
    @JvmField protected var adapter: FeedAdapter? = null
    @JvmField protected var emptyView: PlaceHolderView? = null
    private var initialized = true
    /**
     * Set from outside through setNeedExpose; stopVisibleVideos runs only while it is true and
     * clears it, so each set allows a single pass.
     */
    private var needExpose = false
    /**
     * Read only when a square feed holder is created, so it must be set before holders are
     * inflated; holders that already exist keep their old layout.
     */
    private var useStaggeredItem = false
    /**
     * Created lazily in onBindViewHolder; each ad holder is added once when bound and removed when
     * its view detaches, so the list tracks ad holders currently on screen.
     */
    private var adsHolders: MutableList<AdsItemHolder>? = null
    /**
     * When true, the next onScrolled pass that gets past the 300 ms throttle clears it and skips
     * that one report.
     */
    private var scrolling = false
    /**
     * Wall-clock milliseconds of the last onScrolled pass that got past the throttle.
     */
    private var lastScrollTime: Long = 0
    /**
     * Set in onCreate only for the subclass types listed there; it gates scroll-driven and
     * first-resume reporting and the flush in onPause.
     */
    private var exposeSupported = false
    /**
     * Limits the onResume exposure report to the first resume of this instance.
     */
    private var firstResume = true
    /**
     * Center-crops and then rounds corners with a 4 dp radius; the same instance is handed to the
     * H5 and ad holders in bindItem.
     */
    private val transformation: MultiTransformation<Bitmap> = MultiTransformation(
        CenterCrop(),
        RoundedCorners(DensityUtils.dp2px(4f))
    )
    /**
     * Attached to every AdsItemHolder created in createViewHolder, so a feedback tap from any ad
     * opens the popup anchored to the tapped view.
     */
    private val adsFeedBackListener = object : AdsItemHolder.FeedbackListener {
        override fun onFeedbackClick(
            v: View,
            adFeedBack: ArrayList<AdsBean.AdFeedBack>,
            adapterPosition: Int,
            allReportInfoBean: AllReportInfoBean?,
            trackingBean: TrackingBean?
        ) {
            showAdFeedbackPopup(v, adFeedBack, adapterPosition, allReportInfoBean, trackingBean)
        }
    }
    /**
     * Built from the application's resources, so it can be created during field initialization,
     * before the fragment has a context.
     */
    private var roundedCorners = RoundedCorners(
        BaseApplication.getApplication().getResources()
            .getDimensionPixelSize(R.dimen.community_hot_item_radius)
    )
    /**
     * Scratch rectangle reused by each getGlobalVisibleRect call in reportExpose, so no Rect is
     * allocated per report.
     */
    private val visibleRect = Rect()

    /**
     * Read when the decoration is constructed and each time the ad feedback popup is sized and
     * placed.
     */
    abstract fun getSpanCount(): Int

    abstract fun getSpacing(): Int

    /**
     * Read once into the decoration's bottomSpacing; true gives each item a bottom gap and outer
     * side gaps, false gives inner side gaps only.
     */
    open fun useTopSpacing(): Boolean {
        return true
    }

    /**
     * Returned as the adapter's item count, so every adapter position, header ones included, must
     * fall below this value.
     */
    protected abstract fun getDataCount(): Int

    /**
     * The default null makes reportExpose return without reporting anything.
     */
    protected open fun getDataList(): List<*>? {
        return null
    }

    protected open fun getBackgroundColor(): Int {
        return getResources().getColor(R.color.color_f4f4f4)
    }

    /**
     * The result is passed as the viewType to createViewHolder; the default 0 matches no explicit
     * case and so produces a square feed holder.
     */
    protected open fun getItemType(position: Int): Int {
        return 0
    }

    /**
     * Number of adapter positions before the first data item; reportExpose, deleteItem and the
     * decoration subtract it to turn adapter positions into data indexes.
     */
    open fun getHeaderOffset(): Int {
        return 0
    }

    /**
     * Builds a vertical staggered grid with getSpanCount columns; the result is stored in
     * layoutManager, which later methods assert is non-null.
     */
    protected open fun createLayoutManager(): StaggeredGridLayoutManager? {
        return StaggeredGridLayoutManager(
            getSpanCount(),
            StaggeredGridLayoutManager.VERTICAL
        )
    }

    /**
     * Called from onBindViewHolder with the holder's layout position minus the recycler view's
     * header count.
     */
    protected abstract fun isFullSpan(position: Int): Boolean

    /**
     * Maps view types to holders: 2 topic, 3 H5, 4 and 8 ads with the feedback listener, 6, 7 and
     * 10 the shared community item, 9 interest, 13 web banner. Every other value, 0 and 1
     * included, becomes a square feed holder.
     */
    protected open fun createViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        when (viewType) {
            2 -> {
                return TopicItemViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.community_item_hot_topic, parent, false)
                )
            }
            3 -> {
                return HotH5ViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.community_hot_item_h5, parent, false)
                )
            }
            4, 8 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.community_hot_item_ads, parent, false)
                val holder = AdsItemHolder(view)
                holder.setFeedbackListener(adsFeedBackListener)
                return holder
            }
            6, 7, 10 -> {
                return CommunityItemHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(CommunityItemHolder.layoutId, parent, false)
                )
            }
            9 -> {
                return InterestViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.community_item_interest, parent, false)
                )
            }
            13 -> {
                return WebBannerHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.community_item_web_banner, parent, false)
                )
            }
            else -> {
                return createSquareFeedHolder(parent)
            }
        }
    }

    protected open fun createSquareFeedHolder(parent: ViewGroup): RecyclerView.ViewHolder? {
        // Chooses between the staggered square layout and the layout SquareFeedHolder reports,
        // depending on the flag set through setUseStaggeredItem.
        val view: View = if (useStaggeredItem) {
            LayoutInflater.from(parent.context)
                .inflate(R.layout.community_item_square_feed_staggered, parent, false)
        } else {
            LayoutInflater.from(parent.context)
                .inflate(SquareFeedHolder.getLayoutRes(), parent, false)
        }
        val holder = SquareFeedHolder(view)
        // Only the hot fragment enables the treasure feature on its square feed holders.
        if (this is HotFragment) {
            holder.treasureEnabled = true
        }
        return holder
    }

    protected abstract fun bindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)

    protected abstract fun onItemClickAt(view: View, position: Int)

    protected open fun onItemLongClickAt(view: View, position: Int): Boolean {
        return true
    }

    protected abstract fun onItemAnimationReset()

    protected abstract fun removeItemAt(position: Int)

    /**
     * The staggered manager reports one first-visible position per span; sorting and taking the
     * first gives the smallest, for example [5, 3] sorts to [3, 5] and returns 3.
     */
    fun findFirstVisiblePosition(): Int {
        val positions = layoutManager!!.findFirstVisibleItemPositions(IntArray(layoutManager!!.spanCount))
        Arrays.sort(positions)
        return positions[0]
    }

    /**
     * Same as findFirstVisiblePosition but takes the largest last-visible position across spans,
     * for example [8, 10] returns 10.
     */
    fun findLastVisiblePosition(): Int {
        val positions = layoutManager!!.findLastVisibleItemPositions(IntArray(layoutManager!!.spanCount))
        Arrays.sort(positions)
        return positions[positions.size - 1]
    }

    /**
     * True only when adapter position 0, header positions included, is the smallest first-visible
     * position.
     */
    fun isScrolledToTop(): Boolean {
        return findFirstVisiblePosition() == 0
    }

    /**
     * Returns the smallest value when top is true and the largest otherwise, with 0 for an empty
     * array; for [7, 4, 9] top gives 4 and bottom gives 9.
     */
    private fun findEdgePosition(positions: IntArray, top: Boolean): Int {
        var minPos: Int
        var i = 1
        if (positions.size > 0) {
            minPos = positions[0]
            val stop = positions.size
            while (i < stop) {
                if (top && minPos > positions[i] || !top && minPos < positions[i]) {
                    minPos = positions[i]
                }
                i++
            }
        } else {
            minPos = 0
        }
        return minPos
    }

    /**
     * Taps that RapidActionGuard flags as rapid are dropped; views without a known adapter
     * position, which getChildAdapterPosition reports as NO_POSITION, are ignored.
     */
    private val clickListener = View.OnClickListener { v ->
        if (RapidActionGuard.isRapidTap()) {
            return@OnClickListener
        }
        val position = recyclerView!!.getChildAdapterPosition(v)
        if (position != RecyclerView.NO_POSITION) {
            onItemClickAt(v, position)
        }
    }

    /**
     * consumed starts true, so a long press on a view with no adapter position is still reported
     * as handled.
     */
    private val longClickListener = View.OnLongClickListener { v ->
        val position = recyclerView!!.getChildAdapterPosition(v)
        var consumed = true
        if (position != RecyclerView.NO_POSITION) {
            consumed = onItemLongClickAt(v, position)
        }
        consumed
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showAdFeedbackPopup(
        v: View,
        adFeedBack: ArrayList<AdsBean.AdFeedBack>,
        pos: Int,
        allReportInfoBean: AllReportInfoBean?,
        trackingBean: TrackingBean?
    ) {
        val contentView = LayoutInflater.from(v.context)
            .inflate(R.layout.community_ad_feedback_popupwindow, null) as LinearLayout
        // The width is one column width. With a 1080 px screen, 2 spans and 12 px spacing it is
        // (1080 - 3 * 12) / 2 = 522 px.
        val width =
            (DensityUtils.getScreenWidth() - (getSpanCount() * 2 - 1) * getSpacing()) / getSpanCount()
        val window = SecurePopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setBackgroundDrawable(v.context.getResources().getDrawable(R.color.transparent))
        window.isOutsideTouchable = true
        val window_position = IntArray(2)
        v.getLocationOnScreen(window_position)
        var right: Int
        // The anchor's left edge on screen picks the side. On the right half, x is spanCount *
        // spacing + width, for example 2 * 12 + 522 = 546. On the left half, x is one spacing.
        if (window_position[0] > DensityUtils.getScreenWidth() / 2) {
            right = getSpanCount() * getSpacing() + window.getWidth()
        } else {
            right = getSpacing() * 1
        }
        // Estimated popup height: 52 dp of chrome plus 40 dp per option, so three options give 172
        // dp.
        val height = DensityUtils.dp2px(52f) + DensityUtils.dp2px(40f) * adFeedBack.size
        val top: Int
        // The popup opens above the anchor only when it would run past the screen bottom and still
        // fits above; otherwise it opens below, overlapping the anchor by 4 dp.
        if (window_position[1] + height > DensityUtils.getScreenHeight() &&
            window_position[1] - height > 0
        ) {
            top = window_position[1] - height - DensityUtils.dp2px(4f)
            contentView.setBackgroundResource(R.drawable.community_ad_feedback_bg_up)
            contentView.setPadding(
                DensityUtils.dp2px(12f),
                DensityUtils.dp2px(10f),
                DensityUtils.dp2px(12f),
                DensityUtils.dp2px(20f)
            )
            window.setAnimationStyle(R.style.MeituCommunityAdFeedbackShowAtTop)
        } else {
            window.setAnimationStyle(R.style.MeituCommunityAdFeedbackShowAtBottom)
            top = window_position[1] - DensityUtils.dp2px(4f) + v.height
        }
        // Each option removes the item at the anchor's adapter position, closes the popup and
        // shows a toast. A click report is sent only when a report bean exists and the tapped
        // row's tag is a String.
        val itemClickListener = View.OnClickListener {
            deleteItem(pos)
            window.dismiss()
            ToastUtil.showResToast(R.string.meitu_communiry_ad_feed_back_tip)
            // The tag holds the option's event_id (set in the loop below), which becomes the
            // report's event id with event type 10.
            if (allReportInfoBean != null && it.tag is String) {
                allReportInfoBean.event_id = it.tag.toString()
                allReportInfoBean.event_type = "10"
                ReportHelper.reportClick(
                    allReportInfoBean,
                    trackingBean
                )
            }
        }

        // Every option row is 28 dp tall with a 12 dp top margin and takes its text style from the
        // themed context wrapper.
        val params =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(28f))
        params.topMargin = DensityUtils.dp2px(12f)
        val wrapper: Context = ContextThemeWrapper(v.context, R.style.MeituCommunityAdFeedbackItem)
        for (feedback: AdsBean.AdFeedBack in adFeedBack) {
            val item = TextView(wrapper)
            item.text = feedback.desc
            item.tag = feedback.event_id
            item.setOnClickListener(itemClickListener)
            contentView.addView(item, params)
        }
        window.showAtLocation(v, Gravity.NO_GRAVITY, right, top)
        // The popup's content view is nested one level deeper from API 23 on, so the code takes
        // its parent below M and its grandparent from M, treating that view as the popup's window
        // root.
        val viewRoot: View? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            window.getContentView().getParent() as? View
        } else {
            window.getContentView().getParent().getParent() as? View
        }
        // Any touch on the popup's root view dismisses it and consumes the event.
        viewRoot?.setOnTouchListener { v, event ->
            window.dismiss()
            true
        }
        // Dims the content behind the popup at half strength by rewriting the root view's window
        // layout parameters and pushing them through the WindowManager.
        val windowManager = v.context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        if (windowManager != null && viewRoot != null) {
            val lp = viewRoot.getLayoutParams() as? WindowManager.LayoutParams
            lp?.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
            lp?.dimAmount = 0.5f
            windowManager.updateViewLayout(viewRoot, lp)
        }
    }

    /**
     * Hides the dislike view of each SquareFeedHolder from the smallest first-visible to the
     * largest last-visible position. It returns early when the range is inverted, ends past the
     * data, or has start equal to end.
     */
    fun stopVisibleVideos() {
        if (adapter == null || adapter!!.getItemCount() == 0 || !needExpose) {
            return
        }
        needExpose = false
        // One array is reused for both queries; findEdgePosition reads the first result before the
        // second call overwrites it.
        val positions = IntArray(layoutManager!!.spanCount)
        var start = findEdgePosition(layoutManager!!.findFirstVisibleItemPositions(positions), true)
        val end = findEdgePosition(layoutManager!!.findLastVisibleItemPositions(positions), false)
        if (start < 0 || start >= end || end >= adapter!!.getItemCount() || start > end) {
            return
        }
        while (true) {
            val vh = recyclerView!!
                .findViewHolderForAdapterPosition(start)
            if (vh is SquareFeedHolder) {
                vh.hideDislikeView()
            }
            if (start == end) {
                return
            }
            start++
        }
    }

    // Collects the currently visible items and reports their exposure.
    open fun reportExpose() {
        val recyclerView = this.recyclerView ?: return
        val manager = recyclerView.layoutManager ?: return
        var start = 0
        var first: Int
        var last: Int
        // Linear-style grid path: gets first and last from the manager and stops if the first view
        // has no on-screen area; any exception is printed and the values reached so far are kept.
        if (manager is GridLayoutManager) {
            first = 0
            last = 0
            try {
                first = manager.findFirstVisibleItemPosition()
                if (first == RecyclerView.NO_POSITION) {
                    return
                }
                last = manager.findLastVisibleItemPosition()
                val firstView = manager.findViewByPosition(first)
                if (firstView != null && !firstView.getGlobalVisibleRect(visibleRect)) {
                    return
                }
                // Drop trailing items that are not actually on screen.
                while (first < 4) {
                    val lastView = manager.findViewByPosition(last)
                    if (lastView == null || lastView.getGlobalVisibleRect(visibleRect)) {
                        break
                    }
                    last--
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (manager is StaggeredGridLayoutManager) {
            // Staggered path: a negative first element in the helper's range means there is
            // nothing visible, otherwise elements 1 and 2 are the first and last adapter
            // positions.
            val range = RecyclerViewExposureHelper.getVisibleRange(recyclerView)
            if (range[0] < 0) {
                return
            }
            first = range[1]
            last = range[2]
        } else {
            // Other layout managers report from position 0 through 0.
            first = 0
            last = 0
        }
        // Adapter positions become data indexes. With a header offset of 1, first 1 and last 6
        // become start 0 and end 5; a negative start stays 0.
        val startOffset = first - getHeaderOffset()
        var end = last - getHeaderOffset()
        if (startOffset >= 0) {
            start = startOffset
        }
        val list = getDataList()
        if (list == null || list.isEmpty()) {
            return
        }
        // end is clamped to the list size, and each loop breaks once position + 1 exceeds the
        // size. For a 5-item list and end 7, end becomes 5 and the last index read is 4.
        if (end >= list.size) {
            end = list.size
        }
        if (start > end) {
            return
        }
        // Non-hot fragments read lists of HotBean (topic) or FeedBean, each with its own extra
        // field. The hot fragment, hot feed and save-and-share fragments read HotBean items and
        // split them by item type.
        val isHotFragment = this is HotFragment
        if (!isHotFragment && this !is HotFeedFragment && this !is SaveAndShareFeedFragment) {
            // Topic lists hold HotBean items; feeds get source 5 plus the topic name, and H5
            // entries get source 2. Feeds with an empty id are dropped.
            if (this is TopicFragment) {
                val topicFragment = this as TopicFragment
                val topicName = if (topicFragment.topicBean != null) {
                    topicFragment.topicBean?.getTopic_name()
                } else {
                    null
                }
                val feedList = ArrayList<BaseBean>()
                val h5List = ArrayList<BaseBean>()
                for (position in start..end) {
                    if (position + 1 > list.size) {
                        break
                    }
                    val hotBean = list[position] as HotBean
                    val feedBean = hotBean.getFeedBean()
                    if (feedBean != null) {
                        val statisticsBean = StatisticsFeedBean(feedBean)
                        statisticsBean.setFrom("5")
                        statisticsBean.setTopic_name(topicName)
                        statisticsBean.setAdapterPosition(position)
                        if (!TextUtils.isEmpty(statisticsBean.getFeed_id())) {
                            feedList.add(statisticsBean)
                        }
                    } else if (hotBean.getHotH5Bean() != null) {
                        val h5Bean = StatisticsH5Bean()
                        h5Bean.setTopic_name(topicName)
                        h5Bean.setFrom(2)
                        h5Bean.setH5_id(hotBean.getHotH5Bean().getH5_id())
                        h5List.add(h5Bean)
                    }
                }
                StatisticsManager.getInstance().reportBatch("h5/expose", h5List)
                StatisticsManager.getInstance().reportBatch("feed/expose", feedList)
            } else if (this is TagFragment) {
                // The tag branch reports nothing when the fragment has no tag bean; otherwise each
                // feed carries the tag name.
                val tagBean: TagBean? = (this as TagFragment).getTagBean()
                if (tagBean != null) {
                    val feedList = ArrayList<BaseBean>()
                    for (position in start..end) {
                        if (position + 1 > list.size) {
                            break
                        }
                        val feedBean = list[position] as FeedBean
                        val statisticsBean = StatisticsFeedBean(feedBean)
                        statisticsBean.setTag_name(tagBean.getTagName())
                        statisticsBean.setAdapterPosition(position)
                        if (!TextUtils.isEmpty(statisticsBean.getFeed_id())) {
                            feedList.add(statisticsBean)
                        }
                    }
                    StatisticsManager.getInstance().reportBatch("feed/expose", feedList)
                }
            } else if (this is CommunityFavoritesFragment) {
                // The favorites branch reports nothing without a favorites bean; otherwise each
                // feed carries the favorites id as its collect id.
                val favoritesBean: FavoritesBean? = (this as CommunityFavoritesFragment).getFavorites()
                if (favoritesBean != null) {
                    val feedList = ArrayList<BaseBean>()
                    for (position in start..end) {
                        if (position + 1 > list.size) {
                            break
                        }
                        val feedBean = list[position] as FeedBean
                        val statisticsBean = StatisticsFeedBean(feedBean)
                        statisticsBean.setCollect_id(favoritesBean.getId().toString())
                        statisticsBean.setAdapterPosition(position)
                        if (!TextUtils.isEmpty(statisticsBean.getFeed_id())) {
                            feedList.add(statisticsBean)
                        }
                    }
                    StatisticsManager.getInstance().reportBatch("feed/expose", feedList)
                }
            } else {
                // Fallback for other subclasses: every item is cast to FeedBean and reported with
                // only its adapter position.
                val feedList = ArrayList<BaseBean>()
                for (position in start..end) {
                    if (position + 1 > list.size) {
                        break
                    }
                    val statisticsBean = StatisticsFeedBean(list[position] as FeedBean)
                    statisticsBean.setAdapterPosition(position)
                    statisticsBean.getFrom()
                    if (!TextUtils.isEmpty(statisticsBean.getFeed_id())) {
                        feedList.add(statisticsBean)
                    }
                }
                StatisticsManager.getInstance().reportBatch("feed/expose", feedList)
            }
        } else {
            // HotFragment reports only while visible (canLoadMore()); the other two hot-style
            // fragments always report.
            if (isHotFragment && !(this as HotFragment).canLoadMore()) {
                return
            }
            val feedList = ArrayList<BaseBean>()
            val landmarkList = ArrayList<BaseBean>()
            val topicList = ArrayList<BaseBean>()
            val tagList = ArrayList<BaseBean>()
            val h5List = ArrayList<BaseBean>()
            // Item types map to categories: 1 feed, 6 landmark, 2 topic, 3 H5 (source 1), 7 tag
            // (source 4). Any other type is skipped.
            for (position in start..end) {
                if (position + 1 > list.size) {
                    break
                }
                val hotBean = list[position] as HotBean
                if (hotBean.getItem_type() == 1) {
                    val statisticsBean = StatisticsFeedBean(hotBean.getFeedBean())
                    statisticsBean.setAdapterPosition(position)
                    // Save-and-share feeds are tagged with source 2, and hot feed entries with
                    // source 10 plus the fragment's tab id.
                    if (this is SaveAndShareFeedFragment) {
                        statisticsBean.setFrom("2")
                    }
                    if (this is HotFeedFragment) {
                        statisticsBean.setFrom("10")
                        statisticsBean.setTab_id((this as HotFeedFragment).getTabId())
                    }
                    if (!TextUtils.isEmpty(statisticsBean.getFeed_id())) {
                        feedList.add(statisticsBean)
                    }
                } else if (hotBean.getItem_type() == 6) {
                    landmarkList.add(StatisticsLandmarkBean(hotBean.getLandmarkBean(), "1"))
                } else if (hotBean.getItem_type() == 2) {
                    topicList.add(
                        StatisticsTopicBean(
                            hotBean.getTopicBean().getTopic_name(),
                            hotBean.getTopicBean().getTopic_id().toString(),
                            "1"
                        )
                    )
                } else if (hotBean.getItem_type() == 3) {
                    val h5Bean = StatisticsH5Bean()
                    h5Bean.setH5_id(hotBean.getHotH5Bean().getH5_id())
                    h5Bean.setFrom(1)
                    h5List.add(h5Bean)
                } else if (hotBean.getItem_type() == 7) {
                    val tagBean: TagBean = hotBean.getTagBean()
                    tagList.add(StatisticsTagBean(tagBean.getTagId(), tagBean.getTagName(), 4))
                }
            }
            // Each category goes out as its own batch under its own key.
            StatisticsManager.getInstance().reportBatch("feed/expose", feedList)
            StatisticsManager.getInstance().reportBatch("landmark/expose", landmarkList)
            StatisticsManager.getInstance().reportBatch("tag/expose", tagList)
            StatisticsManager.getInstance().reportBatch("topic/expose", topicList)
            StatisticsManager.getInstance().reportBatch("h5/expose", h5List)
        }
    }

    fun hideEmptyView() {
        if (emptyView != null) {
            emptyView!!.hide()
        }
    }

    open fun showEmptyState() {
        if (emptyView != null) {
            // State 1 is the empty state that initEmptyView registers through putState(1, ...).
            emptyView!!.showState(1)
        }
    }

    open fun showErrorState() {
        if (emptyView != null) {
            emptyView!!.showState(2)
        }
    }

    /**
     * Builds the placeholder from the vs_place_holder stub with a per-subclass empty message and
     * image. Favorites uses addErrorState instead of addNoNetworkState, and subclasses not listed
     * register no state 1 before build.
     */
    protected open fun initEmptyView(view: View) {
        val builder = PlaceHolderView.Builder()
        val viewStub = builder.setViewStub(view.findViewById<ViewStub>(ViewId.vs_place_holder))
        if (this is HotFragment) {
            viewStub.putState(
                1,
                R.string.login_not_result,
                R.drawable.community_icon_no_data_default
            )
                .addNoNetworkState()
        } else if (this is TopicFragment) {
            viewStub.putState(1, R.string.community_topic_no_data, 0)
                .addNoNetworkState()
        } else if (this is TagFragment) {
            viewStub.putState(1, R.string.community_tag_no_data, 0)
                .addNoNetworkState()
        } else if (this is LandmarkFragment) {
            viewStub.putState(
                1,
                R.string.meitu_community_lanmdmark_feed_empty,
                0
            )
                .addNoNetworkState()
        } else if (this is LocationFeedFragment) {
            viewStub.putState(
                1,
                R.string.login_not_result,
                R.drawable.community_icon_no_data_default
            )
                .addNoNetworkState()
        } else if (this is CommunityFavoritesFragment) {
            viewStub.putState(
                1,
                R.string.meitu_community_favorites_no_feed,
                R.drawable.community_icon_no_data_default
            )
                .addErrorState(
                    R.string.community_no_notwork_notify_without_refresh,
                    R.drawable.bg_nonetwork
                )
        } else if (this is HotFeedFragment) {
            viewStub.putState(
                1,
                R.string.login_not_result,
                R.drawable.community_icon_no_data_default
            )
                .addNoNetworkState()
        } else if (this is RealShotFragment) {
            viewStub.putState(
                1,
                R.string.login_not_result,
                R.drawable.community_icon_no_data_default
            )
                .addNoNetworkState()
        } else if (this is MusicTopicFragment) {
            viewStub.putState(
                1,
                R.string.meitu_community_music_page_no_data,
                R.drawable.community_icon_music_page_no_feed
            )
                .addNoNetworkState()
        }
        emptyView = viewStub.build()
    }

    abstract fun onFeedLiked(feedId: String?, isLiked: Int)

    /**
     * Runs on the main thread; only events of type 2 with a non-empty feed id reach onFeedLiked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED")
    fun onEvent(event: FeedEvent) {
        if (event.eventType == 2 && !TextUtils.isEmpty(event.feedId)) {
            onFeedLiked(event.feedId, event.is_liked)
        }
    }

    /**
     * position is an adapter position. With header offset 1, deleting 3 calls removeItemAt(2),
     * then posts notifyItemRemoved(3) and, when items follow, notifyItemRangeChanged(3, count - 3)
     * so their bound positions refresh.
     */
    fun deleteItem(position: Int) {
        val dataPosition = position - getHeaderOffset()
        if (dataPosition >= 0 && dataPosition < adapter!!.itemCount) {
            removeItemAt(dataPosition)
        }
        // A default animator is switched on just for this removal and swapped back to none after
        // 800 ms by restoreItemAnimator.
        recyclerView!!.setItemAnimator(DefaultItemAnimator())
        recyclerView!!.postDelayed(Runnable { restoreItemAnimator() }, 800)
        recyclerView!!.post(Runnable { notifyItemRemovedAt(position) })
        // This check runs after removeItemAt, so it sees the reduced count when getDataCount
        // reflects the removal.
        if (position < adapter!!.getItemCount() - 1) {
            recyclerView!!.post(Runnable { notifyItemRangeChanged(position) })
        }
    }

    /**
     * Turns animations back off to match the setup in onViewCreated, then lets the subclass reset
     * its own animation state.
     */
    private fun restoreItemAnimator() {
        recyclerView!!.itemAnimator = null
        onItemAnimationReset()
    }

    private fun notifyItemRemovedAt(position: Int) {
        adapter!!.notifyItemRemoved(position)
    }

    private fun notifyItemRangeChanged(position: Int) {
        adapter!!.notifyItemRangeChanged(position, adapter!!.getItemCount() - position)
    }

    protected fun getAdapter(): FeedAdapter? {
        return adapter
    }

    protected fun getLayoutManager(): StaggeredGridLayoutManager? {
        return layoutManager
    }

    @Suppress("UNUSED")
    protected fun getAdsFeedBackListener(): AdsItemHolder.FeedbackListener {
        return adsFeedBackListener
    }

    protected fun getEmptyView(): PlaceHolderView? {
        return emptyView
    }

    protected fun getRecyclerView(): LoadMoreRecyclerView? {
        return recyclerView
    }

    fun setNeedExpose(expose: Boolean) {
        needExpose = expose
    }

    protected fun setUseStaggeredItem(staggered: Boolean) {
        useStaggeredItem = staggered
    }

    @Suppress("UNUSED")
    protected fun getAdsHolders(): MutableList<AdsItemHolder>? {
        return adsHolders
    }

    protected fun setAdsHolders(adsHolders: MutableList<AdsItemHolder>?) {
        this.adsHolders = adsHolders
    }

    /**
     * Mid-scroll reports are throttled to at most one per 300 ms. Idle always reports when
     * exposure is supported; a drag start calls stopVisibleVideos().
     */
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        // The scroll check comes before the throttle, so fragments without exposure support never
        // update lastScrollTime.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (!exposeSupported) {
                return
            }
            val curTime = System.currentTimeMillis()
            if (curTime - lastScrollTime < 300) {
                return
            }
            lastScrollTime = curTime
            if (scrolling) {
                scrolling = false
                return
            }
            System.nanoTime()
            reportExpose()
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    if (exposeSupported) {
                        reportExpose()
                    }
                }
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    stopVisibleVideos()
                }
                // Settling needs no action; the report happens when the state reaches idle.
                RecyclerView.SCROLL_STATE_SETTLING -> {
                }
            }
        }
    }

    /**
     * Registration here is paired with unregistration in onDestroy, so events arrive even while
     * the view is destroyed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        // Only these subclass types turn on exposure reporting; MusicTopicFragment, which does
        // have an empty state in initEmptyView, is not among them.
        if (this is HotFragment || this is TopicFragment ||
            this is TagFragment || this is LandmarkFragment ||
            this is LocationFeedFragment || this is SaveAndShareFeedFragment ||
            this is CommunityFavoritesFragment || this is HotFeedFragment ||
            this is RealShotFragment
        ) {
            exposeSupported = true
        }
    }

    /**
     * The decoration is created before the layout manager and reads span count, spacing and
     * top-spacing mode at construction, so those hooks must return final values by this point.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(getBackgroundColor())
        recyclerView = view.findViewById<LoadMoreRecyclerView>(ViewId.recycler_view)
        val itemDecoration = SpacingItemDecoration(true)
        recyclerView!!.addItemDecoration(itemDecoration)
        layoutManager = createLayoutManager()
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.setHasFixedSize(true)
        adapter = FeedAdapter()
        recyclerView!!.adapter = adapter
        recyclerView!!.addOnScrollListener(scrollListener)
        // Item animations stay off by default; deleteItem enables them only for the duration of a
        // removal.
        recyclerView!!.itemAnimator = null
        // The listener removes itself once exposure is already enabled, or after the first
        // InterestViewHolder attaches and turns exposure on.
        if (InterestHelper.isInterestPromptNeeded()) {
            recyclerView!!.addOnChildAttachStateChangeListener(object :
                RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {
                    if (InterestHelper.isExposureEnabled()) {
                        recyclerView!!.removeOnChildAttachStateChangeListener(this)
                        return
                    }
                    val holder = recyclerView!!.getChildViewHolder(view)
                    if (holder is InterestViewHolder) {
                        InterestHelper.setExposureEnabled(true)
                        recyclerView!!.removeOnChildAttachStateChangeListener(this)
                    }
                }

                override fun onChildViewDetachedFromWindow(view: View) {}
            })
        }
        initEmptyView(view)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Reports once on the first resume for supported fragments. The hot fragment is excluded
     * because reportExpose already gates it on canLoadMore.
     */
    override fun onResume() {
        super.onResume()
        if (firstResume && exposeSupported && this !is HotFragment) {
            reportExpose()
        }
        firstResume = false
    }

    /**
     * Flushes pending statistics when exposure is supported and, when setNeedExpose allows it,
     * hides dislike views on leaving the screen.
     */
    override fun onPause() {
        super.onPause()
        if (exposeSupported) {
            StatisticsManager.getInstance().flush()
        }
        stopVisibleVideos()
    }

    /**
     * Looper.myQueue needs the calling thread to have a Looper; the handler runs when that queue
     * next goes idle.
     */
    fun reportExposeWhenIdle() {
        Looper.myQueue().addIdleHandler { reportExposeOnIdle() }
    }

    /**
     * Returning false tells the MessageQueue to drop the idle handler after this single run.
     */
    private fun reportExposeOnIdle(): Boolean {
        reportExpose()
        return false
    }

    override fun onTopicChanged() {
        reportExpose()
    }

    /**
     * Dispatches on the holder's concrete type. Square feed holders are skipped without a context,
     * and community items bind a tag for type 7 and a landmark for types 6 and 10, with other
     * types left unbound.
     */
    fun bindItem(holder: RecyclerView.ViewHolder, item: HotBean, position: Int) {
        if (holder is SquareFeedHolder) {
            holder.highlightEnabled = item.isHighLight()
            val context = getContext()
            if (context != null) {
                holder.bind(context, item.getFeedBean(), position)
            }
        } else if (holder is HotH5ViewHolder) {
            holder.bind(transformation, item.getHotH5Bean())
        } else if (holder is AdsItemHolder) {
            holder.bind(
                item.getAdsBean(),
                item.getReport(),
                item.getTracking(),
                transformation,
                position
            )
        } else if (holder is CommunityItemHolder) {
            if (item.item_type == 7) {
                holder.bindTag(getContext(), item.getTagBean())
            } else if (item.item_type == 6 ||
                item.item_type == 10
            ) {
                holder.bindLandmark(getContext(), item.getLandmarkBean())
            }
        } else if (holder is TopicItemViewHolder) {
            holder.bind(getContext(), item.getTopicBean())
        } else if (holder is WebBannerHolder) {
            getContext()?.let { context ->
                holder.bindBanner(
                    context,
                    item.h5BannerBean
                )
            }
        } else if (holder is InterestViewHolder) {
            holder.bind(item.getInterestFeedBean(), position)
        }
    }


    /**
     * Forwards view type, item count and binding to the fragment's hooks and attaches the shared
     * click listeners to each new holder.
     */
    inner class FeedAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
        override fun getItemViewType(position: Int): Int {
            return getItemType(position)
        }

        /**
         * createViewHolder returning null makes the non-null assertion throw here.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val holder = this@MultiFeedFragment.createViewHolder(parent, viewType)
            if (holder != null) {
                holder.itemView.setOnClickListener(clickListener)
                holder.itemView.setOnLongClickListener(longClickListener)
            }
            return holder!!
        }

        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            super.onViewAttachedToWindow(holder)
        }

        /**
         * A detached square holder has its treasure animation cancelled, and a detached ad holder
         * leaves the tracked ad list.
         */
        override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
            super.onViewDetachedFromWindow(holder)
            if (holder is SquareFeedHolder) {
                if (holder.treasureAnimation != null) {
                    holder.treasureAnimation!!.cancelAnimation()
                }
            } else if (holder is AdsItemHolder) {
                if (adsHolders != null) {
                    adsHolders!!.remove(holder)
                }
            }
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            super.onViewRecycled(holder)
        }

        /**
         * Binding, full-span marking and ad tracking run inside one try block; an exception is
         * printed and the rest of that bind is skipped.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            try {
                bindItemViewHolder(holder, position)
                val lp = holder.itemView.layoutParams
                val headerCount: Int = recyclerView!!.headerCount
                // Full span is applied only under staggered layout params, using the layout
                // position minus the recycler view's header count.
                if (lp is StaggeredGridLayoutManager.LayoutParams &&
                    isFullSpan(holder.layoutPosition - headerCount)
                ) {
                    lp.isFullSpan = true
                }
                if (holder is AdsItemHolder) {
                    if (adsHolders == null) {
                        adsHolders = ArrayList<AdsItemHolder>()
                    }
                    if (!adsHolders!!.contains(holder)) {
                        adsHolders!!.add(holder)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun getItemCount(): Int {
            return getDataCount()
        }
    }

    /**
     * Spacing settings are captured once at construction, so later changes to span count or
     * spacing do not reach an existing decoration.
     */
    inner class SpacingItemDecoration(withSideSpacing: Boolean) : RecyclerView.ItemDecoration() {
        private val sideSpacing: Boolean
        private val spanCount: Int
        private val spacing: Int
        private val bottomSpacing: Boolean

        init {
            sideSpacing = withSideSpacing
            spanCount = getSpanCount()
            spacing = getSpacing()
            bottomSpacing = useTopSpacing()
        }

        /**
         * Header positions, positions before the header offset and full-width ad holders get no
         * offsets; the cast requires a staggered layout manager.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val headerCount: Int = recyclerView!!.headerCount
            if (position < headerCount || position < getHeaderOffset()) {
                return
            }
            val holder = parent.getChildViewHolder(view)
            if (holder is AdsItemFullHolder) {
                return
            }
            val offsetPosition = position - getHeaderOffset()
            val lp = view.layoutParams as StaggeredGridLayoutManager.LayoutParams
            val spanIndex = lp.spanIndex
            if (bottomSpacing) {
                if (sideSpacing) {
                    // Outer-gap mode with spacing 12 and 2 spans: span 0 gets left 12 and right 6,
                    // span 1 gets left 6 and right 12, and every item gets a 12 px bottom gap.
                    outRect.left = spacing - spacing * spanIndex / spanCount
                    outRect.right = spacing * (spanIndex + 1) / spanCount
                }
                outRect.bottom = spacing
            } else {
                if (sideSpacing) {
                    // Inner-gap mode with spacing 12 and 2 spans: span 0 gets left 0 and right 6,
                    // span 1 gets left 6 and right 0, with no bottom gap.
                    outRect.left = spacing * spanIndex / spanCount
                    outRect.right = spacing - spacing * (spanIndex + 1) / spanCount
                }
                if (offsetPosition >= spanCount) {
                    outRect.top = 0
                }
            }
        }
    }
}
