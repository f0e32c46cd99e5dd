/*
 * Shows the comments of one feed as a paged list and keeps that list, the feed's comment count and
 * the adapter in step. onCreate reads the feed, source and comment ids from the arguments and
 * registers with EventBus. onViewCreated then builds a CommentAdapter over the shared comments
 * list and may open a reply screen straight away. Page results from responseCallback replace or
 * extend the list on the handler thread, while EventBus events for created or deleted comments,
 * feed count changes and account changes edit the same list in place. Deletions go through the
 * presenter and then removeComment, which updates counts and posts a CommentEvent; subclasses
 * react through the input, feed-removed and count-refresh hooks.
 */
package com.renvozo.mtcommunity.detail

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import app.database.CommunityDatabase
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.CommentBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.CommentEvent
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import com.renvozo.mtcommunity.detail.comment.CommentDetailFragment
import com.renvozo.mtcommunity.emoji.EmojiActionBarFragment
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.pug.core.PugLog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import toast.ToastUtil

/**
 * 负责显示评论详情页面
 */
abstract class CommentDetailBaseFragment : CommentBaseFragment(), View.OnClickListener {

    /**
     * The feed whose comments are shown. It stays null until onCreate finds keyFeed in the
     * arguments, and while it is null, page results, removals and FeedEvents are ignored.
     */
    protected var feed: FeedBean? = null
        private set
    /**
     * Backing list handed to CommentAdapter in onViewCreated, so every change here is followed by
     * the matching notify call on the adapter. Indexes from the adapter's click callbacks point
     * into this list.
     */
    val comments: MutableList<CommentBean> = ArrayList()
    /**
     * Set through setPendingComment. When needLocateComment is true, onViewCreated takes its id as
     * commentId and its originalUser as the reply target.
     */
    private var pendingComment: CommentBean? = null

    /**
     * Read from the "from" argument, defaulting to 0, and passed on to every reply screen opened
     * here.
     */
    protected var from: Int = 0
        private set
    protected var commentId: String? = null
        private set
    /**
     * When this is non-empty, onViewCreated opens a CommentDetailFragment for that main comment,
     * with commentId as the reply id.
     */
    protected var parentCommentId: String? = null
        private set
    private var isHotExpose: Boolean = false
    private var replyFragment: CommentDetailFragment? = null

    /**
     * Read from the arguments on every access. It is false when there are no arguments or the key
     * is absent, and it is passed to the adapter and to each reply screen.
     */
    private val isBlackMode2: Boolean
        get() {
            val bundle = arguments
            return bundle?.getBoolean("KEY_IS_BLACK_MODE")
                    ?: false
        }

    private var emojiLayout: RelativeLayout? = null
    /**
     * Only read in onViewCreated, so it must be set before the view is created; when true, the
     * reply input opens at once.
     */
    private var needLocateComment: Boolean = false
    protected var adapter: CommentAdapter? = null
        private set

    /**
     * Emptied by clearViewCache, which onDestroyView calls.
     */
    val cachedViews = mutableMapOf<Int, View>()

