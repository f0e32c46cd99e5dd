/*
 * Shows a small bubble tip in an editing screen that points users to the community feature and
 * collapses to its icon after three seconds. The companion decides whether a tip may be created.
 * It checks a process-wide shown flag, a saved-state marker, an intent extra, a remote switch, the
 * region and a per-type show count kept in preferences. The constructor then inflates, labels,
 * wires and attaches the view. While material is dragged over the canvas, updateHover,
 * onMaterialLeave and onPosition fade the bubble to half opacity when something covers it. The
 * owning activity's lifecycle drives cleanup through release and resume, and saveState must go
 * into the activity's saved state so a recreated activity can clear the shown flag.
 */
package com.renvozo.meitupic.modularembellish.communitypop

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.renvozo.gdpr.RegionUtils
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity
import com.renvozo.meitupic.modularembellish.R
import com.renvozo.meitupic.routingannotation.ExportedMethod
import com.renvozo.mtcommunity.common.bean.InitBean
import com.renvozo.mtxx.global.config.AppConfig
import com.renvozo.view.LayoutParamWrapper
import app.abtest.AdConfig
import app.bridge.CommunityLauncher
import editor.overlay.DragBackButtonManager
import editor.overlay.PositionListener
import geometry.Line
import display.DensityUtils
import prefs.PrefsHelper
import java.lang.ref.WeakReference

/**
 * 特效社区气泡提示
 */

class CommunityRecommendTipManager private constructor(activity: AppCompatActivity, @DrawableRes iconRes: Int, type: String, text: String?, listener: View.OnClickListener?, group: ViewGroup?) : LifecycleObserver, PositionListener {

    private val tipLayout: View
    private val iconView: ImageView
    private var textView: TextView
    private val handler: Handler

    /**
     * Posted 3000 ms after construction to collapse the bubble; removed in release so it cannot
     * run after destroy.
     */
    private val hideRunnable: Runnable

    private val exposureEvent: String
    private val activityRef: WeakReference<AppCompatActivity>
    /**
     * Replaced on every animateHide call, so release cancels only the most recent collapse
     * animation.
     */
    private var animatorSet: AnimatorSet
    private val type: String
    /**
     * Materials currently overlapping the bubble; only the sticker type uses it, keeping the
     * bubble faded until the last overlapping one leaves.
     */
    private val shownMaterials = mutableListOf<MaterialEntity>()

