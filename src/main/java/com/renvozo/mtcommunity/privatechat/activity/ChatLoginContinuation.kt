/*
 * Runs once the login check for a chat submit finishes. When logged in, empty text only clears the
 * input, and other text is sent through the presenter inside the callback given to
 * BindPhoneUtil.checkBindPhoneOnce. When not logged in, it opens the login screen and sends
 * nothing.
 */
package com.renvozo.mtcommunity.privatechat.activity

import android.text.TextUtils
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.util.BindPhoneUtil

class ChatLoginContinuation : ContinueActionAfterLoginHelper.LoginActionCallback {
    constructor(activity: PrivateChatActivity, content: String) {
        this.activity = activity
        this.content = content
    }

    private var activity: PrivateChatActivity
    private var content: String
    override fun onLoggedIn() {
        if (TextUtils.isEmpty(content)) {
            activity.emojiFragment?.clearInput()
            return
        }
        // The input is cleared only after sendText, inside this callback, so the text stays in the
        // box until the callback runs.
        BindPhoneUtil.checkBindPhoneOnce(activity, 2, {
            activity.presenter?.sendText(content)
            activity.emojiFragment?.clearInput()
        }, true)

    }

    override fun onNotLoggedIn() {
        AccountLoginHelper.loginWithDefaultTag(
            activity,
            6
        )

    }

}
