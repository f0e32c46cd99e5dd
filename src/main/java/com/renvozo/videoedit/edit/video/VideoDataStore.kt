/*
 * Keeps a list of VideoData records as one JSON string in private SharedPreferences, ordered
 * newest first by lastModifiedMs. Writes (insertOrUpdate, delete) and reads (load) are queued on
 * BackgroundExecutor's serial executor, so each read-modify-write of the whole list runs in turn,
 * and load hands its result to the callback on the main thread. Records are matched by id together
 * with isDraftBased, so a draft and a non-draft with the same id are separate entries until
 * fixDraftData merges them. removeUnusedCompressedPhotos deletes compressed-photo folders of a
 * record's clips that no stored record still uses.
 */
package com.renvozo.videoedit.edit.video

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import app.async.BackgroundExecutor
import app.file.FileUtils
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder
import com.renvozo.pug.core.PugLog
import com.renvozo.util.StoragePaths
import com.renvozo.videoedit.edit.bean.VideoData
import compare.CompareUtils

/**
 * Holds no instance state; every member lives in the companion object.
 */
class VideoDataStore {

    /**
     * 回调接口
     */
    interface VideoDataCallback {
        /**
         * @param videoDataList 视频数据列表
         */
        fun onLoaded(videoDataList: MutableList<VideoData>)
    }

