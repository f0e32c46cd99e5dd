/*
 * Shows one tag's page as a RecyclerView whose first row is a header describing the tag and whose
 * remaining rows are feed items, with a top bar that fades in as the list scrolls. Two presenters
 * feed it: feedLoader fetches the tag details and reports to tagCallback, and feedList pages the
 * feed and reports to feedCallback. The first feed page is requested only after the header's
 * background image loads or fails, so header layout happens before feed items appear.
 * pendingRequests counts the tag request and the feed page request, and the pull-to-refresh
 * spinner stops when both have answered. Feed events from EventBus remove items, update likes or
 * update follow state for the rest of the fragment's lifetime.
 */
package tag.ui

import android.animation.ArgbEvaluator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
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
import com.renvozo.meitupic.framework.web.WebviewH5Activity
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.AbstractVideoFeedFragment
import com.renvozo.mtcommunity.common.BaseFeedPresenter
import com.renvozo.mtcommunity.common.FeedPresenter
import com.renvozo.mtcommunity.common.TagListManager
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.StatisticsFeedClickBean
import com.renvozo.mtcommunity.common.bean.TagBean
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
import com.renvozo.mtcommunity.widget.viewholder.SquareFeedHolder
import com.renvozo.util.ImageThumbnailUtils
import share.ShareTextProvider
import app.async.CameraLauncher
import camera.options.CameraOptions
import app.window.WindowInsetsUtils
import app.net.params.NumberFormatter
import app.net.params.ScrollToTopHelper
import app.webhandler.CommandDispatcher
import app.image.GradientFadeTransform
import frame.GlideRequestsFactory
import app.textlink2.TextLinkHelper
import json.JsonUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import link.LinkSpan
import linktext.LinkTextBuilder
import mention.AtMentionHelper
import clickutil.RapidActionGuard
import toast.ToastUtil
import analytics.report.StatisticsManager
import display.DensityUtils
import java.util.concurrent.atomic.AtomicInteger

/**
 * Adapter row 0 is always the tag header (view type -1), and adapter row n maps to
 * feedList.dataList[n - 1] through getHeaderOffset(), which returns 1.
 */
class TagFragment : AbstractVideoFeedFragment() {
    /**
     * Starts as the bean passed in the arguments and is replaced through setTagBean once
     * feedLoader returns full tag details.
     */
    private var tagBean: TagBean? = null
    /**
     * Requests the tag details for the current tag; its answers arrive in tagCallback.
     */
    private var feedLoader: TagListManager? = null
    /**
     * Pages the tag's feed; its dataList backs every row after the header and its answers arrive
     * in feedCallback.
     */
    private var feedList: FeedPresenter? = null
    /** 刷新布局 */
    private var refreshLayout: PullToRefreshLayout? = null
    /** 布局 View */
    private var rootView: View? = null
    /**
     * Top bar background; updateHeaderAlpha sets its alpha from the scroll offset, and also the
     * alpha of titleView.
     */
    private var maskView: ViewGroup? = null
    private var titleView: TextView? = null
    private var backButton: ImageView? = null
    private var shareButton: ImageView? = null
    /** 是否显示流 */
    private var headerShown = false
    /** 标签数据是否加载完 */
    private var tagLoaded = false
    /**
     * 刷新标签以及流的请求计数，减到小于等于0时停止刷新动画
     */
    private val pendingRequests = AtomicInteger()
    /**
     * Created in bindListeners; until then updateDescText finds mentions but createAtSpan is not
     * called, so no mention spans are built.
     */
    private var atHelper: AtMentionHelper? = null
    /**
     * Registered with EventBus in onCreate and unregistered in onDestroy, so events reach it even
     * while the fragment has no view.
     */
    private val feedEventHandler = FeedEventHandler()

    /**
     * Receives FeedEvent on the main thread with priority 1 and applies it to feedList and the
     * adapter; events that arrive before the adapter exists are dropped.
     */
    inner class FeedEventHandler {
        @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
        fun onFeedEvent(event: FeedEvent) {
            if (adapter == null) {
                return
            }
            // Event type 4 carries a follow change and no feed id; it is passed to feedList whole
            // and nothing else is done.
            if (event.eventType == 4) {
                val bean = event.followBean
                if (bean != null) {
                    feedList?.onFollowChanged(bean)
                }
                return
            }
            val id = event.feedId
            if (!TextUtils.isEmpty(id)) {
                var feedBean: FeedBean? = null
                if (feedList != null) {
                    // findFeedById returns a pair whose first element is the matching bean; a
                    // missing id leaves feedBean null and the event is ignored.
                    val pair = feedList!!.findFeedById(id!!)
                    if (pair != null) {
                        feedBean = pair.first
                    }
                }

                // The list index is needed for removal, because adapter rows are shifted by the
                // header.
                val index = feedList?.dataList?.indexOf(feedBean) ?: -1
                if (feedBean != null) {
                    when (event.eventType) {
                        // Type 1 removes the item; for example, list index 4 is adapter row 5 once
                        // the header offset is added.
                        1 -> {
                            feedList?.dataList?.removeAt(index)

                            adapter?.notifyItemRemoved(index + getHeaderOffset())
                            var isValid = false
                            isValid = !feedList?.dataList.isNullOrEmpty()
                            // Only when the removal empties the list are the empty state and the
                            // share button updated here.
                            if (!isValid) {
                                showEmptyState()
                                val shareBtn = shareButton
                                if (hasVisibleFeed()) {
                                    shareBtn?.visibility = View.VISIBLE
                                } else {
                                    shareBtn?.visibility = View.GONE
                                }
                            }
                        }
                        // Type 2 copies the like flag and count onto the bean without notifying
                        // the adapter, so the row shows the change on its next bind.
                        2 -> {
                            feedBean.is_liked = event.is_liked
                            feedBean.like_count = event.like_count
                        }
                    }
                }
            }
        }
    }


