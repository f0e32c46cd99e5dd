/*
 * Saves text images, then camera images, then submits, so both saves run before publish is called.
 */
package com.renvozo.community.ui.publish

class SaveAndSubmitAction(
    private val activity: CommunityPublishActivity
) : () -> Unit {

    /**
     * 保存参数并提交
     */
    override fun invoke() {
        // step1. 保存文案、图片
        activity.saveTextImages()

        // step2. 保存数码图片
        activity.saveCameraImages()

        // step3. 提交内容
        activity.viewModel.publish(activity)
    }

}
