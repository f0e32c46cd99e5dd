package video.effects

import com.renvozo.media.mtmvcore.MTITrack
import com.renvozo.media.mtmvcore.MTMVGroup
import com.renvozo.videoedit.edit.bean.RGB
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

    /** Mirrors the clip's picture or not. */
    @JvmStatic
    fun setFlip(track: MTITrack, mirror: Boolean) {
        track.setFlip(if (mirror) 1 else 0)
    }

    /** Turns the clip's picture by the clip's rotation, in degrees. */
    @JvmStatic
    fun setRotation(track: MTITrack, rotate: Int) {
        track.setRotateAngle(rotate.toFloat())
    }

    /**
     * Sizes the clip's picture (its size as rotated) on the canvas: filling the canvas when their
     * ratios fit, else inside it, then times the clip's scale (0 for none); with centre it goes back
     * to the middle of the canvas.
     */
    @JvmStatic
    fun applyFitTransform(track: MTITrack, clipWidth: Int, clipHeight: Int, canvasWidth: Int, canvasHeight: Int,
                          fill: Boolean, scaleRatio: Float, size: Boolean, center: Boolean, rotated: Boolean) {
        if (clipWidth <= 0 || clipHeight <= 0) return
        val fitScale = if (fill) maxOf(canvasWidth.toFloat() / clipWidth, canvasHeight.toFloat() / clipHeight)
        else minOf(canvasWidth.toFloat() / clipWidth, canvasHeight.toFloat() / clipHeight)
        val scale = fitScale * (if (scaleRatio > 0f) scaleRatio else 1f)
        if (size || rotated) track.setWidthAndHeight(clipWidth * scale, clipHeight * scale)
        if (center) track.setCenter(canvasWidth / 2f, canvasHeight / 2f)
    }

    // The canvas menu's calls (video-edit).

    /** The canvas colour round the clip's picture (RGB.Gauss: its own picture blurred). */
    @JvmStatic
    fun setBackground(track: MTITrack, color: RGB) {
        track.setBackgroundColor(color.r, color.g, color.b)
    }

    /** Moves the clip's picture to the point of the canvas. */
    @JvmStatic
    fun setTrackCenter(track: MTITrack, x: Float, y: Float) {
        track.setCenter(x, y)
    }

    // The timeline factory calls these (video-edit block).

    /** The clip's group plays at the clip's speed. */
    @JvmStatic
    fun setSpeed(group: MTMVGroup, videoClip: VideoClip) {
        group.speed = videoClip.speed
    }

    @JvmStatic
    fun setVolume(track: MTITrack, volume: Float) {
        track.volume = volume
    }
}
