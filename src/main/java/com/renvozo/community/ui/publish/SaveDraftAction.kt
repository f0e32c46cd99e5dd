/*
 * Saves the draft and camera image files, logs the event with false, shows a success toast and
 * then closes the page.
 */
package com.renvozo.community.ui.publish

import com.renvozo.mtcommunity.R
import toast.ToastUtil

/**
 * 保存草稿, 关闭 activity
 */
class SaveDraftAction(
    private val activity: CommunityPublishActivity
) : () -> Unit {

    /**
     * finish comes last so every earlier step runs against a live activity.
     */
    override fun invoke() {
        // 1. 保存草稿
        activity.viewModel.saveDraft(activity)
        // 2. 保存数码图片文件
        activity.saveCameraImages()

        // 3. 埋点
        activity.trackPublishEvent(false)
        // 4. toast 提示
        ToastUtil.showResToast(R.string.improve_success)
        // 5. 销毁当前页面
        activity.finish()
    }

}
