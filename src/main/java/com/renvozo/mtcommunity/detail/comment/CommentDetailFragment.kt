/*
 * Shows one top-level comment of a feed and its replies in a list: the comment on row 0, a
 * reply-count header on row 1, and one row per reply from row 2 on. On view creation it asks
 * CommentApi for the comment and the first page of replies, and both callbacks feed the shared
 * commentBean and replyBeans that the adapter reads by position. EventBus events for new and
 * deleted comments, and this fragment's own delete request, edit those lists in place and notify
 * the matching adapter rows. Clicks open the reply composer, user pages or media preview, and long
 * presses open a copy, delete and report menu.
 */
package com.renvozo.mtcommunity.detail.comment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.NinePatchDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.uxkit.dialog.CommonAlertDialog
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.CommentBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FeedMedia
import com.renvozo.mtcommunity.common.bean.ReplyBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.CommentEvent
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.detail.FeedCommentFragment
import com.renvozo.mtcommunity.detail.ReplyCommentFragment
import com.renvozo.mtcommunity.detail.fullscreen.CommunityMediaPreviewActivity
import com.renvozo.mtcommunity.detail.fullscreen.MediaPreviewLaunchParam
import com.renvozo.mtcommunity.emoji.EmojiActionBarFragment
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import feedback.ProgressFragment
import api.requests.CommentApi
import app.window.WindowInsetsUtils
import clickutil.RapidActionGuard
import report.ReportDialogFragment
import toast.ToastUtil
import display.DensityUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 一级评论详情
 *
 */
class CommentDetailFragment : ProgressFragment() {

    /**
     * Comes from the arguments when the caller passed one, otherwise from the first showComment
     * response; while it is null the adapter reports zero rows.
     */
    private var commentBean: CommentBean? = null
    private var commentId: String? = null
    private var replyId: String? = null
    private var feedBean: FeedBean? = null
    /**
     * Set in initViews; every later use goes through a safe call, so events and callbacks that
     * arrive before the view exists skip their UI updates.
     */
    private var rvComment: LoadMoreRecyclerView? = null
    private var adapter: CommentAdapter? = null
    /**
     * ID of the comment or reply the user last confirmed for deletion. deleteCallback only
     * receives a string payload, so this field is how it knows which item to remove.
     */
    private var pendingCommentId: String? = null
    private var topBar: View? = null

    /**
     * Read from the arguments on every access, and false when there are none. It styles the
     * header, rows, menus and reply composer, not only applyBlackTheme.
     */
    private val isBlackMode: Boolean
        get() = arguments != null && arguments!!.getBoolean(KEY_BLACK_MODE)