    /**
     * The feed's first page is requested only once the header image has loaded or failed, and not
     * in loadTagData(). headerShown makes this happen once; later loads go through refresh or
     * load-more.
     */
    private fun loadFirstFeedPageOnce() {
        if (headerShown) return
        feedList?.setTraceId(FeedEventReporter.refreshFeedTraceId(hashCode(), "3.0"))
        feedList?.load()
        // Besides blocking a second load, this flag makes the next bindAndMeasure show the header
        // texts it left hidden until now.
        headerShown = true
    }

    /**
     * Holds the header views and binds a TagBean into them, measuring the text block so the
     * background image's gradient can start below it.
     */
    private inner class TagHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coverImage: ImageView = itemView.findViewById(R.id.iv_bg)
        val topicView: TextView = itemView.findViewById(R.id.tv_topic)
        val originatorView: TextView = itemView.findViewById(R.id.tv_originator)
        private val originatorAvatarView: ImageView = itemView.findViewById(R.id.iv_originator_avatar)
        private val nameView: TextView = itemView.findViewById(R.id.tv_originator_name)
        val browseView: TextView = itemView.findViewById(R.id.tv_browse_num)
        val descView: ExpandTextView = itemView.findViewById(R.id.tv_desc)

        init {
            // The description must have a starting width before updateDescText measures its text
            // for collapsing.
            descView.updateInitWidth(ExpandTextView.getDefaultInitWidth())
            descView.setOnClickListener {
                // Tapping the description itself only acts in state 1, and then sets the text with
                // unlimited lines; the other direction goes through expandListener.
                if (descView.curState == 1) {
                    updateDescText(descView, false)
                }
            }
        }

