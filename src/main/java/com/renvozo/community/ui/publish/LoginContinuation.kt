/*
 * Continues an action once the user is logged in, or starts the login flow otherwise.
 */
package com.renvozo.community.ui.publish

import androidx.fragment.app.FragmentActivity
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper

class LoginContinuation(
    private val activity: FragmentActivity, //activity指针
    private val forceLogin: Boolean,
    private val callback: (() -> Unit)?
) : ContinueActionAfterLoginHelper.LoginActionCallback() {

    override fun onLoggedIn() {
        callback?.invoke()
    }

    /**
     * Login starts with forceLogin passed through; the callback is not run from here.
     */
    override fun onNotLoggedIn() {
        AccountLoginHelper.loginWithOptions(
            activity,
            25,
            "default_tag",
            forceLogin,
            5
        )
    }
}