    /**
     * Reads the keys that newInstance writes; a key that newInstance skipped reads back as null.
     * The EventBus registration here is paired with the unregister in onDestroy, so events can
     * arrive while no view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        commentBean = (if (arguments == null)
            null
        else
            arguments!!.getSerializable(KEY_COMMENT_BEAN)) as CommentBean?
        commentId = arguments?.getString(KEY_COMMENT_ID)
        replyId = arguments?.getString(kEY_REPLY_ID)
        feedBean = (if (arguments == null)
            null
        else
            arguments!!.getSerializable(KEY_FEED_BEAN)) as FeedBean?
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.community_fragment_comment_detail, container, false)
    }

    /**
     * Unregisters after super.onDestroy, matching the onCreate registration, so no CommentEvent
     * reaches this fragment once it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread. A created reply is only shown when its parent is the comment on
     * this page; deletions go to removeComment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventCommentEvent(event: CommentEvent?) {
        if (event == null)
            return
        // The reply_count on commentBean is not incremented here, so the header row shows whatever
        // count it already held.
        if (event.type == CommentEvent.commentCreated) {
            if (event.replyBean == null)
                return
            val replyBean = event.replyBean
            // New replies go to the top of the list. Reply index 0 is adapter row 2, and row 1 is
            // the header that shows the count.
            if (replyBean != null && replyBean.parentCommentId == commentId) {
                replyBeans.add(0, replyBean)
                adapter?.notifyItemInserted(2)
                adapter?.notifyItemChanged(1)
                // The scroll waits 500 ms so the insertion can settle first, and it is skipped if
                // activitySafely is null by then.
                rvComment?.postDelayed(Runnable {
                    if (activitySafely == null)
                        return@Runnable
                    rvComment?.smoothScrollToPosition(0)
                }, 500)
            }
        } else if (event.type == CommentEvent.commentDeleted) {
            removeComment(event.commentBean)
        }
    }

    /**
     * One CommentApi instance serves showComment, listReplies and deleteComment for this fragment.
     */
    private val presenter = CommentApi()
    /**
     * Handles deletion from both the EventBus event and deleteCallback. Matching the page's own
     * comment closes the whole page; otherwise the first reply with the same comment_id is
     * removed.
     */
    private fun removeComment(bean: CommentBean?) {
        if (bean == null)
            return
        // The whole detail page is removed with commitAllowingStateLoss, so it can still run after
        // state has been saved.
        if (bean.comment_id == commentBean?.comment_id) {// 移除评论
            val fm = fragmentManager
            val transaction = fm?.beginTransaction()
            transaction?.remove(this)
                ?.commitAllowingStateLoss()
        } else {//移除回复
            // Linear search by comment_id. The break stops after the first match, so a duplicated
            // ID removes only one row per call, and no match leaves everything unchanged.
            val size = replyBeans.size
            var i = 0
            while (i < size) {
                val replyBean = replyBeans[i]
                if (bean.comment_id == replyBean.comment_id) {
                    replyBeans.removeAt(i)
                    // Keeps the header's count in step with the list. For example, 5 replies and
                    // removing index 1 sets reply_count to 4, removes row 3 and rebinds header row
                    // 1.
                    commentBean?.apply { reply_count -= 1 }
                    adapter?.notifyItemRemoved(i + 2)
                    adapter?.notifyItemChanged(1)
                    break
                }
                i++
            }
        }
    }

    /**
     * initViews must run first because applyBlackTheme colours rvComment and the callbacks notify
     * the adapter it creates. Both requests are sent once per view creation.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        bindActions(view)
        applyBlackTheme(isBlackMode)
        // An absent feed or comment ID is sent as an empty string, not null.
        val feedId = feedBean?.feed_id ?: ""
        val commentId = commentId ?: ""
        presenter.showComment(
            feedId, commentId, commentCallback
        )
        val replyId = replyId ?: ""
        // The reply list starts at the pager callback's nextCursor and carries replyId from the
        // arguments, or an empty string when there was none.
        presenter.listReplies(
            feedId, commentId, replyId, replyPagerCallback.nextCursor, replyPagerCallback, 20
        )
    }

    /**
     * The top bar starts at status-bar height plus 200 dp, the same height keyboardListener
     * restores when the emoji board shows.
     */
    private fun initViews(view: View) {
        rvComment = view.findViewById(R.id.rv_comment)
        adapter = CommentAdapter()
        rvComment?.adapter = adapter
        rvComment?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // 设置顶部 Bar 的高度
        topBar = view.findViewById(R.id.top_bar)
        val topBarParam = topBar?.layoutParams

        // The status bar height is added on top of the 200 dp converted to pixels by DensityUtils.
        topBarParam?.height = WindowInsetsUtils.statusBarHeight + DensityUtils.dp2px(200f)
        topBar?.layoutParams = topBarParam
        topBar?.setOnClickListener(onClickListener)
    }

    private fun bindActions(view: View) {
        view.findViewById<View>(R.id.tv_all_comment).setOnClickListener(onClickListener)
        view.findViewById<View>(R.id.iv_close).setOnClickListener(onClickListener)
        view.findViewById<View>(R.id.ll_input).setOnClickListener(onClickListener)
    }

    /**
     * Shared by the top bar, back text, close icon and input bar; handleClick tells them apart by
     * view ID.
     */
    private val onClickListener = View.OnClickListener { v -> handleClick(v) }

