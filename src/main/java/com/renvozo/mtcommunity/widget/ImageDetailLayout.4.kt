package com.renvozo.mtcommunity.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.text.TextUtils
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.google.android.flexbox.FlexboxLayout
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.meitupic.framework.widget.TagDragLayout
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.detail.DoubleTapDetector
import com.renvozo.mtcommunity.detail.comment.CommentViewHolder
import com.renvozo.mtcommunity.detail.comment.DetailCommentHolder
import com.renvozo.mtcommunity.favorites.dialog.FavoritesBuildDialogFragment
import com.renvozo.mtcommunity.favorites.dialog.FavoritesResultTipsPopWindow
import com.renvozo.mtcommunity.favorites.dialog.FavoritesSelectDialogFragment
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.player.VideoPlayerLayoutNew
import com.renvozo.mtxx.global.config.LocaleUtils
import com.renvozo.view.SexyIndicator
import feed.detail.MediaPagerAdapter2
import app.model.FavoritesTabState
import events.EventDispatcher
import link.LinkSpan
import toast.ToastUtil
import app.system.android.ResourceUtils
import display.DensityUtils
import java.util.Locale

class ImageDetailLayout : ConstraintLayout, View.OnClickListener{
    private val clickListener: View.OnClickListener

    private val longClickListener: View.OnLongClickListener

    private val avatarListener: CommentDeleteCallback

    private val nameListener: CommentActionListener

     var isExpanded: Boolean = false
    private var isRvScrolling = false

    var imageContainer: DetailImageContainer? = null
        private set
    var frameLayout: FrameLayout? = null
        private set
    private var coverImage: ImageView? = null

    internal var feedBean: FeedBean? = null
        private set
    private var gestureHelper: DoubleTapDetector? = DoubleTapDetector()
    private var gestureDetector: GestureDetector? = null
    var detailLayoutListener: DetailLayoutListener? = null

    private var descriptionView2: DescriptionExpandTextView? = null
    private var moreButton: TextView? = null
    private var nameView: TextView? = null
    private var avatarImage: ImageView? = null
    private var actionIcon: ImageView? = null
    private var commentCountView: TextView? = null
    private var favoritesCountView: TextView? = null
    private var favoritesContainer: RelativeLayout? = null
    private var beautyGuideView: TextView? = null
    private var beautyTeamView: TextView? = null
    private var landmarkView: TextView? = null
    private var timeView: TextView? = null
    private var likeCountView: TextView? = null
    private var followView: FollowView? = null
    private var actionContainer: LinearLayout? = null
    private var contentDivider: View? = null
    private var tagLayout: FlexboxLayout? = null
    private var commentText: TextView? = null
    private var titleView: TextView? = null
    private var commentContainer: ViewGroup? = null
    private var commentHolderOne: CommentViewHolder? = null
    private var commentHolderTwo: CommentViewHolder? = null
    private var detailCommentHolder: DetailCommentHolder? = null
    private var mediaAdapter: MediaPagerAdapter2? = null
    private var tagDragLayout: TagDragLayout? = null
    private var bottomBar: View? = null
    var etComment: EditText? = null
        private set

    private var interactive = false
    private var hasLoadedComments = false
    private var commentTag: String? = null

    private var adVideoView:View? = null
    private var videoPlayer: VideoPlayerLayoutNew? = null
    private var coverUrl: String? = null
    private var itemHeight = 0

    private var footerView:View? = null
    private var indicator: SexyIndicator? = null
    private val largeScreenMode: Boolean

    private fun setCommentLeftMargin(holder: CommentViewHolder, leftMargin: Int) {
        // The cast requires the divider to sit directly in a ConstraintLayout. Assigning the
        // params back makes the view lay out again; changing the margin alone would not.
        val params =
            (holder.dividerView.layoutParams as LayoutParams).also { it.leftMargin = leftMargin }
        holder.dividerView.layoutParams = params
    }

    private inner class LinkClickListener(private  val clickPosition: Int) : LinkSpan.ClickSpanListener {
        /**
         * The listener is told first, and only when a feed is bound. Navigation always runs, using
         * the clicked text as the screen name.
         */
        override fun onSpanClick(link: LinkSpan, clickedText: String) {
            feedBean?.let {
                detailLayoutListener?.onLinkClick(it, clickPosition, false)
            }

            UserHelper.startUserMainActivityByScreenName(context, clickedText, 4)
        }
    }