    /**
     * Receives paged comment results. All list and view changes are posted to handler, and the
     * posted block exits if the activity is gone or feed is null.
     */
    protected val responseCallback = object : PagerResponseCallback<CommentBean>() {
        override fun onPageResult(data: List<CommentBean>?, isFirst: Boolean, isLast: Boolean, hasMore: Boolean) {
            super.onPageResult(data, isFirst, isLast, hasMore)
            handler.post {
                if (isActivityUnavailable() || feed == null) {
                    return@post
                }
                // A first page also syncs the feed's count: only a non-negative count that differs
                // from the stored one is kept and posted. For example, 12 against a stored 10 sets
                // 12 and calls postFeedCommentCount; then the whole list is replaced.
                if (isFirst) {
                    val commentCount = commentCount
                    if (feed != null && commentCount >= 0) {
                        if (commentCount != feed!!.comment_count) {
                            feed!!.comment_count = commentCount
                            postFeedCommentCount(feed!!.feed_id, commentCount)
                        }
                    }

                    comments.clear()
                    if (data != null) {
                        comments.addAll(data)
                    }
                    adapter?.notifyDataSetChanged()
                } else {
                    // Later pages append. start is the old size, so with 20 items and a page of
                    // 10, the adapter is told about positions 20 to 29.
                    val start = comments.size
                    if (data != null && !data.isEmpty()) {
                        comments.addAll(data)
                        adapter?.notifyItemRangeInserted(start, data.size)
                    }
                }
                updateEmptyView()
                // When no more pages follow, isLast chooses between the end-of-list footer and the
                // load-more error footer.
                if (!hasMore) {
                    if (isLast) {
                        loadMoreRecyclerView?.markNoMore()
                    } else {
                        loadMoreRecyclerView?.showLoadMoreError()
                    }
                }
                loading = false
            }
        }

        override fun handleResponseFailure(respone: ResponseBean) {
            super.handleResponseFailure(respone)
            // A missing feed shows the server message and calls onFeedRemoved. It then posts
            // FeedEvent type 1 carrying the feed id, without checking whether the activity is
            // still available.
            if (respone.isFeedNotExist()) {
                handler.post {
                    val msg = respone.msg
                    if (!TextUtils.isEmpty(msg)) {
                        ToastUtil.showLongToast(msg)
                    }
                    onFeedRemoved()
                    if (feed != null) {
                        val event = FeedEvent(1)
                        event.feedId = feed!!.feed_id
                        EventBus.getDefault().post(event)
                    }
                }
            } else {
                // Any other failure resets the load-more footer, shows the response and clears
                // loading, after first checking the activity.
                handler.post {
                    if (isActivityUnavailable()) {
                        return@post
                    }
                    updateEmptyView()
                    loadMoreRecyclerView?.resetLoadingState()
                    showResponse(respone)
                    loading = false
                }
            }
        }
    }

    /**
     * Routes adapter clicks; every position or commentIndex here indexes into comments.
     */
    private val itemListener = object : FeedDetailHost.CommentClickListener {
        override fun onNameClick(position: Int) {
            // The tracked position is one-based, so the first comment is sent as "1".
            PageTracker.getInstance().setOutSegments("list", (position + 1).toString())
            val user = comments[position].user
            if (user != null) {
                UserHelper.startUserMainActivity(context, user.uid)
            }
        }

        override fun onAvatarClick(position: Int) {
            PageTracker.getInstance().setOutSegments("list", (position + 1).toString())
            val user = comments[position].user
            if (user != null) {
                UserHelper.startUserMainActivity(context, user.uid)
            }
        }

        override fun onDeleteComment(commentIndex: Int, replyIndex: Int) {
            deleteComment(commentIndex, replyIndex)
        }

        // A reply index of 0 or more opens CommentDetailFragment for the main comment with that
        // reply's id. A negative one opens the reply screen aimed at the main comment's original
        // author. Exceptions inside the try, such as a bad reply index, are logged instead of
        // thrown.
        override fun onContentClick(commentIndex: Int, replyIndex: Int) {
            val comment_id = comments.get(commentIndex).comment_id
            try {
                if (replyIndex >= 0) {
                    showReplyInput(comments[commentIndex], comment_id, comments[commentIndex].replies?.get(replyIndex)?.comment_id)
                } else {
                    //回复主评论
                    val activity = activity
                    if (activity != null) {
                        ReplyCommentFragment.showReplyFragmentWithListener(activity, feed, comment_id, null, comments.get(commentIndex).originalUser, from, isBlackMode2, keyboardCallback)
                    }
                }
            } catch (e: Exception) {
                PugLog.recordThrowable("CommentDetailFragment", e)
            }

        }

        // Opens the detail screen for that main comment with no reply selected.
        override fun onMoreRepliesClick(position: Int) {
            //点击查看更多回复
            showReplyInput(comments[position], comments[position].comment_id, null)
        }

    }

    /**
     * Forwards emoji board visibility to the subclass hooks. It is handed to each
     * ReplyCommentFragment opened here.
     */
    protected val keyboardCallback: EmojiActionBarFragment.EmojiBoardListener = object : EmojiActionBarFragment.EmojiBoardListener {
        override fun onBoardShow() {
            onInputShown()
        }

        override fun onBoardHide() {
            onInputHidden()
        }
    }

