/*
 * Base for timeline builders: subclasses implement buildTimeLine, and shared helpers turn one
 * video item into a group on the timeline editor. addVideoMetadata fills in an unknown duration
 * and size by probing the file. It then builds a group of that duration holding one track, sets
 * volumes, speed and optional frame callbacks, and adds the group. createVideoTrack sizes the
 * track by swapping dimensions for quarter-turn rotations and taking a clip rectangle's size. It
 * then fits the result inside the output canvas through resizeTrackWidthAndHeight and centres it.
 */
package app.media.timeline2;

import android.content.Context;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import app.player.util.MTMVLog;
import app.state3.FrameCounter;

import com.renvozo.library.media.model.MVSaveInfo;
import com.renvozo.library.media.model.edit.NormalizedRegion;
import com.renvozo.library.media.model.mv.VideoMetadata;
import com.renvozo.media.mtmvcore.MTITrack;
import com.renvozo.media.mtmvcore.MTMVGroup;
import com.renvozo.media.mtmvcore.MTMVTrack;
import com.renvozo.media.tools.editor.MVEditorTool;

public abstract class AbsTimeLineFactory {
    public abstract BaseTimeLineEditor buildTimeLine(@NonNull Context context, @NonNull MVEditor editor);

    protected void addVideoMetadata(Context context, MVEditor mvEditor, MVSaveInfo saveInfo, BaseTimeLineEditor timeLineEditor, VideoMetadata videoItem, boolean keepSpeed, MTITrack.before_fl_image beforeFlImage, MTITrack.after_fl_image afterFlImage, MTITrack.VFXFuncCallback mVFXFuncCallback) {
        MTMVLog.logDebug("AbsTimeLineFactory", "addVideoMetadata");
        long videoDuration = videoItem.getDuration();

        // A duration of -1 or a zero width or height marks the metadata as incomplete. If probing
        // returns null, the item keeps its values unchanged.
        if (videoDuration == -1 || videoItem.getWidth() == 0 || videoItem.getHeight() == 0) {
            MVEditorTool.VideoPropertyInfo info = MVEditorTool.extractVideoPropertyInfo(context, videoItem.getPath());
            if (info != null) {

                // Width and height are overwritten with the probed display size even when only the
                // duration was missing.
                videoItem.setWidth(info.getShowWidth());
                videoItem.setHeight(info.getShowHeight());
                if (videoDuration == -1) {
                    // property duration is in seconds
                    videoDuration = (long) (info.getDuration() * 1000.0f);
                    // Writing the probed duration back matters because createVideoTrack reads
                    // getDuration again. For example, 2.5 seconds is stored as 2500.
                    videoItem.setDuration(videoDuration);
                }
            }
        }
        MTMVGroup videoGroup = MTMVGroup.b(videoDuration);
        // Must follow the probing above, since the track size and length come from the width,
        // height and duration just written.
        MTITrack track = createVideoTrack(videoItem, saveInfo.getOutputWidth(), saveInfo.getOutputHeight());
        track.setVolume(videoItem.getmVideoOrigVolume());
        // Volume is set at two levels: the track gets the original video volume and the group gets
        // the item's video volume.
        videoGroup.setVolume(videoItem.getVideoVolume());
        videoGroup.c(track);

        // With keepSpeed the item's own speed is used; otherwise the value of
        // mvEditor.getProgress() is applied as the group speed.
        if (keepSpeed) {
            videoGroup.setSpeed(videoItem.getSpeed());
        } else {
            videoGroup.setSpeed(mvEditor.getProgress());
        }

        if (beforeFlImage != null)
            track.set_before_fl_image(beforeFlImage);

        if (afterFlImage != null)
            track.set_after_fl_image(afterFlImage);

        if (mVFXFuncCallback != null)
            track.setVFXFuncA(mVFXFuncCallback);

        // All track configuration, including the optional callbacks, happens before release, which
        // is the last use of track in this method.
        track.release();

        timeLineEditor.addMVGroup(videoGroup);

    }

