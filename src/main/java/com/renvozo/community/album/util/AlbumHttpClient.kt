/*
 * Sends album API requests asynchronously through one shared OkHttp client. Both get and post
 * first call buildRequestParts, which drops null-valued params and has RequestSigner add its own
 * params, headers and signature. get then writes the finished map into the URL's query string,
 * while post sends it as a url-encoded form body. The base URL is the channel from AlbumFacade
 * when that is non-empty, else a built-in default, and path is appended to it directly. noCache
 * forces the request past any HTTP cache.
 */
package com.renvozo.community.album.util

import android.annotation.SuppressLint
import okhttp3.CacheControl
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import album.share.AlbumFacade
import com.renvozo.community.util.RequestSigner

/**
 * 相册模块的 GET/POST 网络请求
 */
@SuppressLint("HardwareIds")
object AlbumHttpClient {

    /**
     * Every request from both methods passes through the ServerRedirect interceptor.
     */
    private val client = OkHttpClient.Builder().addInterceptor(appserver.ServerRedirect.interceptor()).build()

    fun <T> get(path: String, params: Map<String, String?>?, callback: AbsHttpCallback<T>, noCache: Boolean = false) {
        val (commonParams, authHeader) = buildRequestParts(params, path)

        // If baseUrl + path does not parse, url is null.
        val url = HttpUrl.parse(baseUrl + path)?.run {
            val builder = newBuilder()
            commonParams.forEach { (key, value) ->
                builder.addQueryParameter(key, value)
            }
            builder.build()
        }

        // With a null url nothing is sent and the callback is never invoked.
        url?.let {
            val requestBuilder = Request.Builder().get()
                .headers(authHeader)
                .url(it)

            // FORCE_NETWORK makes OkHttp skip its cache and fetch from the server.
            if (noCache) {
                requestBuilder.cacheControl(CacheControl.FORCE_NETWORK)
            }

            client.newCall(requestBuilder.build()).enqueue(callback)
        }
    }

    fun <T> post(path: String, params: Map<String, String?>?, callback: AbsHttpCallback<T>, noCache: Boolean = false) {
        val (commonParams, authHeader) = buildRequestParts(params, path)

        val formBody = FormBody.Builder().apply {
            commonParams.forEach { (key, value) ->
                add(key, value)
            }
        }.build()

        val requestBuilder = Request.Builder().post(formBody)
            .headers(authHeader)
            .url(baseUrl + path)

        if (noCache) {
            requestBuilder.cacheControl(CacheControl.FORCE_NETWORK)
        }

        client.newCall(requestBuilder.build()).enqueue(callback)
    }

    // 抽取的公共方法，用于构建请求参数和认证头部
    private fun buildRequestParts(params: Map<String, String?>?, path: String): Pair<Map<String, String?>, Headers> {
        // Null values are skipped, so a param given as null is left out of the request entirely
        // instead of being sent empty.
        val commonParams = mutableMapOf<String, String>()
        params?.forEach { (key, value) -> if (value != null) commonParams[key] = value }

        RequestSigner.run {
            // putCollectParams gets the map first, then the headers are built. addSignature runs
            // last, so it is passed the completed map, the full URL and those headers.
            putCollectParams(commonParams)
            val authHeader = Headers.of(buildHeaders())
            addSignature(baseUrl + path, commonParams, authHeader)
            return commonParams to authHeader
        }
    }

    private val baseUrl: String
        get() {
            // A non-empty channel replaces the whole base URL, not just part of it.
            val channel = AlbumFacade.getChannel()
            return if (channel.isEmpty()) {
                "https://albumservice.example/api/"
            } else {
                channel
            }
        }
}
