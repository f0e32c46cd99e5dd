/*
 * Prepares signed requests: buildHeaders gives the token and A/B group headers, and
 * putCollectParams adds common parameters. addSignature signs the parameter values plus the header
 * values and writes the result back into the same parameter map, so entries added after it are not
 * signed.
 */
package com.renvozo.community.util

import android.net.Uri
import android.text.TextUtils
import app.abtest.AbTestManager
import app.async.SigConfig
import app.net.params.CommonParams
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.secret.SigEntity
import okhttp3.Headers

object RequestSigner {
    fun buildHeaders(): Map<String, String> {
        val headers = mutableMapOf<String, String>()

        // Null or empty values are left out rather than sent as blank headers.
        AccountLoginHelper.getSessionKey().takeIf { !TextUtils.isEmpty(it) }?.also {
            headers["Access-Token"] = it
        }
        AbTestManager.abTestGroup.takeIf { !TextUtils.isEmpty(it) }?.also {
            headers["ab_info"] = it
        }

        return headers
    }

    fun putCollectParams(params: MutableMap<String, String>) {
        val commonParams = CommonParams.getCommonParams()
        params.putAll(commonParams)
    }

    fun addSignature(url: String, params: MutableMap<String, String>, headers: Headers) {

        val signUrl = url.stripVersionPrefix()

        // Values are signed without their keys, in the map's iteration order followed by header
        // order.
        val requestBodyList = params.values.toMutableList()
        for (i in 0 until headers.size()) {
            requestBodyList.add(headers.value(i))
        }
        val oneTimeInfo = SigEntity.generatorSig(signUrl, requestBodyList.toTypedArray(), SigConfig.sigKey,
                            BaseApplication.getApplication())
        params["sig"] = oneTimeInfo.sig
        params["sigVersion"] = oneTimeInfo.sigVersion
        params["sigTime"] = oneTimeInfo.sigTime
    }


    private fun String.stripVersionPrefix(): String {
        val parsed = Uri.parse(this)
        var signUrl = parsed.path!!
        // Example: the path /v1/user/info is cut up to its second slash, giving user/info, while
        // /user/info loses only its leading slash.
        if (signUrl.contains("/v")) {
            signUrl = signUrl.substring(signUrl.indexOf("/", 2) + 1)
        } else if (signUrl.contains("/")) {
            signUrl = signUrl.substring(signUrl.indexOf("/") + 1)
        }
        return signUrl
    }
}
