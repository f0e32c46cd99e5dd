/*
 * Shows a one-off screen for an unlocked landmark from a FeedBean and landmark name passed in the
 * intent. It fills the unlock year, the congratulation text, the name and a circular thumbnail of
 * the feed's media. A static flag in the launcher blocks a second start until the open instance is
 * destroyed. Opening uses no animation, and closing fades.
 */
package com.renvozo.mtcommunity.landmark.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.util.ImageThumbnailUtils
import app.ads.download.FeedUtils
import app.ads.download.TimeFormatter
import frame.GlideRequestsFactory

class CommunityActivateLandmarkActivity : CommunityBaseActivity() {

    companion object Launcher {
        /**
         * This is shared by the whole process. It is set in start and cleared only in onDestroy,
         * so repeated start calls while the screen is open are ignored.
         */
        private var launched = false
        fun start(context: Context, bean: FeedBean?, name: String) {
            // A null bean is dropped silently and does not set the flag.
            if (bean == null) return
            if (launched) return
            launched = true
            val intent = Intent(context, CommunityActivateLandmarkActivity::class.java)
            intent.putExtra("keyFeed", bean as Parcelable)
            intent.putExtra("landmarkName", name)
            // The entry animation is suppressed here, and the exit fade is applied in finish.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            context.startActivity(intent)
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.community_activate_landmark_activity)

        // Without the feed extra nothing can be shown, so the screen closes immediately.
        if (!intent.hasExtra("keyFeed")) {
            finish()
            return
        }
        // start stored the bean as a Parcelable, so it is cast back to FeedBean here.
        val bean = intent.getParcelableExtra<Parcelable>("keyFeed")!! as FeedBean

        val tvTime: TextView = findViewById(R.id.tv_time)
        tvTime.text = TimeFormatter.formatLandmarkUnlockYear(bean.create_time)

        val tvMessage: TextView = findViewById(R.id.tv_message)
        tvMessage.text = bean.congratulations

        val name = intent.getStringExtra("landmarkName")
        val tvLandmarkName: TextView = findViewById(R.id.tv_landmark_name)
        tvLandmarkName.text = name

        val ivAvatar: ImageView = findViewById(R.id.iv_avatar)
        val mediaUrl = FeedUtils.getMediaUrl(bean.media)
        // The media URL is turned into a thumbnail URL with the argument 80 before Glide loads it
        // with a circle crop.
        val thumbnailUrl = ImageThumbnailUtils.getThumbnailUrl(mediaUrl, 80)
        GlideRequestsFactory.with(this).load(thumbnailUrl).circleCrop().into(ivAvatar)

        val ivBtnClose: View = findViewById(R.id.iv_close)
        ivBtnClose.setOnClickListener {
            onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag here allows the next start call to launch again.
        launched = false
    }
}
