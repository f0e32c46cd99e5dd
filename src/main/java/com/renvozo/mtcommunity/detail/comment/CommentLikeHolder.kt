/*
 * Drives one like button for either a comment or a reply. A bind call attaches a TextView and a
 * bean and renders the count, icon and colour. A tap sends a like or unlike request through
 * CommentApi, but only after a login check. A successful response updates the bound bean, posts a
 * CommentEvent on the default EventBus and redraws through the view's post queue. pendingRequest
 * is shared by clicks, rebinding and the callbacks, so a tap is ignored while this holder's own
 * request is outstanding. In the click, render and callback paths, a non-null replyBean always
 * takes precedence over commentBean.
 */
package com.renvozo.mtcommunity.detail.comment

import android.content.ContextWrapper
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.common.bean.CommentBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.ReplyBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.CommentEvent
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import api.requests.CommentApi
import app.net.params.NumberFormatter
import clickutil.RapidActionGuard
import toast.ToastUtil
import org.greenrobot.eventbus.EventBus

class CommentLikeHolder {
    private val likeManager = CommentApi()
    private var feedBean: FeedBean? = null
    private var likeView: TextView? = null
    private var commentBean: CommentBean? = null
    private var pendingRequest: HttpRequest2? = null

    /**
     * Copies the liked state and count from a commentLike event onto the bound bean, but only when
     * comment_id matches. If the event carries a commentBean, only the bound comment is compared.
     * Otherwise the event's reply is compared with the bound reply, and missing values fall back
     * to not liked and 0. The view is redrawn for every commentLike event, even when nothing
     * matched.
     */
    fun onCommentEvent(event: CommentEvent?) {
        if (event != null && event.type == CommentEvent.commentLike) {
            val event1 = event.commentBean
            if (event1 != null) {
                val myComment = commentBean
                if (myComment != null && myComment.comment_id == event1.comment_id) {
                    myComment.isLiked = event1.isLiked
                    myComment.like_count = event1.like_count
                }
            } else {
                val myComment = replyBean
                if (myComment != null && myComment.comment_id == event.replyBean?.comment_id) {
                    myComment.isLiked = event.replyBean?.isLiked ?: false
                    myComment.like_count = event.replyBean?.like_count ?: 0
                }
            }
            updateLikeView()
        }
    }

    /**
     * Any outstanding request is cancelled and forgotten first, so a tap on the newly bound item
     * is not blocked by the previous item's request.
     */
    fun bindComment(likeView: TextView, commentBean: CommentBean) {
        this.likeView = likeView
        this.likeView!!.setOnClickListener(clickListener)
        pendingRequest?.cancel()
        pendingRequest = null
        this.commentBean = commentBean
        updateLikeView()
    }

    /**
     * Same steps as bindComment, but once a reply is set it overrides any comment bound earlier on
     * this holder.
     */
    fun bindReply(likeView: TextView, replyBean: ReplyBean) {
        this.likeView = likeView
        this.likeView!!.setOnClickListener(clickListener)
        pendingRequest?.cancel()
        pendingRequest = null
        this.replyBean = replyBean
        updateLikeView()
    }

    /**
     * feedBean is used only as context for the analytics reports.
     */
    fun setFeedBean(feedBean: FeedBean) {
        this.feedBean = feedBean
    }

    /**
     * The liked state and ids are read at tap time. Missing ids end the tap with no report or
     * request.
     */
    private fun onLikeClick(itemView: View) {
        if (RapidActionGuard.isRapidTap()) return
        // An activity is required for the login flow, so taps on a view whose context chain holds
        // no AppCompatActivity do nothing.
        val activity = findActivity(likeView) ?: return

        val isLiked: Boolean?
        val commentId: String?
        val feedId: String?
        if (replyBean != null) {
            isLiked = replyBean?.isLiked
            commentId = replyBean?.comment_id
            feedId = replyBean?.feed_id
        } else {
            isLiked = commentBean?.isLiked
            commentId = commentBean?.comment_id
            feedId = commentBean?.feed_id
        }

        if (commentId == null || feedId == null) {
            return
        }

        // Analytics are reported before the login check. A cancel or click is therefore recorded
        // even if the user is logged out or a request is already pending.
        if (isLiked == true) {
            FeedEventReporter.reportLikeCancelComment(feedBean, commentId)
        } else {
            FeedEventReporter.reportLikeClickComment(feedBean, commentId)
        }

        ContinueActionAfterLoginHelper.getInstance().action(activity, object : ContinueActionAfterLoginHelper.LoginActionCallback() {
            override fun onNotLoggedIn() {
                // In this branch only the login screen is opened, and no like request is sent.
                AccountLoginHelper.loginWithDefaultTag(activity, 4)
            }

            override fun onLoggedIn() {
                // Drops the tap while a request from this holder is still outstanding.
                if (pendingRequest != null) {
                    return
                }
                // The direction comes from the state captured at tap time. A null liked state
                // counts as not liked, so a like is sent.
                if (isLiked == true) {
                    pendingRequest = likeManager.unlikeComment(feedId, commentId, UnlikeCallback())
                } else {
                    pendingRequest = likeManager.likeComment(feedId, commentId, LikeCallback(commentId))
                }
            }
        })
    }

