/*
 * Shows a feed's comments as a panel that rises over the host screen and removes itself once its
 * scroll layout reports it has scrolled away. On the first pre-draw, the scroll container's 420dp
 * top margin is animated to zero over 200 ms. Only when that transition ends or is cancelled does
 * the fragment mark itself ready and ask the presenter for comments, so earlier reloadData calls
 * do nothing. When the scroll layout finishes scrolling away, the fragment removes itself, posts a
 * FeedEvent with the comment count, stops page tracking and tells the close listener. Keyboard
 * show and hide callbacks resize the top tap area and the empty view's bottom margin.
 */
package com.renvozo.mtcommunity.detail

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import app.net.params.NumberFormatter
import app.window.WindowInsetsUtils
import analytics.report.StatisticsManager
import clickutil.RapidActionGuard
import com.google.gson.JsonObject
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.detail.comment.CommentDetailFragment
import com.renvozo.mtcommunity.emoji.util.EmojiKeyboardPrefs
import com.renvozo.mtcommunity.widget.ScrollRelativeLayout
import events.EventDispatcher
import display.DensityUtils

/**
 * Handles its own clicks for the action bar, the top space and the back icon.
 */
class FeedCommentFragment : CommentDetailBaseFragment(), View.OnClickListener {
    private var commentEditText: TextView? = null
    private var allCommentText: TextView? = null
    private var scrollLayout: ScrollRelativeLayout? = null
    private var commentActionBar: View? = null
    private var emojiLayout2: ViewGroup? = null
    private var topSpace: View? = null
    private var closeListener: CommentCloseListener? = null
    /**
     * Stays false until the entry transition ends or is cancelled; while false, reloadData returns
     * at once, so no comment request is sent during the slide-in.
     */
    private var isReady = false
    /**
     * Set once the panel has scrolled away; onPause then skips stopPageTrack because
     * onScrollFinished has already stopped it.
     */
    private var scrolledAway = false

    /**
     * Called only after the scroll-away path has removed the fragment and posted the count event.
     */
    interface CommentCloseListener {
        fun onCommentClosed()
    }

    /**
     * Tapping the input row opens the reply fragment; the TextView here only shows a hint and is
     * never edited in place.
     */
    private val inputClickListener = View.OnClickListener { v -> showPublishDialog(v) }

    override fun onClick(v: View) {
        // The base class sees every click first, including rapid repeats that are dropped just
        // below.
        super.onClick(v)
        if (RapidActionGuard.isRapidTap()) {
            return
        }
        when (v.id) {
            // A click calls canLoadMore, the same call the touch listener already makes for every
            // touch event.
            R.id.commentActionBar -> canLoadMore()
            R.id.top_space, R.id.ivBack -> {
                // Closes only while a host activity is still available.
                val activity = activitySafely
                if (activity != null) {
                    closeCommentPanel()
                }
            }
        }
    }

    /**
     * With removeChild true, a shown CommentDetailFragment is removed and the panel stays open, so
     * back from a comment thread returns to the list. The panel animates out only when there is no
     * such child or removeChild is false. commitAllowingStateLoss lets the removal go ahead even
     * after state has been saved.
     */
    fun closeCommentPanel(removeChild: Boolean = true) {
        if (removeChild) {
            val detailFragment = childFragmentManager.findFragmentByTag("CommentDetailFragment")
            if (detailFragment != null && detailFragment.isAdded && detailFragment is CommentDetailFragment) {
                childFragmentManager
                    .beginTransaction()
                    .remove(detailFragment)
                    .commitAllowingStateLoss()
                return
            }
        }
        scrollLayout?.animateToEnd()
    }