    private fun handleClick(view: View) {
        // Going back to all comments only removes this fragment. Closing also asks a parent
        // FeedCommentFragment to close the whole panel.
        if (view.id == R.id.tv_all_comment) {
            val fm = fragmentManager
            val transaction = fm?.beginTransaction()
            transaction?.remove(this)
                ?.commitAllowingStateLoss()
        } else if (view.id == R.id.iv_close || view.id == R.id.top_bar) {
            val fm = fragmentManager
            val transaction = fm?.beginTransaction()
            transaction?.remove(this)
                ?.commitAllowingStateLoss()
            val parentFragment = parentFragment
            if (parentFragment is FeedCommentFragment) {
                parentFragment.closeCommentPanel(false)
            }
        } else if (view.id == R.id.ll_input) {//点击输入入口
            // Opens the composer aimed at the top-level comment: replyId is null and the comment
            // author is the target user. Nothing opens until commentBean has loaded.
            if (commentBean != null && hostActivity != null) {
                ReplyCommentFragment.showReplyFragmentWithListener(
                    hostActivity!!, feedBean,
                    commentId, null, commentBean!!.originalUser, -1, isBlackMode, keyboardListener
                )
            }
        }
    }

    /**
     * Passed to every reply composer this page opens. The top bar grows by 200 dp while the board
     * is shown and shrinks to bare status-bar height when it hides.
     */
    private val keyboardListener = object : EmojiActionBarFragment.EmojiBoardListener {
        override fun onBoardShow() {
            val param = topBar?.layoutParams
            param?.height = WindowInsetsUtils.statusBarHeight + DensityUtils.dp2px(200f)
            topBar?.layoutParams = param
        }

        override fun onBoardHide() {
            val param = topBar?.layoutParams
            param?.height = WindowInsetsUtils.statusBarHeight
            topBar?.layoutParams = param
        }
    }

    /**
     * Reads the fragment's view, so it does nothing before onCreateView. The input hint is set in
     * both modes; only the colours and icons depend on isBlackMode.
     */
    private fun applyBlackTheme(isBlackMode: Boolean) {
        val root = view
        if (root == null)
            return
        val editText = root.findViewById<TextView>(R.id.comment_editText)
        editText.text = CommonConfigUtil.getCommentHint(R.string.publish_info_default_text)
        if (isBlackMode) {
            root.findViewById<View>(R.id.rl_top)
                .setBackgroundColor(resources.getColor(R.color.color_1e1f21))
            root.findViewById<View>(R.id.ll_input)
                .setBackgroundColor(resources.getColor(R.color.color_1e1f21))
            rvComment?.setBackgroundColor(resources.getColor(R.color.color_1e1f21))
            (root.findViewById<View>(R.id.iv_close) as ImageView).setImageResource(R.drawable.community_icon_comment_close_black)

            (root.findViewById<View>(R.id.tv_all_comment) as TextView)
                .setTextColor(resources.getColor(R.color.color_a2a7ae))
            val drawable = resources.getDrawable(R.drawable.community_icon_comment_back_black)
            // The bounds are set by hand because setCompoundDrawables draws nothing for a drawable
            // without bounds.
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            (root.findViewById<View>(R.id.tv_all_comment) as TextView)
                .setCompoundDrawables(drawable, null, null, null)
            (root.findViewById<View>(R.id.send_btn) as ImageView)
                .setImageResource(R.drawable.meitu_community_icon_send_black_mode)
            editText.setTextColor(editText.resources.getColor(R.color.color_a2a7ae))
            root.findViewById<View>(R.id.line)
                .setBackgroundColor(resources.getColor(R.color.color_white10))
        }
    }