    /**
     * Picks the data source in the order reply, then comment, then defaults of not liked and 0.
     */
    private fun updateLikeView() {
        val isLiked: Boolean?
        val likeCount: Int?
        if (replyBean != null) {
            isLiked = replyBean?.isLiked
            likeCount = replyBean?.like_count
        } else if (commentBean != null) {
            isLiked = commentBean?.isLiked
            likeCount = commentBean?.like_count
        } else {
            isLiked = false
            likeCount = 0
        }

        // Only positive counts are shown. For example, 0 or a null count leaves the text empty,
        // while 12 is formatted by NumberFormatter.
        if (likeCount != null && likeCount > 0) {
            likeView?.text = NumberFormatter.formatCountWithPlus(likeCount.toLong())
        } else {
            likeView?.text = ""
        }
        // A null liked state renders like false, with grey text and the unlike icon.
        if (isLiked != true) {
            likeView?.setTextColor(likeView!!.resources?.getColor(R.color.cool_grey) ?: 0)
            likeView?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.community_icon_comment_unlike, 0)
        } else {
            likeView?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.community_icon_comment_liked, 0)
            likeView?.setTextColor(likeView!!.resources?.getColor(R.color.watermelon) ?: 0)
        }
    }

    /**
     * Set only by bindReply. While it is non-null, every click, render and callback path works on
     * the reply rather than the comment.
     */
    private var replyBean: ReplyBean? = null

    /**
     * A single listener instance is shared by both bind methods.
     */
    private val clickListener = View.OnClickListener { view -> onLikeClick(view) }

    /**
     * commentId is captured at click time, so the success report names the comment that was
     * tapped.
     */
    inner class LikeCallback(private val commentId: String) : BaseResponseCallback<Any>() {
        private fun handleLikeError(response: ResponseBean?) {
            // Error code 3080001 is treated as a successful like
            if (response != null && response?.error_code == 3080001L) {
                // The bean is updated as if the like succeeded. A count of 5 becomes 6, while a
                // null count becomes 0. The event is posted, and the view is redrawn directly
                // because this already runs inside likeView.post.
                if (replyBean != null) {
                    replyBean?.like_count = replyBean?.like_count?.plus(1) ?: 0
                    replyBean?.isLiked = true
                } else if (commentBean != null) {
                    commentBean?.isLiked = true
                    commentBean?.like_count = commentBean?.like_count?.plus(1) ?: 0
                }
                val event = CommentEvent(CommentEvent.commentLike)
                event.replyBean = replyBean
                event.commentBean = commentBean
                EventBus.getDefault().post(event)
                updateLikeView()
            } else {
                // Any other failure shows the server message if there is one, or else the generic
                // network error text.
                if (response != null && !TextUtils.isEmpty(response!!.msg)) {
                    ToastUtil.showShortToast(response!!.msg)
                } else {
                    ToastUtil.showResToast(R.string.feedback_error_network)
                }
            }
        }

        override fun handleResponseFailure(response: ResponseBean?) {
            super.handleResponseFailure(response)
            // Clearing the field first lets the next tap start a new request. If likeView is null
            // the posted handling never runs, so neither a toast nor the state change happens.
            pendingRequest = null
            likeView?.post(Runnable { handleLikeError(response) })
        }

        /**
         * The bean update and the event post happen right away in the callback, and only the
         * redraw is posted to the view.
         */
        override fun handleResponseSuccess(response: Any?, isFromCache: Boolean) {
            super.handleResponseSuccess(response, isFromCache)
            pendingRequest = null
            FeedEventReporter.reportLikeSuccessComment(feedBean, commentId)
            if (replyBean != null) {
                replyBean?.like_count = replyBean?.like_count?.plus(1) ?: 0
                replyBean?.isLiked = true
            } else if (commentBean != null) {
                commentBean?.isLiked = true
                commentBean?.like_count = commentBean?.like_count?.plus(1) ?: 0
            }
            val event = CommentEvent(CommentEvent.commentLike)
            event.replyBean = replyBean
            event.commentBean = commentBean
            EventBus.getDefault().post(event)
            likeView?.post(Runnable { updateLikeView() })
        }
    }

    /**
     * Unlike has no special error code, so a failure only shows a toast and leaves the bean
     * unchanged.
     */
    inner class UnlikeCallback : BaseResponseCallback<Any>() {
        private fun showError(response: ResponseBean?) {
            if (response != null && !TextUtils.isEmpty(response!!.msg)) {
                ToastUtil.showShortToast(response!!.msg)
            } else {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
        }

        override fun handleResponseFailure(response: ResponseBean?) {
            super.handleResponseFailure(response)
            pendingRequest = null
            likeView?.post(object : Runnable {
                override fun run() {
                    showError(response)
                }
            })
        }

        override fun handleResponseSuccess(response: Any?, isFromCache: Boolean) {
            super.handleResponseSuccess(response, isFromCache)
            pendingRequest = null
            // The count goes down by one, so 6 becomes 5, while a null count becomes 0.
            if (replyBean != null) {
                replyBean?.like_count = replyBean?.like_count?.minus(1) ?: 0
                replyBean?.isLiked = false
            } else if (commentBean != null) {
                commentBean?.isLiked = false
                commentBean?.like_count = commentBean?.like_count?.minus(1) ?: 0
            }
            val event = CommentEvent(CommentEvent.commentLike)
            event.replyBean = replyBean
            event.commentBean = commentBean
            EventBus.getDefault().post(event)
            likeView?.post(object : Runnable {
                override fun run() {
                    updateLikeView()
                }
            })
        }
    }

    companion object {
        /**
         * Walks the ContextWrapper chain through baseContext until it meets an AppCompatActivity.
         * It returns null for a null view or when the chain ends at a context that is not a
         * wrapper.
         */
        fun findActivity(view: View?): AppCompatActivity? {
            if (view == null) {
                return null
            } else {
                var context = view.context
                while (context is ContextWrapper) {
                    if (context is AppCompatActivity) {
                        return context
                    }

                    context = (context as ContextWrapper).baseContext
                }
                return null
            }
        }
    }
}
