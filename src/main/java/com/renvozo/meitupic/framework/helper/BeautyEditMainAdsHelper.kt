/*
 * Inflates a draggable ad widget into the root view, picks the ad slot from the source and the
 * layout style from the ad config, and ties the ad presenter to the activity's lifecycle. The
 * widget stays hidden until the default callback reports a visible ad, then slides in. Closing it,
 * dragging it away, or the ad's own close all go through dismissAd. A refresh takes two steps:
 * requestAd stores parameters and releaseAdRequest sends them, which onResume also triggers.
 */
package com.renvozo.meitupic.framework.helper

import android.animation.ObjectAnimator
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import analytics.report.ReportHelper
import app.abtest.AdConfig
import feed.DetailLayoutListener
import feed.FilterSelectorFragment
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.business.ads.core.MtbDataManager
import com.renvozo.business.ads.core.agent.AdRequestParams
import com.renvozo.business.ads.core.callback.MtbCompleteCallback
import com.renvozo.business.ads.core.view.MtbBaseLayout
import com.renvozo.event.StatusEvent
import com.renvozo.framework.R
import com.renvozo.library.application.BaseApplication
import com.renvozo.pug.core.PugLog
import com.renvozo.view.AdDragableLayout

/**
 * 美容、美化首页广告挂件帮助类
 */
class BeautyEditMainAdsHelper(rootView: ViewGroup, activity: AppCompatActivity, source: Int, callback: FeedSelectionCallback) {

    private val adDragLayout: AdDragableLayout
    private val adLayout: MtbBaseLayout
    private val closeButton: View
    /**
     * True only while a non-default ad has completed and not been dismissed; gates setAdVisible.
     */
    private var adShown: Boolean = false
    private var adRequest: AdRequestParams? = null
    /**
     * Set on the first refreshing resume so later resumes skip the refresh; cleared only in onStop
     * on API levels below 24.
     */
    private var adRefreshing: Boolean = false
    private var filterSelector: FilterSelectorFragment? = null