    /**
     * Handles the showComment result.
     */
    private val commentCallback = object : BaseResponseCallback<CommentBean>() {
        override fun handleResponseSuccess(commentBean: CommentBean, fromCache: Boolean) {
            super.handleResponseSuccess(commentBean, fromCache)
            runOnUi {
                // lastItemCount is taken before commentBean may be set. A comment already passed
                // in the arguments is kept, not replaced.
                var lastItemCount = adapter?.itemCount ?: 0
                if (this@CommentDetailFragment.commentBean == null)
                    this@CommentDetailFragment.commentBean = commentBean

                // An unchanged row count means only row 0 needs rebinding. For example, with no
                // comment passed in and 3 replies already loaded, the count goes from 0 to 5, so
                // the whole list is refreshed.
                if (adapter != null && lastItemCount == adapter!!.itemCount)
                    adapter!!.notifyItemChanged(0)
                else
                    adapter?.notifyDataSetChanged()
            }
        }

        override fun handleResponseFailure(response: ResponseBean) {
            super.handleResponseFailure(response)
            runOnUi {
                if (!TextUtils.isEmpty(response.msg))
                    ToastUtil.showShortToast(response.msg)
            }
        }
    }
    /**
     * Replies in display order; the reply at index i is shown at adapter row i + 2.
     */
    private val replyBeans = ArrayList<ReplyBean>()
    /**
     * Receives each page of replies from listReplies. The same instance supplies the nextCursor
     * used for the first request.
     */
    private val replyPagerCallback = object : PagerResponseCallback<ReplyBean>() {
        override fun onPageResult(
            beans: MutableList<ReplyBean>,
            fromCache: Boolean,
            localData: Boolean,
            hasMore: Boolean
        ) {
            super.onPageResult(beans, fromCache, localData, hasMore)
            runOnUi {
                if (localData)
                    rvComment?.markNoMore()
                else
                    rvComment?.showLoadMoreError()
                // New replies are appended, so the inserted range ends at the last row. For
                // example, with the comment loaded and 3 replies shown, 4 more make 9 rows and
                // rows 5 to 8 are inserted.
                val moreCount = beans.size
                replyBeans.addAll(beans)
                adapter?.notifyItemRangeInserted(adapter!!.itemCount - moreCount, moreCount)
            }
        }

        // Resets the load-more state so the list can ask again, and shows the server message if
        // there is one.
        override fun handleResponseFailure(response: ResponseBean) {
            super.handleResponseFailure(response)
            runOnUi {
                rvComment?.resetLoadingState()
                if (!TextUtils.isEmpty(response.msg))
                    ToastUtil.showShortToast(response.msg)
            }
        }

    }

    /**
     * Handles deleteComment for both the top comment and replies; the target ID comes from
     * pendingCommentId.
     */
    private val deleteCallback = object : BaseResponseCallback<String>() {
        override fun handleResponseFailure(respone: ResponseBean) {
            super.handleResponseFailure(respone)
            runOnUi {
                val errorMsg = respone.msg
                if (!TextUtils.isEmpty(errorMsg)) {
                    ToastUtil.showShortToast(errorMsg)
                }
            }
        }

        // Runs outside the runOnUi block, so the event is posted from whatever thread delivers the
        // callback.
        override fun handleResponseSuccess(string: String, fromCache: Boolean) {
            super.handleResponseSuccess(string, fromCache)
            // Builds a minimal bean with only the ID and feed ID. Other screens receive it through
            // the event, and removeComment only compares comment_id.
            val bean = CommentBean()
            bean.comment_id = pendingCommentId
            if (feedBean != null) {
                bean.feed_id = feedBean?.feed_id
            }
            // This fragment is also subscribed, so removeComment can run twice for one delete. For
            // a reply, whichever call runs second finds no match and changes nothing.
            val event = CommentEvent(CommentEvent.commentDeleted)
            event.commentBean = bean
            EventBus.getDefault().post(event)
            runOnUi {
                removeComment(bean)
            }
        }
    }

