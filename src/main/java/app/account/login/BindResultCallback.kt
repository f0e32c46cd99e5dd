/*
 * Reports a bind outcome: a registered-account result with its parameters, or error text.
 */
package app.account.login

import com.renvozo.library.account.bean.AccountSdkIsRegisteredBean

interface BindResultCallback {
    fun onRegistered(params: Map<String, String>, bean: AccountSdkIsRegisteredBean?)

    fun onBindError(result: String?)
}
