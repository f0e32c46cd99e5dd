package video.effects

import app.beauty.material.BeatuyMaterial
import com.renvozo.core.MvVideoBeauty.MTVbExEffectManager
import com.renvozo.core.MvVideoBeauty.VbExEffectInfo
import com.renvozo.media.mtmvcore.MTMVTimeLine
import com.renvozo.mtmvcore.application.MTMVCoreApplication
import com.renvozo.videoedit.edit.bean.VideoGaltaRen

/**
 * Holds the beauty and AR effect manager of the timeline the video editor plays: one manager per
 * timeline, made again when a new timeline comes.
 */
open class GaltaRenHolder {

    /** Told the number of faces the effect manager finds in the video. */
    interface FaceCountListener {
        fun onFaceCountChanged(faceCount: Int)
    }

    companion object {
        private const val PUBLIC_PARAM_CONFIG = "ARKern/MakeupPublicParamConfiguration.plist"

        @Volatile
        private var manager: MTVbExEffectManager? = null

        @Volatile
        private var managerTimeLine: MTMVTimeLine? = null

        @JvmStatic
        fun getManager(): MTVbExEffectManager? = manager

        /** The manager of this timeline; one made for an earlier timeline is replaced. */
        @JvmStatic
        fun getOrCreateManager(line: MTMVTimeLine): MTVbExEffectManager? {
            if (manager == null || managerTimeLine !== line) {
                manager = MTVbExEffectManager(line, BeatuyMaterial.getInstance()?.configPath, PUBLIC_PARAM_CONFIG)
                managerTimeLine = line
            }
            return manager
        }

        /**
         * Puts the AR effects on the timeline, each with its configuration over its own span, on
         * the engine's offscreen thread; done runs there afterwards.
         */
        @JvmStatic
        fun applyArStickers(line: MTMVTimeLine, list: List<VideoGaltaRen>, done: () -> Unit) {
            MTMVCoreApplication.getInstance().runRunnableInOffscreenThread {
                val effects = list.map {
                    VbExEffectInfo().apply {
                        configPath = it.arConfigPlistPath()
                        startPos = it.start
                        duration = it.duration
                    }
                }
                getOrCreateManager(line)?.setVbExEffectList(effects.toTypedArray())
                done()
            }
        }
    }
}
