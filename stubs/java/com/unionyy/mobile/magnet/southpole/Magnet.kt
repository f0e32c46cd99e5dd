/*
 * Stand-in for the YY login SDK (Magnet), which no registry serves; the YY sign-in service is not
 * rebuilt. A login with a non-empty open id and token succeeds and makes that id the YY user; an
 * authorized login succeeds only while a user is logged in; logout forgets the user.
 */
package com.unionyy.mobile.magnet.southpole

import com.unionyy.mobile.magnet.core.init.MagnetOption
import com.unionyy.mobile.magnet.core.login.AuthCallback

object Magnet {
    private var option: MagnetOption? = null
    private var uid: Long = 0
    private var webToken: String = ""

    @JvmStatic
    fun init(builder: MagnetOption.() -> Unit) {
        option = MagnetOption().apply(builder)
    }

    @JvmStatic
    fun login(openId: String, accessToken: String, callback: AuthCallback) {
        if (openId.isEmpty() || accessToken.isEmpty()) {
            callback.onFailure(-1, "openId and accessToken are required")
            return
        }
        uid = openId.toLongOrNull() ?: openId.hashCode().toLong().and(0x7fffffffL)
        webToken = accessToken
        callback.onSuccess()
    }

    @JvmStatic
    fun authorizedLogin(callback: AuthCallback) {
        if (uid == 0L) {
            callback.onFailure(-2, "not logged in to YY")
        } else {
            callback.onSuccess()
        }
    }

    @JvmStatic
    fun logout() {
        uid = 0
        webToken = ""
    }

    @JvmStatic
    fun getUid(): Long = uid

    @JvmStatic
    fun getWebToken(): String = webToken
}
