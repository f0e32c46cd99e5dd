/*
 * Describes one file entry of a dispatch result. parse reads it from JSON and encode writes it
 * back using the same four keys.
 */
package com.renvozo.chaos.dispatcher.bean

import androidx.annotation.Keep
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

/**
 *
 * @property filename String?
 * @property codec String?
 * @property resolution Int
 * @property bitrate Int
 */
@Keep
class FileBean : Serializable {

    companion object {
        private const val FIELD_FILENAME = "filename"
        private const val FIELD_CODEC = "codec"
        private const val FIELD_BITRATE = "bitrate"
        private const val FIELD_RESOLUTION = "resolution"

        /**
         * Missing keys are not errors: optString gives an empty string and optInt gives 0, so
         * every entry object produces a bean.
         */
        fun parse(jsonObject: JSONObject): FileBean {
            val filename = jsonObject.optString(FIELD_FILENAME)
            val codec = jsonObject.optString(FIELD_CODEC)
            val resolution = jsonObject.optInt(FIELD_RESOLUTION)
            val bitrate = jsonObject.optInt(FIELD_BITRATE)
            return FileBean(filename, codec, resolution, bitrate)
        }
    }

    var filename: String? = null

    var codec: String? = null

    var resolution: Int = 0

    var bitrate: Int = 0

    constructor()

    constructor(filename: String, codec: String, resolution: Int, bitrate: Int) : this() {
        this.filename = filename
        this.codec = codec
        this.resolution = resolution
        this.bitrate = bitrate
    }

    /**
     * Mirrors parse, so parse(encode()) restores the same values when filename and codec are
     * non-null. A JSONException is printed and the partly filled object is returned.
     */
    fun encode(): JSONObject {
        val result = JSONObject()
        try {
            result.put("filename", filename)
            result.put("codec", codec)
            result.put("resolution", resolution)
            result.put("bitrate", bitrate)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return result
    }

    override fun toString(): String {
        return "{filename = $filename, codec = $codec, resolution = $resolution, bitrate = $bitrate}"
    }
}
