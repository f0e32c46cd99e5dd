/*
 * Wraps the video editor for three jobs: trimming a clip into a new file, grabbing a frame bitmap
 * at a given time, and joining several videos into one. Each method gets its own editor and opens
 * the input, then either fills an MTMVMediaParam or reads values from the editor. It then closes
 * and releases the editor in a finally block, so the editor is released even when the work fails.
 * Callers pass times in milliseconds, and the code converts them to seconds, the unit the editor's
 * methods use. Out-of-range or non-positive inputs fall back to values from the source.
 */
package app.effect;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.media.tools.editor.MTMVMediaParam;
import com.renvozo.media.tools.editor.MTMVVideoEditor;
import com.renvozo.media.tools.editor.VideoEditorFactory;
import com.renvozo.pug.core.PugLog;

import java.io.File;
import java.security.InvalidParameterException;

import utils.FileUtils;
import videoeditor2.ClipInfo;
import videoeditor2.TrimInfo;

/**
 * mv 视频的辅助类
 */
public class MvVideoUtils {

    /**
     * 裁剪视频
     *
     * @param context          上下文
     * @param trimInfo         素材
     * @param clipInfo         裁剪和压缩信息
     * @param useHardwareCodec true 用 VideoEditor，false 用 FFmpegVideoEditor
     * @param listener         视频编辑的回调
     * @return 是否裁剪成功
     */
    @WorkerThread
    public static boolean cutVideo(@NonNull Context context
            , @NonNull TrimInfo trimInfo
            , @NonNull ClipInfo clipInfo
            , boolean useHardwareCodec
            , @NonNull MTMVVideoEditor.MTMVVideoEditorListener listener) {
        PugLog.log("MVVideoEditorUtils", "cutVideo:" + useHardwareCodec);
        // Gets a value on every path: the editor's cut result, false when open fails, or false
        // when anything throws.
        boolean isCutSuccess;
        MTMVVideoEditor mtmvVideoEditor = null;
        try {
            if (useHardwareCodec) {
                //用VideoEditor裁剪视频
                mtmvVideoEditor = VideoEditorFactory.obtainVideoEditor(context);
            } else {
                //用FFmpegVideoEditor裁剪视频
                mtmvVideoEditor = VideoEditorFactory.obtainFFmpegVideoEditor(context);
            }
            String inputPath = trimInfo.getPath();
            PugLog.log("MVVideoEditorUtils", "inputPath:" + inputPath);
            if (mtmvVideoEditor.open(inputPath)) { //裁剪视频
                MTMVMediaParam param = new MTMVMediaParam();
                long inputStartTimeMs = trimInfo.getStartTime();//视频源的开始裁剪点
                long inputEndTimeMs = trimInfo.getEndTime();//视频源的结束裁剪点
                //视频源的实际显示宽高
                int inputShowWidth = mtmvVideoEditor.getShowWidth();
                int inputShowHeight = mtmvVideoEditor.getShowHeight();
                PugLog.log("MVVideoEditorUtils", "inputStartTimeMs:" + inputStartTimeMs);
                PugLog.log("MVVideoEditorUtils", "inputEndTimeMs:" + inputEndTimeMs);
                PugLog.log("MVVideoEditorUtils", "inputShowWidth:" + inputShowWidth);
                PugLog.log("MVVideoEditorUtils", "inputShowHeight:" + inputShowHeight);
                // A negative start is clamped to 0 before conversion, so the clip then begins at
                // the source's start.
                if (inputStartTimeMs < 0) {
                    PugLog.log("MVVideoEditorUtils", "inputStartTimeMs  is less than zero, set to zero");
                    inputStartTimeMs = 0;
                }
                // Dividing by 1000f gives float seconds that are then widened to double, for
                // example 1500 ms becomes 1.5 and 61250 ms becomes 61.25.
                double inputStartTimeSec = inputStartTimeMs / 1000f;
                double inputEndTimeSec = inputEndTimeMs / 1000f;
                // An end of 0 or below means cut to the end: the full duration in seconds replaces
                // it, so an end of 0 on a 12.4 s source gives a region ending at 12.4.
                if (inputEndTimeMs <= 0) {
                    inputEndTimeSec = mtmvVideoEditor.getVideoDuration();//各方法使用的是秒
                    PugLog.log("MVVideoEditorUtils", "inputEndTimeSec  is less than zero, set to video value:" + inputEndTimeSec);
                }
                // The crop rectangle spans the whole displayed frame, so only time is trimmed
                // here; any size change comes from the output width and height.
                param.setClipRegion(0, 0, inputShowWidth, inputShowHeight, inputStartTimeSec, inputEndTimeSec);
                //添加监听
                mtmvVideoEditor.setListener(listener);
                //裁剪的参数设置
                String outputPath = clipInfo.getPath();
                int outputShowWidth = clipInfo.getWidth();
                int outputShowHeight = clipInfo.getHeight();
                long outputBitrate = clipInfo.getBitrate();

                PugLog.log("MVVideoEditorUtils", "outputPath:" + outputPath);
                PugLog.log("MVVideoEditorUtils", "outputShowWidth:" + outputShowWidth);
                PugLog.log("MVVideoEditorUtils", "outputShowHeight:" + outputShowHeight);
                PugLog.log("MVVideoEditorUtils", "outputBitrate:" + outputBitrate);

                // Each non-positive output side falls back to the source's displayed size on its
                // own, so width 0 and height 720 on a 1080x1920 source gives 1080x720.
                if (outputShowWidth <= 0) {
                    PugLog.log("MVVideoEditorUtils", "outputShowWidth  is less than zero, set to the source video value:" + inputShowWidth);
                    outputShowWidth = inputShowWidth;
                }
                if (outputShowHeight <= 0) {
                    PugLog.log("MVVideoEditorUtils", "outputShowHeight is less than zero, set to the source video value:" + inputShowHeight);
                    outputShowHeight = inputShowHeight;
                }
                // A non-positive bitrate is replaced by the editor's getVideoOutputBitrate for the
                // opened source.
                if (outputBitrate <= 0) {
                    outputBitrate = mtmvVideoEditor.getVideoOutputBitrate();
                    PugLog.log("MVVideoEditorUtils", "outputBitrate is the default value, set to the source video value:" + outputBitrate);
                }
                param.setOutputfile(outputPath, outputShowWidth, outputShowHeight);
                param.setVideoOutputBitrate(outputBitrate);
                isCutSuccess = mtmvVideoEditor.cutVideo(param);
                PugLog.log("MVVideoEditorUtils", "isCutSuccess:" + isCutSuccess);
            } else {
                isCutSuccess = false;
            }
        } catch (Exception e) {
            PugLog.recordThrowable("MVVideoEditorUtils", e);
            isCutSuccess = false;
        } finally {
            // Close comes before release. A failure in either is only recorded and never changes
            // the result already set.
            try {
                if (mtmvVideoEditor != null) {
                    mtmvVideoEditor.close();
                    mtmvVideoEditor.release();
                }
            } catch (Exception e2) {
                PugLog.recordThrowable("MVVideoEditorUtils", e2);
            }
        }
        return isCutSuccess;
    }