    companion object {
        // Allows one tip at a time per process: set when a tip is created, cleared in release when
        // the activity finishes, or by a restored saved-state marker.
        private var sTipShown = false
        // Read once when the companion is initialised, so later changes to the remote switch do
        // not affect this process.
        private val sCommunityEnabled = AdConfig.communitySwitch.value() == 1

        /**
         * 保存气泡文本，文本变化时重置展示次数
         */
        private fun saveShowingText(text: String?, type: String) {
            // A null text differs from any stored string, so it stores an empty text and resets
            // the count; an unchanged text keeps the count. Example: saved "A", new "B" → "B" is
            // stored and the count becomes 0.
            val textSaved = PrefsHelper.getString("community_pop_showing_text", type, "")
            if (text != textSaved) {
                PrefsHelper.putString("community_pop_showing_text", type, text ?: "")
                PrefsHelper.putInt("community_pop_show_count", type, 0)
            }
        }

        @JvmStatic
        fun isCommunityEnabled() = sCommunityEnabled

        fun isShown() = sTipShown

        fun setShown(shown: Boolean) {
            sTipShown = shown
        }

        /**
         * @param iconRes 图标图片资源id
         * @param type 气泡的种类
         * @param text 气泡文本
         * @param savedstate activity意外重启时保存的状态。若其标记为"正在显示"，则先重置显示标记。
         * @param listener 点击回调，为null时点击跳转社区
         */
        fun createTip(activity: AppCompatActivity, @DrawableRes iconRes: Int, type: String, text: String?, savedstate: Bundle?, listener: View.OnClickListener?, group: ViewGroup?): CommunityRecommendTipManager? {
            if (!AppConfig.isTestingEnabled()) {
                return null
            }
            // A recreated activity whose previous instance showed a tip still has the flag set,
            // because release clears it only when finishing; clear it so a tip can be shown again.
            if (savedstate != null && savedstate.getBoolean("state_key_is_showing", false)) {
                setShown(false)
            }
            if (isShown()) {
                return null
            }
            // Set before construction, so any further call returns null until the flag is cleared.
            setShown(true)
            var tipText = text
            // Only a null or empty text falls back to a type-specific string; an unknown type
            // leaves tipText as given, and the constructor then keeps the layout's own text.
            if (text === null || text.isEmpty()) {
                @StringRes
                val strResId = when (type) {
                    "text" -> R.string.beautify_community_recommend_text_text
                    "filter" -> R.string.beautify_community_recommend_text_filter
                    "enhance" -> R.string.beautify_community_recommend_text_enhance
                    "mosaic" -> R.string.beautify_community_recommend_text_mosaic
                    "frame" -> R.string.beautify_community_recommend_text_frame
                    "magic_pen" -> R.string.beautify_community_recommend_text_magic_pen
                    "sticker" -> R.string.meitu_sticker_feed_tip
                    else -> 0
                }
                if (strResId != 0) {
                    tipText = activity.resources.getString(strResId)
                }
            }
            return CommunityRecommendTipManager(activity, iconRes, type, tipText, listener, group)
        }

        /**
         * 检查并创建Tip，若不满足创建条件则返回null。
         * @param activity 所要添加tip的Activity
         * @param iconRes [tip图标][R.drawable.meitu_beautify_recommend_tip_icon]
         * @param type tip的type，用于读取对应的文本与展示次数
         */
        @JvmOverloads
        @JvmStatic
        fun createTipIfNeeded(activity: AppCompatActivity, @DrawableRes iconRes: Int = R.drawable.meitu_beautify_recommend_tip_icon, type: String, savedstate: Bundle?, group: ViewGroup? = null): CommunityRecommendTipManager? {
            // Same saved-state reset as createTip, done first so the isShown check below sees the
            // cleared flag.
            if (savedstate != null && savedstate.getBoolean("state_key_is_showing", false)) {
                setShown(false)
            }
            // The launching intent must opt in through this extra; without it no tip is created.
            val bShow = activity.intent.getBooleanExtra("extra_show_sticker_community_tip", false)
            if (!sCommunityEnabled || isShown() || !bShow || !AppConfig.isTestingEnabled() || !RegionUtils.INSTANCE.isChina()) {
                return null
            }
            val savedCount = PrefsHelper.getInt("community_pop_show_count", type)
            val showCount = if (savedCount >= 0) savedCount else 0
            // Caps shows at five per type, and a negative stored count counts as zero. A stored 4
            // is bumped to 5 and shown; the next call sees 5 and returns null. The count returns
            // to 0 after a default click or when the type's text changes.
            if (showCount >= 5) {
                return null
            }
            PrefsHelper.putInt("community_pop_show_count", type, showCount + 1)
            // The stored per-type text is passed on; an empty one makes createTip use the default
            // string.
            return createTip(activity, iconRes, type, PrefsHelper.getString("community_pop_showing_text", type, ""), savedstate, null, group)
        }

        /**
         * 保存对应气泡的文本
         */
        @JvmStatic
        @ExportedMethod
        fun setRecommendText(beautifyTipText: InitBean.BeautifyTipText?) {
            // A null bean passes null for every type, which stores an empty text and resets each
            // type's count to zero.
            saveShowingText(beautifyTipText?.text, "text")
            saveShowingText(beautifyTipText?.obvaVik, "magic_pen")
            saveShowingText(beautifyTipText?.mosaic, "mosaic")
            saveShowingText(beautifyTipText?.enhanceGl, "enhance")
            saveShowingText(beautifyTipText?.filter, "filter")
            saveShowingText(beautifyTipText?.frame, "frame")
        }
    }

