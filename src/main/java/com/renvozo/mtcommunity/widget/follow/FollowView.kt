/*
 * Renders a follow button for one bound user and toggles the follow relation through the
 * friendship API. A tap passes a rapid-tap guard, a network check and a login check.
 * performFollowAction then either toggles at once or, for an unfollow, may first show a confirm
 * dialog. doToggleFollow shows the new state before the call returns and rolls it back on failure.
 * setShowState draws the view from state, style, the showStyle bitmask and the resource ids, so
 * setters for those fields take effect on the next render. State changes are also written to the
 * local database and posted as FeedEvent(4) on a background executor, and the
 * ignoreNextStateChange flag makes tryUpdateShowState skip one incoming update after each such
 * post.
 */
package com.renvozo.mtcommunity.widget.follow

import androidx.fragment.app.FragmentActivity
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet

import api.requests.FriendshipApi
import app.async.BackgroundExecutor
import app.database.CommunityDatabase
import clickutil.RapidActionGuard
import app.ads.download.FollowStateMapper
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.dialog.CommonAlertDialog
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FollowEventBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.util.ActivityUtils
import org.greenrobot.eventbus.EventBus
import toast.ToastUtil
import display.DensityUtils
import utils.NetworkUtils

/**
 * 加/取消 关注的按钮
 */
