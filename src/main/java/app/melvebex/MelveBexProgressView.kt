/*
 * Shows one pending upload feed as a row with a cover thumbnail, a video badge, a status text, and
 * close and retry buttons. bind stores the feed, loads its cover, wires the buttons and then sets
 * the status through updateProgress. updateProgress treats -1 as failure and 101 as success, and
 * every other value is shown as progress. bind must run before updateProgress(101), because the
 * delayed success event reads the lateinit uploadFeed.
 */
package app.melvebex

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.album.event.FeedChangedEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.renvozo.community.album.R
import com.renvozo.community.album.base.extension.ContextExtension
import com.renvozo.community.album.base.upload.bean.UploadBean
import com.renvozo.community.album.base.upload.event.UploadFeedProgressEvent
import com.renvozo.community.album.bean.MelveBexUploadFeed
import com.renvozo.community.album.ui.publish.MelveBexPublishActivity
import com.renvozo.community.album.util.DeviceUtils
import org.greenrobot.eventbus.EventBus

class MelveBexProgressView(context: Context) : FrameLayout(context) {
    private lateinit var uploadFeed: MelveBexUploadFeed
    private var progress: Int = 0
    /**
     * Center-crops and rounds the corners by 8dp. Neither the disk cache nor the memory cache is
     * used, so each bind decodes the local file again.
     */
    private val requestOptions = RequestOptions()
        .centerCrop()
        .transform(CenterCrop(), RoundedCorners(DeviceUtils.dpToPx(8F)))
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .skipMemoryCache(true)


    init {
        View.inflate(context, R.layout.private_album_detail_item_publish_progress, this)
    }

    fun bind(uploadFeed: MelveBexUploadFeed, progress: Int) {

        this.uploadFeed = uploadFeed
        if (progress != -1) {
            this.progress = progress
        }
        if (uploadFeed.uploadMedias.isEmpty().not()) {
            var index = 0
            // Example: a video feed with two media uses uploadMedias[1] as the cover. A photo
            // feed, or a video with one medium, uses uploadMedias[0].
            if (uploadFeed.isVideo && uploadFeed.uploadMedias.size > 1) {
                index = 1
            }
            Glide.with(this)
                .load((uploadFeed.uploadMedias[index] as UploadBean).localPath)
                .apply(requestOptions)
                .into(findViewById<ImageView>(R.id.melveBexPublishMediaCoverIv))
        }
        findViewById<ImageView>(R.id.melveBexPublishMediaTypeIv).setVisibility(
            if (uploadFeed.isVideo) VISIBLE else GONE
        )

        findViewById<ImageView>(R.id.melveBexPublishCloseIv).setOnClickListener {
            // Close removes the feed from the upload list and posts a FeedChangedEvent for it.
            UploadFeedProgressEvent.removeFeed(uploadFeed)
            EventBus.getDefault().post(FeedChangedEvent(uploadFeed))
        }

        findViewById<ImageView>(R.id.melveBexPublishRetryIv).setOnClickListener {
            // Finds the FragmentActivity hosting the tapped view; the !! throws if there is none.
            // It then starts the upload again and shows 0 progress.
            val activity = ContextExtension.run { it.context.findFragmentActivity() }
            MelveBexPublishActivity.uploadFeed(activity!!, uploadFeed)
            updateProgress(0)
        }

        // A failed feed always shows the failure state, whatever progress was passed in.
        if (uploadFeed.isFail) {
            updateProgress(-1)
        } else {
            updateProgress(progress)
        }
    }

    fun updateProgress(progress: Int) {
        // Failure shows both the retry and close buttons and the failure text. It returns before
        // storing -1 in the progress field.
        if (progress == -1) {
            findViewById<ImageView>(R.id.melveBexPublishRetryIv).setVisibility(VISIBLE)
            findViewById<ImageView>(R.id.melveBexPublishCloseIv).setVisibility(VISIBLE)
            findViewById<TextView>(R.id.melveBexPublishProgressTv).setText(context.getString(R.string.private_album_publish_failure))
            return
        }
        // 101 means success: retry is hidden, close is shown, and 3000 ms later a FeedChangedEvent
        // is posted for the bound feed.
        if (progress == 101) {
            findViewById<ImageView>(R.id.melveBexPublishRetryIv).setVisibility(GONE)
            findViewById<ImageView>(R.id.melveBexPublishCloseIv).setVisibility(VISIBLE)
            findViewById<TextView>(R.id.melveBexPublishProgressTv).setText(context.getString(R.string.private_album_publish_success))
            postDelayed({
                EventBus.getDefault().post(FeedChangedEvent(uploadFeed))
            }, 3000L)
        } else {
            // Any other value, for example 45, is stored and formatted into the progress string,
            // and both buttons are hidden.
            this.progress = progress
            findViewById<ImageView>(R.id.melveBexPublishRetryIv).setVisibility(GONE)
            findViewById<ImageView>(R.id.melveBexPublishCloseIv).setVisibility(GONE)
            findViewById<TextView>(R.id.melveBexPublishProgressTv).setText(
                context.getString(
                    R.string.private_album_publish_progress,
                    progress
                )
            )
        }
    }
}
