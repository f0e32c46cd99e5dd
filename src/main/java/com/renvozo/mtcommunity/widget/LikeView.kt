/*
 * A like toggle made of a Lottie check button and a count label, laid out according to the
 * lv_style attribute. A click goes through handleLikeClick, which checks the feed id, the network
 * and the login state, and then calls toggleLike. toggleLike changes the local status and count at
 * once, sends a like or unlike request, refreshes the label and posts a FeedEvent. The shared
 * callback later writes the current status and count into the bound FeedBean and the local
 * database, then notifies the listener. Call bindData or setInitData before any click; without a
 * feed id a click only shows a toast.
 */
package com.renvozo.mtcommunity.widget

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import api.requests.LikeApi
import clickutil.RapidActionGuard
import com.airbnb.lottie.LottieAnimationView
import com.renvozo.album2.util.SpUtils
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import app.database.CommunityDatabase
import display.DensityUtils
import events.EventDispatcher
import app.net.params.NumberFormatter
import utils.NetworkUtils
import toast.ToastUtil

/**
 * 点赞
 */
class LikeView : LinearLayout, View.OnClickListener, View.OnTouchListener {
    /**
     * Created in initViews as the first child, so it is also the view the touch delegate forwards
     * to.
     */
    private var likeButton: LikeCheckButton? = null
    private var countView: TextView? = null
    private var touchDelegate: TouchDelegate? = null

    /**
     * The getter returns likeButton as a LottieAnimationView, so LikeCheckButton is a
     * LottieAnimationView subclass.
     */
    val likeIconView: LottieAnimationView?
        get() = likeButton

    /**
     * likeCount is clamped to at least 0 after every change. For likeStatus, 1 means liked;
     * toggleLike treats any other value as not liked.
     */
    private var likeCount: Long = 0
    private var likeStatus: Int = 0

    private var feedId: String? = null
    private var likeApi: LikeApi? = null
    /**
     * Holds the in-flight like or unlike request. cancelRequest cancels it before a new one is
     * sent, and both callback branches set it back to null.
     */
    private var sendLikeRequest: HttpRequest2? = null
    private var feedBean: FeedBean? = null
    private var listener: LikeToggleListener? = null

    @ColorInt
    private val textColor: Int

    /**
     * Set on the first layout that has children, so the touch delegate is installed once and keeps
     * the size from that layout.
     */
    private var delegateInstalled = false

    /**
     * pageIndex and pageFlag are only passed through to LikeApi.createLike.
     */
    private var pageIndex: Int = 0

    private var pageFlag: Boolean = false

    /**
     * The context must be an AppCompatActivity, because the cast fails for any other context.
     * Returns null while the activity is finishing or destroyed, so the login flow is never
     * started on a dead activity.
     */
    protected val secureContextForUI: AppCompatActivity?
        get() {
            val context = context as AppCompatActivity
            return if (context.isFinishing) {
                null
            } else if (context.isDestroyed) {
                null
            } else {
                context
            }
        }

    /**
     * Like and unlike requests share this callback. A failure only clears the request and leaves
     * the toggled state in place. A success stores the status and count as they are when the
     * response arrives, which may already include later toggles.
     */
    internal var callback: BaseResponseCallback<*> = object : BaseResponseCallback<String>() {
        override fun handleResponseFailure(respone: ResponseBean) {
            super.handleResponseFailure(respone)
            sendLikeRequest = null
        }

        override fun handleResponseSuccess(feedBean: String, isCache: Boolean) {
            super.handleResponseSuccess(feedBean, isCache)
            sendLikeRequest = null
            if (this@LikeView.feedBean != null) {
                this@LikeView.feedBean!!.is_liked = likeStatus
                this@LikeView.feedBean!!.like_count = likeCount
                CommunityDatabase.getInstance().updateFeedLike(this@LikeView.feedBean)
                if (likeStatus == 1) {
                    EventReporter.onEvent("mt_like")
                }
            }
            if (listener != null) {
                // likeApi is non-null here, because every request is created after cancelRequest
                // has made sure it exists.
                listener!!.onLikeSuccess(likeApi!!.clickTypeFlag)
            }
        }
    }
    private var style: Int

    interface LikeToggleListener {
        fun onLikeClick(fromUser: Boolean)
        fun onLikeSuccess(type: Boolean)
    }