    /**
     * Row layout: 0 is the comment, 1 is the reply header, and 2 onward are replies. Every list
     * index is position minus 2.
     */
    private inner class CommentAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            // The header and replies stay hidden until the top comment exists, even if replies
            // have already arrived.
            return if (commentBean == null) 0 else 2 + replyBeans.size
        }

        override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
            if (holder is CommentViewHolder) {
                // Rows 0 and 2+ share CommentViewHolder. Only row 0 hides its divider and is bound
                // as a comment; the others are bound as replies.
                if (position == 0) {
                    holder.bindComment(context, commentBean, false)
                    holder.dividerView.visibility = View.INVISIBLE
                } else {
                    holder.dividerView.visibility = View.VISIBLE
                    holder.bindReply(context, replyBeans[position - 2])
                }
                if (feedBean != null)
                    holder.bindFeedBean(feedBean!!)
            } else if (holder is ReplyHeaderViewHolder) {
                // The count comes from commentBean.reply_count, which removeComment decrements and
                // which is not changed when replies are added.
                holder.countView.text = String.format(
                    getString(R.string.mt_community_reply_count_format),
                    commentBean?.reply_count?.toString()
                )
            }
        }

        /**
         * View types 0 and 2 both fall through to CommentViewHolder; only type 1 builds the
         * header.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
            if (viewType == 1) {
                val headerView =
                    LayoutInflater.from(parent.context).inflate(R.layout.community_item_comment_detail_reply_header, parent, false)
                return ReplyHeaderViewHolder(headerView)
            }
            val view = LayoutInflater.from(parent.context).inflate(CommentViewHolder.layoutId, parent, false)
            val vh = CommentViewHolder(view, isBlackMode)
            // Listeners are attached once per holder and work out the row from the view at click
            // time, so they stay correct when holders are recycled. The header holder gets none.
            vh.itemView.setOnClickListener(itemClickListener)
            vh.contentText.setOnClickListener(itemClickListener)
            vh.itemView.setOnLongClickListener(itemLongClickListener)
            vh.contentText.setOnLongClickListener(itemLongClickListener)
            vh.imageView.setOnClickListener(itemClickListener)
            vh.avatarView.setOnClickListener(itemClickListener)
            vh.nameText.setOnClickListener(itemClickListener)
            return vh
        }

        /**
         * Only position decides the type, so the header must stay at row 1 for the index offset of
         * 2 to hold.
         */
        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> 0
                1 -> 1
                else -> 2
            }
        }

        /**
         * Handles taps on a row, its content text, image, avatar and name. Fast repeat taps are
         * dropped by RapidActionGuard.
         */
        private val itemClickListener = View.OnClickListener { v ->
            if (RapidActionGuard.isRapidTap()) {
                return@OnClickListener
            }
            // The row root is looked up directly; any other view is assumed to be a direct child
            // of the row, so its parent is looked up. A view no longer attached gives -1.
            val position =
                if (v.id == R.id.comment_item_layout) rvComment?.getChildAdapterPosition(v) ?: -1 else rvComment?.getChildAdapterPosition(
                    v.parent as View
                ) ?: -1
            if (position < 0) return@OnClickListener
            if (v.id == R.id.ivAvatar || v.id == R.id.tvName) {
                var user: UserBean? = null
                if (position == 0)
                    user = if (commentBean == null) null else commentBean!!.originalUser
                else {
                    val bean = replyBeans[position - 2]
                    user = bean.originalUser
                }
                // The tracked position is "1" for the top comment and the adapter row for replies,
                // so the first reply at row 2 is recorded as "2".
                PageTracker.getInstance().setOutSegments("list", if (position == 0) "1" else "$position")
                if (user != null && hostActivity != null) {
                    UserHelper.startUserMainActivityAtTab(hostActivity!!, user.uid, 0);
                }
            } else if (v.id == R.id.iv_img) {
                var medias: List<FeedMedia>?
                val user: UserBean?
                var originalCommentID: String?
                if (position == 0) {
                    medias = if (commentBean == null) null else commentBean!!.medias
                    if (medias == null) return@OnClickListener
                    user = if (commentBean == null) null else commentBean!!.originalUser
                    if (user == null) return@OnClickListener
                    originalCommentID = commentId
                } else {
                    val bean = replyBeans[position - 2]
                    medias = bean.medias
                    if (medias == null) return@OnClickListener
                    user = bean.originalUser
                    if (user == null) return@OnClickListener
                    originalCommentID = bean.comment_id
                }
                PageTracker.getInstance()
                    .setOutSegments("list", if (position == 0) "1" else "$position")
                // The big-picture event uses only the first media item's ID and is sent only when
                // the feed is known.
                if (!medias!!.isEmpty() && feedBean != null) {
                    FeedEventReporter.reportBigPictureClick(
                        feedBean!!, originalCommentID, medias[0].media_id, "list",
                        if (position == 0) "1" else "$position"
                    )
                }
                val view = v as ImageView
                val drawable = view.drawable
                // The preview is not opened while the image view has no drawable or shows a
                // nine-patch drawable.
                if (drawable == null || drawable is NinePatchDrawable) return@OnClickListener
                val builder =
                    MediaPreviewLaunchParam.Builder(1, medias)
                // When the first media item's type is 4, screenshots, download and watermark are
                // turned off for the preview.
                if (!medias.isEmpty() && medias[0].type == 4) {
                    builder.setNeedScreenShot(false).setDownloadEnable(false)
                        .setNeedWaterMark(false)
                }
                // The preview needs the host activity, the feed and a comment ID; if any is
                // missing the tap ends after tracking.
                if (hostActivity != null && feedBean != null && originalCommentID != null) {
                    val param = builder.setUser(user)
                        .setSourceView(view, null)
                        .setFeedBean(feedBean!!)
                        .setCommentID(originalCommentID)
                        .build()
                    CommunityMediaPreviewActivity.start(hostActivity!!, param)
                }

            } else {
                // Tapping a row or its text replies to it. For row 0 replyId stays null, so the
                // reply targets the top comment; for a reply row it is that reply's ID.
                var replyId: String? = null
                val user: UserBean?
                if (position == 0) {
                    user = if (commentBean == null) null else commentBean!!.originalUser
                } else {
                    val bean = replyBeans[position - 2]
                    replyId = bean.comment_id
                    user = bean.originalUser
                }
                PageTracker.getInstance()
                    .setOutSegments("list", if (position == 0) "1" else "$position")
                if (hostActivity != null) {
                    ReplyCommentFragment.showReplyFragmentWithListener(
                        hostActivity!!, feedBean,
                        commentId, replyId, user, -1, isBlackMode, keyboardListener
                    )
                }
            }
        }

        /**
         * Returns true for comment and reply rows, so the long press is reported as consumed. The
         * header row, position 1, shows no menu.
         */
        private val itemLongClickListener = View.OnLongClickListener { v ->
            val position: Int
            val targetView: View
            // A long press on the text uses the text view as the menu anchor; a press on the row
            // finds the text view inside it, so the menu always anchors to the content.
            if (v.id == R.id.tvContent) {
                position = rvComment?.getChildAdapterPosition(v.parent as View) ?: -1
                targetView = v
            } else {
                position = rvComment?.getChildAdapterPosition(v) ?: -1
                targetView = v.findViewById(R.id.tvContent)
            }
            when (position) {
                0 -> {
                    if (commentBean != null)
                        showCommentMenu(
                            targetView,
                            commentBean!!.comment_id,
                            commentBean!!.text,
                            commentBean!!.originalUser,
                            false
                        )
                    return@OnLongClickListener true
                }
                1 -> return@OnLongClickListener false
                else -> {
                    // A position of -1 also reaches this branch. It shows no menu but still
                    // reports the press as consumed.
                    if (position >= 2) {
                        val bean = replyBeans[position - 2]
                        showCommentMenu(targetView, bean.comment_id, bean.text, bean.originalUser, true)
                    }
                    return@OnLongClickListener true
                }
            }
        }

        /**
         * Builds the popup per long press. Copy and Cancel are always added; Delete and Report
         * depend on the cached login ID.
         */
        private fun showCommentMenu(view: View, commentId: String, comment: String, user: UserBean?, isReply: Boolean) {
            val context = view.context
            val menu = PopupMenu(context, view)
            val menuRoot = menu.menu
            val currentUserId = AccountLoginHelper.getCachedUid()
            menuRoot.add(Menu.NONE, R.id.community_comment_copy, Menu.NONE, R.string.copy)
            // && binds tighter than ||, so the feed's owner always gets Delete, while the author
            // of the comment gets it only when isSkipAllowed is true.
            if (AccountLoginHelper.isSkipAllowed() &&
                user != null && user.uid == currentUserId ||
                feedBean?.user != null && feedBean?.user?.uid == currentUserId
            ) {
                menuRoot.add(
                    Menu.NONE,
                    R.id.community_comment_delete_comment,
                    Menu.NONE,
                    R.string.delete
                )
            }
            // Report is offered for anyone other than the logged-in user, including when the
            // author is unknown.
            if (user == null || currentUserId != user.uid) {
                menuRoot.add(
                    Menu.NONE,
                    R.id.community_comment_report,
                    Menu.NONE,
                    R.string.meitu_community__feed_report
                )
            }
            // Cancel has no branch in the click handler; selecting it only closes the menu.
            menuRoot.add(Menu.NONE, R.id.community_comment_cancel, Menu.NONE, R.string.meitu_cancel)
            menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener{

                override fun onMenuItemClick(item: MenuItem): Boolean {
                    when (item.itemId) {
                        R.id.community_comment_copy -> {
                            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // Copies only the plain comment text, under the clip label "mtxx".
                            val clipData = ClipData.newPlainText("mtxx", comment)
                            clipboardManager.apply { setPrimaryClip(clipData) }
                            ToastUtil.showResToast(R.string.community_detail_copy_complete)
                        }
                        R.id.community_comment_report -> {
                            if (hostActivity != null) {
                                var dialogFragment: Fragment? = null
                                val fragmentManager = hostActivity?.supportFragmentManager
                                // A report dialog already in the fragment manager under the same
                                // tag is shown again, not created twice.
                                if (fragmentManager != null) {
                                    dialogFragment =
                                        fragmentManager.findFragmentByTag("report_dialog_feed")
                                }
                                if (dialogFragment is ReportDialogFragment) {
                                    dialogFragment.show(fragmentManager!!, "report_dialog_feed")
                                    return true
                                }
                                // A new comment report needs both the fragment manager and the
                                // feed ID.
                                if (fragmentManager != null && feedBean != null)
                                    ReportDialogFragment.newCommentReport(
                                        feedBean!!.feed_id,
                                        commentId
                                    ).show(fragmentManager, "report_dialog_feed")
                            }
                        }
                        R.id.community_comment_delete_comment -> {
                            CommonAlertDialog.Builder(this@CommentDetailFragment.context)
                                .setMessage(if (isReply) R.string.meitu_community_delete_reply_alert else R.string.meitu_community_delete_comment_alert)
                                .setPositiveButton(
                                    R.string.meitu_community_delete_comment_confirm
                                ) { dialog, which ->
                                    dialog.dismiss()
                                    // Stored before the request so deleteCallback can build the
                                    // removal event when the response arrives.
                                    pendingCommentId = commentId
                                    presenter.deleteComment(
                                        feedBean!!.feed_id,
                                        commentId,
                                        deleteCallback
                                    )
                                }
                                .setNegativeButton(R.string.meitu_cancel) { dialog, which -> dialog.dismiss() }
                                .create()
                                .show()
                        }
                    }
                    // Every item, Cancel included, counts as handled.
                    return true
                }

            })
            menu.show()
        }

        /**
         * Shows the reply count above the replies. In black mode its divider and text are
         * recoloured at creation.
         */
        inner class ReplyHeaderViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
            val countView: TextView
            private val dividerView: View

            init {
                countView = itemView.findViewById(R.id.tv_reply_count)
                dividerView = itemView.findViewById(R.id.divider)
                if (isBlackMode) {
                    // A fixed ARGB colour used only for the divider in black mode.
                    dividerView.setBackgroundColor(0xff1a1b1c.toInt())
                    countView.setTextColor(resources.getColor(R.color.color_a2a7ae))
                }
            }
        }
    }

    /**
     * Keys for the arguments Bundle that onCreate and isBlackMode read back.
     */
    companion object Helper {
        private const val KEY_COMMENT_BEAN = "KEY_COMMENT_BEAN"
        private const val KEY_COMMENT_ID = "KEY_COMMENT_ID"
        private const val kEY_REPLY_ID = "kEY_REPLY_ID"
        private const val KEY_FEED_BEAN = "KEY_FEED_BEAN"
        private const val KEY_BLACK_MODE = "KEY_BLACK_MODE"

        /**
         * The feed and black-mode flag are always stored. The comment bean, comment ID and reply
         * ID are stored only when present, and null or empty IDs leave their keys out.
         */
        fun newInstance(
            feedBean: FeedBean,
            bean: CommentBean?,
            commentId: String?,
            replyId: String?,
            isBlackMode: Boolean
        ): CommentDetailFragment {
            val fragment = CommentDetailFragment()
            val args = Bundle()
            args.putSerializable(KEY_FEED_BEAN, feedBean)
            if (bean != null)
                args.putSerializable(KEY_COMMENT_BEAN, bean)
            args.putBoolean(KEY_BLACK_MODE, isBlackMode)
            if (!TextUtils.isEmpty(commentId))
                args.putString(KEY_COMMENT_ID, commentId)
            if (!TextUtils.isEmpty(replyId))
                args.putString(kEY_REPLY_ID, replyId)
            fragment.arguments = args
            return fragment
        }
    }
}
