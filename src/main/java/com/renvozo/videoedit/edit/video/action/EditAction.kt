/*
 * Records one undoable video edit step: the constructor fields are read-only, and most kinds of
 * step keep both the before value and the after value of what they change. The one constructor has
 * a field for everything any kind of step might need. Each companion factory builds one kind of
 * step, sets only the fields that kind uses, and fills the rest with neutral values: speed 1,
 * volumes 0, rotation 0, times 0 and no video data. The type string is the only field that says
 * which kind an instance is, so a reader should check it before trusting any other field. Equality
 * follows the data-class rule over the constructor fields only, and times, speeds and rotations
 * are kept exactly as passed, with no range check. isCutAtCurvePoint, declared in the body, is the
 * only mutable state.
 */
package com.renvozo.videoedit.edit.video.action

import androidx.annotation.FloatRange
import com.renvozo.videoedit.edit.bean.CurveSpeedItem
import com.renvozo.videoedit.edit.bean.VideoData
import java.io.Serializable

/**
 * 编辑中操作事件回退栈
 *
 * @param type 操作类型
 * @param videoIndex 操作的视频轨道序号 大于等于0有效
 * @param newVideoData 操作后的视频轨
 * @param previousVideoData 前一个视频轨
 * @param newSpeed 操作后的速度
 * @param previousSpeed 操作前的速度
 * @param newVolume 声音大小
 * @param previousVolume 上一个声音大小
 * @param newMusicVolume 音乐音量
 * @param previousMusicVolume 上一个音乐音量 0f-1f
 * @param newRotate 操作后的旋转
 * @param previousRotate 操作前的旋转
 * @param cutAtClipMs 视频裁切点
 * @param newStartAtMs 操作后的开始时间
 * @param newEndAtMs 操作后的结束时间
 * @param previousStartAtMs 上一次开始时间
 * @param previousEndAtMs 上一次结束时间
 * @param newSpeedCurveMode 操作后的速度(曲线变速模式)
 * @param preSpeedCurveMode 操作前的速度(曲线变速模式)
 * @param preCurveSpeed 上一次的曲线变速数据
 * @param newCurveSpeed 操作后的曲线变速数据
 */