    /**
     * The style falls back to STYLE_DEFAULT and the text color to dark_gray. The typed array is
     * recycled before initViews reads style and textColor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        style = STYLE_DEFAULT
        val array = context.obtainStyledAttributes(attrs, R.styleable.LikeView)
        style = array.getInteger(R.styleable.LikeView_lv_style, STYLE_DEFAULT)
        textColor = array.getColor(R.styleable.LikeView_android_textColor, resources.getColor(R.color.dark_gray))
        array.recycle()
        initViews(context)
    }

    private fun initViews(context: Context) {
        setOnClickListener(this)
        val iconView = LikeCheckButton(context).also { likeButton = it }
        val iconSize: Int
        val countSize: Float
        // Horizontal: 36dp icon with 14dp text in a row. Detail and white: 32dp icon with 11dp
        // text stacked vertically, each with its own animation file. Default: a 30dp icon in a
        // row.
        when (style) {
            STYLE_HORIZONTAL -> {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                iconSize = DensityUtils.dp2px(36f)
                countSize = 14f
                iconView.setLikeJsonFile("community_like.json")
            }
            STYLE_DETAIL -> {
                orientation = VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                iconSize = DensityUtils.dp2px(32f)
                countSize = 11f
                iconView.setLikeJsonFile("community_like_detail_item.json")
            }
            STYLE_WHITE -> {
                orientation = VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                iconSize = DensityUtils.dp2px(32f)
                countSize = 11f
                iconView.setLikeJsonFile("community_like_white.json")
            }
            else -> {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                iconSize = DensityUtils.dp2px(30f)
                countSize = 14f
                iconView.setLikeJsonFile("community_like.json")
            }
        }
        // Lets the icon draw outside this layout's bounds, for example when onTouch scales it up
        // to 1.2.
        clipChildren = false

        val iconParams = LayoutParams(iconSize, iconSize)
        iconView.layoutParams = iconParams
        addView(iconView)
        // The icon gets the same click handler as the whole view, and a touch listener that drives
        // the press scaling.
        iconView.setOnClickListener(this)
        iconView.setOnTouchListener(this)
        // Starts unchecked and without animation, until bindData sets the real state.
        iconView.setCheckedAnimated(false, false)

        val countLabel = TextView(context).also { countView = it }
        countLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, countSize)
        countLabel.setSingleLine()
        countLabel.ellipsize = TextUtils.TruncateAt.END
        countLabel.setTextColor(textColor)
        countLabel.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        addView(countLabel)
    }

    /**
     * Creates the LikeApi lazily and cancels any pending request, so only the request from the
     * latest toggle stays live.
     */
    private fun cancelRequest() {
        if (likeApi == null) {
            likeApi = LikeApi()
        }
        sendLikeRequest?.cancel()
    }

    /**
     * If no FeedBean is bound, the request sends 0 for the code and 0 for the media count.
     */
    private fun requestLike(fromUser: Boolean) {
        cancelRequest()
        if (feedBean != null) {
            val bean = feedBean!!
            sendLikeRequest = likeApi!!.createLike(
                feedId, pageIndex, pageFlag, bean.code, fromUser, bean.medias.size, callback
            )
        } else {
            sendLikeRequest =
                likeApi!!.createLike(feedId, pageIndex, pageFlag, 0, fromUser, 0, callback)
        }
    }

    private fun requestUnlike() {
        cancelRequest()
        sendLikeRequest = likeApi!!.destroyLike(feedId, callback)
    }

    /**
     * Broadcasts the new status and count as FeedEvent type 2, so other subscribers can sync the
     * same feed.
     */
    private fun postLikeEvent() {
        val event = FeedEvent(2).apply {
            feedId = this@LikeView.feedId
            is_liked = likeStatus
            like_count = likeCount
        }
        EventDispatcher.getDefault().post(event)
    }

