/*
 * Sends signed GET and POST requests to ApiUrls' base URL on one shared OkHttpClient and enqueues
 * them, so results arrive asynchronously through an AbsHttpCallback. Both methods pass the
 * caller's params through buildHeaders, which adds the collected params, builds the headers and
 * hands url, params and headers to RequestSigner.addSignature. GET then puts the params in the
 * query string and POST puts them in a form body. forceNetwork adds CacheControl.FORCE_NETWORK.
 */
package com.renvozo.community.util

import android.annotation.SuppressLint
import app.network.ApiUrls
import okhttp3.CacheControl
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

@SuppressLint("HardwareIds")
object HttpClient {

    /**
     * Built once with the ServerRedirect interceptor; every request from this object shares it.
     */
    private val client: OkHttpClient = OkHttpClient.Builder().addInterceptor(appserver.ServerRedirect.interceptor()).build()
    /**
     * Read once when the object is initialized, then joined to each path by plain string
     * concatenation.
     */
    private val baseUrl: String = ApiUrls.getApiUrl()

    fun <T> get(
            path: String,
            map: Map<String, String>?,
            callback: AbsHttpCallback<T>,
            forceNetwork: Boolean = false
    ) {
        val (params, headers) = buildHeaders(map, path)
        val httpUrlBuilder = HttpUrl.parse(baseUrl + path)?.newBuilder()
        for ((key, value) in params) {
            httpUrlBuilder?.addQueryParameter(key, value)
        }

        // HttpUrl.parse returns null for an unparsable URL; then no request is sent and the
        // callback is never invoked.
        if (httpUrlBuilder != null) {
            val builder = Request.Builder()
                    .get()
                    .headers(headers)
                    .url(httpUrlBuilder.build())
            client.newCall(
                    if (forceNetwork) builder.cacheControl(CacheControl.FORCE_NETWORK).build() else builder.build()
            ).enqueue(callback)
        }
    }

    fun <T> post(
            path: String,
            map: Map<String, String>?,
            callback: AbsHttpCallback<T>,
            forceNetwork: Boolean = false
    ) {
        val (bodyParams, headers) = buildHeaders(map, path)
        val formBuilder = FormBody.Builder()
        for (entry in bodyParams) {
            formBuilder.add(entry.key, entry.value)
        }
        val builder = Request.Builder()
                .post(formBuilder.build())
                .headers(headers)
                .url(baseUrl + path)
        client.newCall(
                if (forceNetwork) builder.cacheControl(CacheControl.FORCE_NETWORK).build() else builder.build()
        ).enqueue(callback)
    }

    private fun buildHeaders(
            map: Map<String, String>?,
            path: String
    ): Pair<MutableMap<String, String>, Headers> {
        // linkedMapOf keeps insertion order: the caller's entries come first, then whatever
        // putCollectParams adds.
        val params = linkedMapOf<String, String>()
        if (map != null) params.putAll(map)
        RequestSigner.putCollectParams(params)
        val headers = Headers.of(RequestSigner.buildHeaders())
        val url = baseUrl + path
        // Runs after putCollectParams, so the params it receives already include the collected
        // ones.
        RequestSigner.addSignature(url, params, headers)
        return Pair(params, headers)
    }
}
