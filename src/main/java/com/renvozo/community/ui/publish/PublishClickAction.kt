package com.renvozo.community.ui.publish

import com.renvozo.common.BitmapCache
import com.renvozo.community.util.KeyboardController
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
        // If the sound dialog was shown, this click stops here and nothing is published.
        if (showed) {
            return
        }
        if (BitmapCache.hasImage){
            showToast(R.string.meitu_app__saved_to_album)
        }
        // 关闭软键盘
        KeyboardController.hideKeyboard(activity, bindingOf(activity).publishDescEt)
        // 提交数据
        if (getViewModelOf(activity).isVideoPublish()) {
            // 上传视频
            trackVideoPostOf(activity)
            getViewModelOf(activity).publish(activity)
        } else {
            // 上传图片
            trackCameraPostOf(activity)
            // Image posts go through the beauty team check with SaveAndSubmitAction; video posts
            // publish directly without saving images.
            checkBeautyTeamOf(activity, SaveAndSubmitAction(activity))
        }
    }

}