    /**
     * Returns true only when the action is deferred to the login flow. It also returns true if the
     * activity is gone and nothing happens. It returns false when the click is rejected or the
     * toggle runs at once. The listener's onLikeClick fires before the login check.
     */
    private fun handleLikeClick(animate: Boolean, fromUser: Boolean): Boolean {
        if (TextUtils.isEmpty(feedId)) {
            ToastUtil.showResToast(R.string.feedback_error_network)
            return false
        }
        if (!isNetworkAvailable()) {
            return false
        }
        if (listener != null) {
            listener!!.onLikeClick(fromUser)
        }
        if (!AccountLoginHelper.isSkipAllowed()) {
            val helper = ContinueActionAfterLoginHelper.getInstance()
            val activity = secureContextForUI
            if (activity != null) {
                // After login the toggle runs with the original arguments. If the user is not
                // logged in, login starts with the context cast to Activity.
                helper.action(activity, object : ContinueActionAfterLoginHelper.LoginActionCallback() {
                    override fun onLoggedIn() {
                        toggleLike(animate, fromUser)
                    }

                    override fun onNotLoggedIn() {
                        AccountLoginHelper.loginWithDefaultTag(context as Activity, 4)
                    }
                })
            }
            return true
        }
        toggleLike(animate, fromUser)
        return false
    }

    /**
     * Updates the icon, count and event without any request. It does nothing when status already
     * matches. A status other than 0 or 1 is stored without changing the icon or the count.
     */
    private fun setLikeWithotRequesNet(status: Int) {
        if (likeStatus == status) {
            return
        }
        when (status) {
            1 -> {
                likeButton!!.setChecked(true)
                likeCount++
            }
            0 -> {
                likeButton!!.setChecked(false)
                likeCount--
            }
        }
        likeStatus = status
        likeCount = Math.max(0, likeCount)
        scheduleCountUpdate()
        postLikeEvent()
    }

    /**
     * Example: liked with count 5 becomes unliked with count 4, and an unlike request is sent.
     * Unliked with count 0 becomes liked with count 1. The callback reads likeStatus and likeCount
     * when the response arrives, so it sees the values set here.
     */
    private fun toggleLike(animate: Boolean, fromUser: Boolean) {
        if (likeStatus == 1) {
            likeButton!!.setCheckedAnimated(false, animate)
            likeCount--
            requestUnlike()
            likeStatus = 0
        } else {
            likeButton!!.setCheckedAnimated(true, animate)
            likeCount++
            requestLike(fromUser)
            likeStatus = 1
        }
        // Guards against a liked state that came with count 0: the count would drop to -1 here and
        // is clamped back to 0.
        likeCount = Math.max(0, likeCount)
        scheduleCountUpdate()
        postLikeEvent()
    }

    /**
     * Posting to the label's queue runs the update after the current UI work and reads likeCount
     * as it is at that moment. Detail style shows "label·count" on the large-screen variant and
     * only the count otherwise; at 0 it shows the like label. Other styles show the count, or
     * nothing at 0.
     */
    private fun scheduleCountUpdate() {
        if (countView != null) {
            countView!!.post {
                if (style == STYLE_DETAIL) {
                    if (countView != null) {
                        if (likeCount > 0) {
                            if (ImageDetailLayout.isChineseLargeScreen()) {
                                countView!!.text = String.format(
                                    "%s·%s",
                                    BaseApplication.getApplication().resources.getString(R.string.account_like),
                                    NumberFormatter.formatCountWithPlus(likeCount)
                                )
                            } else {
                                countView!!.text = NumberFormatter.formatCountWithPlus(likeCount)
                            }
                        } else {
                            countView!!.text =
                                BaseApplication.getApplication().resources.getString(R.string.account_like)
                        }
                    }
                } else {
                    if (likeCount > 0) {
                        countView!!.text = NumberFormatter.formatCountWithPlus(likeCount)
                    } else {
                        countView!!.text = ""
                    }
                }
            }
        }
    }

    /**
     * Shows the network-error toast when there is no connection.
     */
    fun isNetworkAvailable(): Boolean {
        if (!NetworkUtils.isConnected(BaseApplication.getApplication())) {
            ToastUtil.showResToast(R.string.feedback_error_network)
            return false
        }
        return true
    }

    /**
     * Repeated taps reported by RapidActionGuard.isRapidTapWithin(250) are dropped. Clicks pass
     * animate = true and fromUser = false.
     */
    override fun onClick(v: View) {
        if (RapidActionGuard.isRapidTapWithin(250)) {
            return
        }
        handleLikeClick(true, false)
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        // 把整个控件的点击区域委托给点赞图标
        if (childCount > 0 && !delegateInstalled) {
            // The rectangle covers the whole view in its own coordinates. Touches anywhere,
            // including on the count label, are forwarded to the icon.
            delegateInstalled = true
            touchDelegate = TouchDelegate(
                Rect(0, 0, right - left, bottom - top),
                getChildAt(0)
            )
            setTouchDelegate(touchDelegate)
        }
    }

