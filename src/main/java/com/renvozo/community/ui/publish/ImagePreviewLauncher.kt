/*
 * Opens the full-screen media preview over all images the publish view model holds, starting at
 * position.
 */
package com.renvozo.community.ui.publish

import androidx.fragment.app.FragmentActivity
import com.renvozo.community.ui.publish.bean.PublishImage
import com.renvozo.mtcommunity.common.bean.FeedMedia
import com.renvozo.mtcommunity.detail.fullscreen.CommunityMediaPreviewActivity
import com.renvozo.mtcommunity.detail.fullscreen.MediaPreviewLaunchParam

class ImagePreviewLauncher(
    private val activity: CommunityPublishActivity,
    private val position: Int
) : (FragmentActivity /*占位*/) -> Unit {

    /**
     * 拉起大图查看
     */
    override fun invoke(it: FragmentActivity) {

        // Throws if the images LiveData has no value yet.
        val publishImages: List<PublishImage> = activity.viewModel.images.value!!

        // Each image becomes a FeedMedia carrying only its uri, width and height, in the same
        // order, so position points at the same item.
        val feedMediaList = publishImages.map {
            FeedMedia().apply {
                url = it.uri
                width = it.width
                height = it.height
            }
        }.toList()

        val mediaPreviewLaunchParam =
            MediaPreviewLaunchParam.Builder(3, feedMediaList)
                .setCurShowMediaPos(position)
                .build()

        // Both flags are set on the built param before start, turning off downloading and
        // playExistAnim.
        mediaPreviewLaunchParam.downloadEnable = false
        mediaPreviewLaunchParam.playExistAnim = false
        CommunityMediaPreviewActivity.start(activity, mediaPreviewLaunchParam)

    }
}
