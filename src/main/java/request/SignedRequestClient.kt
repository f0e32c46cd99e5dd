/*
 * Sends signed POST requests through the shared HttpClient. The three methods run the same steps
 * and differ only in the path constant they append. Caller params are merged over
 * AccountApi.commonParams(), the stored access token is attached when present, applySignature
 * receives the request, token and merged map, and then the request is queued with the given
 * handler.
 */
package request

import account.eventbus.AccountSdkFacade
import android.text.TextUtils
import com.renvozo.grace.http.HttpClient
import com.renvozo.grace.http.HttpRequest2
import app.net.download.StringResponseHandler
import api.AccountApi

class SignedRequestClient {
    fun postSigned(params: Map<String, String?>, responseHandler: StringResponseHandler?) {
        val request = HttpRequest2()
        // The URL is the value of AccountSdkFacade.getClientSecret() with the path constant
        // appended directly, with no separator added.
        request.url(AccountSdkFacade.getClientSecret() + AccountApi.SIGNED_PATH)
        var map = AccountApi.commonParams()
        // putAll lets a caller key replace a common parameter that has the same name.
        map.putAll(params)
        var token: String = AccountSdkFacade.getAccessToken()
        // A null or empty token sends no Access-Token header and is passed to applySignature as an
        // empty string.
        if (!TextUtils.isEmpty(token)) {
            request.addHeader("Access-Token", token)
        } else {
            token = ""
        }
        AccountApi.applySignature(request, false, token, map, false)
        HttpClient.getInstance().enqueue(request, responseHandler)
    }

    fun postSignedAlt(params: Map<String, String?>, responseHandler: StringResponseHandler?) {
        val request = HttpRequest2()
        request.url(AccountSdkFacade.getClientSecret() + AccountApi.SIGNED_ALT_PATH)
        var map = AccountApi.commonParams()
        map.putAll(params)
        var token = AccountSdkFacade.getAccessToken()
        if (!TextUtils.isEmpty(token)) {
            request.addHeader("Access-Token", token)
        } else {
            token = ""
        }
        AccountApi.applySignature(request, false, token, map, false)
        HttpClient.getInstance().enqueue(request, responseHandler)
    }

    fun postSignedThird(params: Map<String, String?>, responseHandler: StringResponseHandler?) {
        val request = HttpRequest2()
        request.url(AccountSdkFacade.getClientSecret() + AccountApi.SIGNED_THIRD_PATH)
        var map = AccountApi.commonParams()
        map.putAll(params)
        var token = AccountSdkFacade.getAccessToken()
        if (!TextUtils.isEmpty(token)) {
            request.addHeader("Access-Token", token)
        } else {
            token = ""
        }
        AccountApi.applySignature(request, false, token, map, false)
        HttpClient.getInstance().enqueue(request, responseHandler)
    }
}
