/*
 * Mutable Serializable holder for a video's paths, dimensions, durations, bitrates, frame rate,
 * rotation and output size, all filled in by callers. Each read of videoBeanInfoDate builds a
 * fresh JSONObject from the current fields, and toString returns that JSON text. isOpen is never
 * written to the JSON.
 */
package com.renvozo.video.util

import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

class VideoBean : Serializable {
    /** 自己的编号 */
    var videoBeanId: String? = null
    /** 视频 */
    var avVideo: String? = null
    /** 音频 */
    var avAudio: String? = null
    /** 视频文件路径 */
    var videoPatrh: String? = null
    /*
	     * 以下为视频信息
	     */

    /** 宽 */
    var width: Int = 0
    /** 高 */
    var height: Int = 0
    /** SDK计算出的宽 */
    var showWidth: Int = 0
    /** SDK计算出的高 */
    var showHeight: Int = 0
    /** 视频时长 秒 */
    var videoDuration: Double = 0.toDouble()
    /** 视频流时长 */
    var videoStreamDuration: Long = 0
    /** 视频码率 */
    var videoBitrate: Long = 0
    /** 音频流时长 */
    var audioStreamDuration: Long = 0
    /** 帧率 */
    var frameRate: Float = 0.toFloat()
    /** 角度： 即顺时针旋转角度 */
    var rotation: Int = 0
    /** 音频码率 */
    var audioBitrate: Long = 0
    /** 输出宽 */
    var outputWidth: Int = 0
    /** 输出高 */
    var outputHeight: Int = 0
    var isOpen: Boolean = false


    /**
     * JSON keys do not always match field names ("Path", "AV_VIDEO"). With org.json, putting a
     * null value removes the key, so null string fields produce no entry at all.
     */
    val videoBeanInfoDate: JSONObject get() {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("VideoBeanId", videoBeanId)
            jsonObject.put("Path", videoPatrh)
            jsonObject.put("AV_VIDEO", avVideo)
            jsonObject.put("AV_AUDIO", avAudio)
            jsonObject.put("width", width)
            jsonObject.put("height", height)
            jsonObject.put("showWidth", showWidth)
            jsonObject.put("showHeight", showHeight)
            // Android's JSONObject rejects NaN and infinite doubles, so a NaN videoDuration throws
            // here. The remaining puts are then skipped and a partial object is returned after the
            // stack trace is printed.
            jsonObject.put("videoDuration", videoDuration)
            jsonObject.put("videoStreamDuration", videoStreamDuration)
            jsonObject.put("videoBitrate", videoBitrate)
            jsonObject.put("frameRate", frameRate)
            jsonObject.put("rotation", rotation)
            jsonObject.put("audioBitrate", audioBitrate)
            jsonObject.put("audioStreamDuration", audioStreamDuration)
            jsonObject.put("outputWidth", outputWidth)
            jsonObject.put("outputHeight", outputHeight)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jsonObject
    }


    override fun toString(): String {
        return videoBeanInfoDate.toString()
    }
}