    /**
     * Scales the icon up to 1.2 on press and back to 1.0 on release or cancel, over 200 with a
     * decelerating curve. It always returns false, so the icon's click handling still runs.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val action = event.action
        if (likeButton == null) {
            return false
        }
        when (action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val animator = ValueAnimator.ofFloat(PRESS_SCALE, 1.0f)
                animator.duration = ANIM_DURATION
                animator.interpolator = PRESS_INTERPOLATOR
                animator.addUpdateListener { onReleaseScaleUpdate(this, it) }
                animator.start()
                return false
            }
            MotionEvent.ACTION_DOWN -> {
                val animator = ValueAnimator.ofFloat(1.0f, PRESS_SCALE)
                animator.duration = ANIM_DURATION
                animator.interpolator = PRESS_INTERPOLATOR
                animator.addUpdateListener { onPressScaleUpdate(this, it) }
                animator.start()
                return false
            }
        }
        return false
    }

    /**
     * Keeps the bean so that a successful response can write the new state back into it and into
     * the database.
     */
    fun setInitData(feedBean: FeedBean) {
        this.feedBean = feedBean
        bindData(feedBean.feed_id, feedBean.like_count, feedBean.is_liked)
    }

    fun setLikeToggleListener(listener: LikeToggleListener) {
        this.listener = listener
    }

    fun setPageInfo(pageIndex: Int, pageFlag: Boolean) {
        this.pageIndex = pageIndex
        this.pageFlag = pageFlag
    }

    /**
     * 数据初始化
     */
    fun bindData(feed_id: String, like_count: Long, is_liked: Int) {
        feedId = feed_id
        if (this.feedBean != null) {
            feedBean!!.is_liked = is_liked
            feedBean!!.like_count = like_count
        }
        likeCount = Math.max(like_count, 0)
        likeStatus = is_liked
        if (likeStatus == 1) {
            if (!likeButton!!.isAnimating) {
                likeButton!!.setCheckedAnimated(true, false)
            }
        } else {
            if (!likeButton!!.isAnimating) {
                likeButton!!.setCheckedAnimated(false, false)
            }
        }
        scheduleCountUpdate()
    }

    /**
     * If the feed is already liked, this only notifies the listener and returns false. Otherwise
     * handleLikeClick always gets fromUser = true; the fromUser argument only reaches the listener
     * in the liked case.
     */
    fun tryLike(animate: Boolean, fromUser: Boolean): Boolean {
        if (likeStatus == 1) {
            if (listener != null) {
                listener!!.onLikeClick(fromUser)
            }
            return false
        }
        return handleLikeClick(animate, true)
    }

    /**
     * hintShown lives in the companion object, so once any instance marks the hint, the preference
     * write is skipped for the rest of the process.
     */
    fun markHintShown() {
        val ctx: Context = context ?: return
        if (!hintShown) {
            val prefs = SpUtils.getDefaultPrefs(ctx)
            if (!prefs.getBoolean(FIRST_DOUBLE_CLICK, false)) {
                SpUtils.putBooleanValue(ctx, FIRST_DOUBLE_CLICK, true)
            }
        }
        hintShown = true
    }

    companion object {
        private const val STYLE_DEFAULT = 0
        private const val STYLE_HORIZONTAL = 1
        private const val STYLE_DETAIL = 2
        private const val STYLE_WHITE = 3

        private const val PRESS_SCALE = 1.2f
        private const val ANIM_DURATION: Long = 200
        private val PRESS_INTERPOLATOR: TimeInterpolator = DecelerateInterpolator(2.8f)
        private var hintShown = false
        private const val FIRST_DOUBLE_CLICK = "first_double_click"

        /**
         * Both update functions apply the animator's current value to X and Y, so the icon scales
         * evenly.
         */
        private fun onPressScaleUpdate(view: LikeView, value: ValueAnimator) {
            ViewCompat.setScaleX(view.likeButton!!, value.animatedValue as Float)
            ViewCompat.setScaleY(view.likeButton!!, value.animatedValue as Float)
        }

        private fun onReleaseScaleUpdate(view: LikeView, value: ValueAnimator) {
            ViewCompat.setScaleX(view.likeButton!!, value.animatedValue as Float)
            ViewCompat.setScaleY(view.likeButton!!, value.animatedValue as Float)
        }
    }
}