    /**
     * Removes an item locally once the server has deleted it or reported it gone, and does nothing
     * when feed is null. The indexes are the ones captured when the delete started, so they must
     * still match the list.
     */
    protected fun removeComment(commentIndex: Int, replyIndex: Int) {
        if (null == feed) {
            return
        }
        // Removing a main comment also drops its replies from the feed count. With a count of 30
        // and a comment holding 4 replies, the count becomes 25.
        if (replyIndex < 0) {//主评论
            val bean = comments.removeAt(commentIndex)
            feed!!.comment_count = feed!!.comment_count - 1 - bean.reply_count

            adapter?.notifyItemRemoved(commentIndex)
            refreshCommentCount()
            updateEmptyView()
            val event = CommentEvent(CommentEvent.commentDeleted)
            event.commentBean = bean
            EventBus.getDefault().post(event)
        } else {
            // For a reply, the removed reply is tagged with its parent's id. The event then
            // carries the reply as replyBean and a new CommentBean holding the reply's id and the
            // feed id as commentBean.
            val bean = comments[commentIndex]
            val replyBean = bean.replies?.removeAt(replyIndex)
            replyBean?.parentCommentId = bean.comment_id
            bean.reply_count = bean.reply_count - 1
            feed!!.comment_count = feed!!.comment_count - 1

            // Only this comment's reply list changed, so just its row is redrawn.
            adapter?.notifyItemChanged(commentIndex)
            refreshCommentCount()
            val mainBean = CommentBean().apply {
                comment_id = replyBean?.comment_id
                feed_id = feed?.feed_id
            }
            val event = CommentEvent(CommentEvent.commentDeleted)
            event.replyBean = replyBean
            event.commentBean = mainBean
            EventBus.getDefault().post(event)
        }
    }

    /**
     * Cleared by responseCallback after a page result and after ordinary failures.
     */
    protected var loading: Boolean = false

    fun setPendingComment(commentBean: CommentBean?) {
        pendingComment = commentBean
    }

    fun setNeedLocateComment(needLocateComment: Boolean) {
        this.needLocateComment = needLocateComment
    }

    /**
     * Adds a new CommentDetailFragment into emojiLayout on each call and does nothing without a
     * feed. commitAllowingStateLoss lets the commit go ahead even after the fragment state has
     * been saved.
     */
    protected fun showReplyInput(commentBean: CommentBean?, mainCommentId: String?, replyId: String?) {
        val currentFeed = feed
        if (currentFeed != null) {
            replyFragment = CommentDetailFragment.newInstance(currentFeed, commentBean, mainCommentId, replyId, isBlackMode2)
            childFragmentManager.beginTransaction().add(R.id.emojiLayout, replyFragment!!, "CommentDetailFragment").commitAllowingStateLoss()
        }
    }

    protected abstract fun onInputShown()

    protected abstract fun onInputHidden()

    protected abstract fun onFeedRemoved()

    /**
     * Called after each comment count change in this class; the default does nothing.
     */
    protected open fun refreshCommentCount() {}

    /**
     * Lets the subclass redraw the count after the parent class has posted it.
     */
    override fun postFeedCommentCount(feedId: String, count: Long) {
        super.postFeedCommentCount(feedId, count)
        refreshCommentCount()
    }

