/*
 * Reply envelope posted to the page as JSON; response defaults to an empty list.
 */
package com.renvozo.webview.protocol

import com.google.gson.annotations.SerializedName

data class WebViewResult<T>(
    @SerializedName("handler") var handleCode: String,
    @SerializedName("meta") val meta: Meta,
    @Suppress("UNCHECKED_CAST") @SerializedName("response") val response: T = emptyList<Any>() as T
)
