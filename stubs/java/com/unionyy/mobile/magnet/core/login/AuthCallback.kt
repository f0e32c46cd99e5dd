/*
 * Stand-in for the YY login SDK (Magnet), which no registry serves: the result of a YY login.
 */
package com.unionyy.mobile.magnet.core.login

interface AuthCallback {
    fun onFailure(errorCode: Int, errorMessage: String?)

    fun onSuccess()
}
