/*
 * Shows a full-screen media preview hosted in one fragment, started by the companion launchers
 * with a parcelable launch parameter stored under one intent key. The launchers can stage a
 * position listener in a static field. onCreate moves that listener into a weak reference, so
 * after creation the activity holds it only weakly. finish() runs in two passes: the first sets
 * the result, reports the fragment's current position and may start a return animation, and a
 * later call completes the finish. For one feed type with detail info, an ad panel inflated from a
 * stub offers a detail link and a replay button, and its visibility at destroy time is published
 * through isKeepAdVideo.
 */
package com.renvozo.mtcommunity.detail.fullscreen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renvozo.business.ads.meitu.MtbAdLinkUtils
import com.renvozo.community.album.base.preview.widget.DragDownToDismissLayout
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.statistics.FeedStreamStatHelper
import com.renvozo.mtcommunity.detail.OnPositionSelectedListener
import analytics.report.ReportHelper
import java.lang.ref.WeakReference

class CommunityMediaPreviewActivity : CommunityBaseActivity() {
    companion object {
        /** 视频广告的播放状态 */
        var isKeepAdVideo = false

        /**
         * Handoff slot set by launch and read once in onCreate; a second launch before that
         * onCreate overwrites it.
         */
        private var pendingListener: OnPositionSelectedListener? = null

        fun setPendingListener(listener: OnPositionSelectedListener?) {
            pendingListener = listener
        }

        /**
         * Does nothing when context is null or medias is null or empty. With mediaType 1 the
         * listener is staged and the activity starts plainly; otherwise a positive requestCode
         * with a fragment starts it for a result, else plainly.
         */
        fun launch(context: Context?, fragment: Fragment?, param: MediaPreviewLaunchParam) {
            if (context != null && param.medias?.isNotEmpty() == true) {
                val intent = Intent(context, CommunityMediaPreviewActivity::class.java)
                intent.putExtra("KEY_LAUNCH_PARAM", param)
                if (param.mediaType == 1) {
                    setPendingListener(param.listener)
                    context.startActivity(intent)
                } else if (param.requestCode > 0 && fragment != null) {
                    fragment.startActivityForResult(intent, param.requestCode)
                } else {
                    context.startActivity(intent)
                }
                (context as? Activity)?.overridePendingTransition(
                    0, 0
                )
            }
        }

        fun start(activity: Context, param: MediaPreviewLaunchParam) {
            launch(activity, null, param)
        }

        /**
         * Same guard as launch, but never stages a listener or asks for a result, and fades in
         * instead of disabling the transition.
         */
        fun startWithFade(context: Context?, param: MediaPreviewLaunchParam) {
            if (context != null && param.medias?.isNotEmpty() == true) {
                val intent = Intent(context, CommunityMediaPreviewActivity::class.java)
                intent.putExtra("KEY_LAUNCH_PARAM", param)
                context.startActivity(intent)
                (context as? Activity)?.overridePendingTransition(
                    R.anim.fade_in,
                    R.anim.fade_out
                )
            }
        }
    }

    /**
     * Read once; a missing extra or one of another type falls back to a default-built param, so
     * later code never sees null.
     */
    private val launchParam by lazy {
        (intent.getParcelableExtra<Parcelable>("KEY_LAUNCH_PARAM") as? MediaPreviewLaunchParam)
            ?: MediaPreviewLaunchParam.Builder(3, "").build()
    }
    private lateinit var previewFragment: CommunityMediaPreviewFragment

    /**
     * Set by the first finish() so the next call goes straight to super.finish; onPause clears it.
     */
    private var finishing = false

    private var listenerRef: WeakReference<OnPositionSelectedListener>? = null

    var adLayout: View? = null
        internal set

