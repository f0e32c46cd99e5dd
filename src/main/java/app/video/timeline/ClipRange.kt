/*
 * A timeline range with its start, its duration, and the clip id and offset at each end.
 */
package app.video.timeline

interface ClipRange {

    var start: Long
    var duration: Long
    var startVideoClipId: String
    var startVideoClipOffsetMs: Long
    var endVideoClipId: String
    var endVideoClipOffsetMs: Long

}