    protected MTMVTrack createVideoTrack(VideoMetadata videoMetadata, int outputWidth, int outputHeight) {
        // The track plays from timeline position 0 for the item's duration, starting at the item's
        // source start time in the file.
        MTMVTrack track = MTMVTrack.CreateVideoTrack(videoMetadata.getPath(), 0, videoMetadata.getDuration(), videoMetadata.getSourceStartTime());
        MTMVLog.logDebug("AbsTimeLineFactory", "video path=" + videoMetadata.getPath());
        MTMVLog.logDebug("AbsTimeLineFactory", "video duration=" + videoMetadata.getDuration());
        int trackWidth = videoMetadata.getWidth();
        int trackHeight = videoMetadata.getHeight();
        int rotateAngle = videoMetadata.getRotateAngle();
        track.setFlip(videoMetadata.getFlipMode());
        if (rotateAngle != 0) {
            track.setContentRotateAngle(rotateAngle);
            MTMVLog.logDebug("AbsTimeLineFactory", "createVideoTrack--video rotateAngle=" + rotateAngle);
            // Only odd quarter turns swap the dimensions: a 1920x1080 video rotated 90 or 270
            // becomes 1080x1920, while 180 leaves it as is.
            if (rotateAngle % 180 != 0) {
                MTMVLog.logDebug("AbsTimeLineFactory", "createVideoTrack--swap videoWidth and videoHeight due to rotate");
                int temp = trackHeight;
                trackHeight = trackWidth;
                trackWidth = temp;
            }
        }

        Rect clipRect = videoMetadata.getClipRect();
        if (clipRect != null) {
            // The clip is normalized against the rotated size, so rotation must be resolved before
            // this point.
            NormalizedRegion clipRegion = new NormalizedRegion(clipRect, trackWidth, trackHeight);
            track.setUV(clipRegion.getNormalizedLeft(), clipRegion.getNormalizedRight(), clipRegion.getNormalizedBottom(), clipRegion.getNormalizedTop());
            MTMVLog.logDebug("AbsTimeLineFactory", "video clip rect=" + clipRect.toShortString());
            // the track takes the size of the clipped area
            trackWidth = clipRect.width();
            trackHeight = clipRect.height();
        }

        // If either dimension is zero, fitting is skipped and the raw values, zero included, go to
        // setWidthAndHeight.
        if (trackWidth != 0 && trackHeight != 0) {
            MTMVLog.logDebug("AbsTimeLineFactory", "before track resize trackWidth=" + trackWidth + " trackHeight=" + trackHeight);
            int[] wh = resizeTrackWidthAndHeight(outputWidth, outputHeight, trackWidth, trackHeight);
            trackWidth = wh[0];
            trackHeight = wh[1];
            MTMVLog.logDebug("AbsTimeLineFactory", "after track resize trackWidth=" + trackWidth + " trackHeight=" + trackHeight);
        }
        track.setWidthAndHeight(trackWidth, trackHeight);

        // The track is centred on the output canvas, so any leftover space from fitting is split
        // evenly on both sides.
        track.setCenter(outputWidth / 2.0f, outputHeight / 2.0f);

        track.setAudioTimescaleMode(FrameCounter.getCount());
        return track;
    }

    // Fits the track's aspect ratio inside the canvas, returning {width, height}
    public int[] resizeTrackWidthAndHeight(int canvasWidth, int canvasHeight, int trackWidth, int trackHeight) {
        int[] wh = new int[2];
        // Any zero input yields {0, 0} instead of dividing by zero.
        if (canvasWidth == 0 || canvasHeight == 0 || trackWidth == 0 || trackHeight == 0) {
            MTMVLog.logError("AbsTimeLineFactory", "illegal arguments in resizeTrackWidthAndHeight");
            return wh;
        }
        // If the canvas is relatively wider than the track, the width shrinks; otherwise the
        // height shrinks. For example, a 1080x1920 canvas and a 1920x1080 track give a height of
        // 1080 * 1080 / 1920 = 607 after truncation, so the result is 1080x607.
        if (canvasWidth / (double) canvasHeight > trackWidth / (double) trackHeight) {
            canvasWidth = (int) ((double) trackWidth * ((double) canvasHeight / (double) trackHeight));
        } else {
            canvasHeight = (int) ((double) trackHeight * ((double) canvasWidth / (double) trackWidth));
        }
        wh[0] = canvasWidth;
        wh[1] = canvasHeight;
        return wh;
    }
}
