/*
 * Handles the result of a feed-detail load started by a chat's share action. On the UI thread it
 * closes PrivateChatActivity's waiting dialog and, if a feed arrived, shows the bottom share sheet
 * for it. The cache flag is ignored.
 */
package com.renvozo.mtcommunity.privatechat.activity

import android.app.Activity
import com.renvozo.mtcommunity.common.FeedPresenter
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.widget.dialogFragment.BottomShareDialogFragment

class FeedShareCallback : FeedPresenter.FeedCallback {
    private var activity: PrivateChatActivity

    constructor(activity: PrivateChatActivity) {
        this.activity = activity
    }

    override fun onFeedLoaded(feed: FeedBean?, isFromCache: Boolean) {
        // A null UI context skips everything, including closing the waiting dialog.
        val context: Activity = activity.getSecureContextForUI() ?: return
        context.runOnUiThread {
            activity.dismissWaitingDialog()
            if (feed == null) {
                return@runOnUiThread
            }
            BottomShareDialogFragment
                .newInstance(feed, false, 8, true, true)
                .show(activity.supportFragmentManager, BottomShareDialogFragment::class.java.simpleName)
        }
    }

}
