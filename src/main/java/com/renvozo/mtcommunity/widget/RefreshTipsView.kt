/*
 * A banner that shows a white text message on a colored background, slides it in, and slides it
 * out two seconds after the latest message. On first use, both setters lazily create the
 * ViewSlideAnimator and make the view visible. Each call then cancels any pending hide, expands
 * the banner, and schedules hideTask again. A second message within two seconds therefore restarts
 * the countdown instead of stacking two hides.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.ads.download.ViewSlideAnimator
import com.renvozo.mtcommunity.R
import com.renvozo.mtxx.global.config.AppConfig
import function.NoArgFunction

/**
 * 刷新帖子数目提示
 *
 */

class RefreshTipsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private var tipsView: TextView? = null
    /**
     * Stays null until the first message, so nothing can expand or collapse before a tip has been
     * set.
     */
    private var helper: ViewSlideAnimator? = null

    init {
        initViews()
    }

    private fun initViews() {
        // The text view is built in code, centered in this frame with wrap_content size; the
        // background color is applied to the whole frame.
        tipsView = TextView(context)
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        tipsView?.layoutParams = lp
        addView(tipsView, lp)
        setBackgroundColor(context.resources.getColor(R.color.color_fd4965))
        tipsView?.textSize = 13f
        tipsView?.setTextColor(Color.WHITE)
    }

    fun setRefreshCount(count: Int) {
        if (helper == null) {
            helper = ViewSlideAnimator(this)
            setVisibility(View.VISIBLE)
        }
        // A count of 0 shows the "no more" text. Any other count is passed as the format argument
        // of a string chosen by the recommend-feed setting, so a count of 5 fills 5 into that
        // string.
        if (count == 0) {
            tipsView?.setText(R.string.meitu_community_refresh_tips_no_more)
        } else {
            val therapyId = if (AppConfig.isFeedRecommendEnabled())
                R.string.meitu_community_refresh_recommend_tips
            else
                R.string.meitu_community_refresh_tips

            tipsView?.text = context.getString(therapyId, count)
        }
        helper?.let {
            this.removeCallbacks(hideTask)
            it.expand()
            // The banner auto-hides 2000 ms after the last call.
            this.postDelayed(hideTask, 2000)
        }
    }

    /**
     * Shows arbitrary text with the same lazy setup and the same show/hide cycle as
     * setRefreshCount.
     */
    fun setTips(tips: String) {
        if (helper == null) {
            helper = ViewSlideAnimator(this)
            setVisibility(View.VISIBLE)
        }
        tipsView?.text = tips
        helper?.let {
            this.removeCallbacks(hideTask)
            it.expand()
            this.postDelayed(hideTask, 2000)
        }
    }

    /**
     * Collapses only if the animator exists; a hide that fires before any message does nothing.
     */
    private val hideRunnable = object : NoArgFunction<Unit> {
        override fun invoke() {
            if (context != null) {
                helper?.collapse()
            }
        }
    }

    // 同一个 Runnable 实例，才能取消之前延迟的隐藏
    private val hideTask = Runnable { hideRunnable.invoke() }
}
