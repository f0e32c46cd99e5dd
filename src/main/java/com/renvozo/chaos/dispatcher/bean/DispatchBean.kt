/*
 * Holds a dispatch result: the source URL plus the candidate URLs and files parsed from a JSON
 * response. The string parse unwraps an outer object keyed by URL and hands the inner object to
 * the JSONObject parse. That parse builds UrlBean and FileBean arrays through their own parse
 * methods. Neither parse sets optimalFile.
 */
package com.renvozo.chaos.dispatcher.bean

import androidx.annotation.Keep
import java.io.Serializable
import util.ChaosLog
import org.json.JSONException
import org.json.JSONObject

/**
 * 调度返回结果
 * @property urls Array<UrlBean>?
 * @property files Array<FileBean>?
 * @property optimalFile FileBean?
 * @property sourceUrl String?
 */
@Keep
class DispatchBean : Serializable {

    companion object : Serializable {
        const val FIELD_URLS = "urls"
        const val FIELD_FILES = "files"

        /**
         * 解析
         *
         * @param json String
         * @param sourceUrl String
         * @return DispatchBean?
         */
        @JvmStatic
        fun parse(json: String, sourceUrl: String): DispatchBean? {
            // Malformed JSON throws JSONException, which is caught here and turned into null.
            return try {
                val jsonObject = JSONObject(json)
                val keys = jsonObject.keys()

                var tempUrl = sourceUrl

                // The first key the iterator yields replaces sourceUrl, so
                // {"a.com":{"urls":[...]}} parses the inner object under "a.com". With no keys,
                // sourceUrl is kept, optJSONObject finds nothing, and the result is null.
                if (keys.hasNext()) {
                    tempUrl = keys.next()
                }

                ChaosLog.debug("Parse Dispatch result. new source url is :$tempUrl ")

                parse(jsonObject.optJSONObject(tempUrl), tempUrl)
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * @param jsonObject JSONObject?
         * @param sourceUrl String
         * @return DispatchBean?
         */
        @JvmStatic
        fun parse(jsonObject: JSONObject?, sourceUrl: String): DispatchBean? {
            if (jsonObject == null) {
                return null
            }

            val urlsJsonArray = jsonObject.optJSONArray(FIELD_URLS)

            // A missing or empty urls array rejects the whole result. A non-empty array whose
            // entries are all skipped below still yields a bean with an empty urls array.
            if (urlsJsonArray == null || urlsJsonArray.length() == 0) {
                return null
            }

            val urlBeans = mutableListOf<UrlBean>()

            urlsJsonArray.apply {
                for (i in 0 until length()) {
                    val urlJsonObject = optJSONObject(i) ?: continue
                    UrlBean.parse(urlJsonObject)?.let {
                        urlBeans.add(it)
                    }
                }
            }

            val filesJsonArray = jsonObject.optJSONArray(FIELD_FILES)

            val fileBeans = mutableListOf<FileBean>()

            // The files array is optional. Without it the bean gets an empty array, and non-object
            // entries are skipped.
            if (filesJsonArray != null) {
                for (i in 0 until filesJsonArray.length()) {
                    val fileJsonObject = filesJsonArray.optJSONObject(i) ?: continue
                    fileBeans.add(FileBean.parse(fileJsonObject))
                }
            }

            return DispatchBean(sourceUrl,
                    urlBeans.toTypedArray(), fileBeans.toTypedArray())
        }
    }

    var sourceUrl: String? = null

    var urls: Array<UrlBean>? = null

    var files: Array<FileBean>? = null

    /**
     * Marked transient, so Java serialization drops this field and a deserialized bean has null
     * here.
     */
    @Transient
    var optimalFile: FileBean? = null

    constructor()

    constructor(sourceUrl: String, urls: Array<UrlBean>, files: Array<FileBean>) : this() {
        this.sourceUrl = sourceUrl
        this.urls = urls
        this.files = files
    }

    override fun toString(): String {
        // The URL list is written first with no label, followed by files and optimalFile.
        var result = "["
        urls?.apply {
            for (i in 0 until size) {
                result += "{" + this[i].toString() + "}"
                if (i < size - 1) {
                    result += ","
                }
            }
        }
        result += "] , files=["
        files?.apply {
            for (i in 0 until size) {
                result += "{" + this[i].toString() + "}"
                if (i < size - 1) {
                    result += ","
                }
            }
        }
        result += "] , optimalFile=$optimalFile"
        return result
    }
}
