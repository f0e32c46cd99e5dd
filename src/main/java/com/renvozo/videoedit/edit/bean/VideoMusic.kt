/*
 * A serializable record of one background music track in a video edit: its file, its trimmed
 * section (startAtMs, durationMs), its volume as a 0 to 1 fraction and its placement on the video
 * timeline. The companion functions convert between this record and the music picker's MusicItem
 * and MusicItemEntity types. On the way, they scale volume between a 0 to 100 integer and a 0 to 1
 * float. Bit 1 of typeFlag marks the track as online, and only online tracks convert back to an
 * entity.
 */
package com.renvozo.videoedit.edit.bean

import androidx.annotation.FloatRange
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder
import com.renvozo.music.MusicItemEntity
import com.renvozo.music.MusicPlayController.MusicItem
import com.renvozo.music.MusicSelectFragment.VolumeTimeSource
import java.io.Serializable
import videoeditor2.PlayerWatermarkController

data class VideoMusic(
    val materialId: Long,
    val subCaterogyId: Long,
    val source: Int,
    val musicFilePath: String,
    var name: String,
    var thumbnail: String,
    val originalDurationMs: Long,
    var startAtMs: Long,
    var durationMs: Long,
    @FloatRange(from = 0.0, to = 1.0)
    var volume: Float,
    var isRepeat: Boolean = true,
    var startOffset: Long,
    var startAtVideoMs: Long,
    var durationAtVideoMS: Long,
    var typeFlag: Int = 1,
    var sourcePath: String = ""
) : Serializable {
    companion object {

        private const val serialVersionUID = 1L

        /**
         * Returns null for a null or offline record. Duration becomes seconds, so 2500 ms gives
         * 2.5. Volume 0.357 gives 35, because toInt truncates. The download path prefers
         * sourcePath and falls back to musicFilePath when sourcePath is empty.
         */
        fun toMusicItemEntity(music: VideoMusic?): MusicItemEntity? {
            music ?: return null

            if (!music.isOnline) {
                return null
            }

            return MusicItemEntity().apply {
                materialId = music.materialId
                subCaterogyId = music.subCaterogyId
                source = music.source
                downloadPath = music.sourcePath.ifEmpty { music.musicFilePath }
                name = music.name
                duration = music.durationMs / 1000f
                startTime = music.startAtMs
                musicVolume = (music.volume * 100).toInt()
            }
        }

        /**
         * The first branch uses data-class equality, which also makes two nulls equal. After that,
         * only the listed fields count, so records that differ only in volume, thumbnail,
         * subCaterogyId, source or startOffset are treated as the same content.
         */
        fun isSameContent(music: VideoMusic?, music1: VideoMusic?): Boolean {
            return when {
                music == music1 -> true
                music == null || music1 == null -> false
                music.musicFilePath != music1.musicFilePath
                        || music.name != music1.name
                        || music.materialId != music1.materialId
                        || music.originalDurationMs != music1.originalDurationMs
                        || music.startAtMs != music1.startAtMs
                        || music.durationMs != music1.durationMs
                        || music.durationAtVideoMS != music1.durationAtVideoMS
                        || music.startAtVideoMs != music1.startAtVideoMs
                        || music.isRepeat != music1.isRepeat
                        || music.typeFlag != music1.typeFlag
                        || music.sourcePath != music1.sourcePath -> false
                else -> true
            }
        }

        /**
         * A non-null volumeTimeSource overrides the item's volume and start time, so volume 80
         * becomes 0.8. Timeline start and length are carried over from the previous music, or are
         * 0 when it is null.
         */
        fun fromPlayItem(
            item: MusicItem?,
            music: VideoMusic?,
            volumeTimeSource: VolumeTimeSource?,
            playFilePath: String,
            sourcePath: String
        ): VideoMusic? {
            item ?: return null

            // When the item reports no positive duration, the duration is read from the file at
            // playFilePath instead.
            val duration = if (item.durationMs > 0) item.durationMs else PlayerWatermarkController.getMediaDuration(playFilePath).toLong()
            // A non-empty sourcePath sets a high bit and keeps the low bits, so isOnline is
            // unchanged.
            val typeFlag = if (sourcePath.isNotEmpty()) item.typeFlag or 0x10000000 else item.typeFlag
            return VideoMusic(
                name = item.name,
                durationMs = duration,
                originalDurationMs = duration,
                musicFilePath = playFilePath,
                source = 0,
                materialId = 0,
                subCaterogyId = 0,
                volume = (if (volumeTimeSource != null) volumeTimeSource.volume else item.musicVolume) / 100f,
                startAtMs = if (volumeTimeSource != null) volumeTimeSource.time else item.startTimeMs,
                startOffset = 0L,
                isRepeat = true,
                thumbnail = "",
                startAtVideoMs = music?.startAtVideoMs ?: 0L,
                durationAtVideoMS = music?.durationAtVideoMS ?: 0L,
                typeFlag = typeFlag,
                sourcePath = sourcePath
            )
        }

        /**
         * Duration is always read from the file at downloadPath, and sourcePath keeps its empty
         * default.
         */
        fun fromMusicItemEntity(
            entity: MusicItemEntity?,
            music: VideoMusic?,
            volumeTimeSource: VolumeTimeSource?
        ): VideoMusic? {
            entity ?: return null

            val duration = PlayerWatermarkController.getMediaDuration(entity.downloadPath).toLong()

            return VideoMusic(
                materialId = entity.materialId,
                subCaterogyId = entity.subCaterogyId,
                source = entity.source,
                musicFilePath = entity.downloadPath,
                name = entity.name ?: "",
                thumbnail = entity.thumbnail_url ?: "",
                originalDurationMs = duration,
                startAtMs = if(volumeTimeSource != null) volumeTimeSource.time else entity.startTimeMs,
                durationMs = duration,
                volume = (if(volumeTimeSource != null) volumeTimeSource.volume else entity.musicVolume) / 100f,
                isRepeat = true,
                startOffset = 0L,
                startAtVideoMs = music?.startAtVideoMs ?: 0L,
                durationAtVideoMS = music?.durationAtVideoMS ?: 0L,
                typeFlag = entity.typeFlag
            )
        }
    }

    /**
     * Kotlin parses this as (typeFlag and 1) == 1. The default typeFlag of 1 therefore counts as
     * online.
     */
    val isOnline: Boolean get() = typeFlag and 1 == 1

    /**
     * 深拷贝
     */
    fun deepCopy(): VideoMusic {
        // The copy is made by a JSON round trip through GsonHolder, so it does not share the
        // original instance.
        val jsonMusic = GsonHolder.toJson(this)
        return GsonHolder.toBean(jsonMusic,VideoMusic::class.java)
    }
}