    /**
     * Returns early, without reading arguments or registering for events, when no activity is
     * attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (this.activity == null) {
            return
        }
        if (null != activity && null != activity!!.window) {
            // ADJUST_PAN pans the window instead of resizing it when the keyboard opens.
            activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
        val intent = arguments
        if (intent != null) {
            if (intent.containsKey("keyFeed")) {
                feed = intent.getParcelable("keyFeed")
            }
            from = intent.getInt("from", 0)
            commentId = intent.getString("keyCommentId")
            parentCommentId = intent.getString("KEY_COMMENT_PARENT_ID")
            // A from value of 1 sets isHotExpose on its own; otherwise the hotExpose flag decides.
            isHotExpose = from == 1 || intent.getBoolean("hotExpose", false)
        }
        // Paired with unregister in onDestroy; events are only received while the fragment is
        // registered.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FeedEvent) {
        if (feed == null) {
            return
        }

        // Type 3 carries a new comment count, which is copied into the feed and redrawn.
        if (event.eventType == 3) {
            if (feed != null) {
                feed!!.comment_count = event.comment_count
            }
            refreshCommentCount()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventCommentEvent(event: CommentEvent?) {
        if (event == null) {
            return
        }
        val type = event.type
        // A new main comment goes to the top, but if the first item already has its id, the event
        // is ignored as a duplicate. When the list was not empty, the view scrolls to the top
        // after a delay.
        if (type == CommentEvent.commentCreated) {
            val comment = event.commentBean
            if (comment != null) {
                if (comments.isEmpty()) {
                    comments.add(comment)
                    adapter?.notifyItemInserted(0)
                    updateEmptyView()
                } else {
                    val first = comments.get(0)
                    if (first.comment_id == comment.comment_id) {
                        return
                    }

                    comments.add(0, comment)
                    adapter?.notifyItemInserted(0)
                    scrollToTopDelayed()
                    updateEmptyView()
                }
            } else {
                // Without a commentBean the event is a reply. It goes to the front of the main
                // comment whose id equals the reply's parentCommentId, and reply_count grows
                // unless originalReplies already holds it.
                val reply = event.replyBean
                val count = comments.size
                for (i in 0 until count) {
                    val bean = comments.get(i)
                    if (reply?.parentCommentId == bean.comment_id) {
                        if (bean.replies == null) {
                            bean.originalReplies = ArrayList()
                        }
                        if (!bean.originalReplies.contains(reply)) {
                            bean.replies.add(0, reply)
                            bean.reply_count += 1
                        }
                        adapter?.notifyItemChanged(i)
                        break
                    }

                    // A reply whose id matches one already under this comment is also put at the
                    // front, and handling stops there.
                    if (bean.replies != null) {
                        for (rv in bean.replies ?: emptyList()) {
                            if (reply?.comment_id == rv.comment_id) {

                                if (bean.replies == null) {
                                    bean.originalReplies = ArrayList()
                                }
                                bean.replies.add(0, reply)
                                bean.reply_count += 1
                                adapter?.notifyItemChanged(i)
                                return
                            }
                        }
                    }
                }
            }
        } else if (type == CommentEvent.commentDeleted) {
            // Searches the main comments first, then each comment's replies, for the deleted id.
            // The first match is removed and the feed count is lowered by one.
            val comment = event.commentBean

            if (comments.isNotEmpty() && comment != null && feed != null) {
                val size = comments.size
                for (i in 0 until size) {
                    val bean = comments[i]
                    if (bean.comment_id == comment.comment_id) {
                        comments.remove(bean)
                        feed!!.comment_count = feed!!.comment_count - 1
                        adapter?.notifyItemRemoved(i)
                        refreshCommentCount()
                        updateEmptyView()
                        break
                    }
                    val replies = bean.replies
                    if (replies != null) {
                        val count = replies.size
                        for (j in 0 until count) {
                            val replyBean = replies[j]
                            if (replyBean.comment_id == comment.comment_id) {
                                // The count only drops if the reply was really in the list.
                                if (replies.remove(replyBean)) {
                                    feed!!.comment_count = feed!!.comment_count - 1
                                    adapter?.notifyItemChanged(i)
                                    refreshCommentCount()
                                }
                                updateEmptyView()
                                return
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 收到Account change 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventUserChange(event: com.renvozo.account.AccountEvent?) {
        if (event == null) {
            return
        }
        // Type 3 swaps in the current account's user bean on main comments whose original author
        // is that user. Only replies under such comments are visited, for both their author and
        // their reply target.
        if (event.type == 3) {
            val currentUser = AccountLoginHelper.getCurrentUserBean() ?: return

            val count = comments.size
            var modified = false
            for (i in 0 until count) {
                val bean = comments[i]
                if (bean.originalUser.uid == currentUser.uid) {
                    bean.user = currentUser
                    val replies = bean.replies
                    if (replies != null && !replies.isEmpty()) {
                        for (reply in replies) {
                            if (reply.user.uid == currentUser.uid) {
                                reply.user = currentUser
                            }
                            reply.reply_user?.let {
                                if (it.uid == currentUser.uid) {
                                    reply.reply_user = currentUser
                                }
                            }
                        }
                    }

                    modified = true
                }
            }
            // Redraws everything once if at least one comment changed.
            if (modified) {
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * The adapter is only built when the recycler view exists, and it shares the comments list.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emojiLayout = view.findViewById<View>(R.id.emojiLayout) as RelativeLayout
        loadMoreRecyclerView?.let { adapter = CommentAdapter(comments, it, isBlackMode2) }
        feed?.let { adapter?.setFeed(it) }
        loadMoreRecyclerView?.adapter = adapter
        adapter?.setClickListener(itemListener)
        // With a navigation bar, the bottom window inset becomes emojiLayout's bottom margin.
        if (hasNavigationBar()) {
            emojiLayout?.setOnApplyWindowInsetsListener { _, insets ->
                applyBottomMargin(insets.systemWindowInsetBottom)
                insets
            }
        }
        //显示评论详情页
        if (!TextUtils.isEmpty(parentCommentId)) {
            showReplyInput(null, parentCommentId, commentId)
        }

        //打开定位评论的输入框
        if (needLocateComment) {
            // A pending comment's id replaces the commentId from the arguments.
            if (pendingComment != null) {
                commentId = pendingComment?.comment_id
            }
            val activity = activity
            if (activity != null) {
                ReplyCommentFragment.showReplyFragmentWithListener(activity, feed, commentId, null, pendingComment?.originalUser, from, isBlackMode2, keyboardCallback)
            }
        }
    }

    /**
     * Expects FrameLayout.LayoutParams on emojiLayout and returns when there are none. Only a
     * changed margin triggers a new layout.
     */
    private fun applyBottomMargin(bottomMargin: Int) {
        val params = emojiLayout?.getLayoutParams() as FrameLayout.LayoutParams?
                ?: return
        if (params.bottomMargin != bottomMargin) {
            params.bottomMargin = bottomMargin
            emojiLayout?.setLayoutParams(params)
        }
    }

