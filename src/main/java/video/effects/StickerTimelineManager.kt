/*
 * Keeps VideoSticker objects in step with native animation effect groups on an MTMVTimeLine. A
 * sticker is first turned into a VideoBeautyInfo by stickerToVideoInfo, and the group id returned
 * on creation is stored on the sticker. Later refresh, update, visibility and removal calls all
 * address the effect through that id. After each successful sync the sticker's change marks are
 * cleared, so updateStickerTrack only resends what changed since the last sync. saveStickerBitmaps
 * separately writes sticker bitmaps to a per-project cache directory and records where each was
 * saved.
 */
package video.effects

import android.graphics.Bitmap

import androidx.annotation.MainThread
import androidx.annotation.WorkerThread

import com.renvozo.core.MvVideoBeauty.MvVideoBeautyEffectTemplate
import com.renvozo.core.MvVideoBeauty.VideoBeautyInfo
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.glide.MyAppGlideModule
import app.file2.FileNameUtils
import com.renvozo.media.mtmvcore.MTMVTimeLine
import com.renvozo.mtmvcore.application.MTMVCoreApplication
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ListUtils
import com.renvozo.util.StoragePaths
import com.renvozo.videoedit.edit.bean.VideoSticker

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

import frame.GlideRequestsFactory
import ui.BitmapUtils
import videoedit.core.MainThreadUtils
import storage.FileUtils
import storage.StorageUtil

/**
 * 对贴图数据与timeline的数据关联管理类
 */
