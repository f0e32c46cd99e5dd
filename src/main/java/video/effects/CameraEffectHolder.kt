package video.effects

import com.renvozo.media.mtmvcore.MTMVTimeLine
import com.renvozo.videoedit.edit.bean.VideoScene

/**
 * The scene effects (camera effects) on the edited video's timeline. The effect engine is not
 * part of this build, so it holds the scenes as last handed to it: the canvas menu hands them on
 * after the canvas size changed.
 */
object CameraEffectHolder {

    /** The scenes the timeline shows. */
    val scenes = ArrayList<VideoScene>()

    /** The scenes again after the canvas changed (their places are relative to the canvas). */
    fun updateScenes(sceneList: List<VideoScene>?) {
        scenes.clear()
        sceneList?.let { scenes.addAll(it) }
    }

    /** The scenes put on a newly built timeline (the timeline factory's call). */
    fun applySceneList(timeLine: MTMVTimeLine, sceneList: List<VideoScene>?) {
        updateScenes(sceneList)
    }
}