    fun setCommentCloseListener(commentCloseListener: CommentCloseListener) {
        closeListener = commentCloseListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_comment, container, false)
    }

    /**
     * Pairs with startPageTrack in onResume.
     */
    override fun onPause() {
        super.onPause()
        if (!scrolledAway) {
            PageTracker.getInstance().stopPageTrack(hostActivity, "world_feedcomment", ArrayList())
        }
    }

    override fun onResume() {
        super.onResume()

        // Each resume reports an active event with this page key, then starts the page timer under
        // the same key.
        val source = JsonObject().apply { addProperty("page_key", "world_feedcomment") }
        StatisticsManager.getInstance().onEvent("community/active", source)
        PageTracker.getInstance()
            .startPageTrack(hostActivity, 2, "world_feedcomment", "world_feedcomment", ArrayList())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hands the feed to the adapter before the list is loaded; if adapter is null, the call is
        // skipped.
        adapter?.setFeed(feed)

        emojiLayout2 = view.findViewById(R.id.emojiLayout)
        scrollLayout = view.findViewById(R.id.scrollLayout)
        scrollLayout?.setOnScrollListener(object : ScrollRelativeLayout.OnScrollListener {
            override fun onScrollFinished() {
                // Set before removal so that the onPause caused by removing the fragment does not
                // stop tracking a second time.
                scrolledAway = true
                //如果是在评论中下滑滑动到底触发该事件，这里删除该页
                hostActivity?.supportFragmentManager?.beginTransaction()?.remove(this@FeedCommentFragment)?.commitAllowingStateLoss()
                //发通知刷新评论条数
                val event = FeedEvent(3)
                // The event carries the feed id and the current count, or 0 without a feed, so
                // listeners can update their comment counters.
                event.feedId = feed?.feed_id
                event.comment_count = feed?.comment_count ?: 0L
                EventDispatcher.getInstance().post(event)
                PageTracker.getInstance().stopPageTrack(hostActivity, "world_feedcomment", ArrayList())
                closeListener?.onCommentClosed()
            }
        })
        // Must run after scrollLayout is found, since initScrollLayout dereferences it with !!.
        initScrollLayout()
        allCommentText = view.findViewById(R.id.tv_all_comment)
        if (feed != null) {
            // Fills the header right away; refreshCommentCount below writes the same title again
            // after the base class refresh.
            updateCommentCount(feed?.comment_count ?: 0L)
        }
        initActionBar(view)
        refreshCommentCount()
        // The top tap area is the status bar plus 200dp; for example, a 72 px status bar at
        // density 3 gives 72 + 600 = 672 px.
        val scrollMarginTop = DensityUtils.dpToPx(200f)
        topSpace = view.findViewById<View>(R.id.top_space)
        val topLayoutParams = topSpace?.layoutParams
        if (topLayoutParams != null) {
            topLayoutParams.height = WindowInsetsUtils.getStatusBarHeight() + scrollMarginTop
        }
        // Reassigning layoutParams requests a new layout so the new height takes effect.
        topSpace?.layoutParams = topLayoutParams
        topSpace?.setOnClickListener(this)

        val ll_input = view.findViewById<View>(R.id.ll_input)
        ll_input.setOnClickListener(inputClickListener)
        commentEditText = view.findViewById(R.id.comment_editText)
        commentEditText?.text = CommonConfigUtil.getCommentHint(R.string.publish_info_default_text)
        if (isBlackMode) {
            applyBlackMode()
        }
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Places the panel 420dp lower, then animates topMargin to 0 on the first pre-draw where both
     * scrollLayout and emojiLayout2 exist. Until then, the listener stays registered and lets each
     * frame draw.
     */
    private fun initScrollLayout() {
        val params = scrollLayout!!.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = DensityUtils.dpToPx(420f)
        scrollLayout!!.layoutParams = params
        scrollLayout!!.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val wScrollLayout = scrollLayout
                val wEmojiLayout2 = emojiLayout2
                if (wScrollLayout != null && wEmojiLayout2 != null) {
                    // Removed before animating so the transition is set up only once.
                    wScrollLayout.viewTreeObserver.removeOnPreDrawListener(this)

                    val transition = AutoTransition()
                    transition.setDuration(200L)
                    transition.addTarget(wScrollLayout)
                    transition.addListener(object : TransitionListenerAdapter() {
                        override fun onTransitionCancel(transition: Transition) {
                            markReadyAndReload()
                        }

                        override fun onTransitionEnd(transition: Transition) {
                            markReadyAndReload()
                        }
                    })

                    // Rooted at emojiLayout2 but targeted at wScrollLayout alone, so only the
                    // panel's movement is animated.
                    TransitionManager.beginDelayedTransition(wEmojiLayout2, transition)

                    // The margin change made after beginDelayedTransition becomes the end state
                    // the transition animates to.
                    val params = wScrollLayout.layoutParams as ViewGroup.MarginLayoutParams
                    params.topMargin = 0
                    wScrollLayout.layoutParams = params
                    return true
                }
                return true
            }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initActionBar(view: View) {
        commentActionBar = view.findViewById(R.id.commentActionBar)
        // Every touch, not only a completed click, triggers canLoadMore. Returning false leaves
        // the event unconsumed, so the click listener still fires.
        commentActionBar?.setOnTouchListener { v, event -> onActionBarTouch(v, event) }
        commentActionBar?.setOnClickListener(this)
        view.findViewById<View>(R.id.ivBack).setOnClickListener(this)
    }

    private fun onActionBarTouch(v: View, event: MotionEvent): Boolean {
        canLoadMore()
        return false
    }

    /**
     * Recolors the input, list, empty view, title, hint, icons and divider for black mode; returns
     * early if the view is already gone.
     */
    private fun applyBlackMode() {
        val view = view ?: return
        val contentBackgroundColor = resources.getColor(R.color.color_1e1f21)
        val titleColor = resources.getColor(R.color.color_a2a7ae)
        //输入
        view.findViewById<View>(R.id.ll_input).setBackgroundColor(contentBackgroundColor)
        view.findViewById<View>(R.id.recyclerView).setBackgroundColor(contentBackgroundColor)
        view.findViewById<View>(R.id.emptyView).setBackgroundColor(contentBackgroundColor)
        view.findViewById<TextView>(R.id.tv_all_comment).setTextColor(titleColor)
        commentEditText?.setTextColor(titleColor)
        view.findViewById<ImageView>(R.id.send_btn).setImageResource(R.drawable.meitu_community_icon_send_black_mode)
        commentActionBar?.background = resources.getDrawable(R.drawable.community_bg_select_dialog_black)
        view.findViewById<ImageView>(R.id.ivBack).setImageResource(R.drawable.community_icon_comment_close_black)
        view.findViewById<View>(R.id.line)
            .setBackgroundColor(resources.getColor(R.color.color_343537))
    }

    private fun showPublishDialog(view: View) {
        val activity = hostActivity
        if (activity != null) {
            ReplyCommentFragment.showReplyFragmentWithListener(
                activity, feed, null, null, null, from,
                arguments?.getBoolean("KEY_IS_BLACK_MODE", false) ?: false,
                keyboardCallback
            )
        }
    }

    private fun updateCommentCount(count: Long) {
        // NumberFormatter formats the count before it goes into the community_all_comment
        // template.
        val title = getString(R.string.community_all_comment, NumberFormatter.formatCountWithPlus(count))
        allCommentText?.text = title
    }

    /**
     * Reached from both onTransitionEnd and onTransitionCancel, so comments load whether or not
     * the slide-in completes.
     */
    private fun markReadyAndReload() {
        isReady = true
        reloadData()
    }

    override fun onInputShown() {
        //高度修正
        val params = topSpace?.layoutParams
        if (params != null) {
            // With the keyboard shown, the top area is the status bar plus 200dp and the empty
            // view loses its bottom margin.
            params.height = WindowInsetsUtils.getStatusBarHeight() + DensityUtils.dpToPx(200f)
        }
        topSpace?.layoutParams = params
        val emptyParams = emptyView?.layoutParams as RelativeLayout.LayoutParams
        emptyParams.bottomMargin = 0
        // The margin is always written into the params object, but the params are reassigned,
        // which triggers layout, only while the empty view is visible.
        if (emptyView?.visibility == View.VISIBLE) {
            emptyView?.layoutParams = emptyParams
        }
    }

    override fun onInputHidden() {
        //高度修正
        val params = topSpace?.layoutParams
        if (params != null) {
            // With the keyboard hidden, the top area shrinks to the status bar alone.
            params.height = WindowInsetsUtils.getStatusBarHeight()
        }
        topSpace?.layoutParams = params
        val emptyParams = emptyView?.layoutParams as RelativeLayout.LayoutParams
        // The empty view's bottom margin becomes the keyboard height stored in EmojiKeyboardPrefs.
        emptyParams.bottomMargin = EmojiKeyboardPrefs.getKeyboardHeight()
        if (emptyView?.visibility == View.VISIBLE) {
            emptyView?.layoutParams = emptyParams
        }
    }

    override fun refreshCommentCount() {
        super.refreshCommentCount()
        // Refreshes the header title from the feed's count, or 0 without a feed, after the base
        // class refresh.
        updateCommentCount(feed?.comment_count ?: 0L)
    }

    override fun reloadData() {
        // Ignored until the entry transition has finished.
        if (!isReady) {
            return
        }

        if (feed != null) {
            val callback = responseCallback
            // A list paged by the server's cursor is the new (3.0) comment list; page numbers are 1.0.
            val newVersion = if (callback.nextCursor != null) "3.0" else "1.0"
            // The trace id is keyed by this fragment's hashCode, so each panel instance keeps its
            // own.
            FeedEventReporter.refreshFeedTraceId(this.hashCode(), newVersion)
            // A non-empty parentCommentId takes precedence over commentId as the comment passed to
            // listComments.
            presenter?.listComments(feed!!.feed_id, callback.nextCursor, if (TextUtils.isEmpty(parentCommentId)) commentId else parentCommentId, callback)
        } else {
            val activity = hostActivity
            // Without a feed there is nothing to show, so the host activity is finished.
            activity?.finish()
        }
    }

    override fun onFeedRemoved() {
        val activity = hostActivity
        // Removes only this fragment, without posting the count event or calling the close
        // listener as the scroll-away path does.
        activity?.supportFragmentManager?.beginTransaction()?.remove(this@FeedCommentFragment)?.commitAllowingStateLoss()
    }

    companion object {

        /**
         * Stores every parameter in the arguments Bundle so it survives re-creation;
         * KEY_IS_BLACK_MODE is read back in showPublishDialog.
         */
        fun newInstance(feedBean: FeedBean, commentId: String?, parentCommentId: String?, from: Int, hotExpose: Boolean, isBlackMode: Boolean): FeedCommentFragment {
            val fragment = FeedCommentFragment()
            val args = Bundle()
            args.putParcelable("keyFeed", feedBean)
            args.putInt("from", from)
            args.putString("keyCommentId", commentId)
            args.putBoolean("KEY_IS_BLACK_MODE", isBlackMode)
            args.putString("KEY_COMMENT_PARENT_ID", parentCommentId)
            args.putBoolean("hotExpose", hotExpose)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Declared last but still initialized during construction, before any lifecycle callback uses
     * it; cleared in onDestroyView so cached views do not outlive their hierarchy.
     */
    private val viewCache = mutableMapOf<Int, View>()
}
