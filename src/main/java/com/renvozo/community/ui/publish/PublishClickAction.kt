/*
 * Runs on a publish tap: after the sound dialog check and hiding the keyboard, videos publish at
 * once while images first go through the topic check.
 */
package com.renvozo.community.ui.publish

import com.renvozo.common.BitmapCache
import com.renvozo.community.util.showToast
import com.renvozo.mtcommunity.R

class PublishClickAction(
    private val activity: CommunityPublishActivity
) : () -> Unit {

    /**
     * 发布键点击回调, 提交数据
     */
    override fun invoke() {

        // 检查声浪
        val showed = activity.showShareSoundDialog()
        // When the dialog was shown, the tap stops here and nothing is submitted.
        if (showed) {
            return
        }
        if (BitmapCache.hasImage){
            showToast(R.string.meitu_app__saved_to_album)
        }
        // 关闭软键盘
        activity.hideKeyboard(activity.binding.publishDescEt)
        // 提交数据
        if (activity.viewModel.isVideoPublish) {
            // 上传视频
            activity.trackVideoPost()
            activity.viewModel.publish(activity)
        } else {
            // 上传图片
            activity.trackCameraPost()
            // SaveAndSubmitAction is handed to the topic check as its continuation.
            activity.checkBeautyTeamTopic(SaveAndSubmitAction(activity))
        }
    }

}
