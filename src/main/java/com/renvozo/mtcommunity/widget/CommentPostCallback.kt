/*
 * Handles the post-comment response. On success it reports the publish, closes popups, broadcasts
 * the created comment on EventBus and hides the progress dialog. On failure it hands the response
 * to the layout and reports the error code.
 */
package com.renvozo.mtcommunity.widget

import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.mtcommunity.common.bean.CommentBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.CommentEvent
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import org.greenrobot.eventbus.EventBus

class CommentPostCallback(private val layout: ImageDetailLayout) : BaseResponseCallback<CommentBean>() {
    override fun handleResponseSuccess(commentBean: CommentBean, needUpdate: Boolean) {
        super.handleResponseSuccess(commentBean, needUpdate)
        // All success steps run on the main thread in this order, so the progress dialog stays up
        // until the event has been posted.
        layout.getMainThreadHandler().post {
            FeedEventReporter.reportCommentPublishSuccess(
                layout.feedBean,
                true,
                0,
                commentBean.comment_id
            )
            layout.dismissPopups()
            val event = CommentEvent(CommentEvent.commentCreated)
            event.commentBean = commentBean
            EventBus.getDefault().post(event)
            layout.dismissProgressDialog()
        }
    }

    override fun handleResponseFailure(respone: ResponseBean) {
        super.handleResponseFailure(respone)
        // Runs on whichever thread delivers the failure; any UI work is left to postResponse.
        layout.postResponse(respone)
        FeedEventReporter.reportCommentPublishFail(
            layout.feedBean,
            true,
            respone.error_code.toLong(),
            0
        )
    }
}