    private fun onCommentClick(v: View) = handleSourceLinkClick()

    private fun onCancelClick(v: View) = handleSourceLinkClick()

    /**
     * Shows the footer when the time or landmark view is a visible location entry,
     * and the bottom bar when the footer, action container or tag layout is visible.
     */
    private fun refreshMusic() {
        // A null view or null tag turns into the string "null", which never matches, so that entry
        // counts as hidden.
        val timeVisible =
            TextUtils.equals("locationTimeContainer".toString(), timeView?.tag.toString()) &&
                    (timeView?.visibility == View.VISIBLE)
        val landmarkVisible =
            TextUtils.equals("locationTimeContainer".toString(), landmarkView?.tag.toString()) &&
                    (landmarkView?.visibility == View.VISIBLE)
        val locationVisible = (landmarkVisible || timeVisible)
        if (locationVisible){
            footerView?.visibility = View.VISIBLE
        }else{
            footerView?.visibility = View.GONE
        }
        // The bottom bar is hidden only when the footer, the action container and the tag layout
        // are all not visible.
        bottomBar?.visibility =
            if ((footerView?.visibility == View.VISIBLE) || (actionContainer?.visibility == View.VISIBLE)
                || (tagLayout?.visibility == View.VISIBLE)
            )
                View.VISIBLE
            else
                View.GONE
    }

    private fun onCommentViewClick(v: View) = onClick(v)

    private fun onCommentExpandClick(view: View) {
        // Only state 1 is handled. Clicks in any other state do nothing.
        if (this.descriptionView2?.curState == 1) {
            refreshDescription(false)
            detailLayoutListener?.let { listener ->
                feedBean?.let {
                    listener.onLikeChanged(it, false)
                }
                // This report is inside the listener block, so it is skipped when no
                // detailLayoutListener is set.
                FeedEventReporter.reportFeedTextChange(
                    feedBean?.feed_id,
                    "0",
                    FeedEventReporter.getSpmSegD(this)
                )
            }
        }
    }