data class EditAction(
        val type: String,
        val execute: Boolean,
        val videoIndex: Int = 0,
        val newVideoData: VideoData?,
        val previousVideoData: VideoData?,
        val newSpeed: Float,
        val previousSpeed: Float,
        @param:FloatRange(from = 0.0, to = 1.0) val newVolume: Float,
        @param:FloatRange(from = 0.0, to = 1.0) val previousVolume: Float,
        @param:FloatRange(from = 0.0, to = 1.0) val newMusicVolume: Float,
        @param:FloatRange(from = 0.0, to = 1.0) val previousMusicVolume: Float,
        val newRotate: Int,
        val previousRotate: Int,
        val mirror: Boolean,
        val cutAtClipMs: Long,
        val newStartAtMs: Long,
        val newEndAtMs: Long,
        val previousStartAtMs: Long,
        val previousEndAtMs: Long,
        val volumeOn: Boolean = true,
        val newSpeedCurveMode: Boolean = false,
        val preSpeedCurveMode: Boolean = false,
        val newCurveSpeed: List<CurveSpeedItem>? = null,
        val preCurveSpeed: List<CurveSpeedItem>? = null,
) : Serializable {

    /**
     * This property is declared in the class body, not the constructor. So it is left out of
     * equals, hashCode, toString and the component functions, and copy() returns an instance with
     * it reset to false. No factory sets it, so a caller must assign it after creating the step.
     * It is an ordinary backing field, so Java serialization still writes and restores it with the
     * rest of the object.
     */
    var isCutAtCurvePoint: Boolean = false //是否存在曲线编辑裁剪点

    /**
     * Every factory passes videoIndex explicitly, so the constructor default of 0 is never used
     * here. The project-wide steps createVolume, createVolumeOn and createEditCanvas pass -1,
     * which the class doc treats as no valid track. Mirror, Copy, Delete, VolumeOn, Rotate and Cut
     * set execute to true, while Crop, Speed, Volume, EditCanvas and Flashbacks set it to false.
     * Only createSpeed fills the curve fields. For example, createVolumeOn(0.6f, false) gives type
     * "VolumeOn", execute true, previousVolume 0.6, newVolume 0 and volumeOn false. FloatRange is
     * only a lint hint, and nothing here clamps a volume.
     */
    companion object {

        /**
         * This is a public compile-time constant equal to the class's simple name. Nothing in this
         * file reads it, and Kotlin callers get the value inlined at their use site.
         */
        const val TAG = "EditAction"
        /**
         * A private const in the companion is compiled to a static field on EditAction itself,
         * which is where Java serialization looks for the version id. Because the id is fixed, the
         * runtime does not derive one from the class shape, so adding or removing fields does not
         * by itself reject streams written earlier. Writing an instance also needs any non-null
         * VideoData, curve list and CurveSpeedItem to be serializable, or ObjectOutputStream
         * throws NotSerializableException.
         */
        private const val serialVersionUID = 1L

        /**
         * 单独的镜像操作步骤
         *
         * @param mirror true 开启镜像 false 关闭镜像
         */
        fun createMirror(videoIndex: Int, mirror: Boolean): EditAction =
                EditAction("VideoEditEditMirror", true, videoIndex = videoIndex,
                        newVideoData = null, previousVideoData = null,
                        newSpeed = 1f, previousSpeed = 1f, newVolume = 0f,
                        previousVolume = 0f, newMusicVolume = 0f, previousMusicVolume = 0f,
                        newRotate = 0, previousRotate = 0, mirror = mirror,
                        cutAtClipMs = 0L,
                        newStartAtMs = 0L, newEndAtMs = 0L, previousStartAtMs = 0L,
                        previousEndAtMs = 0L)

        /**
         * 创建拷贝步骤
         */
        fun createCopy(videoIndex: Int): EditAction =
                EditAction("Copy", true, videoIndex = videoIndex,
                        newVideoData = null, previousVideoData = null,
                        newSpeed = 1f, previousSpeed = 1f, newVolume = 0f,
                        previousVolume = 0f, newMusicVolume = 0f, previousMusicVolume = 0f,
                        newRotate = 0, previousRotate = 0, mirror = false,
                        cutAtClipMs = 0L,
                        newStartAtMs = 0L, newEndAtMs = 0L, previousStartAtMs = 0L,
                        previousEndAtMs = 0L)

        /**
         * 创建删除步骤
         */
        fun createDelete(videoIndex: Int, newVideoData: VideoData, previousVideoData: VideoData): EditAction =
                EditAction("Delete", true, videoIndex = videoIndex,
                        newVideoData = newVideoData, previousVideoData = previousVideoData,
                        newSpeed = 1f, previousSpeed = 1f, newVolume = 0f,
                        previousVolume = 0f, newMusicVolume = 0f, previousMusicVolume = 0f,
                        newRotate = 0, previousRotate = 0, mirror = false,
                        cutAtClipMs = 0L,
                        newStartAtMs = 0L, newEndAtMs = 0L, previousStartAtMs = 0L,
                        previousEndAtMs = 0L)

        /**
         * 创建裁剪步骤
         */
        fun createCrop(videoIndex: Int, newStartAtMs: Long, newEndAtMs: Long, previousStartAtMs: Long, previousEndAtMs: Long): EditAction =
                EditAction("Crop", false, videoIndex = videoIndex,
                        newVideoData = null, previousVideoData = null,
                        newSpeed = 1f, previousSpeed = 1f, newVolume = 0f,
                        previousVolume = 0f, newMusicVolume = 0f, previousMusicVolume = 0f,
                        newRotate = 0, previousRotate = 0, mirror = false,
                        cutAtClipMs = 0L,
                        newStartAtMs = newStartAtMs, newEndAtMs = newEndAtMs,
                        previousStartAtMs = previousStartAtMs, previousEndAtMs = previousEndAtMs)

        /**
         * 创建速度变更步骤
         */
        fun createSpeed(videoIndex: Int, newSpeed: Float, previousSpeed: Float,
                        newSpeedCurveMode: Boolean, preCurveSpeedMode: Boolean,
                        newCurveSpeed: List<CurveSpeedItem>?,
                        perCurveSpeed: List<CurveSpeedItem>?): EditAction =
                EditAction("VideoEditEditSpeed", false, videoIndex = videoIndex,
                        newVideoData = null, previousVideoData = null,
                        newSpeed = newSpeed, previousSpeed = previousSpeed,
                        newVolume = 0f, previousVolume = 0f,
                        previousMusicVolume = 0f, newMusicVolume = 0f,
                        newRotate = 0, previousRotate = 0, mirror = false,
                        cutAtClipMs = 0L,
                        newStartAtMs = 0L, newEndAtMs = 0L,
                        previousStartAtMs = 0L,
                        previousEndAtMs = 0L, volumeOn = true,
                        newSpeedCurveMode = newSpeedCurveMode,
                        preSpeedCurveMode = preCurveSpeedMode,
                        newCurveSpeed = newCurveSpeed,
                        preCurveSpeed = perCurveSpeed)

        /**
         * 创建音量(原生音量比例)操作步骤
         */
        fun createVolume(@FloatRange(from = 0.0, to = 1.0) newVolume: Float,
                         @FloatRange(from = 0.0, to = 1.0) previousVolume: Float,
                         @FloatRange(from = 0.0, to = 1.0) newMusicVolume: Float,
                         @FloatRange(from = 0.0, to = 1.0) previousMusicVolume: Float,
                         volumeOn: Boolean): EditAction =
                EditAction("VideoEditEditVolume", false, videoIndex = -1,
                        newVideoData = null, previousVideoData = null,
                        newSpeed = 1f, previousSpeed = 1f, newVolume = newVolume,
                        previousVolume = previousVolume,
                        newMusicVolume = newMusicVolume,
                        previousMusicVolume = previousMusicVolume,
                        newRotate = 0, previousRotate = 0, mirror = false,
                        cutAtClipMs = 0L,
                        newStartAtMs = 0L, newEndAtMs = 0L,
                        previousStartAtMs = 0L,
                        previousEndAtMs = 0L,
                        volumeOn = volumeOn)

        /**
         * 创建编辑画布操作步骤
         */
        fun createEditCanvas(newVideoData: VideoData, previousVideoData: VideoData): EditAction =
                EditAction("VideoEditEditCanvas", false, videoIndex = -1,
                        newVideoData = newVideoData, previousVideoData = previousVideoData,
                        newSpeed = 1f, previousSpeed = 1f, newVolume = 0f,
                        previousVolume = 0f, newMusicVolume = 0f, previousMusicVolume = 0f,
                        newRotate = 0, previousRotate = 0, mirror = false,
                        cutAtClipMs = 0L,
                        newStartAtMs = 0L, newEndAtMs = 0L,
                        previousStartAtMs = 0L,
                        previousEndAtMs = 0L)

        /**
         * 创建声音开关操作步骤
         */
        fun createVolumeOn(@FloatRange(from = 0.0, to = 1.0) previousVolume: Float, volumeOn: Boolean): EditAction =
                EditAction("VolumeOn", true, videoIndex = -1,
                        newVideoData = null, previousVideoData = null,
                        newSpeed = 1f, previousSpeed = 1f, newVolume = 0f,
                        previousVolume = previousVolume,
                        newMusicVolume = 0f,
                        previousMusicVolume = 0f,
                        newRotate = 0, previousRotate = 0, mirror = false,
                        cutAtClipMs = 0L,
                        newStartAtMs = 0L, newEndAtMs = 0L,
                        previousStartAtMs = 0L,
                        previousEndAtMs = 0L,
                        volumeOn = volumeOn)

        /**
         * 创建Flashbacks操作步骤
         */
        fun createFlashbacks(videoIndex: Int, newVideoData: VideoData, previousVideoData: VideoData): EditAction =
                EditAction("Flashbacks", false, videoIndex = videoIndex,
                        newVideoData = newVideoData, previousVideoData = previousVideoData,
                        newSpeed = 1f, previousSpeed = 1f, newVolume = 0f,
                        previousVolume = 0f, newMusicVolume = 0f, previousMusicVolume = 0f,
                        newRotate = 0, previousRotate = 0, mirror = false,
                        cutAtClipMs = 0L,
                        newStartAtMs = 0L, newEndAtMs = 0L, previousStartAtMs = 0L,
                        previousEndAtMs = 0L)

        /**
         * 创建旋转操作步骤
         *
         * @param newRotate 操作后的旋转
         * @param previousRotate 操作前的旋转
         * @param videoIndex 操作的视频轨道序号 大于等于0有效
         */
        fun createRotate(videoIndex: Int, newRotate: Int, previousRotate: Int): EditAction =
                EditAction("VideoEditEditRotate", true, videoIndex = videoIndex,
                        newVideoData = null, previousVideoData = null,
                        newSpeed = 1f, previousSpeed = 1f, newVolume = 0f,
                        previousVolume = 0f, newMusicVolume = 0f, previousMusicVolume = 0f,
                        newRotate = newRotate, previousRotate = previousRotate, mirror = false,
                        cutAtClipMs = 0L,
                        newStartAtMs = 0L, newEndAtMs = 0L, previousStartAtMs = 0L,
                        previousEndAtMs = 0L)

        /**
         * 创建裁剪点步骤
         *
         * @param cutAtClipMs 具体裁剪点
         * @param videoIndex 操作的视频轨道序号 大于等于0有效
         */
        fun createCut(videoIndex: Int, cutAtClipMs: Long): EditAction =
                EditAction("Cut", true, videoIndex = videoIndex,
                        newVideoData = null, previousVideoData = null,
                        newSpeed = 1f, previousSpeed = 1f, newVolume = 0f,
                        previousVolume = 0f, newMusicVolume = 0f, previousMusicVolume = 0f,
                        newRotate = 0, previousRotate = 0, mirror = false,
                        cutAtClipMs = cutAtClipMs,
                        newStartAtMs = 0L, newEndAtMs = 0L, previousStartAtMs = 0L,
                        previousEndAtMs = 0L)


    }

}