    override fun finish() {
        if (finishing) {
            super.finish()
            return
        }
        finishing = true
        if (launchParam.requestCode > 0) {
            setResult(Activity.RESULT_OK)
        }
        if (this::previewFragment.isInitialized) {
            previewFragment.setVideoPlaying(true)
            // Sends nothing if no listener was staged or it has been collected.
            listenerRef?.get()?.onPositionSelected(previewFragment.currentPosition)
        }
        //返回动画
        if (launchParam.fromRect != null && launchParam.playExistAnim && launchParam.fromViewRect != null
            && this::previewFragment.isInitialized && previewFragment.animateBackToSource(launchParam.fromViewRect!!)
        ) {
            // Only when all conditions hold and animateBackToSource returns true is super.finish
            // deferred; the activity stays open until finish() runs again and takes the early
            // branch.
            return
        }
        // Plain exit path: resets the shared FullscreenTransition state, then finishes with fast
        // fades.
        FullscreenTransition.setViewVisibility(true)
        FullscreenTransition.setCachedView(null)
        super.finish()
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast)
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.community_activity_preview)
        previewFragment = CommunityMediaPreviewFragment(launchParam)
        // commitAllowingStateLoss lets the commit go through even if state has already been saved.
        supportFragmentManager.beginTransaction()
            .replace(R.id.previewFragmentContainer, previewFragment).commitAllowingStateLoss()
        window.decorView.setBackgroundColor(DragDownToDismissLayout.scrimColor)
        if (launchParam.fromRect != null) { //如果要执行开场动画
            // This class never makes the container or background visible again, so the entry
            // animation elsewhere must reveal them.
            findViewById<FrameLayout>(R.id.previewFragmentContainer).visibility = View.INVISIBLE
            window.decorView.background.alpha = 0
        }
        pendingListener?.let {
            // Clearing the static slot stops the companion from keeping a strong reference to the
            // listener.
            listenerRef = WeakReference(it)
            pendingListener = null
        }

        //视频广告位
        if (launchParam.feedBean?.type == 37
            && launchParam.feedBean?.detailInfo != null
        ) {
            // adLayout stays null for other feeds, so every later adLayout?. call does nothing.
            adLayout = findViewById<ViewStub>(R.id.videoAdVs).inflate()
            val linkText = launchParam.feedBean?.detailInfo?.text
            // An empty or null text keeps the layout's own label.
            if (!linkText.isNullOrEmpty()) {
                adLayout?.findViewById<TextView>(R.id.tv_see_detail)?.text =
                    launchParam.feedBean?.detailInfo?.text
            }

            adLayout?.findViewById<TextView>(R.id.tv_see_detail)
                ?.setOnClickListener { openDetailLink(it) }

            adLayout?.findViewById<TextView>(R.id.tv_play_again)
                ?.setOnClickListener { replayVideo(it) }
        }

        // Reset on each creation; only onDestroy sets it back to true.
        isKeepAdVideo = false
    }

    //点击查看详情按钮，跳转到链接url
    private fun openDetailLink(view: View) {
        if (launchParam.feedBean?.detailInfo == null) {
            return
        }
        // The click is reported and the link opened only when the link is non-empty; a null
        // detailInfo already returned.
        if (!TextUtils.isEmpty(launchParam.feedBean?.detailInfo?.link)) {
            ReportHelper.reportClickEvent(launchParam.feedBean!!.report, "12003", "1", "mt_feed_video", "4")
            MtbAdLinkUtils.launchByUri(
                this,
                Uri.parse(launchParam.feedBean?.detailInfo?.link),
                ReportHelper.toAdParams(launchParam.feedBean?.report),
                null
            )
        }
    }

    //重新播放视频
    private fun replayVideo(view: View) {
        // Hiding the panel also means onDestroy will not set isKeepAdVideo.
        adLayout?.visibility = View.GONE
        previewFragment.startVideoPlayback()
    }


    override fun onDestroy() {
        super.onDestroy()
        // True only if the ad panel was still showing, for example not dismissed by replay.
        if (adLayout?.visibility == View.VISIBLE) {
            isKeepAdVideo = true
        }
    }


    override fun onPause() {
        super.onPause()
        // A pause caused by finishing skips the stat pause. Resetting the flag afterwards means a
        // later finish() runs the full first pass again.
        if (!finishing) {
            FeedStreamStatHelper.currentHelper?.onPause()
        }
        finishing = false
    }

    override fun onResume() {
        super.onResume()
        FeedStreamStatHelper.currentHelper?.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the resolved param back into the intent, including the default when the extra was
        // missing.
        intent?.putExtra("KEY_LAUNCH_PARAM", launchParam)
    }
}
