/*
 * String helpers for URLs: removing the query, removing everything up to the first slash, and
 * taking the real address out of a proxy URL's url parameter.
 */
package com.danikula.videocache.lib3

import android.net.Uri
import android.text.TextUtils

import apm.util.CommonUtil

object UrlUtils {

    //取去掉参数后Url的第一个/之后的部分
    @JvmStatic
    fun stripFirstSegment(url: String): String {
        // Example: "a/b/c?x=1" becomes "a/b/c", then "b/c". An input with no slash comes back with
        // only its query removed.
        var result = stripQuery(url)
        if (result.indexOf("/") > -1) {
            result = result.substring(result.indexOf("/") + 1)
        }
        return result
    }

    @JvmStatic
    fun stripQuery(url: String): String {
        return if(TextUtils.isEmpty(url)) "" else url.replace(Regex("\\?.*"), "")
    }

    /**
     * 从url中获取参数url里面的值
     */
    @JvmStatic
    fun unwrapProxyUrl(url: String): String {
        val parse = Uri.parse(url)
        val realUrl = parse.getQueryParameter("url")
        if (!TextUtils.isEmpty(realUrl)) {
            return realUrl!!
        }
        return url
    }

    @JvmStatic
    fun unwrapAndStrip(proxyUrl:String): String {
        val realUrl = unwrapProxyUrl(proxyUrl)
        val urlWithoutParams = CommonUtil.getUrlWithoutParams(realUrl)
        return urlWithoutParams
    }
}