        /**
         * 更新布局并返回头部文字区域的高度
         * **注意**：调用后会改变Padding属性
         **/
        @SuppressLint("SetTextI18n")
        private fun bindAndMeasure(bean: TagBean, isDefaultBg: Boolean): Int {
            val height: Int
            // With no tag name the topic row keeps its space but is invisible, and adds no extra
            // height.
            if (TextUtils.isEmpty(bean.tagName)) {
                topicView.visibility = View.INVISIBLE
                height = 0
            } else {
                // The topic text is built only while the view is empty, so later rebinds keep the
                // first spannable instead of rebuilding it.
                if (TextUtils.isEmpty(topicView.text)) {
                    // Three spaces are prepended and the first one is covered by the flag icon
                    // span at 0..1, leaving a gap before the name.
                    val ch = "   "
                    val str = ch + bean.tagName
                    val spannable = SpannableString(str)
                    val drawable =
                        BaseApplication.getApplication().resources.getDrawable(R.drawable.community_icon_default_tag_flag)
                    drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                    spannable.setSpan(
                        CenteredImageSpan(drawable),
                        0,
                        1,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    topicView.text = spannable
                }

                // Measures the topic at screen width minus 48dp to learn how many lines it wraps
                // to; a single line adds nothing, and more lines add their height minus 28dp.
                height = StaticLayout(
                        topicView.text,
                        topicView.paint,
                        DensityUtils.getScreenWidth() - DensityUtils.dp2px(48f),
                        Layout.Alignment.ALIGN_NORMAL,
                        topicView.lineSpacingMultiplier,
                        topicView.lineSpacingExtra,
                        true
                    ).let {
                        if (it.lineCount > 1) {
                            it.height - DensityUtils.dp2px(28f)
                        } else {
                            0
                        }
                    }
                // Header texts stay hidden until the first feed page has been requested, that is
                // until the background image has finished.
                topicView.visibility = if (headerShown) View.VISIBLE else View.INVISIBLE
            }
            browseView.text = String.format(
                "%s %s", NumberFormatter.formatCount(bean.display_view_count),
                BaseApplication.getApplication().getString(R.string.community_browse)
            )
            // Browse count is shown only over a loaded custom background, never on the default
            // background.
            browseView.visibility = if (headerShown && !isDefaultBg) View.VISIBLE else View.INVISIBLE
            // Worked example at density 3: a two-line topic of 180px gives 180 - 84 = 96, plus
            // 17dp (51px) gives 147px before the description.
            var realHeight = height + DensityUtils.dp2px(17f)
            // On the default background the originator row is hidden and the method returns before
            // the description block, so the description views keep the state set by their last
            // bind.
            if (isDefaultBg) {
                originatorView.visibility = View.GONE
                originatorAvatarView.visibility = View.GONE
                nameView.visibility = View.GONE
                return realHeight
            } else {
                val user = bean.originator_user
                // The originator row needs both the originator label and a user; without either
                // all three views are hidden.
                if (TextUtils.isEmpty(bean.originator) || user == null) {
                    originatorView.visibility = View.GONE
                    originatorAvatarView.visibility = View.GONE
                    nameView.visibility = View.GONE
                } else {
                    originatorView.text = bean.originator + ":"
                    // Asks for a small avatar thumbnail; an empty result loads the default avatar
                    // instead of a URL.
                    val thumbnail = ImageThumbnailUtils.getThumbnailUrl(user.avatar_url, 27)
                    if (!TextUtils.isEmpty(thumbnail)) {
                        GlideRequestsFactory.with(originatorAvatarView)
                            .load(thumbnail)
                            .placeholder(R.drawable.icon_default_header)
                            .error(R.drawable.icon_default_header)
                            .circleCrop()
                            .into(originatorAvatarView)
                    } else {
                        GlideRequestsFactory.with(originatorAvatarView).load(R.drawable.icon_default_header)
                            .circleCrop()
                            .into(originatorAvatarView)
                    }
                    nameView.text = user.screen_name
                    nameView.setOnClickListener(clickListener)
                    originatorAvatarView.setOnClickListener(clickListener)
                    // The same user is stored twice: as the plain tag on the name and under a
                    // keyed tag on the avatar, matching the two lookups in clickListener.
                    nameView.tag = user
                    originatorAvatarView.setTag(R.id.community_topic_originator_avatar, user)
                    val visibility = if (headerShown) View.VISIBLE else View.GONE
                    originatorView.visibility = visibility
                    originatorAvatarView.visibility = visibility
                    nameView.visibility = visibility
                }
            }

            if (TextUtils.isEmpty(bean.desc)) {
                descView.text = ""
                descView.setPadding(0, 0, 0, 0)
                descView.visibility = View.GONE
            } else {
                // Bottom padding is set before the text is built, so the description view always
                // has 24dp below it when shown.
                descView.setPadding(0, 0, 0, DensityUtils.dp2px(24f))
                this@TagFragment.updateDescText(descView, true)
                descView.visibility = if (headerShown) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                // Adds the description's laid-out height at the same width plus 16dp; in the
                // example above a 150px description gives 147 + 150 + 48 = 345px.
                realHeight += StaticLayout(
                        descView.text,
                        descView.getPaint(),
                        DensityUtils.getScreenWidth() - DensityUtils.dp2px(48f),
                        Layout.Alignment.ALIGN_NORMAL,
                        descView.lineSpacingMultiplier,
                        descView.lineSpacingExtra,
                        false
                    ).height + DensityUtils.dp2px(16f)
            }

            return realHeight
        }

        /**
         * Binds the texts, then loads the background image with a gradient fade that starts at the
         * measured text height and uses the tag's background color.
         */
        fun bindTag(bean: TagBean) {
            // First measure: headerShown may still be false, so texts are laid out but hidden,
            // while the height is still correct.
            val offset =
                bindAndMeasure(bean, false)
            // A missing background color falls back to white; the same color later fills the
            // header behind the image.
            val startColor: Int = if (TextUtils.isEmpty(bean.background_color)) {
                Color.WHITE
            } else {
                Color.parseColor(bean.background_color)
            }
            val transform =
                GradientFadeTransform(
                    offset,
                    startColor
                )
            var url: Any
            val signature: String
            // A missing background URL loads the bundled default background, and its resource id
            // also serves as the cache signature.
            if (TextUtils.isEmpty(bean.background_url)) {
                url = R.drawable.community_icon_tag_default_bg
                signature = "$url"
            } else {
                signature = ImageThumbnailUtils.getScreenThumbnailUrl(bean.background_url)
                url = signature
            }
            // Glide caches the transformed image under this key, so the same image with a
            // different offset or color gets its own entry instead of reusing an old gradient.
            val cacheKey = "$signature:$offset:$startColor"
            // No image request starts while the fragment is detached from its context.
            if (context == null) {
                return
            }
            val target: SimpleTarget<Drawable> = object : SimpleTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    coverImage.setImageDrawable(resource)
                    val emptyView = this@TagFragment.emptyView
                    if (emptyView != null && emptyView.isShowing) {
                        // Pushes the empty view below the image by its height scaled to screen
                        // width; a 1080x720 image on a 1440px screen gives 960px.
                        val topMargin = (resource.intrinsicHeight * 1f * DensityUtils.getScreenWidth() / resource.intrinsicWidth).toInt()
                        emptyView.topMargin = topMargin
                    }

                    // A successful image starts the first feed page, which also sets headerShown
                    // for the rebind below.
                    loadFirstFeedPageOnce()

                    // Only a custom background image switches the header texts to white.
                    if (!TextUtils.isEmpty(bean.background_url)) {
                        topicView.setTextColor(Color.WHITE)
                        originatorView.setTextColor(Color.WHITE)
                        browseView.setTextColor(Color.WHITE)
                        descView.setTextColor(Color.WHITE)
                    }
                    itemView.setBackgroundColor(startColor)
                    // Posted so the cover has been laid out; its height is then set from its width
                    // and the image's aspect, e.g. 1080px wide with a 750x500 image gives 720px.
                    coverImage.post(Runnable {
                        val realWidth = coverImage.width
                        val realHeight = coverImage.height
                        if (realWidth != 0 && realHeight != 0) {
                            val layoutParams = FrameLayout.LayoutParams(coverImage.layoutParams)
                            layoutParams.width = realWidth
                            layoutParams.height =
                                (realWidth * 1f / resource.intrinsicWidth * resource.intrinsicHeight).toInt()
                            coverImage.layoutParams = layoutParams
                        }
                        // Second measure, now with headerShown true, makes the header texts
                        // visible; its returned height is not used.
                        bindAndMeasure(bean, false)
                    })
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    val emptyView = this@TagFragment.emptyView
                    // On failure there is no image above the empty view, so its margin is cleared.
                    if (emptyView != null && emptyView.isShowing) {
                        emptyView.topMargin = 0
                    }
                    coverImage.setImageResource(R.drawable.community_icon_tag_default_bg)
                    // On failure the default background and layout are used, and the feed's first
                    // page is requested here if it has not been yet.
                    loadFirstFeedPageOnce()
                    // The failure path uses the default background's white backdrop and 80dp text
                    // padding, then hides the originator row and browse count.
                    itemView.setBackgroundColor(Color.WHITE)
                    (topicView.parent as View).setPadding(0, DensityUtils.dp2px(80.0f), 0, 0)
                    this@TagHeaderHolder.bindAndMeasure(bean, true)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // Clearing the request puts the placeholder back into the cover.
                    super.onLoadCleared(placeholder)
                    coverImage.setImageDrawable(placeholder)
                }
            }
            // Before the image arrives the text block is pushed down 80dp on the default
            // background, or 150dp over a custom image.
            if (TextUtils.isEmpty(bean.background_url)) {
                (topicView.parent as View).setPadding(0, DensityUtils.dp2px(80.0f), 0, 0)
            } else {
                (topicView.parent as View).setPadding(0, DensityUtils.dp2px(150.0f), 0, 0)
            }
            // Loads at original size so the drawable's intrinsic size gives the image's true
            // aspect, which the resize and empty-view margin above depend on.
            GlideRequestsFactory.with(coverImage.context)
                .load(url)
                .transform(transform)
                .transition(DrawableTransitionOptions.withCrossFade())
                .signature(ObjectKey(cacheKey))
                .override(Target.SIZE_ORIGINAL)
                .into(target)
        }
    }

    /**
     * Handles taps on the back button, the share button and the originator name and avatar;
     * repeated fast taps are ignored.
     */
    private val clickListener: View.OnClickListener = View.OnClickListener { v: View ->
        if (RapidActionGuard.isRapidTap()) {
            return@OnClickListener
        }
        if (v.id == R.id.iv_back) {
            getHostActivity()?.finish()
        } else if (R.id.iv_share == v.id) {
            // Sharing needs a feed item with is_self_visible of 0; the first such item is reported
            // and shared together with the tag.
            if (!hasVisibleFeed()) return@OnClickListener
            val b = feedList?.dataList?.find { it.is_self_visible == 0 }
            FeedEventReporter.reportShareClick(tagBean?.tagId?.toString(), "3", b)
            val tag = tagBean
            if (b != null && tag != null) {
                BottomShareDialogFragment.newInstance(tag, b, false).show(
                    (context as FragmentActivity).supportFragmentManager,
                    BottomShareDialogFragment::class.java.simpleName
                )
            }
        } else if (v.id == R.id.iv_originator_avatar || v.id == R.id.tv_originator_name) {
            // The name view carries the user as its plain tag and the avatar carries it under a
            // keyed tag, so both lookups are tried.
            if (v.getTag() != null && v.getTag() is UserBean) {
                val user = v.tag as UserBean
                if (context != null) {
                    UserHelper.startUserMainActivity(context, user.uid)
                }
            } else if (v.getTag(R.id.community_topic_originator_avatar) != null && v.getTag(
                    R.id.community_topic_originator_avatar
                ) is UserBean
            ) {
                val user =
                    v.getTag(R.id.community_topic_originator_avatar) as UserBean
                if (context != null) {
                    UserHelper.startUserMainActivity(context, user.uid)
                }
            }
        }
    }

    /**
     * Receives tag detail results from feedLoader; both the failure and success paths mark the tag
     * as loaded so the header row binds.
     */
    private val tagCallback: BaseFeedPresenter.PresenterCallback<TagBean> = object : BaseFeedPresenter.PresenterCallbackAdapter<TagBean>() {

        override fun onNetworkFailure(bean: ResponseBean?) {
            super.onNetworkFailure(bean)
            val activity = getActivitySafely() ?: return
            // On failure the header still binds once, using the bean passed in the arguments.
            if (!tagLoaded) {
                tagLoaded = true
                adapter?.notifyItemChanged(0)
            }
            val notEmpty = !this@TagFragment.feedList?.dataList.isNullOrEmpty()
            // The error page is shown only when the feed list is empty and the response error code
            // is 0.
            if (bean != null && !notEmpty && bean.error_code == 0L) {
                showErrorState()
            }

            finishRequest()
            // Two specific error codes also close the host activity, after the pending request
            // count is decremented.
            if (bean != null
                && (bean.error_code == 3190000L || bean.error_code == 3190001L)
            ) {
                activity.finish()
            }
        }

        override fun onItemLoaded(date: TagBean?, more: Boolean) {
            super.onItemLoaded(date, more)
            date ?: return
            getActivitySafely() ?: return
            // The pending count is decremented only when more is false.
            if (!more) {
                finishRequest()
            }
            tagLoaded = true
            // The fuller bean replaces the argument bean, its name becomes the feed's keyword, and
            // the header and top bar are refreshed.
            setTagBean(date)
            feedList?.keyword = date.tagName
            updateHeaderView()
        }
    }

    /**
     * 数据获取状态监听
     */
    private val feedCallback: FeedPresenter.DataCallback = object : FeedPresenter.DataCallback {
        // Receives each feed page; hasLoad chooses a full refresh over an append, clear marks the
        // end of the feed, and isLoadMore separates paging from first loads and refreshes.
        override fun onDataLoaded(
            data: List<FeedBean>?,
            hasLoad: Boolean,
            clear: Boolean,
            isLoadMore: Boolean,
            hasPrivacyFeed: Boolean
        ) {
            // Results arriving after the activity is gone are dropped, including their pending
            // count decrement.
            getActivitySafely() ?: return
            if (!isLoadMore) {
                finishRequest()
            }
            if (!isLoadMore) {
                refreshLayout?.setRefreshing(false)
            }
            if (!isLoadMore && hasLoad) {
                // Exposure is reported only for first loads and refreshes that replaced the list.
                reportExposeWhenIdle()
            }

            val loadMoreRecycler = recyclerView
            // clear means no further pages, so load-more is turned off; otherwise load-more is
            // reset for the next page.
            if (clear) {
                loadMoreRecycler?.markNoMore()
            } else {
                loadMoreRecycler?.resetLoadingState()
            }

            if (!hasLoad) {
                val size = data?.size ?: 0
                // Appended items are taken to be the last size rows: with a header, 10 old and 5
                // new items itemCount is 16, so rows 11 to 15 are inserted.
                val startPosition = (adapter?.itemCount ?: 0) - size
                if (startPosition >= 0 && size > 0) {
                    adapter?.notifyItemRangeInserted(startPosition, size)
                }
            } else {
                adapter?.notifyDataSetChanged()
                // After a full refresh autoplay restarts 100ms later, once the new rows are laid
                // out.
                recyclerView?.postDelayed({ restartAutoPlay() }, 100)
            }

            val notEmpty = !feedList?.dataList.isNullOrEmpty()
            if (!notEmpty) {
                showEmptyState()
            } else {
                hideEmptyView()
            }

            // The share button is shown only while hasVisibleFeed() is true, re-checked after
            // every page.
            val shareBtn = shareButton
            if (hasVisibleFeed()) {
                shareBtn?.visibility = View.VISIBLE
            } else {
                shareBtn?.visibility = View.GONE
            }
        }

        // Handles a failed feed request: the empty list chooses between the error page (error code
        // 0) and the empty page.
        override fun onResponse(bean: ResponseBean?) {
            getActivitySafely() ?: return
            finishRequest()
            val isEmpty = feedList?.dataList.isNullOrEmpty()
            if (bean != null && isEmpty && bean.error_code == 0L) {
                showErrorState()
            } else if (isEmpty) {
                showEmptyState()
            } else {
                hideEmptyView()
            }
            // One specific error code ends paging, and any other failure shows the load-more error
            // row.
            if (bean != null && bean.error_code == 3040030L) {
                recyclerView?.markNoMore()
            } else {
                recyclerView?.showLoadMoreError()
            }
            if (bean != null && !TextUtils.isEmpty(bean.msg)) {
                ToastUtil.showShortToast(bean.msg)
            }
        }
    }

    /**
     * Opens a link from the description in the in-app web page, with the title bar shown.
     */
    private val linkClickListener = object : LinkSpan.LinkClickListener {
        override fun onLinkClick(link: LinkSpan, clickText: String, url: String?) {
            if (RapidActionGuard.isRapidTap()) {
                return
            }
            CommunityStaticsticsHelper.reportCommunityHomePageClick(801)
            val intent = Intent(context, WebviewH5Activity::class.java)
            intent.putExtra("EXTRA_ONLINE_HTML_FILE", url)
            intent.putExtra("EXTRA_IS_NEED_SHOW_TITLE", true)
            context?.startActivity(intent)
        }
    }

    /**
     * Points at the header's description view and is set each time the header row binds, so
     * expandListener acts on the current view.
     */
    private var descView: ExpandTextView? = null
    /**
     * Toggles the description from its expand or collapse span: state 1 sets unlimited lines,
     * state 2 goes back to the 5-line form.
     */
    private val expandListener = object : LinkSpan.ClickSpanListener {
        override fun onSpanClick(span: LinkSpan, clickedText: String) {
            val descText = descView ?: return
            when (descText.curState) {
                1 -> updateDescText(descText, false)
                2 -> {
                    val desc = descText
                    desc?.let { updateDescText(it, true) }
                }
            }
        }
    }

    /**
     * Looks up the top bar views and refresh layout; it needs rootView, so it runs only after
     * onCreateView.
     */
    private fun initViews() {
        recyclerView?.layoutManager = layoutManager
        refreshLayout = rootView?.findViewById<PullToRefreshLayout>(R.id.pullToRefresh)
        maskView = rootView?.findViewById<ViewGroup>(R.id.mask_view)
        titleView = rootView?.findViewById<TextView>(R.id.tv_title)
        backButton = rootView?.findViewById(R.id.iv_back)
        shareButton = rootView?.findViewById(R.id.iv_share)
    }

    /**
     * Creates both presenters from tagBean and starts only the tag request; with no bean neither
     * exists, and every later feedList or feedLoader call does nothing.
     */
    private fun loadTagData() {
        tagBean?.let {
            feedList = FeedPresenter.createCategoryFeeds(it.tagId, it.tagName, feedCallback)
            feedLoader = TagListManager.create(it.tagId, it.tagName, tagCallback)
        }
        // Counts the tag request and the first feed page, even though that page starts later, from
        // the header image callback.
        pendingRequests.set(2)
        feedLoader?.load()
        titleView?.text = tagBean?.tagName
        updateHeaderAlpha()
        adapter?.notifyItemChanged(0)

        val shareBtn = shareButton
        if (hasVisibleFeed()) {
            shareBtn?.visibility = View.VISIBLE
        } else {
            shareBtn?.visibility = View.GONE
        }
    }

    /**
     * Connects exposure reporting to the list; adapter positions are shifted down by the header,
     * so adapter row 1 is list index 0.
     */
    private fun setupExposeHelper() {
        val helper = ListDataExposeHelper.create(lifecycle, recyclerView, object : ListDataExposeHelper.ExposeDataHolder {
            override fun getBeans(): List<ExposableBean>? = feedList?.dataList

            override fun getListIndex(adapterPos: Int): Int {
                return adapterPos - getHeaderOffset()
            }
        })
        feedList?.setExposeHelper(helper)
    }

    /**
     * Brings the title, top bar colors, share button and header row in line with the current
     * tagBean.
     */
    private fun updateHeaderView() {
        titleView?.text = tagBean?.tagName

        updateHeaderAlpha()
        val shareBtn = shareButton
        if (hasVisibleFeed()) {
            shareBtn?.visibility = View.VISIBLE
        } else {
            shareBtn?.visibility = View.GONE
        }
        adapter?.notifyItemChanged(0)
    }

    /**
     * Wires buttons, refresh, paging, scrolling and page jumps; it needs feedList for the page
     * listener, so it runs after loadTagData.
     */
    private fun bindListeners() {
        backButton?.setOnClickListener(clickListener)
        shareButton?.setOnClickListener(clickListener)

        // 点击topbar回滚到顶部
        ScrollToTopHelper.create()
            .bind(rootView?.findViewById<View>(R.id.rl_top_bar), recyclerView)

        // 顶部刷新
        val layout = refreshLayout
        if (layout != null) {
            layout.setOnPullToRefresh(object : PullToRefreshLayout.OnPullToRefreshListener {
                override fun onRefresh() {
                    val traceId = FeedEventReporter.refreshFeedTraceId(this@TagFragment.hashCode(), "0.0")
                    val feedPresenter = this@TagFragment.feedList
                    if (feedPresenter != null) {
                        feedPresenter.setTraceId(traceId)
                    }
                    // A pull reloads the tag and, if the first page has already been requested,
                    // refreshes the feed; either way two answers are expected before the spinner
                    // stops.
                    this@TagFragment.pendingRequests.set(2)
                    feedList?.reset()
                    feedLoader?.load()
                    // Before the header image finishes, the first feed page is still pending from
                    // the image callback, so no refresh is started here.
                    if (headerShown) {
                        feedList?.refresh(false)
                    }
                }
            })
        }

        // 加载更多
        recyclerView?.setLoadMoreListener {
            // Load-more requests go through onLoadMoreTriggered.
            this.onLoadMoreTriggered()
        }

        // 滚动时更新标题栏透明度
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Every scroll recomputes the top bar's alpha and icon tint.
                this@TagFragment.updateHeaderAlpha()
            }
        })

        //回滚到指定位置
        feedList?.setPageListener(object : FeedPresenter.PageChangeCallback {
            // Scrolls the requested list item just below the status bar and the 48dp top bar,
            // adding the header offset to get its adapter row.
            override fun onPageChanged(position: Int) {
                layoutManager?.scrollToPositionWithOffset(
                    position + this@TagFragment.getHeaderOffset(),
                    WindowInsetsUtils.getStatusBarHeight() + DensityUtils.dp2px(48f)
                )
            }
        })

        // Mention spans in the description need this helper; it exists only after this point.
        atHelper = AtMentionHelper()
        atHelper?.setAtClickListener(AtMentionHelper.AtClickListener())
    }

    /**
     * 触发加载更多
     */
    private fun onLoadMoreTriggered() {
        // A second load-more while a page is loading is ignored.
        if (feedList != null && feedList!!.isLoading) {
            return
        }

        val traceId = FeedEventReporter.refreshFeedTraceId(this@TagFragment.hashCode(), "1.0")
        feedList?.setTraceId(traceId)
        feedList?.load()
    }

    /**
     * Fades the top bar in over the first 120dp of scroll and tints the icons from white to black
     * over a custom background.
     */
    private fun updateHeaderAlpha() {
        // While isScrolledToTop() is true alpha is the offset divided by 120dp, capped at 1; e.g.
        // 60px over 360px gives about 0.17, and otherwise alpha is 1.
        val alpha =
            (if (isScrolledToTop()) (recyclerView?.computeVerticalScrollOffset() ?: 1) * 1f / DensityUtils.dp2px(
                120f
            ) else 1f)
                .coerceAtMost(1f)
        maskView?.alpha = alpha
        titleView?.alpha = alpha

        if (!TextUtils.isEmpty(tagBean?.background_url)) {
            val color = argbEvaluator.evaluate(alpha, Color.WHITE, Color.BLACK) as Int
            // Below an alpha of 0.05 the tint is removed so the icons show untinted over the
            // image.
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
     * Called once per answered tag or feed request; when the count reaches zero or less the
     * refresh spinner stops.
     */
    private fun finishRequest() {
        if (pendingRequests.decrementAndGet() <= 0) {
            refreshLayout?.setRefreshing(false)
        }
    }

    /**
     * True only when the tag id is positive and at least one feed item has is_self_visible of 0;
     * this controls the share button.
     */
    fun hasVisibleFeed(): Boolean {
        return if ((tagBean?.tagId ?: 0L) > 0) {
            val isFeedEmpty = feedList == null || feedList!!.dataList == null || feedList!!.dataList.isEmpty()
            if (!isFeedEmpty) {
                feedList?.dataList?.any {
                    it.is_self_visible == 0
                } == true
            } else {
                false
            }
        } else {
            false
        }
    }

    fun getTagBean() : TagBean? {
        return this.tagBean
    }

    /**
     * Only stores the bean; callers refresh the views themselves, as tagCallback does through
     * updateHeaderView.
     */
    fun setTagBean(newTagBean: TagBean?) {
        tagBean = newTagBean
    }

    /**
     * Sets the description text: line breaks normalized, text links parsed, an expand or collapse
     * toggle added when the text can be shortened, then links and mentions turned into spans.
     */
    fun updateDescText(descView: ExpandTextView?, isExpand: Boolean) {
        if (descView == null) {
            return
        }
        val tagBean = tagBean ?: return
        // An empty description clears the text and stops before any link or mention work.
        if (TextUtils.isEmpty(tagBean.desc)) {
            descView.text = ""
            return
        }
        // isExpand true limits the text to 5 lines; false removes the limit.
        descView.maxLines = if (isExpand) 5 else Integer.MAX_VALUE
        var id: CharSequence = TextLinkHelper.normalizeLineBreaks(tagBean.desc)

        val textLinkBuilder = TextLinkHelper.parseLinks(
            id,
            tagBean.text_link_params,
            7
        )
        // When link parsing succeeds its rewritten text replaces the plain description for all
        // later steps.
        textLinkBuilder?.let {
            val allKindOfLinkId = it.text
            if (allKindOfLinkId != null) {
                id = allKindOfLinkId
            }
        }

        var ellipsisInfo: ExpandTextView.ExpandTextHolder? = null
        // Computes where the text breaks for the 5-line form or the full form; the toggle span is
        // added only when expandable is true.
        ellipsisInfo = if (isExpand) descView.computeCollapsed(id) else descView.computeExpanded(id)
        if (ellipsisInfo != null && ellipsisInfo.expandable) {
            val expandId = descView.buildSpannedText(ellipsisInfo, isExpand, expandListener)
            if (expandId != null) {
                id = expandId
            }
        }

        if (textLinkBuilder != null) {
            textLinkBuilder.text = id
            val ctx = context
            if (ctx != null) {
                // In the 5-line form links are built only up to the ellipsis index; otherwise -1
                // passes the whole text.
                id = TextLinkHelper.buildLinkText(ctx, textLinkBuilder, if (isExpand && ellipsisInfo != null) ellipsisInfo.ellipsisIndex else -1, linkClickListener) ?: id
            }
        }

        val atMPatterm = AtEditTextHelper.getAtPattern()
        val matcher = atMPatterm.matcher(id)

        val atSpans = mutableListOf<AtMentionHelper.AtSpan>()
        // Mentions past the ellipsis are skipped in the short form: with ellipsisIndex 40 a match
        // at 35..42 is dropped, while with max -1 every match is kept.
        val max = if (isExpand && ellipsisInfo != null) ellipsisInfo.ellipsisIndex else -1

        var find = matcher.find()
        while (find) {

            val start = matcher.start()
            val end = matcher.end()
            if (max < 0 || end <= max) {
                atHelper?.createAtSpan(descView, matcher.group(), start, end, "6", false)?.also {
                    atSpans.add(it)
                }
            }
            find = matcher.find()
        }

        // Mention spans are applied in a second pass over the text that already carries link
        // spans.
        if (atSpans.size > 0) {
            val ctx = context
            if (ctx != null) {
                id = LinkTextBuilder.create(ctx, id)
                    .addLinks(atSpans)
                    .build()
            }
        }
        descView.text = id
        // Applied after setting the text so the spans in the description respond to taps.
        LinkTextBuilder.applyTo(descView, 1)
    }

    /**
     * View type -1 builds the tag header from its own layout; every other type builds a feed card.
     */
    override fun createViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == -1) {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.community_item_header_topic_info, parent, false)
            holder = this@TagFragment.TagHeaderHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(SquareFeedHolder.getLayoutRes(), parent, false)
            holder = SquareFeedHolder(view)
        }
        return holder
    }

    override fun getDataList(): List<*>? {
        return feedList?.dataList
    }

    override fun getDataCount(): Int {
        // One row for the header plus one per feed item; a missing or empty list still gives 1, so
        // the header always shows.
        val count = if (feedList != null && feedList!!.dataList != null) feedList!!.dataList.size else 0
        return 1 + count
    }

    override fun getItemType(position: Int): Int {
        // Position 0 is the header type -1; other positions use the base type.
        return if (position == 0) -1 else super.getItemType(position)
    }

    /**
     * Only the header row, type -1, spans every column.
     */
    override fun isFullSpan(position: Int): Boolean {
        return getItemType(position) == -1
    }

    /**
     * A tap on the header opens its jump target or the camera; a tap on a feed row opens its
     * detail page and reports the click.
     */
    override fun onItemClickAt(view: View, position: Int) {
        var tagBean = tagBean ?: return
        if (position == 0) {
            // The header reacts only when allow_background_jump is 1; a jump scheme takes
            // precedence over opening the camera.
            if (tagBean.allow_background_jump == 1) {
                if (!TextUtils.isEmpty(tagBean.jump_scheme)) {
                    CommandDispatcher.handleCommandUrl(getActivitySafely(), tagBean.jump_scheme)
                } else {
                    val params = JsonObject().apply { addProperty("from", 4) }

                    StatisticsManager.getInstance().onEvent("feed/camera", params)
                    CommunityStaticsticsHelper.statisticClickCommunityCamera()
                    // Before the camera opens, the publish title is set to a fixed string and any
                    // shared text is cleared.
                    PublishStore.title = "\u5176\u4ed6"
                    ShareTextProvider.setText(null)
                    val intent = CameraLauncher.createBaseIntent(null)
                    if (null != intent) {
                        intent.putExtra(
                            "extra_camera_configuration",
                            CameraConfiguration.Builder.createDefault().run {
                                putControl(CameraOptions.initialStateTab, 2, true)
                                putControl(CameraOptions.trigger, 0, true)
                                build()
                            }
                        )
                    }
                    startActivity(intent)
                }
            }
            return
        }
        // The original adapter position is recorded before being shifted to a list index.
        PageTracker.getInstance().setOutSegments("list", position.toString())
        var position = position
        position -= 1
        // Adapter row 3 becomes list index 2; the tag name is copied onto the bean before it is
        // opened.
        val feedBean = if (feedList != null && feedList!!.dataList != null) feedList!!.dataList[position] else null
        feedBean?.tag_name = tagBean.tagName

        // Items passing isVideoWithFlag with 8 open the video detail page; all others open the
        // image detail page with the list index and the presenter itself.
        if (CommonConfigUtil.isVideoWithFlag(feedBean, 8)) {
            val activity = getHostActivity()
            if (activity != null) {
                ImageDetailActivity.startVideoDetailActivity(activity, feedBean, 13, getString(R.string.meitu_community_video_feed_title))
            }

        } else {
            val activity = getHostActivity()
            if (activity != null) {
                ImageDetailActivity.startDetailActivityWithTransition(
                    activity,
                    24,
                    view,
                    false,
                    0L,
                    position,
                    feedList,
                    13,
                    tagBean.tagName
                )
            }

        }

        val bean = StatisticsFeedClickBean(feedBean)
        // The reported click number is 1-based, so it equals the original adapter position: row 3
        // reports 3.
        val index = position + 1
        bean.click_number = index
        bean.tag_name = tagBean.tagName
        StatisticsManager.getInstance()
            .onEvent("feed/click", JsonUtils.getGson().toJsonTree(bean).asJsonObject)
        FeedEventReporter.reportThumbnailClick(feedBean, "list", index.toString())
    }


    /**
     * Updates the first item whose feed id matches, then redraws the whole list and stops
     * searching.
     */
    override fun onFeedLiked(feedId: String?, like_count: Int) {
        if (feedList != null && feedList!!.dataList != null) {
            for (item in feedList?.dataList ?: arrayListOf()) {
                if (TextUtils.equals(feedId, item.feed_id)) {
                    item.changeLikeStatus(like_count)
                    adapter?.notifyDataSetChanged()
                    return
                }
            }

        }
    }

    override fun removeItemAt(position: Int) {
        if (feedList != null && feedList!!.dataList != null) {
            // Only the data changes here; the adapter is not notified by this method.
            feedList!!.dataList.removeAt(position)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering here, not in onCreateView, keeps feed events flowing while the view is
        // destroyed and recreated.
        EventBus.getDefault().register(feedEventHandler)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        tagBean = TagBean()
        // The bean comes from the KEY_TAG_BEAN argument written by createInstance.
        tagBean = arguments?.getParcelable("KEY_TAG_BEAN")
        rootView = inflater.inflate(R.layout.community_fragment_tag, container, false)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(feedEventHandler)
    }

    /**
     * Order matters: views are found first, loadTagData needs them and creates the presenters, and
     * bindListeners and setupExposeHelper need the presenters.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        loadTagData()
        bindListeners()
        setupExposeHelper()
    }

    /**
     * Binds the header only after the tag request has answered; feed rows read their bean at
     * position minus 1.
     */
    override fun bindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TagHeaderHolder) {
            val headerHolder = holder

            // Kept so expandListener can toggle the description that is currently on screen.
            descView = headerHolder.descView

            if (tagLoaded) {
                tagBean?.let {
                    headerHolder.bindTag(it)
                }
            }
        } else if (holder is SquareFeedHolder) {


            val bean = feedList?.dataList?.get(position - 1)

            // Feed items without media are not bound.
            if (bean?.media == null) return
            context?.let { holder.bind(it, bean, position) }
        }

    }

    override fun getHeaderOffset(): Int = 1

    /**
     * Interpolates the icon tint between white and black by the top bar's alpha.
     */
    private val argbEvaluator = ArgbEvaluator()

    companion object {
        // Puts the bean under KEY_TAG_BEAN, the key onCreateView reads.
        fun createInstance(bean: TagBean?) : TagFragment {
            return TagFragment().apply {
                this.arguments = Bundle().apply {
                    putParcelable("KEY_TAG_BEAN", bean)
                }
            }
        }
    }
}
