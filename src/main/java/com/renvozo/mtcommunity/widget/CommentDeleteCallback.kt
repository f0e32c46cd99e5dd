/*
 * Handles the delete-comment response. Failure shows the server message as a toast, while success
 * removes the comment from the layout and announces the deletion on EventBus. Both paths run on
 * the UI thread through layout.secureActivity and do nothing when it is null.
 */
package com.renvozo.mtcommunity.widget

import android.text.TextUtils
import com.renvozo.mtcommunity.common.bean.CommentBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.CommentEvent
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import org.greenrobot.eventbus.EventBus
import toast.ToastUtil

class CommentDeleteCallback(private val layout: ImageDetailLayout) : BaseResponseCallback<String>() {
    override fun handleResponseFailure(respone: ResponseBean) {
        super.handleResponseFailure(respone)
        layout.secureActivity?.runOnUiThread {
            val msg = respone.msg
            // Empty or null messages show no toast.
            if (!TextUtils.isEmpty(msg)) {
                ToastUtil.showShortToast(msg)
            }
        }
    }

    override fun handleResponseSuccess(returnData: String, needUpdate: Boolean) {
        super.handleResponseSuccess(returnData, needUpdate)
        layout.secureActivity?.runOnUiThread {
            // Uses layout.commentTag for both the removal and the event, so it must still hold the
            // deleted comment's id when the response arrives.
            layout.removeComment(layout.commentTag, null, false)
            val bean = CommentBean()
            // Delete events carry a bare CommentBean whose id is taken from layout.commentTag.
            bean.comment_id = layout.commentTag
            val event = CommentEvent(CommentEvent.commentDeleted)
            event.commentBean = bean
            EventBus.getDefault().post(event)
        }
    }
}
