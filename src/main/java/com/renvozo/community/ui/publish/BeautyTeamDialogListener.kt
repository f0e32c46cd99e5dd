/*
 * Handles both outcomes of the agreement dialog: each stores a status for bean.topicName, sets
 * whether the help button shows, and may run the optional callback.
 */
package com.renvozo.community.ui.publish

import ui.beautyteam.BeautyTeamDialog
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.mtcommunity.common.bean.BeautyTeamPublishBean
import community2.TopicStatusStore

class BeautyTeamDialogListener(
    private val bean: BeautyTeamPublishBean,
    private val callback: (() -> Unit)?
) : BeautyTeamDialog.AgreementCallback {

    override fun onConfirmed() {
        FeedEventReporter.reportOperatePopupClick("修图天团", null, bean.topicName, false)
        // Confirming stores status 1 and always runs the callback, if one was given.
        TopicStatusStore.setTopicStatus(bean.topicName, 1)
        bean.isNeedShowHelpButton = true
        callback?.invoke()
    }

    override fun onAgreementChanged(continuePublish: Boolean) {
        TopicStatusStore.setTopicStatus(bean.topicName, 2)
        bean.isNeedShowHelpButton = false
        // Status 2 is stored either way; true continues the publish, while false only reports the
        // popup close.
        if (continuePublish) {
            callback?.invoke()
        }

        if (!continuePublish) {
            FeedEventReporter.reportOperatePopupCloseDetail("修图天团", null, bean.topicName)
        }
    }

}
