/*
 * Builds a server-configured activity pendant inside a ConstraintLayout, loads activity config
 * through one shared RedPacketApi, shows the activity popup dialog, fills a guide tag view and
 * relays share results over LiveEventBus. The load methods deliver an ActiveCommonBean through
 * callbacks, and callers then pass it to buildActiveLayout, showActiveDialog or bindGuideView.
 * showActiveDialog reuses a dialog already registered under its tag and nulls the bean's popup
 * after showing it. postShareResult and observeShareSuccess must use the same event key and
 * ShareFeedWrapper type to reach each other.
 */
package com.renvozo.community.ui.redpacket.redpacket.login

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.UiThread
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.airbnb.lottie.LottieCompositionFactory
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.community.ui.redpacket.redpacket.ActiveCommonBean
import com.renvozo.community.ui.redpacket.redpacket.RedPacketApi
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.widget.dialogFragment.ShareFeedWrapper
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ActivityUtils
import app.webhandler.CommandDispatcher
import app.community.util.runIfActive
import app.window.StatusBarUtils2
import frame.GlideRequestsFactory
import display.DensityUtils
import mk.LiveEventBus

/**
 * @see CommonActiveDialog
 * @see CommonActiveDialog.Factory
 */
object CommonActiveHelper {

    // 通用线上活动数据请求代理
    private val activeApi = RedPacketApi()

