/*
 * Shows a feed's like count as "label·count" and toggles the like state on click. bind stores the
 * FeedBean, draws the count, and selects the view when is_liked is 1. A click checks the network,
 * then hands a LikeLoginAction to ContinueActionAfterLoginHelper, whose onLoggedIn runs applyLike.
 * applyLike flips the selected state, changes the bean's like_count locally, calls LikeApi,
 * reports analytics, redraws the text and posts a FeedEvent. Every method that reads the bean
 * returns early until bind has run.
 */
package com.renvozo.community.ui.detail.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import api.requests.LikeApi
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.util.ActivityUtils
import events.EventDispatcher
import app.net.params.NumberFormatter
import utils.NetworkUtils
import toast.ToastUtil

class LikeView : AppCompatTextView, View.OnClickListener {

    /**
     * Set only by bind; applyLike changes like_count on this same FeedBean object in place.
     */
    private lateinit var feedBean: FeedBean

    private val feedApi: LikeApi = LikeApi()
    /**
     * No-op callback shared by unlike requests; like requests pass their own callback so they can
     * report success.
     */
    private val likeCallback: BaseResponseCallback<*> = object : BaseResponseCallback<Any>() {}

    /**
     * Posts the state after a toggle: is_liked is 1 or 0 and like_count is the already adjusted
     * count, for subscribers of the default EventDispatcher.
     */
    private fun postLikeEvent(isLiked: Boolean) {
        if (!this::feedBean.isInitialized) {
            return
        }
        val bean = feedBean
        val event = FeedEvent(2)
        event.feedId = bean.feed_id
        event.is_liked = if (isLiked) 1 else 0
        event.like_count = bean.like_count
        EventDispatcher.getDefault().post(event)
    }

    private fun requireLoginToLike(like: Boolean) {
        val application = BaseApplication.getApplication()
        if (!NetworkUtils.isNetworkAvailable(application)) {
            ToastUtil.showResToast(R.string.feedback_error_network)
            return
        }
        // With no owning activity the click is dropped without feedback.
        val activity: AppCompatActivity = ActivityUtils.findActivityForView(this) ?: return
        ContinueActionAfterLoginHelper.getInstance()
                .action(activity, LikeLoginAction(activity, this, like))
    }

    private fun applyLike(like: Boolean) {
        if (!this::feedBean.isInitialized) {
            return
        }
        val bean = feedBean
        // The current selection, not the like argument, picks the direction: a selected view is
        // unliked and an unselected one is liked.
        val selected = isSelected
        // 取消已经赞过的Feed
        if (selected) {
            isSelected = false
            // The count changes before the server answers, so a selected view showing 10 shows 9
            // at once.
            bean.like_count = bean.like_count - 1L
            feedApi.destroyLike(bean.feed_id, likeCallback)
            FeedEventReporter.reportLikeCancel(feedBean, "0", "0")
        } else {
            isSelected = true
            // An unselected view with like_count 10 shows 11 right after the click.
            bean.like_count = bean.like_count + 1L
            feedApi.createLike(bean.feed_id,
                0,
                false,
                0,
                like,
                0,
                object : BaseResponseCallback<String>() {
                    override fun handleResponseSuccess(response: ResponseBean?,
                                                       data: String?,
                                                       canceled: Boolean) {
                        super.handleResponseSuccess(response, data, canceled)
                        // Success is reported only from the server callback, while the click
                        // report below fires at once.
                        FeedEventReporter.reportLikeSuccess(feedBean, if (like) 1 else 0, "0", "0")
                    }
                })
            FeedEventReporter.reportLikeClick(feedBean, if (like) 1 else 0, true, "0", FeedEventReporter.getSpmSegD(this))
        }
        updateLikeCountText()
        // isSelected already holds the new state at this point.
        postLikeEvent(isSelected)
    }

    private fun updateLikeCountText() {
        if (!this::feedBean.isInitialized) {
            return
        }
        val bean = feedBean
        // Builds the account_like string, a "·", then like_count as formatted by
        // NumberFormatter.formatCountWithPlus.
        val str = String.format("%s·%s",
            BaseApplication.getApplication()
                .resources
                .getString(R.string.account_like),
            NumberFormatter.formatCountWithPlus(bean.like_count))
        text = str
    }

    fun bind(feedBean: FeedBean) {
        this.feedBean = feedBean
        updateLikeCountText()
        // Any is_liked value other than 1 leaves the view unselected.
        isSelected = feedBean.is_liked == 1
        setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Always passes false as the like flag; the toggle direction comes from isSelected in
        // applyLike.
        requireLoginToLike(false)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context,
            attrs,
            defStyleAttr)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * 喜欢操作. 如果未登录. 可以在登录后继续完成操作.
     */
    private class LikeLoginAction(private val activity: AppCompatActivity,
                                  private val view: LikeView,
                                  private val like: Boolean) : ContinueActionAfterLoginHelper.LoginActionCallback() {

        override fun onLoggedIn() {
            view.applyLike(like)
        }

        override fun onNotLoggedIn() {
            // Starts login with tag 4 when the user is not logged in; applyLike is not called from
            // this branch.
            AccountLoginHelper.loginWithDefaultTag(activity, 4)
        }
    }

}
