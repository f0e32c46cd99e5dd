/*
 * Describes the transition effect between two clips, built from a database entity whose content
 * directory holds run.lua and possibly config.json. fromEntity reads the enter, quit and eat times
 * from config.json when that file exists, and falls back to 1000, 1000 and 0 ms otherwise. The
 * stored times are divided by speed to get the effective timings, and the display variants raise
 * enter and quit to at least 1000 ms. equals and hashCode cover every constructor property.
 */
package com.renvozo.videoedit.edit.bean

import com.renvozo.core.MvVideoBeauty.MvVideoBeautyConfigInfo
import com.renvozo.meitupic.meltenor.core.entities.VideoEditTranslationEntity
import com.renvozo.pug.core.PugLog
import java.io.File
import java.io.Serializable

/**
 * 视频转场特效
 */
data class VideoTransition(
    val materialId: Long,
    val effectPath: String,
    val thumbnailPath: String,
    val originalEnterTimeMs: Float = 1000f,
    val originalQuitTimeMs: Float = 1000f,
    val originalEatTimeMs: Float = 0f,
    var speed: Float = 1f,
    val topicScheme: String?
) : Serializable {

    companion object {

        private const val serialVersionUID = 1L

        const val TAG = "VideoTransition"

        /**
         * A视频渐出时间至少为1000毫秒；B视频渐入时间至少为1000毫秒；
         */
        const val MIN_ENTER_DISPLAY_TIME_MS: Long = 1000
        const val MIN_QUIT_DISPLAY_TIME_MS: Long = 1000

        /**
         *  DB实体转 VideoTransition
         */
        fun fromEntity(entity: VideoEditTranslationEntity?): VideoTransition? {
            entity?.apply {
                // contentDir is joined to run.lua with no separator added, so the directory text
                // has to end with one for the path to resolve.
                val config = entity.contentDir + "run.lua"

                val configArray = loadTransitionParams(config)

                PugLog.recordLevel1("xyz videoEditTranslationEntity2VideoTransition", configArray ?: "null")

                // Online materials show the preview URL, and local ones show the stored thumbnail
                // path.
                val thumbnailPath = if (isOnline) previewSelectUrl else thumbnailSelectPath

                // Array slots 0, 1 and 2 hold the enter, quit and eat times; a null array gives
                // the defaults 1000, 1000 and 0.
                return VideoTransition(
                    materialId = materialId,
                    effectPath = config,
                    thumbnailPath = thumbnailPath,

                    // 配置文件里约定的渐入时间
                    originalEnterTimeMs = configArray?.get(0) ?: 1000f,
                    // 配置文件里约定的渐出时间
                    originalQuitTimeMs = configArray?.get(1) ?: 1000f,

                    originalEatTimeMs = configArray?.get(2) ?: 0f,

                    speed = 1f,

                    topicScheme = topicScheme
                )
            }
            return null
        }

        private fun loadTransitionParams(config: String): FloatArray? {
            // Points at config.json in the same directory as run.lua; when that file does not
            // exist, the method returns null so fromEntity uses the defaults.
            val newConfig = config.replace(Regex("run.lua"), "config.json")
            var params: FloatArray? = null
            if (File(newConfig).exists()) {
                params = MvVideoBeautyConfigInfo.getTransitionConfigDefaultParam(newConfig)
            }
            return params
        }
    }

    /**
     * Example: an original enter time of 1000 ms at speed 2 gives enterTimeMs 500, which is raised
     * to 1000 here; 1500 at speed 1 stays 1500.
     */
    val displayEnterTimeMs: Long
        get() {
            val enterTimeMs = this.enterTimeMs
            return if (enterTimeMs < MIN_ENTER_DISPLAY_TIME_MS) {
                MIN_ENTER_DISPLAY_TIME_MS
            } else enterTimeMs
        }

    val displayQuitTimeMs: Long
        get() {
            val quitTimeMs = this.quitTimeMs
            return if (quitTimeMs < MIN_QUIT_DISPLAY_TIME_MS) {
                MIN_QUIT_DISPLAY_TIME_MS
            } else quitTimeMs
        }

    // 根据变速支持设置渐变时间
    val enterTimeMs: Long
        get() = (originalEnterTimeMs / speed).toLong()

    val quitTimeMs: Long
        get() = (originalQuitTimeMs / speed).toLong()

    /**
     * toLong truncates toward zero, so a 300 ms eat time at speed 2 gives 150, and 1000 at speed 3
     * gives 333.
     */
    val eatTimeMs: Long
        get() = (originalEatTimeMs / speed).toLong()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoTransition) return false

        if (materialId != other.materialId) return false
        if (effectPath != other.effectPath) return false
        if (thumbnailPath != other.thumbnailPath) return false
        if (originalEnterTimeMs != other.originalEnterTimeMs) return false
        if (originalQuitTimeMs != other.originalQuitTimeMs) return false
        if (originalEatTimeMs != other.originalEatTimeMs) return false
        if (speed != other.speed) return false
        if (topicScheme != other.topicScheme) return false

        return true
    }

    override fun hashCode(): Int {
        var result = materialId.hashCode()
        result = 31 * result + effectPath.hashCode()
        result = 31 * result + thumbnailPath.hashCode()
        result = 31 * result + originalEnterTimeMs.hashCode()
        result = 31 * result + originalQuitTimeMs.hashCode()
        result = 31 * result + originalEatTimeMs.hashCode()
        result = 31 * result + speed.hashCode()
        result = 31 * result + (topicScheme?.hashCode() ?: 0)
        return result
    }
}
