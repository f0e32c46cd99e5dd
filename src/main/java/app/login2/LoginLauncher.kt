/*
 * Starts the account login flow for an activity with request code 44, and does nothing if the
 * activity is no longer alive.
 */
package app.login2

import android.app.Activity
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.util.ActivityStateUtils

/**
 * Activity 状态可用时发起登录。
 */
object LoginLauncher {

    fun startLogin(activity: Activity) {
        if (!ActivityStateUtils.isAlive(activity)) return
        AccountLoginHelper.loginWithRequestCode(
                activity,
                44
        )
    }
}
