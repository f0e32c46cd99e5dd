/*
 * Turns an OkHttp response into either a typed result or an error code with a message. onResponse
 * reads the body and takes the data class from the type argument that the concrete subclass
 * declares. Gson then parses the JSON into BaseResponse2<T>, or into ListResponse<T> when isList
 * is set. An errorCode of 0 goes to onSuccess, or to onListSuccess for list callbacks. Server
 * error codes reach onError unchanged, while transport, HTTP and parse failures reach onError with
 * -1 and a localized message. Parse failures are also sent to CrashReporter.
 */
package com.renvozo.community.util

import app.network2.BaseResponse2
import app.network2.ListResponse
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import crash.CrashReporter
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import json.JsonUtils
import app.net.params.MelveBexLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * isList must be true only for ListHttpCallback, because the list branch casts this to that class.
 */
sealed class AbsHttpCallback<T>(private val isList: Boolean) : Callback {

    companion object {
        const val TAG = "HttpCallback"
    }

    abstract fun onSuccess(result: T)

    abstract fun onError(errorCode: Int, msg: String)

    final override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        val msg = BaseApplication.getApplication().getString(R.string.community_net_error)
        onError(-1, msg)
    }

    final override fun onResponse(call: Call, response: Response) {
        val responseBody = response.body()
        // A non-2xx status or a missing body is handled like a transport failure: code -1 and the
        // generic network error text.
        if (responseBody == null || !response.isSuccessful) {
            MelveBexLog.logWarning(TAG) { "#-1: 网络请求失败$responseBody" }
            // Closes the response because its body is never read on this path.
            response.close()
            val msg = BaseApplication.getApplication().getString(R.string.community_net_error)
            onError(-1, msg)
            return
        }
        // string() consumes the body, so the raw JSON is kept here for parsing and for the crash
        // report.
        val json = responseBody.string()

        // 通过子类声明的泛型参数确定数据类型
        val parameterizedType =
            this.javaClass.genericSuperclass as ParameterizedType

        // The concrete class must directly extend SingleHttpCallback<X> or ListHttpCallback<X>,
        // where X is a plain class such as User. A deeper subclass or an argument such as
        // List<User> makes a cast throw here, before the try block.
        val type = parameterizedType.actualTypeArguments[0] as Class<*>
        // Marks that onSuccess has started, so an exception thrown from inside it is not turned
        // into a second onError and a parse-failure report.
        var delivered = false
        try {
            if (isList) {
                val baseListResponse = JsonUtils.getGson().fromJson<ListResponse<T>>(
                    json, ParameterizedTypeImpl(
                        ListResponse::class.java, arrayOf<Type>(type)
                    )
                )
                // A null data page is delivered as an empty list with a null cursor.
                if (baseListResponse.errorCode == 0) {
                    val page = baseListResponse.data
                    (this as ListHttpCallback<T>).onListSuccess(page?.items ?: emptyList(), page?.nextCursor)
                } else {
                    MelveBexLog.logWarning(TAG) { "#${baseListResponse.errorCode}: ${baseListResponse.msg}" }
                    onError(baseListResponse.errorCode, baseListResponse.msg ?: "")
                }
            } else {
                val baseResponse = JsonUtils.getGson().fromJson<BaseResponse2<T>>(
                    json,
                    ParameterizedTypeImpl(BaseResponse2::class.java, arrayOf<Type>(type))
                )
                if (baseResponse.errorCode == 0) {
                    val data = baseResponse.data
                    // With errorCode 0 but null data this throws, and the catch below reports it
                    // as a parse failure with code -1.
                    val result = data!!
                    delivered = true
                    onSuccess(result)
                } else {
                    MelveBexLog.logWarning(TAG) { "#${baseResponse.errorCode}: ${baseResponse.msg}" }
                    onError(baseResponse.errorCode, baseResponse.msg ?: "")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (delivered) return
            val msg =
                BaseApplication.getApplication().getString(R.string.community_response_parse_fail)
            onError(-1, msg)

            // The URL and raw JSON go into the report, so a mismatch between the server data and
            // the bean can be traced.
            CrashReporter.report(
                GsonDeserializeException(
                    "url=${response.request().url()}, response=$json",
                    e
                )
            )
        }
    }
}
