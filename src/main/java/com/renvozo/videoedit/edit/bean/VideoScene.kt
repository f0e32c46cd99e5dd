/*
 * Holds one scene effect placed on the timeline and exposes its position through ClipRange by
 * mapping start, duration and startVideoClipId onto startAtMs, defaultEffectDurationMs and
 * videoClipId. fromEntity builds an unplaced scene from a database entity, with the clip anchoring
 * zeroed so it can be filled in later through the ClipRange setters. deepCopy gives a separate
 * instance through a JSON round trip, and equals and hashCode compare only a fixed subset of the
 * fields.
 */
package com.renvozo.videoedit.edit.bean

import android.annotation.SuppressLint
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder
import com.renvozo.meitupic.meltenor.core.entities.VideoSceneEntity
import app.video.timeline.ClipRange
import java.io.Serializable

/**
 * 视频特效（场景）
 */
data class VideoScene(
    val materialId: Long,
    val subCategoryId: Long,
    val materialName: String,
    val effectPath: String,
    var effectId: Long,
    var startAtMs: Long,
    var defaultEffectDurationMs: Int,
    var videoClipId: String,
    var videoClipOffsetMs: Long,
    override var startVideoClipOffsetMs: Long = -1,
    override var endVideoClipId: String = "",
    override var endVideoClipOffsetMs: Long = -1,
    var maxEffectDurationMs: Int,
    var tagColor: Int = 0,
    val topicScheme: String?
) : Serializable, ClipRange {

    companion object {

        private const val serialVersionUID = 1L

        /**
         * DB实体转 VideoScene
         */
        fun fromEntity(entity: VideoSceneEntity?): VideoScene? {
            // A null entity skips the block and reaches the return null below; otherwise the block
            // returns the built scene.
            entity?.apply {
                return VideoScene(
                    materialId = getMaterialId(),
                    subCategoryId = subCategoryId,
                    materialName = materialName?.let {
                        // Both a null and an empty material name become the literal text Null, so
                        // scenes built here never carry an empty name.
                        if (it.isEmpty()) {
                            "Null"
                        } else {
                            it
                        }
                    } ?: "Null",
                    effectPath = runLuaFile,
                    effectId = effectId,
                    startAtMs = startPosition,
                    defaultEffectDurationMs = defaultEffectDuration,
                    videoClipId = "",
                    videoClipOffsetMs = 0,
                    startVideoClipOffsetMs = 0,
                    endVideoClipId = "",
                    endVideoClipOffsetMs = 0,
                    maxEffectDurationMs = maxEffectDuration,
                    tagColor = 0,
                    topicScheme = topicScheme
                )
            }
            return null
        }
    }

    override var start: Long
        get() = startAtMs
        set(value) {
            startAtMs = value
        }

    /**
     * The setter narrows with toInt, so values beyond the Int range keep only their low 32 bits.
     */
    override var duration: Long
        get() = defaultEffectDurationMs.toLong()
        set(value) {
            defaultEffectDurationMs = value.toInt()
        }

    override var startVideoClipId: String
        get() = videoClipId
        set(value) {
            videoClipId = value
        }

    /**
     * Serializes to JSON and parses it back through GsonHolder, giving a new instance built from
     * the JSON rather than a field-by-field copy.
     */
    fun deepCopy(): VideoScene = GsonHolder.toBean(GsonHolder.toJson(this), VideoScene::class.java)

    @SuppressLint("MissingBraces")
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VideoScene

        // subCategoryId, effectId, tagColor, startVideoClipOffsetMs and the end clip fields are
        // not compared, so scenes that differ only in those fields are equal.
        if (materialId != other.materialId) return false
        if (materialName != other.materialName) return false
        if (effectPath != other.effectPath) return false
        if (start != other.start) return false
        if (duration.toInt() != other.duration.toInt()) return false
        if (startVideoClipId != other.startVideoClipId) return false
        if (videoClipOffsetMs != other.videoClipOffsetMs) return false
        if (maxEffectDurationMs != other.maxEffectDurationMs) return false
        if (topicScheme != other.topicScheme) return false
        return true
    }

    /**
     * Mixes the same fields that equals compares, using multiplier 31, so equal scenes hash alike;
     * a null topicScheme adds 0.
     */
    override fun hashCode(): Int {
        var result = materialId.hashCode()
        result = 31 * result + materialName.hashCode()
        result = 31 * result + effectPath.hashCode()
        result = 31 * result + start.hashCode()
        result = 31 * result + defaultEffectDurationMs
        result = 31 * result + startVideoClipId.hashCode()
        result = 31 * result + videoClipOffsetMs.hashCode()
        result = 31 * result + maxEffectDurationMs
        result = 31 * result + (topicScheme?.hashCode() ?: 0)
        return result
    }
}