    /**
     * 构建一个活动Layout
     * * @param rootView 父布局
     * * @param activeCommonBean 服务端下发的活动的配置Bean
     * * @param actionClose 关闭回调
     *
     */
    fun buildActiveLayout(
            activity: FragmentActivity,
            rootView: ConstraintLayout,
            activeCommonBean: ActiveCommonBean,
            actionClose: () -> Unit
    ): ConstraintLayout {
        // 上报浮层曝光
        FeedEventReporter.reportCommonPendantExposure(activeCommonBean.aid, AccountLoginHelper.isSkipAllowed())

        // 提交奖励领取流水
        submitReward(
                type = 7,
                activityId = activeCommonBean.aid.toInt(),
                rewardType = activeCommonBean.popup?.reward_type
        )
        // All three values come from guajian, so when guajian is null the pendant is still added
        // to rootView, but it gets no size from image info and no widgets.
        val imageInfo = activeCommonBean.guajian?.img_info
        val locationBean = activeCommonBean.guajian?.location
        val widgets = activeCommonBean.guajian?.widgets

        // 根据配置信息，构建一个活动浮层，方便用户点击
        val constraintLayout = ConstraintLayout(rootView.context).apply {
            // ConstraintSet addresses views by id, so a generated id is needed, and the view must
            // be added before clone() so it appears in the copied set.
            id = View.generateViewId()
            rootView.addView(this)
        }

        // Cloning copies rootView's existing constraints, so applyTo keeps the layout of sibling
        // views instead of resetting it.
        val constraintSet = ConstraintSet().apply {
            clone(rootView)
            val ct = constraintLayout.id

            // Pinning all four sides to the parent lets the biases below place the pendant as
            // fractions of the free space; x=1f, y=0.5f puts it at the right edge, centered
            // vertically.
            connect(ct, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
            connect(ct, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
            connect(ct, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
            connect(ct, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)

            imageInfo?.let {
                // Image sizes are in dp and are converted to px, so width 60 becomes 60 times the
                // screen density.
                constrainHeight(ct, DensityUtils.dp2px(it.height.toFloat()))
                constrainWidth(ct, DensityUtils.dp2px(it.width.toFloat()))
            }
            // Without a location, both biases are 0, which places the pendant at the top-left.
            setHorizontalBias(ct, locationBean?.x ?: 0f)
            setVerticalBias(ct, locationBean?.y ?: 0f)


            applyTo(rootView)
        }

        // 根据配置进行样式构建
        widgets?.forEach { wiget ->
            val view: View? = when {
                // Widget type 1 is an image, 2 text, 6 text with image and 5 Lottie, which also
                // gets the aid; any other type yields null and is skipped.
                wiget.type == 1 -> CommonActiveDialog.Factory.createImageView(rootView.context, constraintLayout, wiget)
                wiget.type == 2 -> CommonActiveDialog.Factory.createTextView(rootView.context, constraintLayout, wiget)
                // 文本图片
                wiget.type == 6 -> CommonActiveDialog.Factory.createTextImageView(rootView.context, constraintLayout, wiget)
                // lottie动画
                wiget.type == 5 -> CommonActiveDialog.Factory.createLottieView(rootView.context, constraintLayout, wiget, activeCommonBean.aid)
                else -> null
            }

            // Action 1 with a non-empty scheme opens the scheme and action 2 calls actionClose;
            // any other action, or action 1 with an empty scheme, leaves the view without a click
            // listener.
            view?.let {
                when {
                    // 跳转
                    wiget.action == 1 && !TextUtils.isEmpty(wiget.scheme) -> view.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val aid = activeCommonBean.aid
                            // 上报浮层点击
                            FeedEventReporter.reportCommonPendantClick(aid, AccountLoginHelper.isSkipAllowed())

                            // When need_login is 1, navigation waits on the login helper: while
                            // logged out a reward record is logged with the aid instead, and only
                            // once logged in is the scheme dispatched.
                            if (wiget.need_login == 1) {
                                // 登录后执行跳转
                                ContinueActionAfterLoginHelper.getInstance().action(activity, object : ContinueActionAfterLoginHelper.LoginActionCallback() {
                                    override fun onNotLoggedIn() {
                                        CommonActiveDialog.Factory.logReward(activity, "0", 30, aid, null)
                                    }

                                    override fun onLoggedIn() {
                                        // The activity is looked up from rootView when the click
                                        // happens rather than using the activity passed in.
                                        CommandDispatcher.handleCommandUrl(ActivityUtils.getActivity(rootView), wiget.scheme)
                                    }
                                })
                            } else {
                                CommandDispatcher.handleCommandUrl(ActivityUtils.getActivity(rootView), wiget.scheme)
                            }
                        }
                    })
                    // 关闭
                    wiget.action == 2 -> view.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            actionClose.invoke()
                        }
                    })
                }
            }
        }

        // The returned layout is already attached to rootView and constrained, so the caller must
        // not add it again.
        return constraintLayout
    }

    /**
     * Both popup and its img_info must be set; callers rely on this before showActiveDialog, which
     * dereferences popup with !!.
     */
    fun hasPopupImage(bean: ActiveCommonBean?): Boolean = bean?.popup != null && bean.popup?.img_info != null

    fun hasFloatInfo(bean: ActiveCommonBean?): Boolean = bean?.guajian != null

    /**
     * Only the success path is handled: resultAction runs, on the UI thread, only when activity is
     * non-null and runIfActive lets it through, and the bean passed on may still be null.
     */
    @UiThread
    fun loadActivityInitData(
            activity: FragmentActivity?,
            activityType: Int, topicId: Long,
            requestType : Int,
            @UiThread resultAction: ((activity: FragmentActivity, bean: ActiveCommonBean?) -> Unit)?) {
        activeApi.requestInitWithParams(
                false, requestType,
                object : BaseResponseCallback<ActiveCommonBean?>() {
                    override fun handleResponseSuccess(bean: ActiveCommonBean?, fromCache: Boolean) {
                        super.handleResponseSuccess(bean, fromCache)
                        activity?.runIfActive {
                            it.runOnUiThread {
                                if(resultAction != null) {
                                    resultAction.invoke(it, bean)
                                }
                            }
                        }
                    }
                },
                activityType, topicId)
    }

    /**
     * The request type is always 1 here; fromCache is passed through unchanged.
     */
    fun requestActiveData(fromCache: Boolean,
                          absResponseCallback: BaseResponseCallback<*>) {
        activeApi.requestInit(fromCache, 1, absResponseCallback)
    }

    /**
     * 请求线上活动配置
     */
    fun loadActiveData(action: ((ActiveCommonBean) -> Unit)) {
        // A null bean is dropped, so action is only ever called with a non-null bean and never on
        // failure.
        requestActiveData(false, object : BaseResponseCallback<ActiveCommonBean?>() {

            override fun handleResponseSuccess(bean: ActiveCommonBean?, fromCache: Boolean) {
                super.handleResponseSuccess(bean, fromCache)
                if (bean != null) {
                    action.invoke(bean)
                }
            }
        })
    }

    fun loadActiveByTopicId(topicId: Long, action: ((ActiveCommonBean) -> Unit)) {
        // Topic lookups use request type 9 with activity type 0.
        activeApi.requestInitWithParams(false, 9,
                object : BaseResponseCallback<ActiveCommonBean?>() {

                    override fun handleResponseSuccess(bean: ActiveCommonBean?, fromCache: Boolean) {
                        super.handleResponseSuccess(bean, fromCache)
                        if (bean != null) {
                            action.invoke(bean)
                        }
                    }
                }, 0, topicId)
    }

    /**
     * 请求并显示发帖弹窗
     */
    fun loadTopicPublishData(activity: FragmentActivity?, activityType: Int, topicId: Long) {
        // Request type 4 fetches the publish popup, and the dialog is shown with type 9 only when
        // the popup image exists.
        loadActivityInitData(activity, activityType, topicId, 4) { it, bean ->
            if(hasPopupImage(bean) && bean != null) {
                showActiveDialog(it, bean, 9, topicId)
            }
        }
    }

    /**
     * 监听分享成功
     */
    fun observeShareSuccess(activity: FragmentActivity, observer: Observer<ShareFeedWrapper>) {
        // The key and class here must match postShareResult; observation uses the activity as
        // lifecycle owner.
        LiveEventBus.get()
                .with("KEY_ACTIVE_SHARE_SUCCESS", ShareFeedWrapper::class.java)
                .observe(activity, observer)
    }

    /**
     * Declared inside the object, this extension is only callable with CommonActiveHelper in
     * scope; each URL is fetched once to warm Lottie's cache, and an exception on one URL is
     * recorded while the rest still load.
     */
    fun ActiveCommonBean.preloadLottieResources() {
        lottie_resource?.forEach { url ->
            try {
                // 获取一次就会自动缓存
                LottieCompositionFactory.fromUrl(BaseApplication.getApplication(), url)
            } catch (e: Exception) {
                PugLog.recordThrowable("CommonActive preload", e)
            }

        }
    }

    /**
     * 提交奖励
     */
    fun submitReward(type: Int, activityId: Int, id: Long = 0, rewardType: String? = null) {
        // id defaults to 0 and rewardType to null when the caller has neither.
        activeApi.submitRecord(type, activityId, id, rewardType)
    }

    /**
     * 活动引导标签：背景图、提示文字与图标
     */
    fun bindGuideView(bean: ActiveCommonBean?, flTips: FrameLayout?, bgTip: ImageView?, tvTips: TextView?, ivTipIcon: ImageView?) {
        // 隐藏标签显示
        if (bean?.guide_info == null) {
            // Missing guide info hides only the container; the following block is skipped because
            // guide_info is null.
            flTips?.visibility = View.GONE
        }

        bean?.guide_info?.apply {
            tvTips?.textSize = tip_text_size.toFloat()
            tvTips?.setTextColor(Color.parseColor(tip_text_color))

            flTips?.visibility = View.VISIBLE

            // The background's dp size becomes the container size and is reused as the Glide
            // override, so image and container match; exposure is reported only when this
            // background is configured.
            always_tip_bg?.apply {
                var w = DensityUtils.dp2px(width.toFloat())
                var h = DensityUtils.dp2px(height.toFloat())
                flTips?.layoutParams?.width = w
                flTips?.layoutParams?.height = h

                (flTips?.layoutParams as? FrameLayout.LayoutParams)?.apply {
                    // The status bar height is added only when it is supported, so the tag sits
                    // 13dp below it or 13dp from the top.
                    var top = if (StatusBarUtils2.isStatusBarSupported()) StatusBarUtils2.getStatusBarHeight() else 0
                    topMargin = DensityUtils.dp2px(13f) + top
                }

                applyTempText(bean, tvTips)

                FeedEventReporter.reportCommonFeedDetailGuideExposure(bean.aid)
                if (bgTip != null) {
                    GlideRequestsFactory.with(bgTip.context)
                            .load(url)
                            .override(w, h)
                            .into(bgTip)
                }
            }
            // The icon is shown and sized only when configured; otherwise its visibility is left
            // as it was.
            icon?.apply {
                if (ivTipIcon != null) {
                    GlideRequestsFactory.with(ivTipIcon.context)
                            .load(url)
                            .into(ivTipIcon)
                }
                ivTipIcon?.visibility = View.VISIBLE
                ivTipIcon?.layoutParams?.width = DensityUtils.dp2px(width.toFloat())
                ivTipIcon?.layoutParams?.height = DensityUtils.dp2px(height.toFloat())
            }
        }
    }

    /**
     * Publishes the platform, feed and activity id to every observer registered through
     * observeShareSuccess.
     */
    fun postShareResult(platform: String, bean: FeedBean?, activityId: Int) {
        // 通知分享成功
        LiveEventBus.get()
                .with("KEY_ACTIVE_SHARE_SUCCESS", ShareFeedWrapper::class.java)
                .postValue(ShareFeedWrapper(bean, platform, activityId))
    }

    fun showActiveDialog(
            activity: FragmentActivity,
            activeCommonBean: ActiveCommonBean,
            type: Int,
            topicId: Long = 0L,
            onVisibilityChange: ((Boolean) -> Unit)? = null
    ):DialogFragment {
        // A dialog already registered under this tag is reused, so a new bean's popup is ignored
        // while one exists; creating a new one requires popup to be non-null.
        var popup = activity.supportFragmentManager.findFragmentByTag("COMMON_ACTIVE_DIALOG") as CommonActiveDialog?
        if (popup == null) {
            popup = CommonActiveDialog.Factory
                    .newInstance(activeCommonBean.popup!!, activeCommonBean.aid)
        }
        // The listener is attached to a reused dialog as well as a new one.
        if(onVisibilityChange != null) {
            popup.setListener(object : CommonActiveDialog.VisibilityListener{
                override fun onVisibilityChanged(visible: Boolean) {
                    onVisibilityChange.invoke(visible)
                }

            })
        }
        // An already-added dialog is returned without showing again, and the bean's popup stays
        // set.
        if (popup.isAdded) return popup
        // After showing, the bean's popup is set to null, so hasPopupImage returns false for this
        // bean from then on.
        popup.showDialog(activity, type, topicId)
        // 清空之前数据
        activeCommonBean.popup = null
        return popup
    }

    fun applyTempText(bean: ActiveCommonBean?, tvTips: TextView?) {
        bean?.guide_info?.apply {
            // Defaults are [0, 0] and "%s %s". With tip_msg "%s days, %s left" and [3, 12], the
            // text is "3 days, 12 left"; "3" is colored over 0..2 (the first number gets one extra
            // char, capped at the length) and "12" over 8..10.
            var textFontArray = temp_array ?: intArrayOf(0, 0)
            var textMsg = tip_msg ?: "%s %s"
            var wishContent = String.format(textMsg, textFontArray[0], textFontArray[1])
            val colorInt = Color.parseColor(temp_text_color)
            var spannableTitlePrefix = SpannableStringBuilder(wishContent)
            textFontArray.forEachIndexed { index, i ->
                val ty = i.toString()
                // indexOf takes the first match anywhere in the formatted text, and a number not
                // found is left uncolored.
                val typeIndex = wishContent.indexOf(ty)
                if (typeIndex < 0) return@forEachIndexed
                spannableTitlePrefix.setSpan(
                        ForegroundColorSpan(colorInt),
                        typeIndex,
                        minOf(typeIndex + ty.length + (if (index == 0) 1 else 0), wishContent.length),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

            }
            // The whole text is replaced, so any earlier text or spans on tvTips are discarded.
            tvTips?.text = spannableTitlePrefix
        }
    }
}
