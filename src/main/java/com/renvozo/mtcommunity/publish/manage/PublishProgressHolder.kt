/*
 * Binds one upload row. It picks a cover image and loads it with center crop and rounded corners.
 * For a video the cover is the second media's upload path if it is a URL or an existing file,
 * otherwise the first media's local path. For pictures it is the first image's URI. The row then
 * switches between progressing, failed and succeeded layouts by the progress value: 0–100 while
 * uploading, -1 on failure and 101 on success. Partial refreshes carry the new progress as their
 * payload, and the share bar's ViewStub is chosen once per holder at construction.
 */
package com.renvozo.mtcommunity.publish.manage

import android.annotation.SuppressLint
import android.content.res.Resources
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.renvozo.community.widget.recyclerview.RecyclerBaseHolder
import com.renvozo.gdpr.RegionUtils
import com.renvozo.mtcommunity.R
import com.renvozo.mtxx.global.config.AppConfig
import frame.GlideRequestsFactory
import math.MathUtils2
import java.io.File

class PublishProgressHolder(
        view: View
) : RecyclerBaseHolder<UploadFeedWrapper>(view) {
    /**
     * The corner radius is 4 dp converted to pixels with the system display density, so a density
     * of 3.0 gives 12 px.
     */
    private val cornerRadius =
        RoundedCorners(MathUtils2.roundToInt(Resources.getSystem().displayMetrics.density * 4f))
    private val centerCrop = CenterCrop()

    /**
     * Only one of the three share ViewStubs is inflated, so each row has a single share bar whose
     * buttons come from the chosen layout.
     */
    init {
        val isGoogleChannel = AppConfig.isGoogleChannel()
        val country = RegionUtils.INSTANCE.countryCode()
        // 按渠道和地区选择分享栏
        val shareVS = when {
            // A non-Google channel build always gets the domestic bar, whatever the country. A
            // Google channel build gets it only for China, the Hong Kong variant for Hong Kong,
            // Macao and Taiwan, and the overseas bar everywhere else.
            !isGoogleChannel || country == RegionUtils.COUNTRY.China -> R.id.publishProgressItemShareDomesticVs
            country == RegionUtils.COUNTRY.HongKong || country == RegionUtils.COUNTRY.Macao || country == RegionUtils.COUNTRY.TaiWan -> R.id.publishProgressItemShareHongKongVs
            else -> R.id.publishProgressItemShareOverseaVs
        }
        view.findViewById<ViewStub>(shareVS).inflate()

        // Passes the ids of the retry, cancel and share buttons to the base holder's setNestView.
        setNestView(R.id.publishProgressItemRetryBtn,
                R.id.publishProgressCancelItemBtn,
                R.id.facebookBtn,
                R.id.wechatBtn,
                R.id.wechatMomentBtn,
                R.id.qqFriendBtn,
                R.id.weiboBtn,
                R.id.qqZoneBtn)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindContent() {
        // 局部刷新时 payload 为最新进度
        if (!payloads.isNullOrEmpty()) {
            // The payload is the Int that PublishScheduleView.updateFeed sends through
            // notifyItemChanged. Writing it back keeps the row's stored progress equal to what is
            // drawn.
            bean.progress = payloads.first() as Int
        }
        // 本地预览
        var preview = ""
        if (bean.uploadFeed.isVideo) {

            // Index 1 of uploadMedias is read as the video's uploaded cover. getOrNull sends a
            // feed with one media to the fallback branch.
            val localPath = bean.uploadFeed.uploadMedias.getOrNull(1)?.uploadPath

            if (!localPath.isNullOrEmpty() && (localPath.startsWith("http") || File(localPath).exists())) {
                preview = localPath
            } else {
                // This fallback uses the first media's local path.
                preview = bean.uploadFeed.uploadMedias[0].localPath!!
            }
        } else {
            // Pictures use the first image's URI. With no images or an empty URI, preview stays an
            // empty string.
            if (bean.uploadFeed.imageList?.firstOrNull()?.uri?.isNotEmpty() == true) {
                preview = bean.uploadFeed.imageList?.firstOrNull()?.uri ?: ""
            }

        }

        GlideRequestsFactory.with(itemView)
                .load(preview)
                .placeholder(R.drawable.community_publish_item_cover_placeholder_bg)
                .error(R.drawable.community_publish_item_cover_placeholder_bg)
                .transform(centerCrop, cornerRadius)
                .into(itemView.findViewById<View>(R.id.publishProgressItemPreviewIv) as ImageView)
        itemView.findViewById<View>(R.id.publishProgressItemPlayIv).visibility = if (bean.uploadFeed.isVideo) View.VISIBLE else View.GONE

        // Negative values and values above 100 are final states, so the percent text is hidden and
        // cancel is shown. Progress is an Int, so >= 101 is the same test as > 100 below: 101
        // takes the success branch and -1 the failure branch.
        if (bean.progress < 0 || bean.progress >= 101) {
            itemView.findViewById<View>(R.id.publishProgressItemProgressTv).visibility = View.GONE
            itemView.findViewById<View>(R.id.publishProgressCancelItemBtn).visibility = View.VISIBLE
            if (bean.progress > 100) {
                itemView.findViewById<View>(R.id.publishProgressItemRetryBtn).visibility = View.GONE
                itemView.findViewById<View>(R.id.publishProgressItemShareSv).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.publishProgressItemStatusTv).setText(R.string.publish_status_success_empty_share_text)
            } else {
                itemView.findViewById<View>(R.id.publishProgressItemRetryBtn).visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.publishProgressItemShareSv).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.publishProgressItemStatusTv).setText(R.string.publish_status_failed)
            }

        } else {
            // Any value from 0 to 100 counts as in progress. For example, 42 shows "(42%)" with
            // retry, cancel and share all hidden.
            itemView.findViewById<View>(R.id.publishProgressItemProgressTv).visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.publishProgressItemRetryBtn).visibility = View.GONE
            itemView.findViewById<View>(R.id.publishProgressCancelItemBtn).visibility = View.GONE
            itemView.findViewById<View>(R.id.publishProgressItemShareSv).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.publishProgressItemProgressTv).text = "(${bean.progress}%)"
            itemView.findViewById<TextView>(R.id.publishProgressItemStatusTv).setText(R.string.publish_status_progressing)
        }
    }
}
