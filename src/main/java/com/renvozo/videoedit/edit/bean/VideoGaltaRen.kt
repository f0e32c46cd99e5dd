/*
 * Records one timed effect placed on the edit timeline: the material's ids, the directory holding
 * its resources, its start and duration, and its anchoring to video clips through ClipRange. The
 * companion's create builds a new placement from a stored material entity. equals, hashCode and
 * toString are written by hand over the constructor properties only. The transient timeline view
 * never takes part in identity or serialized state.
 */
package com.renvozo.videoedit.edit.bean

import androidx.annotation.Keep
import app.video.timeline.ClipRange
import app.video.timeline.TimelineSegment
import com.renvozo.meitupic.meltenor.core.entities.VideoGaltaRenEntity
import java.io.Serializable
import java.util.UUID

@Keep
data class VideoGaltaRen(
    var id: String,                         // 特效 id
    var materialId: Long = 0L,              // 素材 id
    var categoryId: Long = 0L,              // 素材类型 id
    var subCategoryId: Long = 0L,           // 素材子类型 id
    var contentDir: String,                 // 特效相关资源的根目录

    override var start: Long = 0L,          // 整体特效的起始时间
    override var duration: Long = 0L,       // 整体特效的持续时间
    var videoClipId: String,
    var videoClipOffsetMs: Long,

    override var startVideoClipOffsetMs: Long = -1L,
    override var endVideoClipId: String = "",
    override var endVideoClipOffsetMs: Long = 0L,
    var bitmapPath: String? = null,
    var tagColor: Int = 0,
    var topicScheme: String? = null,

    var defaultDuration: Long = 0L
) : Serializable, ClipRange {
    /**
     * Aliases videoClipId, so the ClipRange start-clip id and the constructor field are one value.
     * Writing either one changes both, and equality sees the change through videoClipId.
     */
    override var startVideoClipId: String
        get() = videoClipId
        set(value) {
            videoClipId = value
        }

    /**
     * Left out of Java serialization, equals, hashCode and toString, so an attached timeline
     * segment never affects identity or saved data. It reads back as null after deserialization.
     */
    @Transient
    var tagLineView: TimelineSegment? = null


    /**
     * The path is concatenated with no separator, so contentDir must end with one. For example,
     * "/fx/" gives "/fx/ar/configuration.plist".
     */
    fun arConfigPlistPath(): String {
        return "${contentDir}ar/configuration.plist"
    }

    /**
     * Compares against the default copied from the entity's config in create. If that default is
     * 5000 and create fell back to 3000, this is already true on a new instance.
     */
    fun isDurationChanged() = duration != defaultDuration

    /**
     * Checks every constructor property in turn. The start-clip id is covered through videoClipId.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoGaltaRen) return false

        if (id != other.id) return false
        if (materialId != other.materialId) return false
        if (categoryId != other.categoryId) return false
        if (subCategoryId != other.subCategoryId) return false
        if (contentDir != other.contentDir) return false
        if (start != other.start) return false
        if (duration != other.duration) return false
        if (videoClipId != other.videoClipId) return false
        if (videoClipOffsetMs != other.videoClipOffsetMs) return false
        if (startVideoClipOffsetMs != other.startVideoClipOffsetMs) return false
        if (endVideoClipId != other.endVideoClipId) return false
        if (endVideoClipOffsetMs != other.endVideoClipOffsetMs) return false
        if (bitmapPath != other.bitmapPath) return false
        if (tagColor != other.tagColor) return false
        if (topicScheme != other.topicScheme) return false
        if (defaultDuration != other.defaultDuration) return false

        return true
    }

    /**
     * Uses the same fields as equals with multiplier 31, and 0 for null strings, so equal
     * instances hash alike. Every field is var, so mutating an instance used as a set element or
     * map key changes its hash.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + materialId.hashCode()
        result = 31 * result + categoryId.hashCode()
        result = 31 * result + subCategoryId.hashCode()
        result = 31 * result + contentDir.hashCode()
        result = 31 * result + start.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + videoClipId.hashCode()
        result = 31 * result + videoClipOffsetMs.hashCode()
        result = 31 * result + startVideoClipOffsetMs.hashCode()
        result = 31 * result + endVideoClipId.hashCode()
        result = 31 * result + endVideoClipOffsetMs.hashCode()
        result = 31 * result + (bitmapPath?.hashCode() ?: 0)
        result = 31 * result + tagColor
        result = 31 * result + (topicScheme?.hashCode() ?: 0)
        result = 31 * result + defaultDuration.hashCode()
        return result
    }

    override fun toString(): String {
        return "VideoGaltaRen(id=$id, materialId=$materialId, categoryId=$categoryId, subCategoryId=$subCategoryId, contentDir=$contentDir, start=$start, duration=$duration, videoClipId=$videoClipId, videoClipOffsetMs=$videoClipOffsetMs, startVideoClipOffsetMs=$startVideoClipOffsetMs, endVideoClipId=$endVideoClipId, endVideoClipOffsetMs=$endVideoClipOffsetMs, bitmapPath=$bitmapPath, tagColor=$tagColor, topicScheme=$topicScheme, defaultDuration=$defaultDuration)"
    }

    companion object {
        /**
         * Each call draws a random UUID, so two effects made from the same entity never compare
         * equal. A null duration falls back to 3000 ms. The start offset, end clip id and end
         * offset keep their constructor defaults.
         */
        fun create(videoGaltaRenEntity: VideoGaltaRenEntity, start: Long, duration: Long?): VideoGaltaRen {
            return VideoGaltaRen(
                id = UUID.randomUUID().toString(),
                materialId = videoGaltaRenEntity.materialId,
                categoryId = videoGaltaRenEntity.categoryId,
                subCategoryId = videoGaltaRenEntity.subCategoryId,
                contentDir = videoGaltaRenEntity.contentDir,
                start = start,
                duration = duration ?: 3 * 1000L,
                videoClipId = "",
                videoClipOffsetMs = 0L,
                bitmapPath = videoGaltaRenEntity.thumbnailPath,
                topicScheme = videoGaltaRenEntity.topicScheme,
                defaultDuration = videoGaltaRenEntity.config.defaultTime
            )
        }
    }
}