class StickerTimelineManager {
    companion object {
        private const val TAG = "VideoStickerEditor"

        /**
         * 创建贴纸轨道
         */
        @WorkerThread
        fun createStickerTrack(timeLine: MTMVTimeLine, sticker: VideoSticker) {
            // Conversion may block this thread on a Glide load when the sticker has no usable
            // in-memory bitmap.
            val videoBeautyInfo = sticker.stickerToVideoInfo()
            val groupId = MvVideoBeautyEffectTemplate.CreateVideoBeautyAnimationEffectTemplate(timeLine, videoBeautyInfo)
            // Only a positive id counts as created. On 0 or less, the sticker's groupId and change
            // marks are left as they were.
            if (groupId > 0) {
                PugLog.recordLevel1Format(TAG, "create sticker -> groupId = {$groupId} \n $sticker")
                sticker.groupId = groupId
                sticker.clearAllChangingMarks()
            } else {
                PugLog.recordLevel4Format(TAG, "create sticker track failed!!! groupId = {$groupId} \n $sticker")
            }
        }

        /**
         * 将所有贴纸信息初始化到timeline对象中
         */
        @WorkerThread
        fun initStickerTimeline(timeLine: MTMVTimeLine, stickerList: List<VideoSticker>) {
            // Stickers are created one after another on the calling thread. A failed creation is
            // only logged, and the loop goes on.
            if (ListUtils.isNotEmpty(stickerList)) {
                stickerList.forEach {
                    createStickerTrack(timeLine, it)
                }
            } else {
                PugLog.recordLevel1Format(TAG, "initStickerListToTimeline stickerList is empty~")
            }
        }
        
        /**
         * 删除动态贴纸轨道，在离屏线程中执行
         */
        @MainThread
        fun removeStickerTrackAsync(timeLine: MTMVTimeLine, groupId: Int) {
            // groupId is not checked here. The removal is queued and this returns at once.
            MTMVCoreApplication.getInstance().runRunnableInOffscreenThread {
                PugLog.recordLevel1Format(TAG, "removeStickerTrack $groupId")
                MvVideoBeautyEffectTemplate.RemoveAnimationEffectTemplate(timeLine, groupId)
            }
        }

        /**
         * 更新贴纸动画
         */
        fun refreshStickerAnimation(timeLine: MTMVTimeLine, sticker: VideoSticker, reLayout: Boolean) {
            // Runs only for a non-null groupId of 0 or more. Otherwise nothing is queued and the
            // change marks stay set.
            if (sticker.groupId != null && sticker.groupId!! >= 0) {
                // The native info, including any bitmap load, is built on the calling thread
                // before posting.
                val videoBeautyInfo = sticker.stickerToVideoInfo()
                MTMVCoreApplication.getInstance().runRunnableInOffscreenThread {
                    // 调用视频绘制接口的过程，需要放到子线程来执行
                    MvVideoBeautyEffectTemplate.UpdateVideoBeautyAnimationEffectTemplate(
                            timeLine, sticker.groupId!!, videoBeautyInfo, reLayout)
                }
                // Marks are cleared on the calling thread right after posting, before the queued
                // update has necessarily run.
                sticker.clearAllChangingMarks()
            }
        }

        /**
         * 更新贴纸轨道，每项信息发生变化以后，需要分开调用对应的接口
         * @return 涉及resume 的变化是否更新
         */
        fun updateStickerTrack(timeLine: MTMVTimeLine, sticker: VideoSticker): Boolean {
            // Without a valid groupId this returns false and leaves the change marks set.
            if (sticker.groupId != null && sticker.groupId!! >= 0) {
                // Kotlin's Boolean or does not short-circuit, and each update call is its right
                // operand, so every changed aspect is sent even once needResume is true. For
                // example, a duration update returning false and a center update returning true
                // give true.
                var needResume = false
                // 时长变化
                if (sticker.hasChanged(8)) {
                    // The time update runs on the calling thread, so its result reaches the return value.
                    needResume = needResume or MvVideoBeautyEffectTemplate.updateTextTrackTimeInfo(timeLine, sticker.groupId!!, sticker.start.toInt(), sticker.duration.toInt())
                    PugLog.recordLevel1Format(TAG, "updateTextTrackTimeInfo ${sticker.groupId}, ${sticker.start}, ${sticker.duration},  $needResume")
                }
                // 中心点变化
                if (sticker.hasChanged(1)) {
                    needResume = needResume or MvVideoBeautyEffectTemplate.updateTextTrackCenter(timeLine, sticker.groupId!!, sticker.relativeCenterX, sticker.relativeCenterY)
                    PugLog.recordLevel1Format(TAG, "updateTextTrackCenter ${sticker.groupId}, ${sticker.relativeCenterX}, ${sticker.relativeCenterY}")
                }
                // 旋转变化
                if (sticker.hasChanged(2)) {
                    needResume = needResume or MvVideoBeautyEffectTemplate.updateTextTrackRotateAngle(timeLine, sticker.groupId!!, sticker.rotate)
                    PugLog.recordLevel1Format(TAG, "updateTextTrackRotateAngle ${sticker.groupId}, ${sticker.rotate}")
                }
                // 缩放变化
                if (sticker.hasChanged(4)) {
                    // Scale is applied uniformly by passing the same value for both axes.
                    needResume = needResume or MvVideoBeautyEffectTemplate.updateTextTrackScaleInfo(
                            timeLine, sticker.groupId!!, sticker.scale, sticker.scale)
                    PugLog.recordLevel1Format(TAG, "updateTextTrackScaleInfo ${sticker.groupId}, ${sticker.scale}")
                }
                // Marks are cleared even when none of the checks matched.
                sticker.clearAllChangingMarks()
                return needResume
            }
            return false
        }

        /**
         * 批量保存贴纸的Bitmap 到指定File
         */
        @WorkerThread
        fun saveStickerBitmaps(projectId: String, videoStickerList: CopyOnWriteArrayList<VideoSticker>) {
            // forEach on a CopyOnWriteArrayList walks a snapshot, so stickers added during the
            // loop wait for the next call.
            videoStickerList.forEach { videoSticker ->
                val path = buildStickerPath(projectId, videoSticker)
                // A file is written when the recorded file is missing or the computed path
                // differs, for example after the sticker's string form changes. Otherwise the
                // existing file is kept.
                if (!FileUtils.fileExists(videoSticker.bitmapPath) || path != videoSticker.bitmapPath) {
                    val bitmap = videoSticker.bitmap
                    if (BitmapUtils.isAvailable(bitmap)) {
                        val result = BitmapUtils.saveBitmap(bitmap, path, Bitmap.CompressFormat.PNG)
                        if (result) {
                            // On a failed save the old bitmapPath is kept.
                            videoSticker.bitmapPath = path
                        }
                        PugLog.recordLevel1Format(TAG, "save bitmap $result -> $path")
                    } else {
                        // Without a usable bitmap nothing is written, and bitmapPath stays as it
                        // was.
                        PugLog.recordLevel4Format(TAG, "save bitmap Fail！！")
                    }
                }
            }
        }

        /**
         * 显示/隐藏 指定GroupId的文字轨道
         */
        fun setTextTrackVisible(timeLine: MTMVTimeLine, groupId: Int, visible: Boolean): Boolean {
            // true only says the id passed this check. The native call's outcome is not inspected.
            if (groupId >= 0) {
                MvVideoBeautyEffectTemplate.setTextEffectVisible(timeLine, groupId, visible)
                return true
            }
            return false
        }

        /**
         * 重置文字特效顺序
         */
        fun resetTextEffectOrder() {
            MvVideoBeautyEffectTemplate.resetTextEffectOrder()
        }

        // ******************* 私有辅助方法

        /**
         * 存储路径 {subPath对应目录}/{文件名}
         */
        @WorkerThread
        private fun buildStickerPath(subPath: String, sticker: VideoSticker): String {
            // The name derives from the sticker's toString(), so two stickers with the same string
            // form share one file.
            val name = FileNameUtils.toFileName(sticker.toString())
            // The project id passed as subPath selects the cache directory.
            val parent = "${StoragePaths.getStickerCachePath(subPath)}${File.separator}"
            return "$parent$name"
        }

        /**
         * 将贴纸数据转换成native可识别的结构
         */
        private fun VideoSticker.stickerToVideoInfo(): VideoBeautyInfo {
            val beautyInfo = VideoBeautyInfo()
            val stickerBitmap = this.bitmap
            // The image source is the in-memory bitmap if usable, otherwise a load from
            // bitmapPath. A null bitmapPath leaves the image null.
            val bitmap: Bitmap? = if (BitmapUtils.isAvailable(stickerBitmap)) {
                stickerBitmap
            } else {
                this.bitmapPath?.let { localPath ->
                    val internalRoot = StorageUtil.getExternalStorageDirectory()
                    // Paths under the external storage root are used as they are. Any other path
                    // gets the asset prefix before loading.
                    val absPath = if (localPath.startsWith(internalRoot)) {
                        localPath
                    } else {
                        MyAppGlideModule.withAssetPrefix(localPath)
                    }
                    // On the main thread the synchronous BitmapUtils loader is used instead of a
                    // blocking Glide wait.
                    if (MainThreadUtils.isMainThread()) {
                        BitmapUtils.loadBitmap(absPath)
                    } else {
                        // submit().get() blocks this thread until Glide finishes. If loading fails
                        // or the thread is interrupted, the image is left null.
                        runCatching {
                            GlideRequestsFactory.with(BaseApplication.getApplication())
                                    .asBitmap().load(absPath).submit().get()
                        }.getOrNull()
                    }
                }
            }
            // The effect id is always 0 here.
            beautyInfo.setEffectID(0)
            beautyInfo.setImage(bitmap)
            // type 0 maps to subtitle type 1, and every other type maps to 0.
            beautyInfo.setSubtiltleType(if (this.type == 0) 1 else 0)
            // start and duration are narrowed to Int with toInt().
            beautyInfo.setStartTime(this.start.toInt())
            beautyInfo.setDuration(this.duration.toInt())
            beautyInfo.setScaleInfo(this.scale, this.scale)
            beautyInfo.setRotateAngle(this.rotate)
            beautyInfo.setCenter(this.relativeCenterX, this.relativeCenterY)
            beautyInfo.setFlipState(this.isFlipHorizontal)
            beautyInfo.setLuaPath(this.contentDir)
            PugLog.recordLevel1Format("devlog", "stickerToVideoInfo = ${this.start} ${this.duration}")
            return beautyInfo
        }

    }

}
