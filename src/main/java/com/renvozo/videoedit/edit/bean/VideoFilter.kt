/*
 * Describes a video filter by its material, effect script path, name, adjustable opacity and
 * optional topic scheme, and builds one from a filter entity.
 */
package com.renvozo.videoedit.edit.bean

import androidx.annotation.FloatRange
import com.renvozo.meitupic.meltenor.core.entities.VideoEditFilterEntity
import java.io.Serializable

/**
 * 视频滤镜封装
 */
data class VideoFilter(
    val materialId: Long,
    val effectPath: String,
    val name: String,
    //可调透明度
    @FloatRange(from = 0.0, to = 1.0)
    var alpha: Float = 0.5f,
    //素材的 topic scheme，可为空
    val topicScheme: String?
) : Serializable {

    /**
     * A shallow copy is enough because every property is a number or an immutable String.
     */
    fun deepCopy(): VideoFilter {
        return copy()
    }

    companion object {
        private const val serialVersionUID = 1L

        fun fromEntity(videoEditFilterEntity: VideoEditFilterEntity): VideoFilter {
            // contentDir is joined to "run.lua" with no separator added, and opacity starts at 0
            // rather than the 0.5 default.
            return VideoFilter(
                materialId = videoEditFilterEntity.materialId,
                effectPath = videoEditFilterEntity.contentDir + "run.lua",
                name = videoEditFilterEntity.materialName,
                alpha = 0f,
                topicScheme = videoEditFilterEntity.topicScheme
            )

        }
    }
}
