package video.effects

import com.renvozo.videoedit.edit.bean.VideoClip
import kotlin.math.abs
import kotlin.math.ln

/**
 * Track helpers of the video editor.
 */
object VideoTrackHelper {

    /**
     * The played length of a clip under its speed curve. Each curve point gives a speed at a
     * fraction of the trimmed source; between two points the speed changes evenly over the source,
     * so a part of length L going from speed a to b plays L * ln(b / a) / (b - a) (L / a when both
     * are equal). A clip without its own curve plays the flat default, its trimmed length.
     */
    @JvmStatic
    fun calculateCurveDurationMs(videoClip: VideoClip): Long {
        val sourceMs = videoClip.durationMsWithClip.toDouble()
        val points = videoClip.curveSpeed ?: VideoClip.DEFAULT_CURVE_SPEED
        if (points.size < 2) {
            return (sourceMs / (points.firstOrNull()?.speed ?: 1f)).toLong()
        }
        var playedMs = 0.0
        for (i in 1 until points.size) {
            val length = (points[i].scaleTime - points[i - 1].scaleTime) * sourceMs
            val from = points[i - 1].speed.toDouble()
            val to = points[i].speed.toDouble()
            playedMs += if (abs(to - from) < 1e-6) length / from else length * ln(to / from) / (to - from)
        }
        return playedMs.toLong()
    }
}
