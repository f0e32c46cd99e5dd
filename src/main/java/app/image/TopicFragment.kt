/*
 * Shows one topic's page as a RecyclerView that the base feed fragment owns: position 0 is a
 * header card with the cover, name, originator, view count and description, and the topic's feed
 * items follow it. onViewCreated reads the topic name from the arguments and creates a
 * TopicPresenter for the topic details and a HotFeedPresenter for the feed. The first feed page is
 * requested only when the header's cover image finishes loading successfully. Both presenters
 * report back through callbacks that decrement the shared pendingLoads counter, and the
 * pull-to-refresh spinner stops when that counter reaches zero. An EventBus listener stays
 * registered from onCreate to onDestroy and applies feed removals, like changes and follow changes
 * made elsewhere.
 */
package app.image

import android.animation.ArgbEvaluator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.google.gson.JsonObject
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.camera.configurable.CameraConfiguration
import com.renvozo.meitupic.camera.configurable.contract.CameraFeature
import com.renvozo.meitupic.framework.web.WebviewH5Activity
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.AbstractVideoFeedFragment
import com.renvozo.mtcommunity.common.BaseFeedPresenter
import com.renvozo.mtcommunity.common.FeedPresenter
import com.renvozo.mtcommunity.common.HotFeedPresenter
import com.renvozo.mtcommunity.common.TopicPresenter
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.HotBean
import com.renvozo.mtcommunity.common.bean.MusicBean
import com.renvozo.mtcommunity.common.bean.StatisticsFeedClickBean
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.ExposableBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.statistics.CommunityStaticsticsHelper
import com.renvozo.mtcommunity.common.statistics.expose.ListDataExposeHelper
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.common.utils.link.at.AtEditTextHelper
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.publish.PublishStore
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.CenteredImageSpan
import com.renvozo.mtcommunity.widget.ExpandTextView
import com.renvozo.mtcommunity.widget.PullToRefreshLayout
import com.renvozo.mtcommunity.widget.dialogFragment.BottomShareDialogFragment
import com.renvozo.util.ActivityUtils
import com.renvozo.util.ImageThumbnailUtils
import com.renvozo.util.SharedElementUtils
import json.JsonUtils
import app.webhandler.CommandDispatcher
import analytics.report.StatisticsManager
import app.async.CameraLauncher
import camera.options.CameraOptions
import clickutil.RapidActionGuard
import app.net.params.NumberFormatter
import app.net.params.ScrollToTopHelper
import app.window.WindowInsetsUtils
import app.textlink2.TextLinkHelper
import frame.GlideRequestsFactory
import math.MathUtils2
import mention.AtMentionHelper
import link.LinkSpan
import linktext.LinkTextBuilder
import toast.ToastUtil
import share.ShareTextProvider
import display.DensityUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger

/**
 * Expects KEY_TOPIC_NAME in its arguments. If the name is empty, onViewCreated finishes the
 * hosting activity, and no views, presenters or listeners are set up.
 */
class TopicFragment : AbstractVideoFeedFragment() {
    /**
     * Starts as a bean that holds only the name from the arguments. topicCallback.onItemLoaded
     * replaces it with the fetched bean. Header binding, click handling and PublishStore values
     * all read from it.
     */
    var topicBean: TopicBean? = null

    /**
     * Supplies the feed list. Index i of getHotBeanList() is shown at adapter position i + 1. It
     * stays null until bindTopicData runs, so the listeners and exposure setup must run after
     * that.
     */
    private var feedRepository: HotFeedPresenter? = null
    /**
     * Fetches the topic details and supplies aid. The camera and detail screens receive aid, and
     * PublishStore stores it.
     */
    private var presenter: TopicPresenter? = null
    private var maskView: ViewGroup? = null
    private var rootView: View? = null
    private var titleView: TextView? = null
    private var backButton: ImageView? = null
    private var shareButton: ImageView? = null
    private var joinButton: TextView? = null
    private var atHelper: AtMentionHelper? = null
    private var refreshLayout: PullToRefreshLayout? = null
    /**
     * Holds the description view of the header holder bound most recently. linkTapListener uses it
     * to switch that view between the collapsed and expanded text.
     */
    private var descView: ExpandTextView? = null

    /**
     * Set to true when the cover request succeeds or fails. It decides whether a pull refresh
     * reloads the feed directly, whether the cover callback still has to start the first load, and
     * whether the header texts are shown.
     */
    private var coverLoaded = false
    /**
     * Stays false until the topic details arrive, so bindItemViewHolder leaves the header unbound
     * until a full TopicBean is available.
     */
    private var needsHeaderBind = false

    private val clickListener = View.OnClickListener { view -> handleClick(view) }
    /**
     * Blends the back and share icon tint from white to black by the same fraction that
     * updateTitleAlpha uses for the mask.
     */
    private val argbEvaluator = ArgbEvaluator()

    // Counts the topic request and the feed request that must finish before refreshing stops
    private val pendingLoads = AtomicInteger()

    /**
     * Receives TopicPresenter results. Both the failure path and a network success call
     * finishRefresh, so the topic fetch accounts for one of the two expected replies in
     * pendingLoads.
     */
    private val topicCallback = object : BaseFeedPresenter.PresenterCallbackAdapter<TopicBean>() {
        override fun onNetworkFailure(bean: ResponseBean?) {
            super.onNetworkFailure(bean)
            val activity = activitySafely ?: return
            val isEmpty = feedRepository?.getHotBeanList()?.isEmpty() == true
            // An error code of 0 while no feed item has loaded yet shows the error state instead
            // of leaving an empty list.
            if (bean != null && isEmpty && bean.error_code == 0L) {
                showErrorState()
            }
            finishRefresh()
            // For these two error codes the hosting activity is closed, after the refresh counter
            // has already been settled.
            if (bean != null && (bean.error_code == 3170000L || bean.error_code == 3170001L)) {
                activity.finish()
            }
        }

        override fun onItemLoaded(date: TopicBean?, fromCache: Boolean) {
            super.onItemLoaded(date, fromCache)
            date ?: return
            activitySafely ?: return
            // Only a reply with fromCache false counts against pendingLoads.
            if (!fromCache) {
                finishRefresh()
            }
            // Marks the header for binding before refreshHeader calls notifyItemChanged(0), so the
            // next bind of position 0 fills in the fetched details. The feed presenter also
            // receives the topic name as its keyword.
            needsHeaderBind = true
            topicBean = date
            feedRepository?.keyword = date.topic_name
            refreshHeader()
        }
    }

