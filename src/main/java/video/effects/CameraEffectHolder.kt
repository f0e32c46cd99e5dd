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

    // embellish-tools: the scene menu's calls.

    /** A scene effect on the timeline: its effect file and span (ms). */
    class Effect(val effectPath: String?, var startMs: Long, var endMs: Long)

    /** The effects on the timeline, by id. */
    val effects = HashMap<Long, Effect>()

    private var lastEffectId = 0L

    /** Puts an effect on the timeline from start to end (ms): its id (null without a timeline). */
    fun addEffect(timeLine: MTMVTimeLine?, effectPath: String?, start: Int, end: Int): Long? {
        timeLine ?: return null
        val id = ++lastEffectId
        effects[id] = Effect(effectPath, start.toLong(), end.toLong())
        return id
    }

    fun removeEffect(timeLine: MTMVTimeLine?, effectId: Long) {
        effects.remove(effectId)
    }

    /** The scene's effect takes the scene's span again. */
    fun updateEffect(scene: VideoScene) {
        val effect = effects[scene.effectId] ?: return
        effect.startMs = scene.startAtMs
        effect.endMs = scene.startAtMs + scene.defaultEffectDurationMs
    }
}
