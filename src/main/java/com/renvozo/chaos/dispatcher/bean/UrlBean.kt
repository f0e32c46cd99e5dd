/*
 * Describes one dispatch URL with a time-to-live in seconds. It is stamped with the parse time so
 * that isOutOfDate can tell when it expires.
 */
package com.renvozo.chaos.dispatcher.bean

import androidx.annotation.Keep
import androidx.annotation.Nullable
import java.io.Serializable
import java.net.URI
import util.ChaosLog
import org.json.JSONObject

/**
 *
 * @property url String?
 * @property ttl Int
 * @property url_prefix String?
 * @property updateTime String?
 */
@Keep
class UrlBean : Serializable {

    companion object {
        private const val FIELD_URL = "url"
        private const val FIELD_TTL = "ttl"
        private const val FIELD_URL_PREFIX = "url_prefix"

        fun parse(jsonObject: JSONObject): UrlBean? {
            // A missing, blank or whitespace-only url drops the entry, and so does one that
            // URI.create rejects.
            val url = jsonObject.optString(FIELD_URL)?.trim()?.takeIf { it.isNotEmpty() } ?: return null

            try {
                URI.create(url)
            } catch (throwable: Throwable) {
                ChaosLog.error("parse gslb result error:${throwable.message}")
                return null
            }

            val ttl = jsonObject.optInt(FIELD_TTL)

            val url_prefix = jsonObject.optString(FIELD_URL_PREFIX)

            // Stored as milliseconds since the epoch in string form, and isOutOfDate converts it
            // back.
            val updateTime = System.currentTimeMillis().toString()

            return UrlBean(url, ttl, url_prefix, updateTime)
        }
    }

    var url: String? = null

    var ttl: Int = 0

    var url_prefix: String? = null

    @Nullable
    var updateTime: String? = null

    constructor()

    constructor(url: String, ttl: Int, urlPrefix: String, updateTime: String) : this() {
        this.url = url
        this.ttl = ttl
        this.url_prefix = urlPrefix
        this.updateTime = updateTime
    }

    /**
     * ttl * 1000L is computed as a Long, so large ttl values do not overflow Int. Example: with
     * updateTime 1000 and ttl 60, the entry stays fresh until 61000 ms. A ttl of 0 expires as soon
     * as the clock passes updateTime, and a null updateTime counts from 0.
     */
    val isOutOfDate: Boolean
        get() = (updateTime?.toLong() ?: 0L) + ttl * 1000L < System.currentTimeMillis()

    override fun toString(): String {
        return "url = $url , ttl = $ttl  , updateTime = $updateTime" +
                " , outOfDate $isOutOfDate , url_prefix $url_prefix"
    }
}
