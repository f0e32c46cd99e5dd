/*
 * Adapts OkHttp's Callback to two hooks: onSuccess receives the parsed data, and onError receives
 * a code and a message. onResponse reads the body, resolves T from the subclass's generic
 * supertype, and parses the JSON as ListApiResponse or ApiResponse of T, depending on
 * listResponse. Transport errors, unsuccessful or bodiless responses and parse failures all
 * surface as code -1 with a localized message. A nonzero errorCode in the JSON is passed through
 * together with the server's msg.
 */
package com.renvozo.community.album.util

import album.share.AlbumFacade
import com.renvozo.community.album.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import response.ApiResponse
import response.ListApiResponse
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

abstract class AbsHttpCallback<T>(private val listResponse: Boolean) : Callback {

    abstract fun onSuccess(data: T)

    abstract fun onError(code: Int, msg: String)

    final override fun onFailure(call: Call?, e: IOException) {
        e.printStackTrace()
        val msg = AlbumFacade.application
            .getString(R.string.private_album_net_error)
        onError(-1, msg)
    }

    final override fun onResponse(call: Call, response: Response) {
        val responseBody = response.body()
        if (responseBody == null || response.isSuccessful.not()) {
            AlbumLogger.logError(Tag) { "#-1: 网络请求失败" + responseBody.toString() }
            val msg = AlbumFacade.application
                .getString(R.string.private_album_net_error)
            onError(-1, msg)
            responseBody?.close()
            return
        }
        // string() consumes and closes the body, so only the failure path above closes it
        // explicitly.
        val responseString = responseBody.string()
        // T is taken from the type argument of the direct superclass. A subclass must therefore
        // extend AbsHttpCallback<SomeClass> directly, with a non-generic class. Otherwise these
        // casts throw before the try below.
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
        var delivered = false
        try {
            if (listResponse) {
                val listResponseBean: ListApiResponse<*> = GsonHolder2.gson.fromJson(
                    responseString,
                    ParameterizedTypeImpl(ListApiResponse::class.java, arrayOf<Type>(type))
                )
                if (listResponseBean.errorCode != 0) {
                    AlbumLogger.logError(Tag) { "#${listResponseBean.errorCode}: ${listResponseBean.msg}" }
                    onError(listResponseBean.errorCode, listResponseBean.msg ?: "")
                    return
                } else {
                    // A null data field throws here, and the catch reports it as a parse failure.
                    listResponseBean.data!!
                    val data = listResponseBean.data as T
                    // This is set just before onSuccess. An exception thrown by the subclass is
                    // then only printed below and never causes a second callback through onError.
                    delivered = true
                    onSuccess(data)
                }
            } else {
                val singleResponseBean: ApiResponse<*> = GsonHolder2.gson.fromJson(
                    responseString,
                    ParameterizedTypeImpl(ApiResponse::class.java, arrayOf<Type>(type))
                )
                if (singleResponseBean.errorCode != 0) {
                    AlbumLogger.logError(Tag) { "#${singleResponseBean.errorCode}: ${singleResponseBean.msg}" }
                    onError(singleResponseBean.errorCode, singleResponseBean.msg ?: "")
                    return
                } else {
                    // A null data field throws here as well and takes the same parse-failure path.
                    val data = singleResponseBean.data!! as T
                    delivered = true
                    onSuccess(data)
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            if (delivered) return
            val msg = AlbumFacade.application
                .getString(R.string.private_album_response_parse_fail)
            onError(-1, msg)
            AlbumFacade.reportError(
                GsonDeserializeException(
                    "url=${response.request().url()}, response=$responseString",
                    t
                )
            )
        }
    }

    companion object {
        private const val Tag = "HttpCallback"
    }
}