    companion object {

        private const val TAG = "VideoDataStore"
        private const val SP_NAME = "sp_name_video_data_list"
        private const val SP_KEY_VIDEO_DATA_LIST = "sp_key_video_data_list"

        /**
         * Looks up the app-wide preferences file each time, so no handle is kept in this object.
         */
        private fun getSp(): SharedPreferences {
            return BaseApplication
                .getApplication()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        }

        private fun getEditor(): SharedPreferences.Editor {
            return getSp().edit()
        }

        fun insertOrUpdate(videoData: VideoData) {
            // Stamped before copying so the copy carries the new time and loadList sorts it to the
            // front on later reads; the caller's object gets the same time.
            videoData.lastModifiedMs = System.currentTimeMillis()
            // The serial executor works on a copy, so the caller may go on editing videoData.
            val copy = videoData.deepCopy()
            BackgroundExecutor.executeSerial {
                val videoDataList = loadList()
                // Matching uses id and isDraftBased, so saving a draft whose id matches a saved
                // non-draft adds a second entry rather than replacing it.
                val oldIndex = indexOfVideoData(copy, videoDataList)
                if (oldIndex >= 0) {
                    // The write is skipped only when the equal record is already first; an equal
                    // record at another index is still moved to the front.
                    if (oldIndex == 0 && copy == videoDataList[oldIndex]) {
                        // 如果 videoData 已经是第一项了，且和缓存中的该项数据相同， 则无需更新
                        PugLog.recordLevel1Format(TAG, "insertOrUpdate index=0 && equals, return")
                        return@executeSerial
                    } else {
                        // 移除旧的位置
                        PugLog.recordLevel1Format(TAG, "insertOrUpdate removeAt index=$oldIndex")
                        videoDataList.removeAt(oldIndex)
                    }
                }
                // 新增到第一项
                PugLog.recordLevel1Format(TAG, "insertOrUpdate add index=0")
                // Example: stored [A, B, C] and C is updated, so C is removed at index 2 and
                // reinserted at 0, giving [C, A, B].
                videoDataList.add(0, copy)
                // This runs on the serial executor, and apply() writes the whole list
                // back.
                getEditor().putString(SP_KEY_VIDEO_DATA_LIST, GsonHolder.toJson(videoDataList)).apply()
            }
        }

        /**
         * 异步加载视频数据列表数据
         * @param fixDraftData 是否修复草稿数据
         */
        fun load(fixDraftData: Boolean, callback: VideoDataCallback) {
            BackgroundExecutor.executeSerial {
                loadInBackground(fixDraftData, callback)
            }
        }

        private fun loadInBackground(fixDraftData: Boolean, callback: VideoDataCallback) {
            // fixDraftData also writes the cleaned list back, so a load with fixDraftData=true
            // changes what is stored.
            val result = if (fixDraftData) fixDraftData(loadList()) else loadList()
            BackgroundExecutor.runOnMainThread {
                deliver(callback, result)
            }
        }

        private fun deliver(callback: VideoDataCallback, result: MutableList<VideoData>) {
            callback.onLoaded(result)
        }

        /**
         * Uses the same id and isDraftBased match; when nothing matches, the unchanged list is
         * still written back.
         */
        fun delete(videoData: VideoData) {
            BackgroundExecutor.executeSerial {
                val videoDataList = loadList()
                val index = indexOfVideoData(videoData, videoDataList)
                if (index >= 0) {
                    videoDataList.removeAt(index)
                    PugLog.recordLevel1Format(TAG, "delete index=$index")
                }
                getEditor().putString(SP_KEY_VIDEO_DATA_LIST, GsonHolder.toJson(videoDataList)).apply()
            }
        }

        @MainThread
        fun removeUnusedCompressedPhotos(videoData: VideoData) {
            // 删除无用的前置图片压缩缓存文件
            BackgroundExecutor.executeAsync {
                doRemoveUnusedCompressedPhotos(videoData)
            }
        }

        private fun doRemoveUnusedCompressedPhotos(videoData: VideoData) {
            // Starts with every clip source path of videoData, then drops those used by any stored
            // record, including videoData's own saved copy, so paths are deleted only once no
            // stored record references them.
            val compressFilePathList = HashSet<String>()
            videoData.videoClipList.forEach { compressFilePathList.add(it.originalFilePath) }

            // load is queued behind pending insertOrUpdate and delete calls, so the check sees
            // their results; onLoaded runs on the main thread.
            load(false, object : VideoDataCallback {
                override fun onLoaded(videoDataList: MutableList<VideoData>) {
                    videoDataList.forEach {
                        it.videoClipList.forEach { videoClip ->
                            if (compressFilePathList.contains(videoClip.originalFilePath)) {
                                compressFilePathList.remove(videoClip.originalFilePath)
                            }
                        }
                    }
                    compressFilePathList.forEach {
                        val compressDir = StoragePaths.compressPhotoDir
                        // Only paths inside the compress-photo directory are handled, and the
                        // folder holding the file is passed on, e.g. "<dir>/x/y.jpg" gives
                        // "<dir>/x".
                        if (it.contains(compressDir)) {
                            val removePath = it.substring(0, it.lastIndexOf("/"))
                            FileUtils.deleteExceptImages(removePath)
                        }
                    }
                }
            })
        }

        /**
         * Example: [A(draft, id 1), B(non-draft, id 1), C] becomes [A(non-draft), C]; two
         * non-drafts sharing an id both stay because only a draft triggers removal.
         */
        private fun fixDraftData(videoDataList: MutableList<VideoData>): MutableList<VideoData> {
            // 重复的视频数据，移除其中非草稿的数据，并将草稿数据标记为非草稿
            val pendingRemoveList = ArrayList<VideoData>()
            for (item in videoDataList) {
                if (item.isDraftBased) {
                    for (innerItem in videoDataList) {
                        if (!innerItem.isDraftBased && item.id == innerItem.id) {
                            pendingRemoveList.add(innerItem)
                        }
                    }
                    // The flag is cleared during the outer loop, so with two drafts of one id the
                    // earlier is already non-draft when the later is checked, and only the later
                    // remains.
                    item.isDraftBased = false
                }
            }
            videoDataList.removeAll(pendingRemoveList)
            getEditor().putString(SP_KEY_VIDEO_DATA_LIST, GsonHolder.toJson(videoDataList)).apply()
            return videoDataList
        }

        private fun indexOfVideoData(videoData: VideoData, videoDataList: List<VideoData>): Int {
            for (i in 0 until videoDataList.size) {
                // Returns the first index matching both id and isDraftBased, or -1 when none does.
                if (videoDataList[i].id == videoData.id &&
                    videoDataList[i].isDraftBased == videoData.isDraftBased) {
                    return i
                }
            }
            return -1
        }

        @WorkerThread
        private fun loadList(): MutableList<VideoData> {
            val videoDataListJson = getSp().getString(SP_KEY_VIDEO_DATA_LIST, null)
            val videoDataList = GsonHolder.toList(videoDataListJson, VideoData::class.java)

            if (videoDataList.size > 1) {
                // 按时间戳排序，从新到旧
                videoDataList.sortWith(Comparator { lhs, rhs ->
                    CompareUtils.compareNullable(rhs.lastModifiedMs, lhs.lastModifiedMs)
                })
            }

            // 重置贴纸中心点坐标
            videoDataList.forEach {
                // Runs on every read, so each list handed out starts with stickers at their
                // initial center points.
                it.stickerList.forEach { sticker ->
                    sticker.dragImageLocationInfo?.resetInitialCenterPoint()
                }
            }
            return videoDataList
        }

    }
}
