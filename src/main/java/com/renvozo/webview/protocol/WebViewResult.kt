package com.renvozo.webview.protocol

import com.google.gson.annotations.SerializedName

/**
 * The envelope posted to the page through MTJs.postMessage. When no response is given, it
 * serializes as an empty JSON array.
 */
data class WebViewResult(
    @SerializedName("handler") var handleCode: String,
    @SerializedName("meta") val meta: Meta,
    @SerializedName("response") val response: Any = emptyList<Any>()
)