    private fun onEditorAction(
        v: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        // Only the send action is consumed. Returning false without network, or for other actions,
        // leaves the event to the editor's default handling.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            if (checkNetworkAvailable()) {
                showCommentPrompt(v.text.toString())
                // The field is cleared after the prompt has taken its copy of the text.
                v.text = ""
                feedBean?.let {
                    detailLayoutListener?.onUrlClick(it, v.text.toString())
                }
            } else {
                return false
            }
            return true
        }
        return false
    }

    private fun bindClicks(inflated: View) {
        // Create the two comment views inside the comment container and wire up their listeners
        val commentContain = inflated.findViewById<LinearLayout>(R.id.ll_comment_contain)
        val commentInflater = LayoutInflater.from(inflated.context)
        // attachToRoot is false so each view can be inserted at an explicit index below.
        val commentInflate1 = commentInflater.inflate(
            CommentViewHolder.layoutId,
            commentContain,
            false
        )
        val commentInflate2 = LayoutInflater.from(inflated.context).inflate(
            CommentViewHolder.layoutId,
            commentContain,
            false
        )
        // Indexes 0 and 1 put the two comments ahead of any children the container already has, in
        // holder order.
        commentContain.addView(commentInflate1, 0)
        commentContain.addView(commentInflate2, 1)
        commentHolderOne = CommentViewHolder(commentInflate1, isDetailMode())
        commentHolderTwo = CommentViewHolder(commentInflate2, isDetailMode())
        // Comment times are hidden in this preview. The full list is reached through
        // tvViewAllComment.
        commentHolderOne?.timeText?.visibility = View.GONE
        commentHolderTwo?.timeText?.visibility = View.GONE
        commentInflate1.setOnClickListener(clickListener)
        commentInflate2.setOnClickListener(clickListener)
        commentInflate1.setOnLongClickListener(longClickListener)
        commentInflate2.setOnLongClickListener(longClickListener)
        commentHolderOne?.contentText?.setOnLongClickListener(longClickListener)
        commentHolderTwo?.contentText?.setOnLongClickListener(longClickListener)
        commentHolderOne?.contentText?.setOnClickListener(clickListener)
        commentHolderTwo?.contentText?.setOnClickListener(clickListener)
        commentHolderOne?.imageView?.setOnClickListener(clickListener)
        commentHolderTwo?.imageView?.setOnClickListener(clickListener)
        commentText = inflated.findViewById(R.id.tvViewAllComment)
        commentText?.setOnClickListener(clickListener)
        commentHolderOne?.avatarView?.setOnClickListener(clickListener)
        commentHolderOne?.nameText?.setOnClickListener(clickListener)
        commentHolderTwo?.avatarView?.setOnClickListener(clickListener)
        commentHolderTwo?.nameText?.setOnClickListener(clickListener)
        commentHolderOne?.replyAdapter?.setReplyClickListener(nameListener)
        commentHolderTwo?.replyAdapter?.setReplyClickListener(nameListener)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupGestureDetector() {
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            /**
             * 当按下的时候;
             * @param e The down motion event.
             * @return 当前【评论输入框】不是焦点, 返回true告诉系统此控件可以做事件处理, 否则返回false由系统再分配
             */
            override fun onDown(e: MotionEvent): Boolean {
                // While the comment box has focus this returns false. The detector then ignores
                // the gesture and the EditText keeps its normal cursor and selection touch
                // handling.
                return !(etComment?.isFocused ?: false)
            }

            /**
             * 当轻触时;
             * @param e The up motion event that completed the first tap
             */
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // onSingleTapConfirmed fires only after the double-tap timeout passes without a
                // second tap.
                triggerCommentInput()
                feedBean?.let {
                    detailLayoutListener?.onDoubleTap2(it)
                }
                return true
            }
        })
        // When the detector does not consume the event, returning false lets EditText process the
        // touch itself.
        etComment?.setOnTouchListener { v, event ->
            gestureDetector?.onTouchEvent(event) ?: false
        }
    }

    private fun showFavoritesBuildDialog() {
        val dialog = FavoritesBuildDialogFragment.newInstance(feedBean, isDetailMode())
        dialog.setSheetMode(true)
        dialog.setFavoritesBuildListener(object :
            FavoritesBuildDialogFragment.OnFavoritesBuildListener {
            override fun onSuccess(favorites: FavoritesBean?) {
                favorites?.run {
                    FeedEventReporter.reportCollectSuccess(feedBean, this.id.toString())
                }
                // A popup needs a live window. A finishing or destroyed Activity gets no tip, and
                // a non-Activity context is treated as usable.
                val canApply = if (context is Activity) {
                    val host = context as Activity
                    if (host.isFinishing || host.isDestroyed) {
                        false
                    } else {
                        true
                    }
                } else {
                    true
                }
                if (canApply) {
                    // The tip appears 150 ms after success, so it shows after the sheet's
                    // dismissal starts.
                    postDelayed({
                        FavoritesResultTipsPopWindow(
                            context,
                            favorites!!,
                            R.string.meitu_community_favorites_already_text
                        ).showAtBottom(this@ImageDetailLayout)
                    }, 150)
                }
                // The event and the tab-state update are posted whether or not the tip was shown.
                val feedEvent = FeedEvent(7)
                feedEvent.run {
                    this.favoritesId = this@ImageDetailLayout.id
                    this.feedBean = this@ImageDetailLayout.feedBean
                    feedId = this@ImageDetailLayout.feedBean?.feed_id
                }
                feedEvent.alreadyFavorites = false
                EventDispatcher.getDefault().post(feedEvent)
                EventDispatcher.getDefault().post(favorites?.let {
                    FavoritesTabState(FavoritesTabState.SELECT_FROM_BANNER,
                        it
                    )
                })
            }

            override fun onFailure() {}
        })
        // This requires the context to be a FragmentActivity; any other context throws
        // ClassCastException here.
        dialog.show((context as FragmentActivity).supportFragmentManager, "FavoritesBuildDialogFragment")
    }

    private fun showFavoritesSelectDialog()  {
        val dialogFragment = FavoritesSelectDialogFragment.newInstance(
            AccountLoginHelper.getCurrentUid().toString(),
            context.getString(R.string.meitu_community_select_favorites),
            isDetailMode()
        )
        dialogFragment.onSelectOrCreateFavoritesListener =
            object : FavoritesSelectDialogFragment.OnSelectOrCreateFavoritesListener {
                override fun onFavoriteSelected(favorites: FavoritesBean?) {
                    feedBean?.let {
                        detailLayoutListener?.onFavoritesSelected(this@ImageDetailLayout, favorites, it)
                    }
                }

                override fun onCreateFavorites() {
                    feedBean?.let {
                        detailLayoutListener?.onReportClick(it)
                    }
                    val userBean = feedBean?.user
                    // A missing user counts as 0 folders. The limit is inclusive: with a maximum
                    // of 20, a count of 20 shows the toast instead of the build dialog.
                    if ((userBean?.favorites_count ?: 0) >= CommonConfigUtil.getMaxFavoriteFolderNum()) {
                        // The maximum is concatenated into a string so it fills a string
                        // placeholder in the format.
                        val tips = String.format(
                            ResourceUtils.getString(
                                R.string.meitu_community_can_create_max_favorites_format
                            ),
                            "" + CommonConfigUtil.getMaxFavoriteFolderNum()
                        )
                        ToastUtil.showShortToast(tips)
                    } else {
                        showFavoritesBuildDialog()
                    }
                }
            }
        val fragmentManager = (this.context as FragmentActivity).supportFragmentManager
        val currentUserBean = AccountLoginHelper.getCurrentUserBean()
        // The background is dimmed only for a logged-in user with exactly zero favorites folders.
        // A logged-out user gets no dim.
        dialogFragment.setDimBackground(
            currentUserBean != null && currentUserBean.favorites_count == 0
        )
        dialogFragment.show(
            fragmentManager,
            "FavoritesSelectDialogFragment"
        )
    }

    private fun showCommentPopupMenu(
        view: View,
        tag: String,
        text: String,
        userBean: UserBean?,
        hasSelectable: Boolean
    ) {
        val context = view.context
        val popup = PopupMenu(context, view)
        val menu = popup.menu
        // Items are added with Menu.NONE order, so they display in insertion order: copy, delete,
        // report, cancel.
        menu.add(
            Menu.NONE,
            R.id.community_comment_copy, Menu.NONE, R.string.copy
        )

        val currentUid = AccountLoginHelper.getCachedUid()
        // Delete is offered when skipping is allowed and the current user wrote the comment.
        // Otherwise it is offered only when the current user owns the feed.
        if (!AccountLoginHelper.isSkipAllowed()
            || userBean == null || userBean.uid != currentUid
        ) {
            feedBean?.let {
                if (it.user != null && it.user.uid == currentUid) {
                    menu.add(
                        Menu.NONE,
                        R.id.community_comment_delete_comment, Menu.NONE, R.string.delete
                    )
                }
            }
        } else {
            menu.add(
                Menu.NONE,
                R.id.community_comment_delete_comment, Menu.NONE, R.string.delete
            )
        }
        // Report is hidden only for the current user's own comment. An unknown author still gets
        // it.
        if (userBean == null || currentUid != userBean.uid) {
            menu.add(
                Menu.NONE,
                R.id.community_comment_report, Menu.NONE, R.string.meitu_community__feed_report
            )
        }
        menu.add(
            Menu.NONE,
            R.id.community_comment_cancel, Menu.NONE, R.string.meitu_cancel
        )
        popup.setOnMenuItemClickListener { onCommentMenuItemClick(context, text, this,
            hasSelectable, tag, it) }
        popup.show()
    }

    companion object {

        /**
         * Both conditions must hold: the locale must equal simplified Chinese exactly, and the
         * width from DensityUtils.getScreenWidth() must be at least 720.
         */
        fun isChineseLargeScreen(): Boolean {
            return (Locale.SIMPLIFIED_CHINESE == LocaleUtils.getLocale()
                    && DensityUtils.getScreenWidth() >= 720)
        }

        /**
         * 功能：弹提示, 然后关闭progress;
         */
        private fun showResponseMessage(responseBean: ResponseBean, layout: ImageDetailLayout) {
            // A network error always shows the fixed resource message and ignores msg. Otherwise
            // an empty or null msg shows no toast at all.
            if (responseBean.isNetworkError) {
                ToastUtil.showResToast(R.string.feedback_error_network)
            } else {
                val message = responseBean.msg
                if (!TextUtils.isEmpty(message)) {
                    ToastUtil.showShortToast(message)
                }
            }
            // The progress dialog is dismissed on every path, including when nothing is shown.
            layout.dismissProgressDialog()
        }
    }

}