    // 视频帧提取
    public static Bitmap extractFrame(String videoPath, long videoTime) {
        // Returns null for a missing file, a failed open or any exception, and otherwise the
        // bitmap at the clamped time.
        if (!FileUtils.isFileExist(videoPath)) {
            return null;
        }
        Bitmap bitmap = null;
        MTMVVideoEditor videoEditor = null;
        try {
            videoEditor = com.renvozo.media.tools.editor.VideoEditorFactory
                    .obtainFFmpegVideoEditor(BaseApplication.getApplication());
            if (videoEditor.open(videoPath)) {
                double duration = (double) videoEditor.getVideoDuration();
                // The millisecond time is clamped into 0..duration seconds, so 2500 ms on a 2.0 s
                // video becomes 2.0 and -300 ms becomes 0.
                float sec = (float) videoTime / 1000f;
                if (sec < 0) {
                    sec = 0;
                } else if (sec > duration) {
                    sec = (float) duration;
                }
                bitmap = videoEditor.getVideoBitmap(sec);
            }
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only an IllegalStateException from close or release is caught here; other exceptions
            // from cleanup reach the caller.
            try {
                if (videoEditor != null) {
                    videoEditor.close();
                    videoEditor.release();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    // 视频帧提取，宽高比与视频相差过大时重新提取
    public static Bitmap extractFrameFitted(Bitmap srcBitmap, String videoPath, long videoTime) {
        // A missing file or a failed open returns null and leaves srcBitmap untouched and
        // unrecycled.
        if (!FileUtils.isFileExist(videoPath)) {
            return null;
        }
        Bitmap bitmap = null;
        MTMVVideoEditor videoEditor = null;
        try {
            videoEditor = com.renvozo.media.tools.editor.VideoEditorFactory
                    .obtainFFmpegVideoEditor(BaseApplication.getApplication());
            boolean isSuccess = videoEditor.open(videoPath);
            if (isSuccess) {
                int videoWidth = videoEditor.getVideoWidth();
                int videoHeight = videoEditor.getVideoHeight();
                // Both ratios are width over height. A 1080x1920 bitmap and a 720x1280 video both
                // give 0.5625, a difference of 0, so srcBitmap itself is returned. A 1920x1080
                // video gives about 1.778 and forces a new frame.
                float rate = srcBitmap.getWidth() * 1.0f / srcBitmap.getHeight();
                float videoRate = videoWidth * 1.0f / videoHeight;
                if (Math.abs(videoRate - rate) <= 0.1) {//宽高比差距过小，不需要提取新的
                    bitmap = srcBitmap;
                } else {
                    // From this point the caller's bitmap is recycled, so the caller must not use
                    // it afterward, even if the new extraction returns null or throws.
                    srcBitmap.recycle();//释放原图的内存，用新的
                    double duration = (double) videoEditor.getVideoDuration();
                    // Same millisecond-to-second clamp as extractFrame, bounded by the opened
                    // video's duration.
                    float sec = (float) videoTime / 1000f;
                    if (sec < 0) {
                        sec = 0;
                    } else if (sec > duration) {
                        sec = (float) duration;
                    }
                    bitmap = videoEditor.getVideoBitmap(sec);
                }
            }
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (videoEditor != null) {
                    videoEditor.close();
                    videoEditor.release();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public static void concatVideos(String[] srcVideos, String destVideo) {
        // The editor is obtained before the try, so the finally block can use it without a null
        // check.
        MTMVVideoEditor videoEditor = VideoEditorFactory.obtainFFmpegVideoEditor(BaseApplication.getApplication());
        try {
        MTMVMediaParam param = new MTMVMediaParam();
        long startTime = System.currentTimeMillis();
        // Each source is opened only to read its duration and is closed again. Only files that
        // open and report a positive duration are added, in array order; the rest are logged and
        // skipped.
        for (String srcVideo : srcVideos) {
            File file = new File(srcVideo);
            PugLog.log("MVVideoEditorUtils", "path = " + srcVideo);
            // Files of 2048 bytes or less are only logged, and they still go through the open and
            // duration check below.
            if (file.length() <= 2048) {
                PugLog.log("MVVideoEditorUtils", "ConcatVideos, file " + file.getName() + "[%s] length <= 2048");
            }
            if (videoEditor.open(file.getAbsolutePath())) {
                // Seconds times 1000, truncated to long, so 3.2567 s becomes 3256 ms; anything
                // under 1 ms becomes 0 and is skipped.
                long durationMs = (long) (videoEditor.getVideoDuration() * 1000d);
                videoEditor.close();
                if (durationMs > 0) {
                    param.addConcatVideo(file.getAbsolutePath());
                    PugLog.log("MVVideoEditorUtils", "ConcatVideos, addConcatVideo " + file.getAbsolutePath());
                } else {
                    PugLog.log("MVVideoEditorUtils", "ConcatVideos, file  " + file.getName() + " invalid duration[%d] = " + durationMs);
                }
            } else {
                PugLog.log("MVVideoEditorUtils", "ConcatVideos, file " + file.getName() + "[%s] open fail ");
            }
        }

        param.setOutputfile(destVideo);
        // The concat runs even when no source was added, and its result is only logged, not
        // returned.
        boolean result = videoEditor.concatVideo(param);
        PugLog.log("MVVideoEditorUtils", "ConcatVideos, real concat finish result = " + result);
        long endTime = System.currentTimeMillis();
        PugLog.log("MVVideoEditorUtils", "jointVideos time use = " + (endTime - startTime));
        } finally {
            try {
                // Each source was already closed in the loop, so close is called again here before
                // release, with only IllegalStateException caught.
                videoEditor.close();
                videoEditor.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