    /**
     * Holds the fragment only weakly, so the feed presenter that keeps this callback does not keep
     * a destroyed fragment reachable.
     */
    private val feedCallback = FragmentCallback(this)

    private val feedEventListener = FeedEventListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so events are received for the fragment's
        // whole lifetime and not only while its view exists. onFeedEvent returns early when there
        // is no adapter.
        EventBus.getDefault().register(feedEventListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Each new view starts from a bean that holds only the name. The fetched details arrive
        // later through topicCallback.
        topicBean = TopicBean().apply {
            topic_name = arguments?.getString(KEY_TOPIC_NAME)
        }
        return inflater.inflate(R.layout.community_fragment_topic, container, false).also {
            rootView = it
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a topic name there is nothing to load, so the activity is closed and the bind
        // steps are skipped.
        if (TextUtils.isEmpty(topicBean?.topic_name)) {
            activity?.finish()
        } else {
            // bindTopicData must run before bindListeners and bindExpose, because they attach to
            // feedRepository and presenter, which it creates. With null presenters those calls
            // silently do nothing.
            bindViews()
            bindTopicData()
            bindListeners()
            bindExpose()
        }
    }

    private fun bindViews() {
        // layoutManager comes from the base fragment. It is assigned here before any data arrives,
        // so scrollToPositionWithOffset in the page listener has something to act on.
        recyclerView?.layoutManager = layoutManager
        joinButton = rootView?.findViewById(R.id.tv_jump_text)
        refreshLayout = rootView?.findViewById(R.id.pullToRefresh)
        maskView = rootView?.findViewById(R.id.mask_view)
        titleView = rootView?.findViewById(R.id.tv_title)
        backButton = rootView?.findViewById(R.id.iv_back)
        shareButton = rootView?.findViewById(R.id.iv_share)
    }

    private fun bindTopicData() {
        topicBean?.let {
            // Both presenters are keyed by the topic name. Only the topic presenter fetches here;
            // the feed presenter waits for the cover.
            feedRepository = HotFeedPresenter.createForTopic(it.topic_name, feedCallback)
            presenter = TopicPresenter.FACTORY.create(it.topic_name, topicCallback)
        }
        // Two replies are expected: the topic fetch and the first feed page. The feed page itself
        // is requested later, from the cover callback in TopicViewHolder.bindTopic.
        pendingLoads.set(2)
        presenter?.fetchTopic()
        presenter?.setActivity(activity)
        // The boolean argument KEY_SHOW_OPERATE_DIALOG is passed to the presenter, and a missing
        // argument counts as false.
        presenter?.setActive(arguments?.getBoolean(KEY_SHOW_OPERATE_DIALOG) == true)

        titleView?.text = topicBean?.topic_name
        if (!TextUtils.isEmpty(topicBean?.join_button_text)) {
            joinButton?.text = topicBean?.join_button_text
        } else {
            joinButton?.setText(R.string.meitu_community_topic_join)
        }
        // Sets the starting opacity and icon tint before any scroll happens. It repeats after the
        // topic details arrive, because the tint depends on background_url.
        updateTitleAlpha()

        // The share button is visible only when hasVisibleFeed finds a shareable feed. The same
        // check is repeated after header and list updates.
        if (hasVisibleFeed()) {
            shareButton?.visibility = View.VISIBLE
        } else {
            shareButton?.visibility = View.GONE
        }
    }

    private fun bindListeners() {
        backButton?.setOnClickListener(clickListener)
        shareButton?.setOnClickListener(clickListener)
        rootView?.findViewById<View>(R.id.fl_camera)?.setOnClickListener(clickListener)
        // Attaches the top bar to the RecyclerView through ScrollToTopHelper.
        ScrollToTopHelper.create()
            .bind(rootView?.findViewById(R.id.rl_top_bar), recyclerView)
        refreshLayout?.setOnPullToRefresh(object : PullToRefreshLayout.OnPullToRefreshListener {
            override fun onRefresh() {
                // Each trace id here carries a fixed second argument: "0.0" for a pull refresh,
                // "1.0" for load-more and "3.0" for the first load after the cover.
                val traceID = FeedEventReporter.refreshFeedTraceId(this@TopicFragment.hashCode(), "0.0")
                feedRepository?.setTraceId(traceID)
                // The counter is reset to 2 before both fetches restart, so the spinner stops only
                // after both new replies arrive.
                pendingLoads.set(2)
                feedRepository?.reset()
                presenter?.fetchTopic()
                // Before the cover has loaded, the feed request is left to the cover callback,
                // which performs the first load and sets coverLoaded.
                if (coverLoaded) {
                    feedRepository?.refresh(false)
                }
            }
        })
        recyclerView?.setLoadMoreListener {
            loadMoreTopic()
        }
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateTitleAlpha()
            }
        })
        feedRepository?.setPageListener(object : FeedPresenter.PageChangeCallback {
            override fun onPageChanged(page: Int) {
                // The page number is shifted by the header row, and the item is placed below the
                // status bar plus 48dp. For example, page 3 scrolls adapter position 4 to that
                // offset.
                layoutManager?.scrollToPositionWithOffset(page + getHeaderOffset(), WindowInsetsUtils.getStatusBarHeight() + DensityUtils.dip2px(48f))
            }
        })
        // The mention click listener is an empty subclass of AtClickListener. bindDescription uses
        // atHelper with a non-null assertion, so it must be created before any description is
        // bound.
        atHelper = AtMentionHelper()
        atHelper?.setAtClickListener(object : AtMentionHelper.AtClickListener() {})
    }

    private fun loadMoreTopic() {
        val repository = feedRepository ?: return
        // Skips the request while one is already running, so repeated load-more triggers do not
        // stack up.
        if (repository.isLoading) {
            return
        }
        val traceID = FeedEventReporter.refreshFeedTraceId(hashCode(), "1.0")
        feedRepository?.setTraceId(traceID)
        feedRepository?.load()
    }

    private fun bindExpose() {
        // The exposure helper receives adapter positions. getListIndex subtracts the header row,
        // so adapter position 1 maps to bean index 0.
        val exposeHelper = ListDataExposeHelper.create(lifecycle, recyclerView, object : ListDataExposeHelper.ExposeDataHolder {
            override fun getListIndex(index: Int): Int {
                return index - getHeaderOffset()
            }

            override fun getBeans(): List<ExposableBean>? {
                return feedRepository?.getHotBeanList()
            }
        })
        feedRepository?.setExposeHelper(exposeHelper)
    }

    /**
     * The base fragment reads the raw feed list through this method. The list does not include the
     * header row.
     */
    override fun getDataList(): List<*>? = feedRepository?.getHotBeanList()

    private fun updateTitleAlpha() {
        // The non-null assertion on recyclerView is reached only when isScrolledToTop() is true.
        // In that case opacity rises with the scroll offset over 120dp; otherwise it is fixed at
        // 1. Example: if 120dp is 360px, an offset of 90px gives 0.25 and 500px is capped at 1.
        val progress = if (isScrolledToTop()) recyclerView!!.computeVerticalScrollOffset() * 1f / DensityUtils.dip2px(120f) else 1f
        val alpha = MathUtils2.coerceAtMost(progress, 1f)
        maskView?.alpha = alpha
        titleView?.alpha = alpha
        // With a background image the icons blend from white to black by the same alpha, and below
        // 0.05 the tint is cleared entirely. Without an image the icons stay black.
        if (!TextUtils.isEmpty(topicBean?.background_url)) {
            val color = argbEvaluator.evaluate(alpha, Color.WHITE, Color.BLACK) as Int
            if (alpha < 0.05) {
                backButton?.colorFilter = null
                shareButton?.colorFilter = null
            } else {
                backButton?.setColorFilter(color)
                shareButton?.setColorFilter(color)
            }
        } else {
            shareButton?.setColorFilter(Color.BLACK)
            backButton?.setColorFilter(Color.BLACK)
        }
    }

    /**
     * Each finished request lowers the count by one. The spinner stops when the count is zero or
     * below, so replies beyond the expected two leave it stopped.
     */
    private fun finishRefresh() {
        val pendingCount = pendingLoads.decrementAndGet()
        if (pendingCount <= 0) {
            refreshLayout?.setRefreshing(false)
        }
    }

    private fun handleClick(view: View) {
        // Taps that RapidActionGuard reports as rapid are ignored for every button handled here.
        if (RapidActionGuard.isRapidTap()) {
            return
        }
        if (view.id == R.id.iv_back) {
            activity?.finish()
        } else if (R.id.fl_camera == view.id) {
            // A topic jump_scheme takes priority over opening the camera. The PublishStore values
            // below are still filled in either way.
            if (!TextUtils.isEmpty(topicBean?.jump_scheme)) {
                CommandDispatcher.handleCommandUrl(activitySafely, topicBean?.jump_scheme)
            } else {
                val obj = JsonObject()
                obj.addProperty("from", 4)
                StatisticsManager.getInstance().onEvent("feed/camera", obj)
                CommunityStaticsticsHelper.statisticClickCommunityCamera()
                PublishStore.title = "其他"
                ShareTextProvider.setShareText(null)
                val intent = CameraLauncher.createBaseIntent(null)
                if (intent != null) {
                    // Builds the default camera configuration with the tab and trigger controls
                    // set and the texture image feature enabled, then passes it in the
                    // "extra_camera_configuration" extra.
                    val builder = CameraConfiguration.Builder.createDefault()
                    builder.putControl(CameraOptions.initialStateTab, 2, true)
                    builder.putControl(CameraOptions.trigger, 6, true)
                    builder.setFeature(CameraFeature.TEXTURE_IMAGE, true)
                    intent.putExtra("extra_camera_configuration", builder.build())
                    // The camera opens with a scale-up animation that starts from the tapped
                    // camera view.
                    startActivity(intent, SharedElementUtils.makeScaleUpOptions(activity, view))
                } else {
                    ToastUtil.showShortToast("相机模块不存在")
                }
            }
            // PublishStore is reset here and then filled with this topic's music, name, activity
            // flag and id, so a later publish picks them up. isSyncToCircle is true only when
            // topic_activity_url is non-empty.
            PublishStore.reset()
            PublishStore.selectedMusic = topicBean?.music
            MusicBean.updateRecordDuration(topicBean?.music)
            PublishStore.topic = topicBean?.topic_name
            PublishStore.isSyncToCircle = !TextUtils.isEmpty(topicBean?.topic_activity_url)
            PublishStore.originUrl = topicBean?.topic_name
            PublishStore.timestamp = topicBean?.topic_id ?: 0L
            val aid = presenter?.aid ?: 0
            // An aid of 0 is stored as null, and any other value is stored as its decimal string.
            PublishStore.pendingUrl = if (aid == 0) null else aid.toString()
        } else if (R.id.iv_share == view.id) {
            // Sharing needs a topic id and at least one feed with is_self_visible equal to 0. The
            // loop below picks the first such feed in list order.
            if (!hasVisibleFeed() || feedRepository == null) {
                return
            }
            var bean: FeedBean? = null
            for (hotBean in feedRepository!!.getHotBeanList()) {
                val feedBean = hotBean.feedBean
                if (feedBean != null && feedBean.is_self_visible == 0) {
                    bean = feedBean
                    break
                }
            }
            if (bean == null) {
                return
            }
            val topicId = topicBean?.topic_id
            FeedEventReporter.reportShareClick("$topicId", "4", bean)
            topicBean?.let {
                val dialogFragment = BottomShareDialogFragment.newInstance(it, bean, false)
                // The context is cast to FragmentActivity to reach its fragment manager, and the
                // dialog tag is the dialog class's simple name.
                dialogFragment.show((context as FragmentActivity).supportFragmentManager, BottomShareDialogFragment::class.java.simpleName)
            }
        } else if (view.id == R.id.iv_originator_avatar || view.id == R.id.tv_originator_name) {
            // The originator's UserBean is read from the name view's plain tag or from the
            // avatar's keyed tag. bindHeader sets both.
            val tag = view.tag
            if (tag is UserBean) {
                context?.let { UserHelper.startUserMainActivity(it, tag.uid) }
            } else {
                val user = view.getTag(R.id.community_topic_originator_avatar)
                if (user is UserBean) {
                    context?.let { UserHelper.startUserMainActivity(it, user.uid) }
                }
            }
        }
    }

    /**
     * Returns true only when the feed presenter exists, the topic id is positive, and at least one
     * loaded item wraps a feed whose is_self_visible is 0. The share button's visibility follows
     * this result.
     */
    fun hasVisibleFeed(): Boolean {
        if (feedRepository == null) {
            return false
        }
        if ((topicBean?.topic_id ?: 0L) <= 0L) {
            return false
        }
        if (feedRepository!!.getHotBeanList().isEmpty()) {
            return false
        }
        for (bean in feedRepository!!.getHotBeanList()) {
            val feedBean = bean.feedBean
            if (feedBean != null && feedBean.is_self_visible == 0) {
                return true
            }
        }
        return false
    }

    /**
     * Repeats the header part of bindTopicData with the fetched details, then redraws position 0
     * so TopicViewHolder.bindTopic runs with the full bean.
     */
    private fun refreshHeader() {
        titleView?.text = topicBean?.topic_name
        if (!TextUtils.isEmpty(topicBean?.join_button_text)) {
            joinButton?.text = topicBean?.join_button_text
        } else {
            joinButton?.setText(R.string.meitu_community_topic_join)
        }
        updateTitleAlpha()
        if (hasVisibleFeed()) {
            shareButton?.visibility = View.VISIBLE
        } else {
            shareButton?.visibility = View.GONE
        }
        adapter?.notifyItemChanged(0)
    }

    override fun getDataCount(): Int {
        // Counts one header row plus the feed items. With 10 feeds loaded the adapter reports 11
        // rows, and with no feed presenter it reports 1.
        var count = 1
        if (feedRepository != null && feedRepository!!.getHotBeanList() != null) {
            count += feedRepository!!.getHotBeanList().size
        }
        return count
    }

    /**
     * Position 0 is always the header card. Position 5 maps to feed index 4 and returns that
     * bean's item_type. A position past the end of the list falls back to the base type for the
     * feed index.
     */
    override fun getItemType(position: Int): Int {
        if (position == 0) {
            return ITEM_TYPE_CARD
        }
        val feedIndex = position - 1
        if (feedRepository != null) {
            val hotList = feedRepository!!.getHotBeanList()
            if (feedIndex < hotList.size) {
                return hotList[feedIndex].item_type
            }
        }
        return super.getItemType(feedIndex)
    }

    /**
     * The header holder updates descView on every bind, even before the topic details arrive. Any
     * other position reads feed index position - 1, which assumes feedRepository is set.
     */
    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is TopicViewHolder) {
            descView = viewHolder.descTextView
            if (needsHeaderBind) {
                topicBean?.let { viewHolder.bindTopic(it) }
            }
        } else {
            val bean = feedRepository!!.getHotBeanList()[position - 1]
            bindItem(viewHolder, bean, position - 1)
        }
    }

    override fun getHeaderOffset(): Int {
        // There is exactly one row, the topic header, before the feed items. Exposure and the page
        // listener rely on this value.
        return 1
    }

    /**
     * Only the header type is created here; every feed item type is left to the base fragment.
     */
    override fun createViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        return if (viewType == ITEM_TYPE_CARD) {
            val view = LayoutInflater.from(context).inflate(R.layout.community_item_header_topic_info, parent, false)
            TopicViewHolder(view)
        } else {
            super.createViewHolder(parent, viewType)
        }
    }

    /**
     * Updates the first loaded feed whose feed_id matches, then redraws the whole list. If no id
     * matches, nothing changes.
     */
    override fun onFeedLiked(feedId: String?, isLiked: Int) {
        for (bean in feedRepository!!.getHotBeanList()) {
            val value = bean.feedBean ?: continue
            if (TextUtils.equals(feedId, value.feed_id)) {
                value.changeLikeStatus(isLiked)
                adapter?.notifyDataSetChanged()
                break
            }
        }
    }

    /**
     * The index refers to the feed list, not to an adapter position. Only the data is removed
     * here, and no adapter notification is sent.
     */
    override fun removeItemAt(index: Int) {
        val list = feedRepository?.getHotBeanList()
        list?.removeAt(index)
    }

    /**
     * Holds the header row's views. Its bind methods read and write fragment state such as
     * coverLoaded, feedRepository and clickListener.
     */
    private inner class TopicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coverView: ImageView
        val topicNameView: TextView
        val originatorView: TextView
        private val avatarView: ImageView
        private val originatorNameView: TextView
        val browseCountView: TextView
        val descTextView: ExpandTextView

        init {
            coverView = itemView.findViewById(R.id.iv_bg)
            topicNameView = itemView.findViewById(R.id.tv_topic)
            originatorView = itemView.findViewById(R.id.tv_originator)
            avatarView = itemView.findViewById(R.id.iv_originator_avatar)
            originatorNameView = itemView.findViewById(R.id.tv_originator_name)
            browseCountView = itemView.findViewById(R.id.tv_browse_num)
            descTextView = itemView.findViewById(R.id.tv_desc)

            // Tapping the description while it is in state 1 binds it again without the collapsed
            // limit.
            descTextView.updateInitWidth(ExpandTextView.getDefaultInitWidth())
            descTextView.setOnClickListener {
                if (descTextView.curState == 1) {
                    bindDescription(descTextView, false)
                }
            }
        }

        // Returns the height the header text occupies below the cover
        @SuppressLint("SetTextI18n")
        private fun bindHeader(bean: TopicBean, containsImage: Boolean): Int {
            // The offset starts at 0, gets the extra height of a wrapped name, adds 17dp for the
            // view count line, and adds the description's height plus 16dp.
            var initialTopOffset = 0
            if (TextUtils.isEmpty(bean.topic_name)) {
                topicNameView.visibility = View.INVISIBLE
            } else {
                // The flag text is built only while the view is empty. Three leading spaces make
                // room for it, and the first character is replaced by a centered image span.
                if (TextUtils.isEmpty(topicNameView.text)) {
                    val topicName = "   " + bean.topic_name
                    val spannableString = SpannableString(topicName)
                    val drawable: Drawable = BaseApplication.getApplication().resources
                            .getDrawable(R.drawable.community_icon_default_topic_flag)
                    drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                    val imageSpan = CenteredImageSpan(drawable)
                    spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    topicNameView.text = spannableString
                }
                // The name is measured at screen width minus 48dp. If it wraps, the height beyond
                // one 28dp line is added. Example: at 3x density 28dp is 84px, so a 160px two-line
                // layout adds 76px.
                val staticLayout = StaticLayout(topicNameView.text, topicNameView.paint, DensityUtils.getScreenWidth() - DensityUtils.dip2px(48f),
                        Layout.Alignment.ALIGN_NORMAL, topicNameView.lineSpacingMultiplier,
                        topicNameView.lineSpacingExtra,
                        true)
                if (staticLayout.lineCount > 1) {
                    initialTopOffset += staticLayout.height - DensityUtils.dip2px(28f)
                }
                // The name stays INVISIBLE, keeping its space, until the cover has loaded.
                // updateCoverview binds the header again afterwards to reveal it.
                topicNameView.visibility = if (coverLoaded) View.VISIBLE else View.INVISIBLE
            }

            browseCountView.text = String.format("%s %s", NumberFormatter.formatCount(bean.display_view_count),
                    BaseApplication.getApplication().getString(R.string.community_browse))
            initialTopOffset += DensityUtils.dip2px(17f)
            browseCountView.visibility = View.VISIBLE

            // When the avatar's activity is no longer valid, the method returns before any Glide
            // request starts. The name and view count have already been set at that point.
            if (ActivityUtils.isActivityInvalid(avatarView)) {
                return initialTopOffset
            }

            // The originator row is shown only when both the name text and the user bean exist.
            // Otherwise all three of its views are hidden.
            if (!TextUtils.isEmpty(bean.originator) && bean.originator_user != null) {
                originatorView.text = bean.originator + ":"
                // A 27-size thumbnail URL is requested. If that URL is empty, the default header
                // drawable is loaded instead.
                val avatarUrl = ImageThumbnailUtils.getThumbnailUrl(bean.originator_user.avatar_url, 27)
                if (!TextUtils.isEmpty(avatarUrl)) {
                    GlideRequestsFactory.with(avatarView).load(avatarUrl)
                            .placeholder(R.drawable.icon_default_header)
                            .error(R.drawable.icon_default_header)
                            .into(avatarView)
                } else {
                    GlideRequestsFactory.with(avatarView).load(R.drawable.icon_default_header).into(avatarView)
                }
                originatorNameView.text = bean.originator_user.screen_name
                originatorNameView.setOnClickListener(clickListener)
                avatarView.setOnClickListener(clickListener)
                // These tags are what handleClick reads to open the originator's user page.
                originatorNameView.tag = bean.originator_user
                avatarView.setTag(R.id.community_topic_originator_avatar, bean.originator_user)
                // Like the name, the originator views appear only after the cover has loaded. Here
                // GONE is used, which removes their space.
                originatorView.visibility = if (coverLoaded) View.VISIBLE else View.GONE
                avatarView.visibility = if (coverLoaded) View.VISIBLE else View.GONE
                originatorNameView.visibility = if (coverLoaded) View.VISIBLE else View.GONE
            } else {
                originatorView.visibility = View.GONE
                avatarView.visibility = View.GONE
                originatorNameView.visibility = View.GONE
            }

            if (TextUtils.isEmpty(bean.desc)) {
                descTextView.text = ""
                descTextView.setPadding(0, 0, 0, 0)
                descTextView.visibility = View.GONE
            } else {
                // A 24dp bottom padding is applied before binding, and the description's collapsed
                // height plus 16dp is added to the offset. The measurement uses the same width as
                // the name.
                descTextView.setPadding(0, 0, 0, DensityUtils.dip2px(24f))
                bindDescription(descTextView, true)
                descTextView.visibility = if (!coverLoaded) View.GONE else View.VISIBLE
                initialTopOffset += StaticLayout(descTextView.text, descTextView.paint, DensityUtils.getScreenWidth() - DensityUtils.dip2px(48f),
                        Layout.Alignment.ALIGN_NORMAL,
                        descTextView.lineSpacingMultiplier, descTextView.lineSpacingExtra,
                        false).height + DensityUtils.dip2px(16f)
            }
            return initialTopOffset
        }

        /**
         * Measures the header text to get the fade height, then loads the cover, either the URL or
         * a bundled default, through Glide with a gradient that uses that height and the
         * background color.
         */
        fun bindTopic(bean: TopicBean) {
            val holder = this
            val fragment = this@TopicFragment
            val fade = bindHeader(bean, false)
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse. An
            // empty background_color falls back to white.
            val backgroundColor = if (TextUtils.isEmpty(bean.background_color)) Color.WHITE else Color.parseColor(bean.background_color)
            val gradient = GradientFadeTransform(fade, backgroundColor)
            val any: Any
            val key: String
            if (TextUtils.isEmpty(bean.background_url)) {
                val resourceId = R.drawable.community_icon_topic_default_bg
                any = resourceId
                key = "$resourceId"
            } else {
                key = ImageThumbnailUtils.getScreenThumbnailUrl(bean.background_url)
                any = key
            }
            // The signature joins the image key, fade height and color, so Glide caches a separate
            // transformed cover whenever any of them changes. An example signature is
            // "url:300:-1".
            val signature = "$key:$fade:$backgroundColor"
            // Nothing is loaded once the fragment has no context. In that case the top padding and
            // the cover request are skipped.
            if (fragment.context == null) {
                return
            }
            // The text block is pushed down 80dp over the default cover and 150dp over a topic
            // image.
            if (TextUtils.isEmpty(bean.background_url)) {
                (topicNameView.parent as View).setPadding(0, DensityUtils.dip2px(80f), 0, 0)
            } else {
                (topicNameView.parent as View).setPadding(0, DensityUtils.dip2px(150f), 0, 0)
            }
            GlideRequestsFactory.with(holder.itemView.context)
                    .load(any)
                    .transform(gradient)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .signature(ObjectKey(signature))
                    .override(Target.SIZE_ORIGINAL)
                    .into(object : SimpleTarget<Drawable>() {
                        private fun updateCoverview(holder: TopicViewHolder, resource: Drawable, fragment: TopicFragment) {
                            // Keeps the image's aspect ratio at the measured width. Example: a
                            // 1080px-wide view and a 750x500 image give a height of 720px. It also
                            // binds the header again so the texts hidden before the cover appear.
                            if (holder.coverView.width != 0 && holder.coverView.height != 0) {
                                val layoutParams = FrameLayout.LayoutParams(holder.coverView.layoutParams)
                                layoutParams.width = holder.coverView.width
                                layoutParams.height = ((1f * holder.coverView.width / resource.intrinsicWidth) * resource.intrinsicHeight).toInt()
                                holder.coverView.layoutParams = layoutParams
                            }
                            fragment.topicBean?.let {
                                holder.bindHeader(it, false)
                            }
                        }

                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            holder.coverView.setImageDrawable(resource)

                            val emptyView = fragment.getEmptyView()
                            if (emptyView != null && emptyView.isShowing) {
                                // While the empty view is showing, it moves down by the cover's
                                // height scaled to the screen width.
                                fragment.getEmptyView()?.topMargin = (1f * resource.intrinsicHeight * DensityUtils.getScreenWidth() / resource.intrinsicWidth).toInt()
                            }
                            // Only the first successful cover starts the feed's first page. Later
                            // cover reloads from header rebinds skip this step.
                            if (!fragment.coverLoaded) {
                                fragment.feedRepository?.let {
                                    val traceID = FeedEventReporter.refreshFeedTraceId(fragment.hashCode(), "3.0")
                                    it.setTraceId(traceID)
                                }
                                fragment.feedRepository?.load()
                                fragment.coverLoaded = true
                            }
                            // Over a topic image the header texts are switched to white. Over the
                            // default cover they keep the colors from the layout.
                            if (!TextUtils.isEmpty(bean.background_url)) {
                                holder.topicNameView.setTextColor(Color.WHITE)
                                holder.originatorView.setTextColor(Color.WHITE)
                                holder.browseCountView.setTextColor(Color.WHITE)
                                holder.descTextView.setTextColor(Color.WHITE)
                            }
                            holder.itemView.setBackgroundColor(backgroundColor)
                            // The resize is posted so it runs after the cover view has been laid
                            // out and has a non-zero width.
                            holder.coverView.post { updateCoverview(holder, resource, fragment) }
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                            super.onLoadCleared(placeholder)
                            holder.coverView.setImageDrawable(null)
                        }

                        // On failure the default cover is shown, the empty view's margin goes back
                        // to 0, and coverLoaded is set. No feed load is started on this path.
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)
                            val emptyView = fragment.getEmptyView()
                            if (emptyView != null && emptyView.isShowing) {
                                fragment.getEmptyView()?.topMargin = 0
                            }
                            holder.coverView.setImageResource(R.drawable.community_icon_topic_default_bg)
                            fragment.coverLoaded = true
                            holder.itemView.setBackgroundColor(Color.WHITE)
                            holder.bindHeader(bean, true)
                        }
                    })
        }
    }

    class FragmentCallback(fragment: TopicFragment) : HotFeedPresenter.HotFeedCallback {
        private val fragmentRef = WeakReference(fragment)

        /**
         * Handles a failed feed request. It settles one pending reply, then chooses between the
         * error, empty or normal list state based on whether any feed items are loaded.
         */
        override fun onError(bean: ResponseBean?) {
            val fragment = fragmentRef.get() ?: return
            fragment.activitySafely ?: return

            fragment.finishRefresh()

            val isEmpty = fragment.feedRepository?.getHotBeanList()?.isEmpty() == true
            if (bean != null && isEmpty && bean.error_code == 0L) {
                fragment.showErrorState()
            } else if (isEmpty) {
                fragment.showEmptyState()
            } else {
                fragment.hideEmptyView()
            }

            // This error code marks the list as having no more pages. Any other error resets the
            // load-more state so loading can be tried again.
            if (bean != null && bean.error_code == 3040030L) {
                fragment.recyclerView?.markNoMore()
            } else {
                fragment.recyclerView?.resetLoadingState()
            }
            // A non-empty server message is shown to the user as a short toast.
            if (bean != null && !TextUtils.isEmpty(bean.msg)) {
                ToastUtil.showShortToast(bean.msg)
            }
        }

        /**
         * Only network replies settle pending loads and report exposure. Cached replies still
         * update the list, the empty state and the share button.
         */
        override fun onListLoaded(hotList: List<HotBean>?, isRefresh: Boolean, hasMore: Boolean, fromCache: Boolean) {
            val fragment = fragmentRef.get() ?: return
            fragment.activitySafely ?: return
            if (!fromCache) {
                fragment.finishRefresh()
            }
            // The spinner is also stopped here if the counter has already reached zero, for
            // example after the topic reply.
            if (!fromCache && fragment.pendingLoads.get() <= 0) {
                fragment.refreshLayout?.setRefreshing(false)
            }
            if (!fromCache && isRefresh) {
                fragment.reportExposeWhenIdle()
            }
            if (hasMore) {
                fragment.recyclerView?.markNoMore()
            } else {
                fragment.recyclerView?.showLoadMoreError()
            }
            // A refresh redraws the whole list and restarts autoplay 100ms later, after the new
            // rows have been laid out.
            if (isRefresh) {
                fragment.adapter?.notifyDataSetChanged()
                fragment.recyclerView?.postDelayed({ fragment.restartAutoPlay() }, 100L)
            } else {
                // The adapter count already includes the appended items, so they are inserted
                // starting at the count minus their number. Example: 1 header + 30 feeds after
                // appending 10 gives 31 rows, and the inserted range starts at 21.
                val previousCount = fragment.adapter?.itemCount ?: 0
                val size = hotList?.size ?: 0
                fragment.adapter?.notifyItemRangeInserted(previousCount - size, size)
            }

            val isEmpty = fragment.feedRepository?.getHotBeanList()?.isEmpty() == true
            if (isEmpty) {
                fragment.showEmptyState()
            } else {
                fragment.hideEmptyView()
            }
            if (fragment.hasVisibleFeed()) {
                fragment.shareButton?.visibility = View.VISIBLE
            } else {
                fragment.shareButton?.visibility = View.GONE
            }
        }
    }

    /**
     * Builds the description text in stages: normalize line breaks, parse text links, collapse or
     * expand, add the toggle span, rebuild the link spans, then highlight mentions. Each stage
     * works on the previous stage's text.
     */
    fun bindDescription(descView: ExpandTextView?, isCollapse: Boolean) {
        descView ?: return
        if (TextUtils.isEmpty(topicBean?.desc)) {
            descView.text = ""
            return
        }

        // The collapsed description is limited to 5 lines, and the expanded one has no limit.
        descView.setMaxLines(if (isCollapse) 5 else Int.MAX_VALUE)
        var text: CharSequence? = topicBean?.desc?.let { TextLinkHelper.normalizeLineBreaks(it) }
        // pair holds the parsed links together with their text. When it exists, its text is used
        // from here on and link spans are added back after collapsing.
        val pair = TextLinkHelper.parseLinks(text, topicBean?.text_link_params, 1)
        if (pair != null) {
            text = pair.text
        }
        val holder = if (isCollapse) {
            descView.computeCollapsed(text)
        } else {
            descView.computeExpanded(text)
        }
        // The toggle span is added only when the text needs collapsing. Tapping it goes to
        // linkTapListener.
        if (holder != null && holder.expandable) {
            val spanned = descView.buildSpannedText(holder, isCollapse, linkTapListener)
            if (spanned != null) {
                text = spanned
            }
        }
        // In collapsed mode, links are cut at the ellipsis index. With no context the text becomes
        // null.
        if (pair != null) {
            pair.text = text
            val ctx = context
            text = if (ctx != null) {
                TextLinkHelper.buildLinkText(ctx, pair, if (isCollapse && holder != null) holder.ellipsisIndex else -1, linkClickListener)
            } else {
                null
            }
        }
        val atMatcher = AtEditTextHelper.getAtPattern().matcher(text)
        val shouldHighlight = atMatcher.find()
        // In collapsed mode mentions are cut off at the ellipsis position; -1 means the whole text
        // counts.
        val highLightIndex = if (isCollapse && holder != null) holder.ellipsisIndex else -1
        if (shouldHighlight) {
            val spanList = ArrayList<LinkSpan>()
            do {
                val start = atMatcher.start()
                val end = atMatcher.end()
                // Mentions past the collapsed text's end stay plain
                if (highLightIndex < 0 || end <= highLightIndex) {
                    // The "4" passed here matches the from value used for this page's share
                    // report.
                    spanList.add(atHelper!!.createAtSpan(descView, atMatcher.group(), start, end, "4", false))
                }
            } while (atMatcher.find())
            if (spanList.size > 0) {
                val ctx = context
                text = if (ctx != null) LinkTextBuilder.create(ctx, text).addLinks(spanList).build() else null
            }
        }
        descView.text = text
        // Applies LinkTextBuilder to the view after the text is set, so the link spans respond to
        // taps.
        LinkTextBuilder.applyTo(descView, 1)
    }

    /**
     * Toggles the description. State 1 binds it expanded and state 2 binds it collapsed again;
     * other states are ignored.
     */
    private val linkTapListener = object : LinkSpan.ClickSpanListener {
        override fun onSpanClick(linkSpan: LinkSpan, text: String) {
            if (descView != null && descView!!.curState == 1) {
                bindDescription(descView, false)
            } else if (descView != null && descView!!.curState == 2) {
                bindDescription(descView, true)
            }
        }
    }
    /**
     * Opens the tapped link in the web view activity with the title bar shown, after the rapid-tap
     * guard and a click report.
     */
    private val linkClickListener = object : LinkSpan.LinkClickListener {
        override fun onLinkClick(linkSpan: LinkSpan, text: String, url: String?) {
            if (RapidActionGuard.isRapidTap()) {
                return
            }
            CommunityStaticsticsHelper.reportCommunityHomePageClick(501)
            val intent = Intent(context, WebviewH5Activity::class.java)
            intent.putExtra("EXTRA_ONLINE_HTML_FILE", url)
            intent.putExtra("EXTRA_IS_NEED_SHOW_TITLE", true)
            context?.let { context ->
                context.startActivity(intent)
            }
        }
    }

    /**
     * Only the header card spans the full width; feed items use the normal column span.
     */
    override fun isFullSpan(position: Int): Boolean {
        return getItemType(position) == ITEM_TYPE_CARD
    }

    /**
     * Position 0 reacts only when the topic allows background jumps, and it mirrors the camera
     * button without the texture feature or the scale-up animation. Other positions map to feed
     * index position - 1.
     */
    override fun onItemClickAt(view: View, position: Int) {
        if (position == 0) {
            if (topicBean?.allow_background_jump == 1) {
                if (!TextUtils.isEmpty(topicBean?.jump_scheme)) {
                    CommandDispatcher.handleCommandUrl(activitySafely, topicBean?.jump_scheme)
                } else {
                    val bean = JsonObject()
                    bean.addProperty("from", 4)
                    StatisticsManager.getInstance().onEvent("feed/camera", bean)
                    CommunityStaticsticsHelper.statisticClickCommunityCamera()
                    PublishStore.title = "其他"
                    ShareTextProvider.setShareText(null)
                    val intent: Intent? = CameraLauncher.createBaseIntent(null)
                    if (intent != null) {
                        val configuration = CameraConfiguration.Builder.createDefault()
                        configuration.putControl(CameraOptions.initialStateTab, 2, true)
                        configuration.putControl(CameraOptions.trigger, 6, true)
                        intent.putExtra("extra_camera_configuration", configuration.build())
                        startActivity(intent)
                    } else {
                        ToastUtil.showShortToast("相机模块不存在")
                    }
                }
                PublishStore.reset()
                PublishStore.topic = topicBean?.topic_name
                PublishStore.timestamp = topicBean?.topic_id ?: 0L
                val aid = presenter?.aid ?: 0
                PublishStore.pendingUrl = if (aid == 0) null else aid.toString()
            }
            return
        }
        PageTracker.getInstance().setOutSegments("list", position.toString())
        val feedIndex = position - 1
        val hotBean = feedRepository!!.getHotBeanList()[feedIndex]
        // For item type 3, the URL goes to the command dispatcher first, and it is opened as a web
        // page only when that call returns false and the URL starts with "http". An h5 click
        // report follows.
        if (hotBean.item_type == 3) {
            val url = hotBean.hotH5Bean.url
            if (!CommandDispatcher.handleCommandUrl(activitySafely, url) && url.startsWith("http")) {
                val intent = Intent(context, WebviewH5Activity::class.java)
                intent.putExtra("EXTRA_ONLINE_HTML_FILE", url)
                intent.putExtra("EXTRA_IS_NEED_SHOW_TITLE", true)
                context?.startActivity(intent)
            }
            val bean = JsonObject()
            bean.addProperty("h5_id", hotBean.hotH5Bean.h5_id)
            bean.addProperty("from", 2)
            bean.addProperty("topic_name", topicBean?.topic_name)
            StatisticsManager.getInstance().onEvent("h5/click", bean)
            return
        }
        // Items without a feed or without media are ignored. The feed is stamped with this topic's
        // name before the detail screen opens.
        val feedBean = hotBean.feedBean ?: return
        if (feedBean.media == null) {
            return
        }
        feedBean.topic_name = topicBean?.topic_name
        if (CommonConfigUtil.isVideoWithFlag(feedBean, 4)) {
            val it = activity
            if (it != null) {
                val title = getString(R.string.meitu_community_video_feed_title)
                val aid = presenter?.aid ?: 0
                val topicId = topicBean?.topic_id ?: 0L
                ImageDetailActivity.startVideoDetailActivity(it, feedBean, 11, title, aid, topicId)
            }
        } else {
            // The image detail screen receives the feed's index in the presenter's dataList and
            // the presenter itself, so it can page through the same list.
            val index = feedRepository!!.dataList.indexOf(feedBean)
            activity?.let { it ->
                ImageDetailActivity.startDetailActivityWithTransition(it, 23, view, false, 0L, index, feedRepository, 11, topicBean?.topic_name, presenter?.aid ?: 0, topicBean?.topic_id ?: 0L)
            }
        }
        val feedClickBean = StatisticsFeedClickBean(feedBean)
        // The reported click number counts from 1. Feed index 0 is reported as 1.
        val clickNumber = feedIndex + 1
        feedClickBean.click_number = clickNumber
        feedClickBean.topic_name = topicBean?.topic_name
        val bean = JsonUtils.getGson().toJsonTree(feedClickBean).asJsonObject
        StatisticsManager.getInstance().onEvent("feed/click", bean)
        FeedEventReporter.reportThumbnailClick(feedBean, "list", clickNumber.toString())
    }

    /**
     * Pairs with the registration in onCreate, so the listener outlives view recreation but not
     * the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(feedEventListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the activity given to the presenter in bindTopicData once the view is gone.
        presenter?.setActivity(null)
    }

    /**
     * Receives FeedEvents on the main thread with priority 1. Type 4 updates follow state;
     * otherwise the event's feed is looked up by id.
     */
    inner class FeedEventListener {
        @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
        fun onFeedEvent(event: FeedEvent) {
            adapter ?: return
            if (event.eventType == 4) {
                val followBean = event.followBean
                if (followBean != null) {
                    feedRepository?.onFollowChanged(followBean)
                }
                return
            }
            val feedId = event.feedId
            if (TextUtils.isEmpty(feedId)) {
                return
            }
            var feedBean: FeedBean? = null
            // The index is found by calling indexOf with a new HotBean of type 1 that wraps the
            // found feed. It is -1 when no list entry equals that probe.
            val pair = if (feedId != null) feedRepository?.findFeedById(feedId) else null
            if (pair != null) {
                feedBean = pair.first
            }
            val hotBean = HotBean()
            hotBean.feedBean = feedBean
            hotBean.item_type = 1
            val index = feedRepository?.getHotBeanList()?.indexOf(hotBean) ?: -1
            if (feedBean == null) {
                return
            }

            // Type 1 removes the feed and notifies its adapter position. Type 2 updates the like
            // state in place without redrawing.
            when (event.eventType) {
                1 -> {
                    feedRepository?.getHotBeanList()?.removeAt(index)
                    adapter?.notifyItemRemoved(index + getHeaderOffset())
                    val isEmpty = feedRepository?.getHotBeanList()?.isEmpty() == true
                    if (isEmpty) {
                        showEmptyState()
                        // The share button's visibility is recomputed only when the list has
                        // become empty.
                        if (hasVisibleFeed()) {
                            shareButton?.visibility = View.VISIBLE
                        } else {
                            shareButton?.visibility = View.GONE
                        }
                    }
                }
                2 -> {
                    feedBean.setIs_liked(event.is_liked)
                    feedBean.like_count = event.like_count
                }
            }
        }
    }

    companion object {
        /**
         * The argument key that callers must fill with the topic name. onCreateView reads it to
         * build the starting TopicBean.
         */
        const val KEY_TOPIC_NAME = "KEY_TOPIC_NAME"
        /**
         * Argument key for the boolean that bindTopicData passes to presenter.setActive.
         */
        private const val KEY_SHOW_OPERATE_DIALOG = "KEY_SHOW_OPERATE_DIALOG"

        // View type of the topic header row
        private const val ITEM_TYPE_CARD = -1
    }
}
