/*
 * Describes one undoable edit on the main video track as a pair of before and after states, tagged
 * with a type string. Each factory in the companion fills in only the fields that its kind of edit
 * changes. Every other field stays null, and the volumes and volume switches stay at 1f and true.
 * The class is Serializable and a data class, so actions can be written out and are compared field
 * by field. Only `createAddVideo` sets `execute` to true.
 */
package com.renvozo.videoedit.edit.video.action

import androidx.annotation.FloatRange
import com.renvozo.videoedit.edit.bean.VideoData
import com.renvozo.videoedit.edit.bean.VideoFilter
import com.renvozo.videoedit.edit.bean.VideoMusic
import com.renvozo.videoedit.edit.bean.VideoScene
import java.io.Serializable

/**
 * 主线操作
 * */
data class MainAction(
        val type: String,
        val execute: Boolean,
        val newVideoData: VideoData?,//新的视频数据
        val previousVideoData: VideoData?,//上一次的视频数据
        val newMusic: VideoMusic?,//新的音乐数据
        val previousMusic: VideoMusic?,//上一次的音乐数据
        @FloatRange(from = 0.0, to = 1.0)
        val newVideoVolume: Float,//新的声音音量
        @FloatRange(from = 0.0, to = 1.0)
        val previousVolume: Float,//上一次的音量
        var newFilterList: ArrayList<VideoFilter?>? = null,//新的全局滤镜
        var previousFilterList: ArrayList<VideoFilter?>? = null,//上一次的全局滤镜
        var newSceneList: ArrayList<VideoScene>? = null,//新的全局转场
        var previousSceneList: ArrayList<VideoScene>? = null,//上一次的全局转场
        var newTopicScheme: String? = null,//新的话题schemeUrl
        var previousTopicScheme: String? = null,//上一次的话题schemeUrl
        var previousVolumeOn: Boolean = true,//上一次的音量开关
        var volumeOn: Boolean = true//新的音量开关
) : Serializable {
    /**
     * Factories here are the expected way to build actions. Each fixes `type` to a literal string
     * that readers of the action can switch on, so renaming a literal changes which branch handles
     * it.
     */
    companion object {
        /**
         * Constant string with the class name, for use as a log tag.
         */
        const val TAG = "MainAction"

        /**
         * Version marker kept next to `Serializable`. Changing it can stop stored actions written
         * with the old value from being read back.
         */
        private val serialVersionUID = 1L

        /**
         * Snapshots the whole `VideoData` before and after a clip is added. This is the only
         * factory that passes `execute = true`. Music is null and both volumes are 1f.
         */
        fun createAddVideo(newVideoData: VideoData,
                           previousVideoData: VideoData) = MainAction(
                type = "AddVideo",
                execute = true,
                newVideoData = newVideoData,
                previousVideoData = previousVideoData,
                newMusic = null,
                previousMusic = null,
                newVideoVolume = 1f,
                previousVolume = 1f)

        /**
         * Same shape as the other whole-snapshot factories. Only the `type` string differs, so
         * handlers tell these edits apart by that string alone.
         */
        fun createVideoEditEdit(newVideoData: VideoData,
                                previousVideoData: VideoData) = MainAction(
                type = "VideoEditEdit",
                execute = false,
                newVideoData = newVideoData,
                previousVideoData = previousVideoData,
                newMusic = null,
                previousMusic = null,
                newVideoVolume = 1f,
                previousVolume = 1f)

        /**
         * Records global filter changes together with the topic scheme in force before and after.
         * `previousFilterList` must be non-null, while `newFilterList` may be null. Video data and
         * music stay null here, so undo must restore from the filter lists and scheme strings
         * only.
         */
        fun createVideoEditFilter(newFilterList: ArrayList<VideoFilter?>?,
                                  previousFilterList: ArrayList<VideoFilter?>,
                                  newTopicScheme: String?,
                                  previousTopicScheme: String?) = MainAction(
                type = "VideoEditFilter",
                execute = false,
                newVideoData = null,
                previousVideoData = null,
                newMusic = null,
                previousMusic = null,
                newVideoVolume = 1f,
                previousVolume = 1f,
                newFilterList = newFilterList,
                previousFilterList = previousFilterList,
                previousTopicScheme = previousTopicScheme,
                newTopicScheme = newTopicScheme)

        /**
         * This is the only factory that carries real volumes and volume switches. For example,
         * `createVideoEditMusic(m, null, 0.5f, 1f, true, false)` gives `newVideoVolume` 0.5,
         * `previousVolume` 1.0 and `volumeOn` false. Video data and the filter and scene lists
         * stay null. Volumes are expected in the range 0 to 1.
         */
        fun createVideoEditMusic(newMusic: VideoMusic?,
                                 previousMusic: VideoMusic?,
                                 @FloatRange(from = 0.0, to = 1.0)
                                 newVideoVolume: Float,
                                 @FloatRange(from = 0.0, to = 1.0)
                                 previousVolume: Float,
                                 previousVolumeOn: Boolean,
                                 volumeOn: Boolean) = MainAction(
                type = "VideoEditMusic",
                execute = false,
                newVideoData = null,
                previousVideoData = null,
                newMusic = newMusic,
                previousMusic = previousMusic,
                newVideoVolume = newVideoVolume,
                previousVolume = previousVolume,
                previousVolumeOn = previousVolumeOn,
                volumeOn = volumeOn)

        /**
         * Mirrors the filter factory for global transitions (scenes). Both scene lists may be
         * null, and the topic scheme pair travels with them.
         */
        fun createVideoEditScene(newSceneList: ArrayList<VideoScene>?,
                                 previousSceneList: ArrayList<VideoScene>?,
                                 newTopicScheme: String?,
                                 previousTopicScheme: String?) = MainAction(
                type = "VideoEditScene",
                execute = false,
                newVideoData = null,
                previousVideoData = null,
                newMusic = null,
                previousMusic = null,
                newVideoVolume = 1f,
                previousVolume = 1f,
                newSceneList = newSceneList,
                previousSceneList = previousSceneList,
                newTopicScheme = newTopicScheme,
                previousTopicScheme = previousTopicScheme)

        /**
         * Stores full before and after `VideoData`, so undoing a reorder or a delete restores the
         * whole previous snapshot.
         */
        fun createVideoEditSortDelete(newVideoData: VideoData,
                                      previousVideoData: VideoData) = MainAction(
                type = "VideoEditSortDelete",
                execute = false,
                newVideoData = newVideoData,
                previousVideoData = previousVideoData,
                newMusic = null,
                previousMusic = null,
                newVideoVolume = 1f,
                previousVolume = 1f)

        /**
         * Per-clip transition edits are kept as whole `VideoData` snapshots. The global scene
         * lists are left null.
         */
        fun createVideoEditTransition(newVideoData: VideoData,
                                      previousVideoData: VideoData) = MainAction(
                type = "VideoEditTransition",
                execute = false,
                newVideoData = newVideoData,
                previousVideoData = previousVideoData,
                newMusic = null,
                previousMusic = null,
                newVideoVolume = 1f,
                previousVolume = 1f)

        /**
         * Beauty settings travel inside the `VideoData` snapshots. No separate field holds them.
         */
        fun createVideoEditBeauty(newVideoData: VideoData,
                                  previousVideoData: VideoData) = MainAction(
                type = "VideoEditBeauty",
                execute = false,
                newVideoData = newVideoData,
                previousVideoData = previousVideoData,
                newMusic = null,
                previousMusic = null,
                newVideoVolume = 1f,
                previousVolume = 1f)

        /**
         * Sticker timeline changes are likewise captured only through the before and after
         * `VideoData`.
         */
        fun createVideoEditStickerTimeline(newVideoData: VideoData,
                                           previousVideoData: VideoData) = MainAction(
                type = "VideoEditStickerTimeline",
                execute = false,
                newVideoData = newVideoData,
                previousVideoData = previousVideoData,
                newMusic = null,
                previousMusic = null,
                newVideoVolume = 1f,
                previousVolume = 1f)
    }
}