    init {
        PugLog.recordLevel1Format(TAG, "BeautyEditMainAdsHelper init : $source")
        // An adStyle of 1 selects the round layout, the round width dimension and the circle slot
        // ids.
        val isOverseaVersion = AdConfig.instance.adStyle == 1
        var layoutId = R.layout.beauty_edit_main_ads_layout

        if (isOverseaVersion) {
            layoutId = R.layout.beauty_edit_main_ads_layout_round
        }
        val view: View = LayoutInflater.from(rootView.context).inflate(layoutId, rootView, true)
        adDragLayout = view.findViewById(R.id.ad_drag_container)
        adLayout = view.findViewById(R.id.ad_icon)
        closeButton = view.findViewById(R.id.ad_icon_close)
        // Hidden until the default callback reports a shown ad.
        adDragLayout.visibility = View.GONE
        closeButton.setOnClickListener { view -> dismissAd(source) }

        // A source other than SOURCE_BEAUTY or SOURCE_BEAUTIFY leaves adConfigId unset.
        when (source) {
            SOURCE_BEAUTY -> {
                adLayout.adConfigId = if (isOverseaVersion) "xiu_meirong_mainpage_circle" else "xiu_meirong_mainpage"
            }
            SOURCE_BEAUTIFY -> {
                adLayout.adConfigId = if (isOverseaVersion) "xiu_meihua_mainpage_circle" else "xiu_meihua_mainpage"
            }
        }

        adDragLayout.setCallback(object : AdDragableLayout.DragReleaseListener {
            override fun onReleased() {
                dismissAd(source)
            }
        })
        adLayout.setDefaultCallback { adType, isHidden, adId, adSource, page, index ->
            if (isHidden) {
                adDragLayout.visibility = View.GONE
            } else {
                adDragLayout.visibility = View.VISIBLE
                // Slides in from the right over 300 ms, starting at the width dimension in
                // pixels.
                val adWidth: Float = BaseApplication.getApplication().resources.getDimension(if (isOverseaVersion) R.dimen.beauty_ad_width_round else R.dimen.beauty_ad_width_square)
                ObjectAnimator.ofFloat(adDragLayout, "translationX", adWidth, 0f)
                        .setDuration(300).start()
            }
        }
        adLayout.setCompleteCallback(object : MtbCompleteCallback {
            override fun onAdComplete(adPositionId: String?, isDefaultReturn: Boolean, dspName: String?, ideaId: String?, width: Int, height: Int) {
                // A default return means no real ad was served, so it is not counted as shown and
                // no impression is reported.
                adShown = !isDefaultReturn
                if (isDefaultReturn) {
                    return
                }
                ReportHelper.reportViewImpressionIfShown(null, adLayout, adPositionId)
            }
        })
        adLayout.setMtbCloseCallback { dismissAd(source) }
        activity.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun onStart() {
                adLayout.startPresenter()
                PugLog.recordLevel1Format(TAG, "BeautyEditMainAdsHelper start")
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onStop() {
                // Stops that MtbDataManager attributes to a hot startup of this activity class are
                // ignored, so the presenter is not stopped for them.
                if (!MtbDataManager.HotStartupState.isHotStartupCausedStop(activity.javaClass.simpleName)) {
                    adLayout.stopPresenter()
                    // Below API 24 the widget is also hidden and adRefreshing cleared, letting the
                    // next resume refresh again.
                    if (Build.VERSION.SDK_INT < 24) {
                        adDragLayout.visibility = View.GONE
                        adRefreshing = false
                    }
                }
                PugLog.recordLevel1Format(TAG, "BeautyEditMainAdsHelper onStop")
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun onPause() {
                adLayout.pause()
                PugLog.recordLevel1Format(TAG, "BeautyEditMainAdsHelper pause")
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onResume() {
                PugLog.recordLevel1Format(TAG, "BeautyEditMainAdsHelper onResume")
                // Refreshes only when the shared ad flag, which dismissAd turns off, is still on
                // and no refresh has happened since the last reset.
                if (FilterSelectorFragment.isAdEnabled() && !adRefreshing) {
                    PugLog.recordLevel1Format(TAG, "BeautyEditMainAdsHelper onResume ad refresh")
                    // Sends whatever requestAd stored; this is null if nothing was stored.
                    releaseAdRequest()
                    adRefreshing = true
                }
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestory() {
                adLayout.destroy()
                PugLog.recordLevel1Format(TAG, "BeautyEditMainAdsHelper destroy")
            }
        })

        filterSelector = FilterSelectorFragment(StatusEvent.BEAUTY_EDIT, rootView.context)
        filterSelector!!.setListener(FeedCallbackWrapper(callback, rootView))
    }

    /**
     * Hides the widget, destroys the ad layout and turns off the shared ad flag, so onResume stops
     * refreshing. The close event's source label depends on whether source equals SOURCE_BEAUTY.
     */
    private fun dismissAd(source: Int) {
        adShown = false
        adDragLayout.visibility = View.GONE
        adLayout.destroy()
        FilterSelectorFragment.setAdEnabled(false)
        EventReporter.onEvent("recommendbanner_close", "来源", if (source == SOURCE_BEAUTY) "美容" else "美化")
    }


    /**
     * Does nothing unless a real ad is showing; hiding uses INVISIBLE, which keeps the widget's
     * layout space, unlike dismissal's GONE.
     */
    fun setAdVisible(visible: Boolean) {
        if (adShown) {
            adDragLayout.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Only stores the parameters; nothing is requested until releaseAdRequest runs, and a second
     * call replaces the first.
     */
    fun requestAd(userActionId: String) {
        adRequest = AdRequestParams.Builder().setAdPositionId(userActionId).build()
        PugLog.recordLevel1Format("MtbBaseLayout", "MtbBaseLayout refresh userActionId = $userActionId")
    }

    /**
     * Passes the stored parameters to the ad layout and clears them, so each stored request is
     * sent at most once.
     */
    fun releaseAdRequest() {
        adLayout.refresh(adRequest)
        adRequest = null
    }

    interface FeedSelectionCallback {
        fun onFeedSelected(feedId: String?)
        fun onFinished()
    }


    /**
     * Forwards a ready feed id to the caller as onFeedSelected; SaveToCommunityDialog also calls
     * it directly.
     */
    class FeedCallbackWrapper(private val callback: FeedSelectionCallback, private val mRootView: ViewGroup) : DetailLayoutListener {
        override fun onFeedReady(feedId: String) {
            callback.onFeedSelected(feedId)
        }
    }


    companion object {
        private const val SOURCE_BEAUTY = 1
        private const val SOURCE_BEAUTIFY = 2
        const val TAG = "dcq"
    }


}