class FollowView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RelativeLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * doToggleFollow flips only the first flag and keeps the second, so UN_FOLLOW pairs with
     * HAS_FOLLOW and BE_FOLLOWED pairs with BOTH_FOLLOW. setShowState groups states by the first
     * flag alone.
     */
    enum class FollowState(val isStateFollow: Boolean, val isStateFollower: Boolean) {
        UN_FOLLOW(false, false), HAS_FOLLOW(true, false),
        BE_FOLLOWED(false, true), BOTH_FOLLOW(true, true)
    }


    /**
     * Cached source bitmaps, one per state group. setShowState fills them lazily and the image
     * setters fill them eagerly. Each render shows a copy scaled by scaleMatrix rather than the
     * cached bitmap itself.
     */
    private var unfollowBitmap: Bitmap? = null
    private var followedBitmap: Bitmap? = null
    private var bothFollowBitmap: Bitmap? = null

    /**
     * Uniform scale set once in init from the ratio of text size to DEFAULT_TEXT_SIZE. For
     * example, a 24dp text size gives a scale of 2 on both axes for the icon copies.
     */
    private val scaleMatrix = Matrix()
    private val iconView: ImageView
    private val container: RelativeLayout
    /**
     * Holds a single ChangeBounds transition, used by setShowState only while enableAnimation is
     * true.
     */
    private val transitionSet: TransitionSet
    /**
     * Analytics value passed to each FeedEventReporter report call. setScm keeps the current value
     * when given null or an empty string.
     */
    var mScm = "0.0.0.0"
    private var feedBean: FeedBean? = null
    private var followListener: FollowCallback? = null
    /**
     * Changed only through setShowState and applyState. While a request is in flight it holds the
     * optimistic target, not a value confirmed by the server.
     */
    var state = FollowState.UN_FOLLOW
        private set
    val textView: TextView
    private val followApi: FriendshipApi = FriendshipApi(false)
    private val unfollowDialog: CommonAlertDialog

    @DrawableRes
    private var unfollowImageResId: Int = R.drawable.icon_follow

    @DrawableRes
    private var followedImageResId: Int = R.drawable.icon_followed

    @DrawableRes
    private var bothFollowImageResId: Int = R.drawable.icon_both_follow

    /**
     * A value of 0 means no background, because setBackgroundResourceSafe clears the background
     * for 0. applyStyle fills this field and followedBgResId for the known styles.
     */
    @DrawableRes
    private var unfollowBgResId: Int = 0

    @DrawableRes
    private var followedBgResId: Int = 0

    @ColorInt
    private var unfollowTextColor = Color.WHITE

    @ColorInt
    private var followedTextColor = 0xFFBBBBBB.toInt()

    /**
     * The in-flight friendship call. doToggleFollow cancels it before creating the next one, so a
     * quick second toggle cancels the first call before sending its own.
     */
    private var request: HttpRequest2? = null

    /**
     * Stays 0 until bindUser runs. performFollowAction does nothing while it is 0.
     */
    private var userId: Long = 0

    private var needShowUnFollowDialog = true

    var fromType: String? = null

    private var feedId: String? = null

    private var code: Int = 0

    private var clickType: String? = null

    /**
     * Set by bindUser. When false, onClick ignores taps on HAS_FOLLOW and BOTH_FOLLOW, but taps on
     * unfollowed states still go through.
     */
    private var clickable = true

    private var hotExpose: Boolean = false

    private var clickListener: FollowClickListener? = null

    /**
     * This field and loginRequestCode are passed to AccountLoginHelper.loginWithTag when a tap
     * happens while logged out.
     */
    var loginActiveType = 2

    var loginRequestCode = 25

    private var enableAnimation: Boolean = false

    /**
     * Bitmask of the SHOW_* flags. It comes from XML, and hideText and showText overwrite it.
     */
    private var showStyle: Int = 0

    private var style: Int = STYLE_1

    private var followerFrom: Int = 0

    /**
     * Bound to the looper of the thread that builds the view. Network callbacks post here so that
     * listener calls and rollbacks run on that thread.
     */
    private val handler = Handler()

    var fromId: String? = null
    /**
     * User id captured at the start of the latest toggle. postStateUpdate reads it, so a queued
     * event names the user the request was for even if bindUser has since changed userId.
     */
    private var requestUserId: Long = 0
    /**
     * Set by postStateUpdate and cleared by the next tryUpdateShowState call, which then returns
     * false without rendering.
     */
    private var ignoreNextStateChange: Boolean = false

    /**
     * Casts the context to AppCompatActivity, so any other context type throws here. Returns null
     * while that activity is finishing or destroyed.
     */
    protected val secureContextForUI: AppCompatActivity?
        get() {
            val activity = context as AppCompatActivity
            if (activity.isFinishing) {
                return null
            }
            return if (activity.isDestroyed) null else activity
        }

    /**
     * Performs one optimistic toggle. It shows the flipped state, tells followListener, queues a
     * FeedEvent from the old state to the new one, then calls the API that matches the new state.
     * For example, from BE_FOLLOWED the view shows BOTH_FOLLOW at once and createFriendship is
     * sent. If that call fails, rollBackFollow restores BE_FOLLOWED.
     */
    private fun doToggleFollow() {
        val lastState = state
        when (state) {
            FollowState.UN_FOLLOW -> setShowState(FollowState.HAS_FOLLOW)
            FollowState.HAS_FOLLOW -> setShowState(FollowState.UN_FOLLOW)
            FollowState.BOTH_FOLLOW -> setShowState(FollowState.BE_FOLLOWED)
            FollowState.BE_FOLLOWED -> setShowState(FollowState.BOTH_FOLLOW)
        }
        if (followListener != null) {
            followListener!!.onFollowStateChanged(state)
        }

        // Cancels any earlier request. The branch below is chosen from the state now shown.
        if (request != null) {
            request!!.cancel()
        }
        request = HttpRequest2()

        // Remember which user this request is for; the follow event is posted for this user
        requestUserId = this.userId
        // uid and failedState are fixed at this point. Callbacks that arrive after bindUser
        // rebinds the view therefore still refer to this request's user and target state.
        val uid = this.userId
        val failedState = state
        when (state) {
            FollowState.UN_FOLLOW, FollowState.BE_FOLLOWED -> {
                // Posted before the network call, so the database row and the FeedEvent reflect
                // the optimistic state. If the call fails, rollBackFollow queues the reverse
                // event.
                this.postStateUpdate(lastState)
                followApi.destroyFriendship(request!!, object :
                    BaseResponseCallback<Any>(){
                private fun applySuccess(view: FollowView, uid: Long) {
                    view.followListener?.let { it.onFollowChanged(uid, true) }
                    EventBus.getDefault().post(FollowPayload(uid, false))
                }

                private fun applyFailure(response: ResponseBean, view: FollowView, uid: Long, lastState: FollowState) {
                    // A failure with this error code is handled like a success: the listener hears
                    // true, the payload is posted, and nothing is rolled back.
                    if (response.error_code == 3050006L) {
                        if (view.followListener != null) {
                            view.followListener!!.onFollowChanged(uid, true)
                        }
                        EventBus.getDefault().post(FollowPayload(uid, false))
                    } else {
                        // Rollback runs before the toast and the listener call. The view therefore
                        // already shows lastState when onFollowChanged(uid, false) fires.
                        view.rollBackFollow(uid, lastState, failedState)
                        if (!TextUtils.isEmpty(response.msg)) {
                            ToastUtil.showShortToast(response.msg)
                        }
                        if (view.followListener != null) {
                            view.followListener!!.onFollowChanged(uid, false)
                        }
                    }
                }

                // The report reads the userId field at callback time. The listener and payload use
                // the captured uid and run later on the view's Handler.
                override fun handleResponseSuccess(result: Any?, hasCache: Boolean) {
                    super.handleResponseSuccess(result, hasCache)
                    FeedEventReporter.reportUserFollowCancelSuccess(
                        mScm, userId.toString(), FeedEventReporter.getSpmSegC(this@FollowView),
                        FeedEventReporter.getSpmSegD(this@FollowView), feedId
                    )
                    val view = this@FollowView
                    view.handler.post {
                        applySuccess(view, uid)
                    }
                }

                // Hops to the view's Handler so that rollBackFollow changes views on the thread
                // that owns them.
                override fun handleResponseFailure(response: ResponseBean) {
                    super.handleResponseFailure(response)
                    val view = this@FollowView
                    view.handler.post {
                        applyFailure(response, view, uid, lastState)
                    }
                }
            }, requestUserId)
            }
            // The new state is followed, so the follow call is made with the source, click and
            // exposure fields set through the setters.
            FollowState.HAS_FOLLOW, FollowState.BOTH_FOLLOW -> {
                this.postStateUpdate(lastState)
                followApi.createFriendship(
                    request!!, fromType, followerFrom, clickType, code, fromId, hotExpose,
                    object :
                        BaseResponseCallback<Any>(){
                        private fun applySuccess(view: FollowView, uid: Long) {
                            view.followListener?.let { it.onFollowChanged(uid, true) }
                        }

                        private fun applyFailure(
                            response: ResponseBean?,
                            view: FollowView,
                            uid: Long,
                            lastState: FollowState
                        ) {
                            // A failure with this error code is handled like a success: the
                            // listener hears true and FollowPayload(uid, true) is posted with no
                            // rollback.
                            if (response != null && response.error_code == 3050004L) {
                                if (view.followListener != null) {
                                    view.followListener!!.onFollowChanged(uid, true)
                                }
                                EventBus.getDefault().post(FollowPayload(uid, true))
                            } else {
                                view.rollBackFollow(uid, lastState, failedState)
                                if (!TextUtils.isEmpty(response!!.msg)) {
                                    ToastUtil.showShortToast(response.msg)
                                }
                                if (view.followListener != null) {
                                    view.followListener!!.onFollowChanged(uid, false)
                                }
                            }
                        }

                        override fun handleResponseSuccess(result: Any?, hasCache: Boolean) {
                            super.handleResponseSuccess(result, hasCache)
                            FeedEventReporter.reportUserFollowSuccess(
                                mScm,
                                userId.toString(),
                                FeedEventReporter.getSpmSegC(this@FollowView),
                                FeedEventReporter.getSpmSegD(this@FollowView),
                                feedId
                            )
                            // The success path reports through two channels: FeedEventReporter
                            // with the spm segments and a plain "mt_follow" event.
                            EventReporter.onEvent("mt_follow")
                            val view = this@FollowView
                            view.handler.post {
                                applySuccess(view, uid)
                            }
                            // Posted on the callback's own thread rather than through the Handler,
                            // unlike the unfollow branch. Subscribers may therefore receive it
                            // before applySuccess runs.
                            EventBus.getDefault().post(FollowPayload(uid, true))
                        }

                        override fun handleResponseFailure(response: ResponseBean?) {
                            super.handleResponseFailure(response)
                            val view = this@FollowView
                            view.handler.post {
                                applyFailure(response, view, uid, lastState)
                            }
                        }
                    }, userId)
            }
        }
    }

    /**
     * Reads the XML attributes, builds the icon and text inside a centered container, and renders
     * the initial UN_FOLLOW state before applyStyle runs. The first render therefore uses the
     * field defaults, and style resources appear from the next setShowState call, such as the one
     * in bindUser.
     */
    init {
        this.setOnClickListener(this)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FollowView)
        // A missing attribute means STYLE_2. showStyle defaults to all four SHOW_* bits, which is
        // 15.
        this.style = typedArray.getInteger(R.styleable.FollowView_fv_style, STYLE_2)
        this.showStyle = typedArray.getInt(
            R.styleable.FollowView_fv_show_style, SHOW_ICON or SHOW_TEXT
                    or SHOW_BACKGROUND or SHOW_STATE_TEXT
        )
        val textSize = typedArray.getDimension(R.styleable.FollowView_fv_text_size, DEFAULT_TEXT_SIZE)

        // Icons scale with the text. For example, an 18dp text size against the 12dp default gives
        // 1.5 on both axes.
        val xscale = textSize / DEFAULT_TEXT_SIZE
        scaleMatrix.setScale(xscale, xscale)
        // Recycled after the last attribute read. Nothing reads the typed array after this line.
        typedArray.recycle()

        iconView = ImageView(context)
        iconView.scaleType = ImageView.ScaleType.CENTER
        val iconLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        container = RelativeLayout(context)
        val containerLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        containerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        // Horizontal padding of 5dp per side is the base. setShowState resets it on every render,
        // and style 4 narrows the left side to 2dp.
        container.setPadding(DensityUtils.dpToPx(5f), 0, DensityUtils.dpToPx(5f), 0)
        container.layoutParams = containerLayoutParams

        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        iconLayoutParams.rightMargin = DensityUtils.dpToPx(1f)
        iconView.layoutParams = iconLayoutParams
        // The text view's RIGHT_OF rule refers to this id, which keeps the text to the right of
        // the icon.
        iconView.id = R.id.follow_view_image

        container.addView(iconView)

        textView = TextView(context)
        textView.isSingleLine = true
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        textView.setTextColor(unfollowTextColor)
        val textviewParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        textviewParams.rightMargin = DensityUtils.dpToPx(4f)
        // Placing the text beside the icon id means a GONE icon lets the text move to the
        // container's left edge.
        textviewParams.addRule(RelativeLayout.RIGHT_OF, R.id.follow_view_image)
        textviewParams.addRule(RelativeLayout.CENTER_VERTICAL)
        textView.layoutParams = textviewParams
        container.addView(textView)
        this.addView(container)

        transitionSet = TransitionSet()
        val transition = ChangeBounds()
        transitionSet.addTransition(transition)

        applyState(state)

        // Confirms an unfollow when needShowUnFollowDialog is true. Cancel only dismisses the
        // dialog and leaves the state unchanged.
        unfollowDialog = CommonAlertDialog.Builder(context)
            .setMessage(R.string.follow_pop_windows_tips)
            .setCancelable(true)
            .setCanceledOnTouchOutside(false)
            .setShowCloseButton(false)
            .setPositiveButton(R.string.un_follow) { dialog, which ->
                dialog.dismiss()
                // The network is checked again because time may have passed since the tap was
                // checked.
                if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                    ToastUtil.showResToast(R.string.feedback_error_network)
                    return@setPositiveButton
                }
                doToggleFollow()
            }
            .setNegativeButton(R.string.meitu_cancel) { dialog, which -> dialog.dismiss() }
            .create()

        applyStyle()
    }

    /**
     * Styles 1, 2 and NONE only set selector backgrounds. Style 3 drops the icons and the followed
     * background. Style 4 swaps in its own icon and colors. Any other value returns early and
     * leaves every resource field at its default, including the 0 backgrounds.
     */
    private fun applyStyle() {
        if (style == STYLE_1 || style == STYLE_2 || style == STYLE_NONE) {
            followedBgResId = R.drawable.community_followed_selector
            unfollowBgResId = R.drawable.community_unfollow_selector
        } else if (style == STYLE_3) {
            followedImageResId = 0
            followedBgResId = 0
            unfollowImageResId = 0
            unfollowBgResId = R.drawable.meitu_community_hot_item_follow_btn_bg_1
            unfollowTextColor = Color.WHITE
        } else {
            if (style != STYLE_4) {
                return
            }
            followedImageResId = 0
            followedBgResId = 0

            unfollowImageResId = R.drawable.meitu_community_hot_item_follow_btn_ic_2
            unfollowBgResId = R.drawable.meitu_community_hot_item_follow_btn_bg_2
            unfollowTextColor = resources.getColor(R.color.color_fd4965)
        }
    }

    /**
     * Requires the SHOW_BACKGROUND bit rather than SHOW_ICON, plus a non-zero image id for a
     * followed state. It always returns false for UN_FOLLOW and BE_FOLLOWED. For example, a
     * showStyle of 3 gives 3 and 4 = 0, so no followed icon is drawn.
     */
    private fun hasStateImage(state: FollowState): Boolean {
        return (showStyle and SHOW_BACKGROUND) == SHOW_BACKGROUND &&
                (state == FollowState.HAS_FOLLOW && followedImageResId != 0 ||
                        state == FollowState.BOTH_FOLLOW && bothFollowImageResId != 0)
    }

    private fun setBackgroundResourceSafe(resId: Int) {
        if (resId == 0) {
            background = null
        } else {
            this.setBackgroundResource(resId)
        }
    }

    /**
     * Renders the whole view from state, style, showStyle and the resource fields. Other code
     * calls it after changing any of these, because the setters alone do not redraw.
     */
    private fun setShowState(_state: FollowState) {
        this.state = _state

        if (enableAnimation) {
            // Ending running transitions first lets the new bounds animation start from the
            // current layout instead of stacking on an unfinished one.
            try {
                TransitionManager.endTransitions(this)
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

            TransitionManager.beginDelayedTransition(this, transitionSet)
        }
        when (_state) {
            FollowState.UN_FOLLOW, FollowState.BE_FOLLOWED -> {
                // isIconVisible checks only unfollowImageResId. Style 3 sets it to 0, which hides
                // the icon here.
                if (isIconVisible) {
                    // Style 4 uses the resource directly, so its icon is not scaled by
                    // scaleMatrix.
                    if (style == STYLE_4) {
                        iconView.setImageResource(unfollowImageResId)
                        container.setPadding(DensityUtils.dpToPx(2f), 0, DensityUtils.dpToPx(5f), 0)
                    } else {
                        container.setPadding(DensityUtils.dpToPx(5f), 0, DensityUtils.dpToPx(5f), 0)
                        // The drawable must be a BitmapDrawable; any other drawable type makes
                        // this cast throw.
                        if (unfollowBitmap == null) {
                            unfollowBitmap =
                                (resources.getDrawable(unfollowImageResId) as BitmapDrawable).bitmap
                        }
                        val oriBitmap = unfollowBitmap!!
                        iconView.setImageBitmap(
                            Bitmap.createBitmap(
                                oriBitmap, 0, 0,
                                oriBitmap.width, oriBitmap.height, scaleMatrix, false
                            )
                        )
                    }
                    iconView.visibility = View.VISIBLE
                } else {
                    container.setPadding(DensityUtils.dpToPx(5f), 0, DensityUtils.dpToPx(5f), 0)
                    iconView.visibility = View.GONE
                }
                // The label and padding depend on style and icon visibility. For example, style 3
                // gets 3dp on both sides, and an icon-less default style gets no padding.
                if (showStyle and SHOW_TEXT == SHOW_TEXT) {
                    textView.text = resources.getString(R.string.follow_state_un_follow)
                    textView.setTextColor(Color.WHITE)
                    textView.visibility = View.VISIBLE
                    if (style == STYLE_4) {
                        textView.setPadding(DensityUtils.dpToPx(0f), 0, DensityUtils.dpToPx(0f), 0)
                    } else if (style == STYLE_3) {
                        textView.setPadding(DensityUtils.dpToPx(3f), 0, DensityUtils.dpToPx(3f), 0)
                    } else if (isIconVisible) {
                        textView.setPadding(DensityUtils.dpToPx(0f), 0, DensityUtils.dpToPx(5f), 0)
                    } else {
                        textView.setPadding(DensityUtils.dpToPx(0f), 0, 0, 0)
                    }
                } else {
                    textView.visibility = View.GONE
                }
                // Overrides the white set above, so unfollowTextColor is the final color whenever
                // this branch runs.
                textView.setTextColor(unfollowTextColor)
                setBackgroundResourceSafe(unfollowBgResId)
            }
            // Here the icon depends on hasStateImage, not isIconVisible, and the image is chosen
            // per state from two separate caches.
            FollowState.HAS_FOLLOW, FollowState.BOTH_FOLLOW -> {
                container.setPadding(DensityUtils.dpToPx(5f), 0, DensityUtils.dpToPx(5f), 0)
                if (hasStateImage(_state)) {
                    val oriBitmap: Bitmap
                    if (_state == FollowState.HAS_FOLLOW) {
                        if (followedBitmap == null) {
                            val bitmapDrawable =
                                resources.getDrawable(followedImageResId) as BitmapDrawable
                            followedBitmap = bitmapDrawable.bitmap
                        }
                        oriBitmap = followedBitmap!!
                    } else {
                        if (bothFollowBitmap == null) {
                            val bitmapDrawable =
                                resources.getDrawable(bothFollowImageResId) as BitmapDrawable
                            bothFollowBitmap = bitmapDrawable.bitmap
                        }
                        oriBitmap = bothFollowBitmap!!
                    }
                    iconView.setImageBitmap(
                        Bitmap.createBitmap(
                            oriBitmap, 0, 0,
                            oriBitmap.width, oriBitmap.height, scaleMatrix, false
                        )
                    )
                    iconView.visibility = View.VISIBLE
                } else {
                    iconView.visibility = View.GONE
                }
                // Text in this branch follows SHOW_STATE_TEXT, not SHOW_TEXT. A showStyle from XML
                // can therefore show text in one state group only.
                if (showStyle and SHOW_STATE_TEXT == SHOW_STATE_TEXT) {
                    textView.setTextColor(resources.getColor(R.color.color_pinkishGrey))
                    textView.setText(
                        if (_state == FollowState.HAS_FOLLOW)
                            R.string.follow_state_follow
                        else
                            R.string.follow_state_both_follow
                    )
                    textView.visibility = View.VISIBLE
                    if (hasStateImage(_state)) {
                        textView.setPadding(DensityUtils.dpToPx(0f), 0, DensityUtils.dpToPx(5f), 0)
                    } else {
                        textView.setPadding(DensityUtils.dpToPx(0f), 0, 0, 0)
                    }
                } else {
                    textView.visibility = View.GONE
                }

                // Overrides the grey set above, so followedTextColor is the final color in this
                // branch.
                textView.setTextColor(followedTextColor)
                setBackgroundResourceSafe(followedBgResId)
            }
        }
    }

    /**
     * Stores the state and renders it. It sends no request and posts no event.
     */
    private fun applyState(_state: FollowState) {
        this.state = _state
        setShowState(_state)
    }

    /**
     * Checks only the unfollow image id and is read only by the unfollow branch of setShowState.
     */
    private val isIconVisible: Boolean
        get() = showStyle and SHOW_ICON == SHOW_ICON && unfollowImageResId != 0

    /**
     * Undoes the shown state after a failed request for uid. When the view now shows another
     * user, only the stored state and the event are rolled back.
     */
    private fun rollBackFollow(uid: Long, lastState: FollowState, failedState: FollowState) {
        // For example, an unfollow from HAS_FOLLOW fails, so failedState is UN_FOLLOW. If the same
        // user is still bound, the view returns to HAS_FOLLOW and an UN_FOLLOW-to-HAS_FOLLOW event
        // is queued. If another user is bound, the view is left alone and the same event is queued
        // for uid.
        if (userId == uid) {
            val currentState = state
            setShowState(lastState)
            postStateUpdate(currentState)
        } else {
            BackgroundExecutor.execute { postFollowEvent(failedState, lastState, uid) }
        }
    }

    /**
     * Locks the view so the flag and the two captured values are taken together. newState is read
     * from the current state field, so callers render first and pass the previous state as the
     * argument.
     */
    @Synchronized
    private fun postStateUpdate(state: FollowState) {
        this.ignoreNextStateChange = true
        val newState = this.state
        val uid = this.requestUserId
        BackgroundExecutor.execute(object : Runnable {
            override fun run() {
                postFollowEvent(state, newState, uid)
            }
        })
    }

    /**
     * Runs on the background executor with the state and user id taken when it was queued. It
     * writes the friendship status to the local user row if that row exists, then posts
     * FeedEvent(4).
     */
    private fun postFollowEvent(lastState: FollowState, newState: FollowState, uid: Long) {
        val result = CommunityDatabase.getInstance().getUserByUid(uid)
        if (result != null) {
            result.setFriendship_status(FollowStateMapper.toFriendshipStatus(newState))
            CommunityDatabase.getInstance().updateUser(result)
        }

        val event = FeedEvent(4)
        val bean = FollowEventBean(uid, newState)
        // Carrying both states lets subscribers see the transition, not just the result.
        bean.last_state = lastState
        event.feedBean = feedBean
        event.followBean = bean

        EventBus.getDefault().post(event)
    }

    /**
     * Renders directly. It neither checks nor clears ignoreNextStateChange and sends no request,
     * unlike tryUpdateShowState.
     */
    fun updateShowState(_state: FollowState) {
        setShowState(_state)
    }

    /**
     * Hides the text at once. The narrower showStyle also drops SHOW_TEXT and SHOW_STATE_TEXT, so
     * later renders keep the text hidden in both state groups.
     */
    fun hideText() {
        textView.visibility = View.GONE
        showStyle = SHOW_BACKGROUND or SHOW_ICON
    }

    /**
     * Loads the bitmap now, so the next BOTH_FOLLOW render uses it. The view is not redrawn by
     * this call, and the drawable must be a BitmapDrawable.
     */
    fun setBothFollowedImageResId(bothFollowedImageResId: Int) {
        this.bothFollowImageResId = bothFollowedImageResId
        this.bothFollowBitmap =
            (resources.getDrawable(this.bothFollowImageResId) as BitmapDrawable).bitmap
    }

    fun setClickType(clickType: String) {
        this.clickType = clickType
    }

    fun setCode(code: Int) {
        this.code = code
    }

    fun setEnableAnimation(enableAnimation: Boolean) {
        this.enableAnimation = enableAnimation
    }

    fun setFeedId(feedId: String) {
        this.feedId = feedId
    }

    fun setFollowClickListener(clickListener: FollowClickListener) {
        this.clickListener = clickListener
    }

    fun setFollowListener(l: FollowCallback?) {
        this.followListener = l
    }

    /**
     * Order matters: tap guard, clickable check, click listener, analytics, network check, then
     * follow or login. Analytics are reported even when the network check then stops the tap.
     */
    override fun onClick(v: View) {
        if (RapidActionGuard.isRapidTap()) {
            return
        }
        if (!clickable) {
            if (state == FollowState.BOTH_FOLLOW || state == FollowState.HAS_FOLLOW) {
                return
            }
        }

        if (clickListener != null) {
            clickListener!!.onFollowClick()
        }
        // The report is chosen from the state before toggling: unfollowed states report a follow
        // click, and followed states report a cancel click.
        if (state == FollowState.BE_FOLLOWED || state == FollowState.UN_FOLLOW) {
            FeedEventReporter.reportUserFollowClick(
                mScm,
                userId.toString(),
                FeedEventReporter.getSpmSegC(this),
                FeedEventReporter.getSpmSegD(this)
            )
        } else if (state == FollowState.BOTH_FOLLOW || state == FollowState.HAS_FOLLOW) {
            FeedEventReporter.reportUserFollowCancelClick(
                mScm,
                userId.toString(),
                FeedEventReporter.getSpmSegC(this),
                FeedEventReporter.getSpmSegD(this)
            )
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtil.showResToast(R.string.feedback_error_network)
            return
        }
        // When login can be skipped, performFollowAction applies its userId and dialog rules.
        if (AccountLoginHelper.isSkipAllowed()) {

            performFollowAction()

        } else {
            val activity = ActivityUtils.getActivity(this) as? FragmentActivity
            if (activity != null) {
                // After login, only an unfollowed state is toggled. A followed state does nothing
                // on this path, so it never opens the unfollow dialog.
                ContinueActionAfterLoginHelper.getInstance().action(activity, object : ContinueActionAfterLoginHelper.LoginActionCallback() {
                    override fun onLoggedIn() {
                        when (state) {
                            FollowState.UN_FOLLOW, FollowState.BE_FOLLOWED -> doToggleFollow()
                            else -> {
                            }
                        }
                    }

                    override fun onNotLoggedIn() {
                        // Casts the view's context to Activity for the login launch; other context
                        // types throw here.
                        AccountLoginHelper.loginWithTag(
                            this@FollowView.context as Activity, loginRequestCode,
                            userId.toString(), loginActiveType
                        )
                    }
                })
            }
        }
    }

    protected override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * Renders the state before userId is stored. isClickable is false only when clickable is false
     * and the state is followed. For example, (false, HAS_FOLLOW) disables the view, while (false,
     * UN_FOLLOW) keeps it tappable.
     */
    fun bindUser(userId: Long, state: FollowState, clickable: Boolean = true) {
        applyState(state)
        this.userId = userId
        this.clickable = clickable
        this.isClickable = !(!clickable && (state == FollowState.BOTH_FOLLOW || state == FollowState.HAS_FOLLOW))
    }

    fun setFollowedBgResId(followedBgResId: Int) {
        this.followedBgResId = followedBgResId
    }

    /**
     * Loads the bitmap now and replaces the cache. It shows only on the next HAS_FOLLOW render,
     * and only if hasStateImage passes.
     */
    fun setFollowedImageResId(followedImageResId: Int) {
        this.followedImageResId = followedImageResId
        this.followedBitmap =
            (resources.getDrawable(this.followedImageResId) as BitmapDrawable).bitmap
    }

    /**
     * Takes a color resource id and resolves it now. The new color applies on the next followed
     * render.
     */
    fun setFollowedTextColor(@ColorRes followedTextColor: Int) {
        this.followedTextColor = resources.getColor(followedTextColor)
    }

    fun setFollower_from(follower_from: Int) {
        this.followerFrom = follower_from
    }

    fun setHotExpose(hotExpose: Boolean) {
        this.hotExpose = hotExpose
    }

    fun setNeedShowUnFollowDialog(needShowUnFollowDialog: Boolean) {
        this.needShowUnFollowDialog = needShowUnFollowDialog
    }

    /**
     * Null or empty input keeps the current value, which starts as the default set on the field.
     */
    fun setScm(scm: String?) {
        if (TextUtils.isEmpty(scm)) {
            return
        }
        mScm = scm!!
    }

    fun setUnfollowBgResId(unfollowBgResId: Int) {
        this.unfollowBgResId = unfollowBgResId
    }

    /**
     * A non-zero id also re-enables isIconVisible after style 3 has cleared it. The drawable must
     * be a BitmapDrawable.
     */
    fun setUnfollowImageResId(unfollowImageResId: Int) {
        this.unfollowImageResId = unfollowImageResId
        this.unfollowBitmap =
            (resources.getDrawable(this.unfollowImageResId) as BitmapDrawable).bitmap
    }

    /**
     * Takes a color resource id, not a color int. setShowState applies it in the unfollow branch.
     */
    fun setUnfollowTextColor(@ColorRes unfollowTextColor: Int) {
        this.unfollowTextColor = resources.getColor(unfollowTextColor)
    }

    /**
     * Restores all four SHOW_* bits, the same value as the XML default.
     */
    fun showText() {
        textView.visibility = View.VISIBLE
        showStyle = SHOW_ICON or SHOW_TEXT or SHOW_BACKGROUND or SHOW_STATE_TEXT
    }

    interface FollowClickListener {
        fun onFollowClick()
    }

    /**
     * Returns whether it rendered. The first call after postStateUpdate only clears the flag and
     * returns false, even if followState differs. Later calls render only when the state changes.
     */
    fun tryUpdateShowState(followState: FollowState): Boolean {
        if (ignoreNextStateChange) {
            ignoreNextStateChange = false
            return false
        }

        if (state == followState) {
            return false
        }
        setShowState(followState)
        return true
    }

    /**
     * Can be called without onClick, so it skips the tap guard and the login check, and its follow
     * branch has no network check of its own.
     */
    fun performFollowAction() {
        if (userId == 0L) return
        when (state) {
            FollowState.UN_FOLLOW, FollowState.BE_FOLLOWED -> doToggleFollow()
            // With the dialog, the network is checked in the dialog's positive button. Without it,
            // the network is checked on the next lines before toggling.
            FollowState.BOTH_FOLLOW, FollowState.HAS_FOLLOW -> if (needShowUnFollowDialog) {
                unfollowDialog.show()
            } else {
                if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                    ToastUtil.showResToast(R.string.feedback_error_network)
                    return
                }
                doToggleFollow()
            }
        }
    }

    /**
     * SHOW_* are the bit flags 1, 2, 4 and 8, combined in showStyle. DEFAULT_TEXT_SIZE is 12dp in
     * pixels and serves both as the fallback text size and as the divisor for icon scaling.
     */
    companion object {
        private val STYLE_NONE = 0
        private val STYLE_1 = 1
        private val STYLE_2 = 2
        private val STYLE_3 = 3
        private val STYLE_4 = 4

        private val SHOW_ICON = 1
        private val SHOW_TEXT = 1 shl 1
        private val SHOW_BACKGROUND = 1 shl 2
        private val SHOW_STATE_TEXT = 1 shl 3
        private val DEFAULT_TEXT_SIZE = DensityUtils.dpToFloat(12f)
    }
}
