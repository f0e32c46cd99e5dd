package com.renvozo.mtcommunity.widget

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvozo.business.ads.meitu.MtbAdLinkUtils
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.detail.OnPositionSelectedListener
import com.renvozo.mtcommunity.widget.player.VideoPlayerLayoutNew
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.mtxx.global.config.LocaleUtils
import analytics.report.ReportHelper
import api.requests.CommentApi
import feed.detail.MediaPagerAdapter2
import java.util.Locale
import display.DensityUtils

class ImageDetailLayout(context: Context) : ConstraintLayout(context), View.OnClickListener {

    private var videoPlayer: VideoPlayerLayoutNew? = null
    private val commentListener: CommentPostCallback
    private var musicLayout: LinearLayout? = null
    private var adVideoView: View? = null

    private var hotExposed = false

    private var likeCount = 0
    private var imageContainer: DetailImageContainer? = null
    private val isAttached: Boolean

    private var detailLayoutListener: DetailLayoutListener? = null
    private var mediaAdapter: MediaPagerAdapter2? = null
    private var detailHelper: OnPositionSelectedListener? = null
    private var frameLayout: FrameLayout? = null
    private var feedBean: FeedBean? = null
    private var extraInfo: String? = null

    private fun handleClick(v: View) {
        if (v.id == R.id.tv_see_detail) {
            // TextUtils.isEmpty also treats a null link as empty, so with no feed or no link
            // nothing is reported and nothing is launched.
            if (!TextUtils.isEmpty(feedBean?.detailInfo?.link)) {
                ReportHelper.reportEvent(feedBean?.report, "12003", "1", "mt_feed_video", "4")
                MtbAdLinkUtils.launchByUri(context,
                    Uri.parse(feedBean?.detailInfo?.link),
                    ReportHelper.createLaunchParams(feedBean?.report), null)
            }
        } else if (v.id == R.id.tv_play_again) {
            // The ad overlay is hidden before playback restarts so the player shows beneath it.
            adVideoView?.visibility = View.GONE
            videoPlayer?.start()
            ReportHelper.reportEvent(feedBean?.report, "12000", "3", "mt_feed_video", "4")
        }
    }

    // Sends the comment for the current feed, provided the hosting activity is still usable.
    private fun reportComment(comment: String) {
        (getSecureContextForUI() ?: return)
        showProgressDialog()

        feedBean?.let {
            FeedEventReporter.reportCommentPublishClick(it, true, 0)
            val commentApi = CommentApi()
            // The result of the request is delivered to commentListener.
            commentApi.createComment(it.feed_id,
                comment,
                "", it.code, it.feed_distance, likeCount, hotExposed, it.medias.size, commentListener)
        }
    }

    companion object {
        /**
         * True only for a locale equal to Locale.SIMPLIFIED_CHINESE together with a screen width
         * of at least 720. A width of 720 qualifies and 719 does not.
         */
        fun isChineseLargeScreen(): kotlin.Boolean {
            val locale = LocaleUtils.getLocale()
            return Locale.SIMPLIFIED_CHINESE == locale && DensityUtils.getScreenWidth() >= 720
        }
    }
}