    override fun clearViewCache() {
        cachedViews.clear()
    }

    override fun onClick(v: View) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Checks the network and the index range first. It picks the reply's id when replyIndex is 0
     * or more and replies exist, and the main comment's id otherwise; for commentIndex 2 and
     * replyIndex -1, the id of comments[2] is deleted. Nothing happens without a feed id or a
     * resolved id.
     */
    open fun deleteComment(commentIndex: Int, replyIndex: Int) {
        if (!checkNetwork() || comments.isEmpty() || comments.size <= commentIndex) {
            return
        }
        var deletedId: String? = null
        if (replyIndex >= 0 && comments.get(commentIndex).replies != null) {
            deletedId = comments.get(commentIndex).replies?.get(replyIndex)?.comment_id
        } else {
            deletedId = comments.get(commentIndex).comment_id
        }
        val feedId = if (feed != null) feed!!.feed_id else null
        if (feedId == null) {
            return
        }
        val finalDeletedId = deletedId ?: return
        presenter?.deleteComment(feedId, finalDeletedId, object : BaseResponseCallback<Any>() {
            override fun handleResponseSuccess(data: Any?, fromCache: Boolean) {
                super.handleResponseSuccess(data, fromCache)
                // Only network responses remove the deleted comment from the database, not cached
                // ones. This runs on the callback thread before the post, by id, not list position.
                if (!fromCache) {
                    //非缓存的数据才处理
                    CommunityDatabase.getInstance().daoSession.commentBeanDao.deleteByKey(finalDeletedId)
                }
                // The list is edited on the handler thread, using the indexes captured when the
                // delete was requested.
                handler.post {
                    if (isActivityUnavailable()) {
                        return@post
                    }
                    removeComment(commentIndex, replyIndex)
                }
            }

            override fun handleResponseFailure(respone: ResponseBean) {
                super.handleResponseFailure(respone)
                handler.post {
                    // Every failure shows the server message if it has one; only the error code
                    // below also removes the item locally.
                    if (!TextUtils.isEmpty(respone.msg)) {
                        ToastUtil.showShortToast(respone.msg)
                    }
                    // 评论已不存在时同样从列表中移除
                    if (respone.error_code == 3060002L) {
                        removeComment(commentIndex, replyIndex)
                    }
                }
            }
        })
    }

    /**
     * Scrolls 100 ms later through handler, and scrollToTop returns if no activity is available by
     * then.
     */
    private fun scrollToTopDelayed() {
        handler.postDelayed({ scrollToTop() }, 100)
    }

    private fun scrollToTop() {
        if (activitySafely == null) {
            return
        }
        layoutManager?.scrollToPosition(0)
    }

    companion object
}
