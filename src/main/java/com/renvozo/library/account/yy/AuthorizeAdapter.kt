package com.renvozo.library.account.yy

import com.unionyy.mobile.magnet.core.login.AuthCallback
import com.unionyy.mobile.magnet.southpole.Magnet

/**
 * Turns the YY SDK's authorization result into the listener's events: success gives onAuthorize
 * with the web token as session, failure onAuthorizeError and onFail.
 */
class AuthorizeAdapter(private val listener: DetailLayoutListener?) : AuthCallback {

    override fun onFailure(errorCode: Int, errorMessage: String?) {
        listener?.onAuthorizeError(errorCode)
        listener?.onFail()
    }

    override fun onSuccess() {
        listener?.onAuthorize(Magnet.getWebToken(), Magnet.getUid().toString(), null)
    }
}
