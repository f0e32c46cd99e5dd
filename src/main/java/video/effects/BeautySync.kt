/*
 * Pushes video beauty settings to a shared effect manager, reached through
 * GaltaRenHolder.getManager(). Each companion function queues its work on the core offscreen
 * thread with runRunnableInOffscreenThread and returns at once. When no manager exists, the ?.
 * call skips the work without any error. applyBeautyToTimeline drives the whole path: it binds the
 * timeline, loads the public config, sets the filter and switch, then sends blur, colour,
 * face-lift config and every per-feature parameter. prepareFaceLift and applyConfigList work in
 * the other direction, copying range values read from a config back into the VideoBeauty bean.
 */
package video.effects

import com.renvozo.core.MvVideoBeauty.MTVbExEffectManager
import com.renvozo.core.MvVideoBeauty.MvVideoBeautyConfigInfo
import com.renvozo.media.mtmvcore.MTMVTimeLine
import com.renvozo.mtmvcore.application.MTMVCoreApplication
import com.renvozo.pug.core.PugLog
import com.renvozo.videoedit.edit.bean.VideoBeauty

import app.beauty.material.BeatuyMaterial

import storage.FileUtils

/**
 * The companion functions reach the shared manager through GaltaRenHolder.getManager().
 */
class BeautySync: GaltaRenHolder() {
    companion object {
        /**
         * 刷新美颜素材
         */
        fun applyBeautyToTimeline(line: MTMVTimeLine?, beauty: VideoBeauty?) {
            // A null timeline ends the call before anything is attached or queued.
            if (line == null) return
            // 绑定到timeline
            attachTimeline(line)
            // With a null beauty the timeline is still attached, but no filter, switch or
            // parameter work is queued.
            if(beauty == null) return
            initPublicParamConfig(false)
            // The !! throws a NullPointerException when the material instance or its config path
            // is null, and the attach has already been posted by then.
            val config = BeatuyMaterial.getInstance()?.configPath!!
            setBeautyFilter(config)
            setSwitchEnabled(true)
            // Blur and colour values are read now and passed by value, so later edits to the bean
            // do not reach these queued calls.
            setBeautyBlur(beauty.beautyBuffing.value)
            setFaceColor(beauty.beautyWhite.value)
            applyFaceLiftBeauty(beauty)
            // Each face-lift entry is sent under its own id. See applyBeautyData for when its
            // value is read.
            applyBeautyData(beauty.eyeTrans)
            applyBeautyData(beauty.faceTrans)
            applyBeautyData(beauty.jawTrans)
            applyBeautyData(beauty.scaleAlaNasi)
            applyBeautyData(beauty.mouthTrans)
            applyBeautyData(beauty.face_Whittle)
            applyBeautyData(beauty.face_Smaller)
            applyBeautyData(beauty.face_Forehead)
            applyBeautyData(beauty.nose_Longer)
        }

        /**
         * 初始化美颜公共参数配置
         */
        fun initPublicParamConfig(isCompare: Boolean) {
            // The relative plist path is handed to the manager unchanged on the offscreen thread.
            var publicParamConfigPath = "ARKern/MakeupPublicParamConfiguration.plist"
            MTMVCoreApplication.getInstance().runRunnableInOffscreenThread {
                GaltaRenHolder.getManager()?.loadExAREffectPublicParamConfig(publicParamConfigPath)
            }
        }

        fun setSwitchEnabled(enabled: Boolean) {
            MTMVCoreApplication.getInstance().runRunnableInOffscreenThread {
                GaltaRenHolder.getManager()?.setSwitchBeautyParams(enabled)
            }
        }

        //人脸能力，人脸瘦脸
        fun prepareFaceLift(videoBeauty:VideoBeauty) {
            // The face-lift config is queued asynchronously. The durations below are read at once
            // on the calling thread from configPath, a different field from the configuration
            // value queued here.
            val beautyFaceBean = videoBeauty.beautyFace
            PugLog.recordLevel4Format("VideoStickerEditor","getVbExFaceLiftConfigMaxAndMinDuration -> beautyFaceBean id ->" + beautyFaceBean.faceId + " path ->>" + beautyFaceBean.configPath + " ")
            MTMVCoreApplication.getInstance().runRunnableInOffscreenThread {
                // 本地调试配置存在时优先使用
                val path = if (FileUtils.fileExists("/sdcard/faceLift/ar/configuration.plist")) {
                    "/sdcard/faceLift/ar/configuration.plist"
                } else {
                    beautyFaceBean.configuration
                }
                GaltaRenHolder.getManager()?.setFaceLiftConfig(path)
            }
            // The returned array feeds applyConfigList, and the loop after it only logs each entry
            // with its index.
            val duration = MvVideoBeautyConfigInfo.getVbExFaceLiftConfigMaxAndMinDuration(beautyFaceBean.configPath)
            applyConfigList(videoBeauty,duration)
            var i = 0
            while (i < duration.size) {
                PugLog.recordLevel4Format("VideoStickerEditor","getVbExFaceLiftConfigMaxAndMinDuration -> " + i + "  # " + duration[i])
                i++
            }
        }

        /**
         * Only the bean is changed and nothing is sent to the manager, so applyBeautyData must run
         * afterwards for the new values to reach the effect. A shorter array leaves the bean
         * untouched.
         */
        fun applyConfigList(videoBeauty: VideoBeauty, configList: FloatArray) {
            // 最大下标为11，需至少12项
            if (configList.isNotEmpty() && configList.size > 11) {
                // Indices 0 to 2 are never read. For a 12-item array, configList[3] becomes both
                // the current value and the default of eyeTrans, and so on up to configList[11]
                // for nose_Longer.
                videoBeauty.eyeTrans.value = configList[3]
                videoBeauty.eyeTrans.defaul = configList[3]
                videoBeauty.faceTrans.value = configList[4]
                videoBeauty.faceTrans.defaul = configList[4]
                videoBeauty.jawTrans.value = configList[5]
                videoBeauty.jawTrans.defaul = configList[5]
                videoBeauty.scaleAlaNasi.value = configList[6]
                videoBeauty.scaleAlaNasi.defaul = configList[6]
                videoBeauty.mouthTrans.value = configList[7]
                videoBeauty.mouthTrans.defaul = configList[7]
                videoBeauty.face_Whittle.value = configList[8]
                videoBeauty.face_Whittle.defaul = configList[8]
                videoBeauty.face_Smaller.value = configList[9]
                videoBeauty.face_Smaller.defaul = configList[9]
                videoBeauty.face_Forehead.value = configList[10]
                videoBeauty.face_Forehead.defaul = configList[10]
                videoBeauty.nose_Longer.value = configList[11]
                videoBeauty.nose_Longer.defaul = configList[11]
            }
        }

        // beauty
        fun setBeautyFilter(path: String) {
            PugLog.recordLevel4Format("VideoStickerEditor","setVbBeautyFilter -> " + path + " ")
            MTMVCoreApplication.getInstance().runRunnableInOffscreenThread {
                // 本地调试配置存在时优先使用
                val filterPath = if (FileUtils.fileExists("/sdcard/NewBeauty/configuration_beauty3.plist")) {
                    "/sdcard/NewBeauty/configuration_beauty3.plist"
                } else {
                    path
                }
                GaltaRenHolder.getManager()?.setVbBeautyFilter(filterPath)
                // The sharpen cap of 0.4 is set in the same runnable after every filter change, so
                // it follows whichever filter path was chosen.
                GaltaRenHolder.getManager()?.setMaxSharpenValue(0.4f)
            }
        }

        /**
         * Makes the same config choice as the first half of prepareFaceLift, without reading
         * durations or touching the bean's values.
         */
        fun applyFaceLiftBeauty(videoBeauty:VideoBeauty) {
            val beautyFaceBean = videoBeauty.beautyFace
            PugLog.recordLevel4Format("VideoStickerEditor","getVbExFaceLiftConfigMaxAndMinDuration -> beautyFaceBean id ->" + beautyFaceBean.faceId + " path ->>" + beautyFaceBean.configPath + " ")
            MTMVCoreApplication.getInstance().runRunnableInOffscreenThread {
                // 本地调试配置存在时优先使用
                val str = if (FileUtils.fileExists("/sdcard/faceLift/ar/configuration.plist")) {
                    "/sdcard/faceLift/ar/configuration.plist"
                } else {
                    beautyFaceBean.configuration
                }
                GaltaRenHolder.getManager()?.setFaceLiftConfig(str)
            }
        }

        fun setFaceColor(value: Float) {
            MTMVCoreApplication.getInstance().runRunnableInOffscreenThread {
                GaltaRenHolder.getManager()?.updateBeautyFaceColorValue(value)
            }
        }

        fun setBeautyBlur(value: Float) {
            MTMVCoreApplication.getInstance().runRunnableInOffscreenThread {
                GaltaRenHolder.getManager()?.updateBeautyBlurValue(value)
            }
        }

        fun applyBeautyData(beautyData: VideoBeauty.BeautyData) {
            MTMVCoreApplication.getInstance().runRunnableInOffscreenThread {
                // value is read inside the runnable. The manager therefore gets whatever the bean
                // holds when the offscreen thread runs it, not what it held at call time.
                GaltaRenHolder.getManager()?.setVbExFaceLiftParam(beautyData.id, beautyData.value)
            }
        }

        fun attachTimeline(line: MTMVTimeLine) : MTVbExEffectManager? {
            MTMVCoreApplication.getInstance().runRunnableInOffscreenThread {
                GaltaRenHolder.getOrCreateManager(line)
            }
            // getManager() is read on the calling thread straight after posting, so the result
            // does not wait for the queued getOrCreateManager call.
            return GaltaRenHolder.getManager()
        }
    }


}
