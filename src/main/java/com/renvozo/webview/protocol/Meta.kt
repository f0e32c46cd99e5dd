package com.renvozo.webview.protocol

import com.google.gson.annotations.SerializedName

/**
 * 数据元信息
 */
data class Meta(
    @SerializedName("code")
    val code: Int = 0,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("params")
    val params: Any? = null,
    @SerializedName("appVersion")
    val appVersion: String = SystemInfoProtocol.appVersionName,
    @SerializedName("webviewVersion")
    val webviewVersion: String = "4.8.0-beta-5",
    @SerializedName("data")
    val data: Any? = null,
)