    init {
        this.type = type

        val inflater = LayoutInflater.from(activity)
        // The parent is used only to build matching layout params; attachToRoot is false because
        // the view is added further down with its own params.
        tipLayout = inflater.inflate(R.layout.meitu_edit_feed_tip_layout, group
                ?: activity.window?.decorView as? ViewGroup, false)
        iconView = tipLayout.findViewById(R.id.meituEditFeedTipIconIv)
        textView = tipLayout.findViewById(R.id.meituEditFeedTipIconTv)
        animatorSet = AnimatorSet()

        // Collapses rather than removes, so the bubble stays as an icon after the timeout.
        hideRunnable = Runnable {
            animateHide()
        }

        handler = Handler()

        activityRef = WeakReference(activity)

        if (!text.isNullOrEmpty()) {
            textView.text = text
        }

        if (iconRes != 0) {
            iconView.setImageResource(iconRes)
        }

        var tab = ""
        var clickEvent: String? = null
        // exposureEvent is a val, so every branch, including else, assigns it once. Any other
        // type, such as sticker, gets the sticker exposure event and no tab or click event.
        when (type) {
            "filter" -> {
                tab = InitBean.TabInfo.TAB_FILTER_RECOMMEND
                exposureEvent = "mh_effects_bubble_exp"
                clickEvent = "mh_effects_bubble_click"
            }
            "text" -> {
                tab = InitBean.TabInfo.TAB_TEXT_RECOMMEND
                exposureEvent = "mh_text_bubble_exp"
                clickEvent = "mh_text_bubble_click"
            }

            "enhance" -> {
                tab = InitBean.TabInfo.TAB_ENHANCE_RECOMMEND
                exposureEvent = "mh_enhance_bubble_exp"
                clickEvent = "mh_enhance_bubble_click"
            }
            "mosaic" -> {
                tab = InitBean.TabInfo.TAB_MOSAIC_RECOMMEND
                exposureEvent = "mh_mosaic_bubble_exp"
                clickEvent = "mh_mosaic_bubble_click"
            }
            "frame" -> {
                tab = InitBean.TabInfo.TAB_FRAME_RECOMMEND
                exposureEvent = "mh_frames_bubble_exp"
                clickEvent = "mh_frames_bubble_click"
            }
            "magic_pen" -> {
                tab = InitBean.TabInfo.TAB_MAGIC_PEN_RECOMMEND
                exposureEvent = "mh_magicbrush_bubble_exp"
                clickEvent = "mh_magicbrush_bubble_click"
            }
            else -> exposureEvent = "mh_stickers_bubble_exp"
        }

        if (listener !== null) {
            // A custom listener replaces the community jump; the drag-back button is installed
            // afterwards only while the activity is still referenced.
            tipLayout.setOnClickListener { v ->
                listener.onClick(v)
                if (activityRef.get() != null){
                    DragBackButtonManager.install(activity)
                }
            }
        } else {
            // The default click collapses the bubble, installs the drag-back button, opens the
            // community detail for this type's tab and resets the show count, so the tip can
            // appear five more times.
            tipLayout.setOnClickListener {
                animateHide()

                // 跳转社区
                activityRef.get()?.let {
                    DragBackButtonManager.install(activity)
                    CommunityLauncher.openDetailForFunctionRecommend(it, 0, tab)
                    PrefsHelper.putInt("community_pop_show_count", type, 0)
                }

            }

        }
        // Height 32 dp with 12 dp start and top margins; the collapse animation shrinks the width
        // to the same 32 dp.
        var layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dp2px(32f))
        layoutParams.marginStart = DensityUtils.dp2px(12f)
        layoutParams.topMargin = DensityUtils.dp2px(12f)
        if (group !== null) {
            // Converted to constraint params that pin the bubble to the parent's start and top,
            // keeping the same size and margins.
            if (group is ConstraintLayout) {
                val constraintParams = ConstraintLayout.LayoutParams(layoutParams.width, layoutParams.height)
                constraintParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                constraintParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                constraintParams.marginStart = layoutParams.marginStart
                constraintParams.topMargin = layoutParams.topMargin
                layoutParams = constraintParams
            }
            group.addView(tipLayout, layoutParams)
        } else {
            // Without a group, the decor view is used only if it is a ViewGroup; otherwise the
            // bubble is never attached.
            val maybeDecorView = activity.window.decorView
            if (maybeDecorView is ViewGroup) {
                maybeDecorView.addView(tipLayout, layoutParams)
            }
        }
        handler.postDelayed(hideRunnable, 3000L)
        // Ties release to ON_DESTROY and resume to ON_RESUME of this activity.
        activity.lifecycle.addObserver(this)
    }

    /**
     * 通过以下方式检测气泡是否在鼓胀区域内：
     * 1. 若气泡位于两点的连线（活动区域的边沿）右侧，则气泡与活动区域相交。
     * 2. 若活动区域的最上、最左两个点在气泡内（气泡上边线/左边线的端点的右侧或下侧），则气泡与活动区域相交。
     * 3. 其他，则气泡与活动区域不相交。
     */
    private fun isOverlapping(points: FloatArray): Boolean {
        // The third point (indices 4, 5) starts as the topmost candidate and the second point
        // (indices 2, 3) as the leftmost candidate.
        var nearestX = points[4]
        var nearestY = points[5]

        var nearestIdx = 4

        var secondX = points[2]
        var secondY = points[3]

        // Scans x,y pairs at indices 0 to 8, the first five points, and keeps the one with the
        // smallest y (topmost on screen).
        for (idx in 0 until (points.size - 1) step 2) {
            if (idx > 8) {
                break
            }
            val y = points[idx + 1]
            if (y < nearestY) {
                nearestX = points[idx]
                nearestY = y
                nearestIdx = idx
            }
        }

        // Among the remaining points, keeps the one with the smallest x together with its y.
        for (idx in 0 until (points.size - 1) step 2) {
            if (idx > 8) {
                break
            }
            if (idx == nearestIdx) {
                continue
            }
            val x = points[idx]
            if (x < secondX) {
                secondX = x
                secondY = points[idx + 1]
            }
        }
        // Either extreme point lying above and left of the bubble's bottom-right corner counts as
        // overlap.
        if (nearestX < tipLayout.right && nearestY < tipLayout.bottom) {
            return true
        }
        if (secondX < tipLayout.right && secondY < tipLayout.bottom) {
            return true
        }
        // A topmost point below the bubble, or a leftmost point right of it, means the shape
        // cannot reach the bubble.
        if (nearestY > tipLayout.bottom) {
            return false
        }
        if (secondX > tipLayout.right) {
            return false
        }
        // Evaluates the edge from the leftmost point to the topmost point at the bubble's right x,
        // as y = slope × (right − secondX) + secondY. Example: slope() −1, second point (200,
        // 300), right 150 gives y = 350. With a bottom of 400 that y is above the bottom, so the
        // result is overlap.
        val line = Line(PointF(secondX, secondY), PointF(nearestX, nearestY))
        val tipYOfRightEdge = line.slope() * tipLayout.right + secondY - line.slope() * secondX

        return if (tipYOfRightEdge < tipLayout.bottom) {
            true
        } else {
            false
        }
    }

    private fun animateHide() {
        // The text fades in 200 ms, while over 400 ms the width shrinks from the measured width to
        // 32 dp and the icon's left margin to 0, leaving a 32 dp square.
        val text = ObjectAnimator.ofFloat(textView, "alpha", 1f, 0f).setDuration(200)
        val widthWrapper = LayoutParamWrapper(tipLayout)
        val tipWid = ObjectAnimator.ofInt(widthWrapper, "width", tipLayout.measuredWidth, DensityUtils.dp2px(32f)).setDuration(400)

        val marginWrapper = LayoutParamWrapper(iconView)
        val tipMargin = ObjectAnimator.ofInt(marginWrapper, "marginLeft", (iconView.layoutParams as ViewGroup.MarginLayoutParams).leftMargin, 0).setDuration(400)
        animatorSet = AnimatorSet()
        animatorSet.play(text).with(tipWid).with(tipMargin)
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            // Writes the final values explicitly and hides the text, so the collapsed state holds
            // once the animators stop.
            override fun onAnimationEnd(animation: Animator) {
                textView.visibility = View.GONE
                marginWrapper.setMarginLeft(0)
                widthWrapper.setWidth(DensityUtils.dp2px(32f))
            }
        })
        animatorSet.start()
    }

    override fun onPosition(x: Float, y: Float) {
        val touchX = x.toInt()
        val touchY = y.toInt()
        // Bounds are inclusive; a touch outside restores full opacity.
        if (tipLayout.left > touchX || touchX > tipLayout.right || tipLayout.top > touchY || touchY > tipLayout.bottom) {
            tipLayout.alpha = 1f
            return
        }
        tipLayout.alpha = 0.5f
    }

    fun hide() {
        tipLayout.visibility = View.GONE
    }

    fun updateHover(points: FloatArray?, entity: MaterialEntity?) {
        if (entity == null) {
            return
        }
        // Needs at least five x,y pairs because isOverlapping reads up to index 9; too few points,
        // or no overlap, goes to the not-overlapping branch.
        if (points != null && points.size >= 10 && isOverlapping(points)) {
            tipLayout.alpha = 0.5f
            // Each entity is added once, matched by equals.
            val indexOf = shownMaterials.indexOf(entity)
            if (indexOf < 0) {
                shownMaterials.add(entity)
            }
        } else {
            // Several stickers can cover the bubble at once: the entity is removed by identity,
            // and full opacity returns only when none remain.
            if (type == "sticker") {
                val size = shownMaterials.size
                for (i in 0 until size) {
                    val material = shownMaterials[i]
                    if (material === entity) {
                        shownMaterials.removeAt(i)
                        break
                    }
                }

                if (shownMaterials.isEmpty()) {
                    tipLayout.alpha = 1f
                }
            } else {
                // Other types keep no list, so a single non-overlap restores opacity.
                tipLayout.alpha = 1f
            }
        }
    }

    fun onMaterialLeave(entity: MaterialEntity?) {
        if (entity == null) {
            return
        }
        if (type != "sticker") {
            tipLayout.alpha = 1f
        } else {
            // Removes by equals, unlike the identity match in updateHover.
            shownMaterials.remove(entity)
            if (shownMaterials.isEmpty()) {
                tipLayout.alpha = 1f
            }
        }
    }

    fun saveState(savedstate: Bundle) {
        // Always true; the key only needs to exist on recreation so the companion can clear the
        // stale shown flag.
        savedstate.putBoolean("state_key_is_showing", true)
    }

    fun show() {
        tipLayout.visibility = View.VISIBLE
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun release() {
        // Stops the pending collapse and any running animation so neither touches the views after
        // destroy.
        handler.removeCallbacks(hideRunnable)
        animatorSet.cancel()
        // Only a finishing activity clears the shown flag and uninstalls the drag-back button; on
        // recreation the flag stays set until the saved-state marker clears it.
        if (activityRef.get()?.let { it.isFinishing } == true) {
            DragBackButtonManager.uninstall()
            sTipShown = false
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        // Removes the drag-back button installed on a bubble click once this activity is in the
        // foreground again.
        DragBackButtonManager.uninstall()
    }

}
