/*
 * Re-encodes a video file to a new path through the media editor, optionally stamping a generated
 * username watermark, and reports progress to an optional preview listener. The static save method
 * opens the editor, fills a media param with bitrate, output size, watermark and a full-length
 * clip, runs cutVideo, then closes and releases the editor. A nested listener forwards editor
 * progress events to the caller's listener. Between the begin event and the end or cancel event,
 * it also subscribes to the default EventBus, so a CancelEvent aborts the running editor.
 */
package com.renvozo.app.meitucamera.api;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.app.video.LormeRixActivity;
import com.renvozo.event.CancelEvent;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.media.tools.editor.MTMVMediaParam;
import com.renvozo.media.tools.editor.MTMVVideoEditor;
import com.renvozo.media.tools.editor.VideoEditorFactory;
import com.renvozo.meitupic.routingannotation.ExportedMethod;

import app.camera.post.VideoWatermarkGenerator;
import app.camera.postprocess.PostProcessPublisher;
import app.bitmap.BitmapUtil;

import camera.effect.PreviewListener;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import logging.Logger2;

@Keep
public class CameraVideoApi {
    private static final String TAG = "CameraVideoApi";

    /**
     * Returns false when the input cannot be opened or the watermark bitmap is invalid, and
     * otherwise returns cutVideo's result; after a successful open the editor is closed and
     * released on every exit path.
     */
    @ExportedMethod
    public static boolean addUsernameWatermarkToVideo(@NonNull String userName, boolean isTemporarily,
                                                      @NonNull String inputFilePath,
                                                      @NonNull String outputFilePath,
                                                      int watermarkTheme,
                                                      @Nullable PreviewListener callback) {

        MTMVVideoEditor videoEditor = VideoEditorFactory.obtainVideoEditor(BaseApplication.getApplication());
        MTMVMediaParam videoSaveParam = new MTMVMediaParam();
        boolean open = videoEditor.open(inputFilePath);
        // On a failed open the editor is only released and false is returned before any output
        // settings are made.
        if (!open) {
            videoEditor.release();
            return false;
        }
        // The source bitrate is copied only when positive, so a reading of 0 or below leaves the
        // output bitrate unset by this method.
        long outputBitrate = videoEditor.getVideoBitrate();
        if (outputBitrate > 0L) {
            videoSaveParam.setVideoOutputBitrate(outputBitrate);
        }

        // The listener is attached before cutVideo so the begin, progress and end callbacks reach
        // it.
        videoEditor.setListener(new EditorProgressListener(videoEditor, callback));
        videoSaveParam.setOutputfile(outputFilePath, videoEditor.getShowWidth(), videoEditor.getShowHeight());

        if (isTemporarily) {
            // The watermark is sized from the video's width and height, but it is placed using the
            // show size set on the output.
            Bitmap watermarkBitmap = VideoWatermarkGenerator.createVideoWatermark(BaseApplication.getApplication(),
                    userName, videoEditor.getVideoWidth(), videoEditor.getVideoHeight(), watermarkTheme);
            // An invalid bitmap aborts the whole save; a valid one gets y = showHeight -
            // bitmapHeight, e.g. 1280 - 80 = 1200, so its bottom edge meets the frame's bottom
            // edge.
            if (BitmapUtil.isValid(watermarkBitmap)) {
                // Watermark sits at the bottom-left corner for the whole video
                videoSaveParam.addWatermark(watermarkBitmap, 0, videoEditor.getShowHeight() -
                        watermarkBitmap.getHeight(), watermarkBitmap.getWidth(),
                        watermarkBitmap.getHeight(), 0, videoEditor.getVideoDuration());
            } else {
                videoEditor.close();
                videoEditor.release();
                return false;
            }
        }

        // The clip spans the full show frame from time 0 to the full duration, so nothing is
        // cropped or trimmed.
        videoSaveParam.setClipRegion(0, 0, videoEditor.getShowWidth(),
                videoEditor.getShowHeight(), 0, videoEditor.getVideoDuration());

        boolean result = videoEditor.cutVideo(videoSaveParam);
        Logger2.log(TAG,"result  "+ result);
        videoEditor.close();
        videoEditor.release();
        return result;
    }

    /**
     * Bridges editor progress to the caller's PreviewListener and, while a job runs, to EventBus
     * cancel events.
     */
    public static class EditorProgressListener implements MTMVVideoEditor
            .MTMVVideoEditorListener {
        /**
         * A weak reference, so a running edit does not keep the caller's listener alive; a null
         * callback just makes every get() return null.
         */
        private final WeakReference<PreviewListener> callbackRef;
        private final MTMVVideoEditor editor;

        private EditorProgressListener(MTMVVideoEditor editor, PreviewListener callback) {
            this.callbackRef = new WeakReference<>(callback);
            this.editor = editor;
        }

        /**
         * EventBus calls this for a CancelEvent posted while this listener is registered; it
         * aborts the bound editor, and any exception is printed and swallowed.
         */
        @Subscribe
        public void onCanceled(CancelEvent event) {
            try {
                editor.abort();

            } catch (Exception e) {

                e.printStackTrace();
            }

        }

        @Override
        public void videoEditorProgressBegan(MTMVVideoEditor videoEditor) {
            Logger2.log(TAG, "videoEditorProgressBegan");
            // Listen for cancel events while the editor is running
            EventBus.getDefault().register(this);
            // The null check covers both a null callback and one already collected.
            if (callbackRef.get() != null) {
                callbackRef.get().onPreviewStart();
            }
        }

        @Override
        public void videoEditorProgressChanged(MTMVVideoEditor videoEditor, double progress,
                                               double total) {

            Logger2.log(TAG, "videoEditorProgressChanged: progress" + progress + " ,total: " +
                    total);

            if (callbackRef.get() != null) {
                callbackRef.get().onSizeChanged(progress, total);
            }
        }

        @Override
        public void videoEditorProgressEnded(MTMVVideoEditor videoEditor) {

            Logger2.log(TAG, "videoEditorProgressEnded");
            // This guard is needed because registration only happens in videoEditorProgressBegan;
            // the cancel path uses the same guard.
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            if (callbackRef.get() != null) {
                callbackRef.get().onPreviewStop();
            }
        }

        @Override
        public void videoEditorProgressCanceled(MTMVVideoEditor videoEditor) {
            Logger2.log(TAG, "videoEditorProgressCanceled");
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            // Cancellation reaches the callback as onCapture, whereas a normal end reaches it as
            // onPreviewStop.
            if (callbackRef.get() != null) {
                callbackRef.get().onCapture();
            }
        }

    }

    @ExportedMethod
    public static boolean hideTextEditorFragment(Activity activity, boolean animation) {
        return false;
    }

    @ExportedMethod
    public static int isFragmentTextEditorShowing(Activity activity) {
        return 0;
    }


    @ExportedMethod
    public static void prepareTopicFromApplyMaterial(boolean showUpdateTopicDialog) {
        PostProcessPublisher.Companion.sendTopic(showUpdateTopicDialog);
    }


    @ExportedMethod
    public static void showTextEditorFragment(Activity activity, int dismissDelay, String hintInfo, String lastInput, String lastFont) {


    }

    @ExportedMethod
    public static void refreshSaveIcon(Activity activity) {
        // Only LormeRixActivity instances are reset; other activities and null fail the instanceof
        // check and are left alone.
        if (activity instanceof LormeRixActivity) {
            ((LormeRixActivity) activity).resetDefender();
        }
    }
}
