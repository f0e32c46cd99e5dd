/*
 * Models one clip in a video edit timeline: the source file facts (path, kind, original size and
 * duration), the trimmed range and the per-clip edits, with durations and aspect ratios derived
 * from them. The companion builds clips from album ImageInfo entries and fills in missing sizes,
 * and fillClipInfo probes video properties that were never set. Durations chain together: the trim
 * range gives durationMsWithClip, speed or the curve turns it into the cached durationMsWithSpeed,
 * and durationMs subtracts the end transition's eaten time. The cache is not refreshed by the
 * setters, so updateDurationMsWithSpeed must be called after changing speed, curve mode, curve or
 * trim range.
 */
package com.renvozo.videoedit.edit.bean

import com.renvozo.album2.provider.ImageInfo
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder
import com.renvozo.media.tools.editor.MVEditorTool
import app.bitmap.BitmapUtil
import ui.BitmapUtils
import videoedit.core.GifFileUtils
import video.effects.VideoTrackHelper

import java.io.Serializable
import java.util.UUID

data class VideoClip(
    /**
     * ID
     */
    var id: String,
    /**
     * 片段来源文件路径
     */
    var originalFilePath: String,
    /**
     * 素材类型
     */
    val isVideoFile: Boolean,
    /**
     * 由相机拍摄的视频文件
     */
    var isCameraClip: Boolean,
    /**
     * 是否是GIF
     */
    var isGif: Boolean,
    /**
     * 片段的时长(单位ms)
     */
    var originalDurationMs: Long = 0L,
    /**
     * 原始视频分辨率宽
     */
    var originalWidth: Int = 0,
    /**
     * 原始视频分辨率高
     */
    var originalHeight: Int = 0,
    /**
     * 使用的视频片段的开始位置
     */
    var startAtMs: Long = 0,
    /**
     * 使用的视频片段的结束位置
     */
    var endAtMs: Long = 0L,

    /**
     * 背景
     */
    var bgColor: RGB = getDefaultBgColor(),
    /**
     * 旋转角度
     */
    var rotate: Int = 0,
    /**
     * 镜像
     */
    var mirror: Boolean = false,
    /**
     * 缩放系数
     */
    var scaleRatio: Float = DEFAULT_SCALE_RATIO,
    /**
     * 是否为长边适配模式 true:长边适配(可能会出现黑边) false:短边适配(可能会出现裁剪视频画面)
     */
    var adaptModeLong: Boolean = true,
    /**
     * x轴位置
     */
    var centerXOffset: Float = 0f,
    /**
     * y轴位置
     */
    var centerYOffset: Float = 0f,
    /**
     * 当前速度
     */
    var speed: Float = DEFAULT_SPEED,
    /**
     * 曲线速度
     */
    var curveSpeed: List<CurveSpeedItem>? = null,
    /**
     * 是否启用曲线速度
     */
    var speedCurveMode: Boolean = false,
    /**
     * 滤镜
     */
    var filter: VideoFilter? = null,
    /**
     * 转场设置,包括转场样式，转场时长
     */
    var endTransition: VideoTransition? = null,
    /**
     * 倒放
     */
    var videoFlashbacksItem: VideoFlashbacksItem? = null
) : Serializable {

    /**
     * Gives the clip a random UUID and isGif false, and uses the whole source, 0 to
     * originalDurationMs.
     */
    constructor(
            originalFilePath: String,
            isVideoFile: Boolean,
            isCameraClip: Boolean,
            originalDurationMs: Long,
            originalWidth: Int,
            originalHeight: Int
    ) : this(
            UUID.randomUUID().toString(),
            originalFilePath,
            isVideoFile,
            isCameraClip,
            false,
            originalDurationMs,
            originalWidth,
            originalHeight,
            0L,
            originalDurationMs
    )

    companion object VideoClipFactory {

        private const val serialVersionUID = 1L

        /**
         * 默认速度
         */
        const val DEFAULT_SPEED = 1f

        /**
         * 默认缩放系数
         */
        const val DEFAULT_SCALE_RATIO = 0f

        // A still picture gets a 10000 ms source length but only 3000 ms used by default, so its
        // range can later be stretched up to 10 s.
        const val PHOTO_DURATION_MAX_MS = 10000L
        const val PHOTO_DURATION_MS = 3000L

        private val DEFAULT_BG_COLOR = RGB.defaultColor()
        // isChangeSpeed compares curveSpeed with this list through equals, so an untouched default
        // curve does not count as a speed change.
        val DEFAULT_CURVE_SPEED = createDefaultCurveSpeed()

        fun getDefaultBgColor(): RGB {
            return DEFAULT_BG_COLOR
        }

        fun createClips(imageInfoList: List<ImageInfo>): ArrayList<VideoClip> {
            val list = ArrayList<VideoClip>()
            imageInfoList.forEach { list.add(createClip(it)) }
            return list
        }

        //创建片段
        fun createClip(imageInfo: ImageInfo): VideoClip {
            // Video items keep the sizes and duration from ImageInfo; GIFs and pictures are
            // measured first, and the passed ImageInfo is changed in place.
            return when {
                imageInfo.isVideo() -> {
                    VideoClip(
                            imageInfo.imagePath,
                            true,
                            imageInfo.isCameraVideoClip,
                            imageInfo.duration,
                            imageInfo.width,
                            imageInfo.height
                    )
                }
                else -> {
                    when {
                        imageInfo.isGif() -> {
                            // Width times height is 0 when either side is missing, so a GIF is
                            // measured only then, while other pictures are always re-read with
                            // EXIF taken into account.
                            if (imageInfo.width * imageInfo.height == 0) {
                                val gifSize = BitmapUtils.getImageSize(imageInfo.imagePath)
                                imageInfo.width = gifSize[0]
                                imageInfo.height = gifSize[1]
                            }
                        }
                        else -> {
                            val imgSize = BitmapUtil.getImageSizeWithExif(imageInfo.imagePath)
                            imageInfo.width = imgSize[0]
                            imageInfo.height = imgSize[1]
                        }
                    }

                    VideoClip(
                            UUID.randomUUID().toString(),
                            imageInfo.imagePath,
                            false,
                            false,
                            imageInfo.isGif(),
                            if (imageInfo.isGif()) imageInfo.duration else PHOTO_DURATION_MAX_MS,
                            imageInfo.width,
                            imageInfo.height,
                            startAtMs = 0,
                            endAtMs = if (imageInfo.isGif()) imageInfo.duration else PHOTO_DURATION_MS
                    )
                }
            }
        }

        // Five evenly spaced points all at speed 1, a flat curve; each call builds a new list.
        fun createDefaultCurveSpeed(): List<CurveSpeedItem> {
            return listOf(
                    CurveSpeedItem(0f, 1f),
                    CurveSpeedItem(0.25f, 1f),
                    CurveSpeedItem(0.5f, 1f),
                    CurveSpeedItem(0.75f, 1f),
                    CurveSpeedItem(1f, 1f)
            )
        }

        fun fillClipInfo(videoClip: VideoClip) {
            // Only a video with a missing side is probed; every other clip, including a video
            // whose size is already known, just has isGif re-detected from the file.
            if (videoClip.isVideoFile && (videoClip.originalWidth == 0 || videoClip.originalHeight == 0)) {
                // 视频
                MVEditorTool.extractVideoPropertyInfo(
                        BaseApplication.getApplication(),
                        videoClip.originalFilePath
                )?.let {
                    videoClip.originalWidth = it.showWidth
                    videoClip.originalHeight = it.showHeight
                    // The probe reports seconds, so 2.5 becomes 2500 ms; a null result leaves the
                    // clip unchanged.
                    videoClip.originalDurationMs = (it.duration * 1000).toLong()
                }
            } else {
                videoClip.isGif = GifFileUtils.isGifFile(videoClip.originalFilePath)
            }
        }
    }

    /**
     * 自然结束时间
     */
    val durationMsWithClip: Long
        get() {
            // For example start 1000 and end 4000 gives 3000 ms of source used.
            return endAtMs - startAtMs
        }

    /**
     * 片段高宽比
     */
    val ratioHW: Float
        get() {
            // Float division, so a width of 0 yields Infinity, or NaN when the height is 0 too.
            return originalHeight.toFloat() / originalWidth
        }

    /**
     * 是否变速
     */
    fun isChangeSpeed() = (speedCurveMode || speed != DEFAULT_SPEED).run {
        // In curve mode only a set curve that differs from the default counts; otherwise any speed
        // other than 1 counts.
        if (this) {
            if (speedCurveMode) {
                curveSpeed != null && curveSpeed != DEFAULT_CURVE_SPEED
            } else {
                true
            }
        } else {
            false
        }
    }

    /**
     * 片段高宽比（需要考虑旋转角度）
     */
    val ratioHWWithRotate: Float
        get() {
            // Uses the rotated sides, so a 1920x1080 clip turned 90 degrees gives 1920/1080.
            return videoClipHeight.toFloat() / videoClipWidth
        }

    // 未计算（小于等于0）时先重新计算
    var durationMsWithSpeed: Long = -1L
        get() {
            // The -1 start value means not computed yet; a stored 0, as for an empty range, is
            // recomputed on every read.
            if (field <= 0) {
                updateDurationMsWithSpeed()
            }
            return field
        }

    /**
     * 自然结束时间经过变速后的结束时间
     */
    fun updateDurationMsWithSpeed() {
        // Linear example: 3000 ms at speed 2 gives 1500 ms, with toLong dropping any fraction.
        this.durationMsWithSpeed = if (speedCurveMode) {
            VideoTrackHelper.calculateCurveDurationMs(this)
        } else {
            (durationMsWithClip / speed).toLong()
        }
    }

    /**
     * 除去转场之后的片段画面时间（当前片段变速之后的时间）
     */
    val durationMs: Long
        get() {
            // For example 1500 ms with a transition eating 500 ms leaves 1000 ms of own picture
            // time.
            return durationMsWithSpeed - (endTransition?.eatTimeMs ?: 0L)
        }

    /**
     * 转换成线性变速值
     */
    fun convertLinearSpeed(): Float {
        return if (speedCurveMode) {
            // The average speed of the curve: 3000 ms of source played in 1500 ms gives 2.
            durationMsWithClip.toFloat() / durationMsWithSpeed
        } else {
            speed
        }
    }

    /**
     * 获取曲线速度
     */
    fun getCurveSpeedList(): List<CurveSpeedItem> {
        // The default curve is stored on first access, so later reads and edits share that same
        // list.
        return curveSpeed ?: createDefaultCurveSpeed().apply { curveSpeed = this }
    }

    /**
     * 修正信息
     */
    fun correctClipInfo() {
        VideoClip.fillClipInfo(this)
    }

    /**
     * 深拷贝
     */
    fun deepCopy(shouldChangeId: Boolean): VideoClip {
        // Copies by round-tripping through Gson JSON; with shouldChangeId false the copy keeps the
        // same id.
        val json = GsonHolder.toJson(this)
        return GsonHolder.toBean(json, VideoClip::class.java).apply {
            if (shouldChangeId) {
                id = UUID.randomUUID().toString()
            }
        }
    }

    fun isNormalPic(): Boolean {
        // True only for a still image, neither video nor GIF.
        return !isVideoFile && !isGif
    }

    /**
     * 视频最终宽
     */
    val videoClipWidth: Int
        get() {
            // Only exactly 90 and 270 swap the sides; 0, 180 or any other value keeps the original
            // orientation.
            return if (rotate == 90 || rotate == 270) {
                originalHeight
            } else {
                originalWidth
            }
        }

    /**
     * 视频最终高
     */
    val videoClipHeight: Int
        get() {
            return if (rotate == 90 || rotate == 270) {
                originalWidth
            } else {
                originalHeight
            }
        }

}
