/*
 * Shows a guide dialog that plays a muted bundled video onto a TextureView surface. Each onStart
 * releases any old player and builds a new one, preparing it asynchronously so that playback
 * begins from the prepared callback; onStop resets and releases it. show, dismiss and
 * onBackPressed keep the static showing flag and the GuideManager state in step with the dialog.
 */
package com.renvozo.guide;

import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.Nullable;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.SecureDialog;

import logging.Logger2;
import async.AsyncPlayer;

public class StartGuideDialog extends SecureDialog {

    /**
     * The field is static, so it tracks visibility across instances; show sets it, and dismiss and
     * onBackPressed clear it.
     */
    public static boolean showing = false;
    private final static String TAG = "StartGuideDialog";
    private DialogInterface.OnDismissListener dismissListener;
    private Runnable backPressListener;
    private TextureView textureView;
    private boolean prepared = false;
    private AsyncPlayer player;

    protected StartGuideDialog() {
        super(null, 0);
    }

    private void onVideoPrepared(MediaPlayer mediaPlayer) {
        Logger2.debug(TAG, "video player: on Prepared");
        if (player != null) {
            // This runs only from the prepared listener, so start is called after prepareAsync
            // completes and not on an unprepared player.
            player.setStatus(3);
            prepared = false;
            startPlayback();
        }
    }

    private static void onVideoCompleted(MediaPlayer mediaPlayer) {
        Logger2.debug(TAG, "onCompletion");
    }

    private void startVideo(SurfaceTexture surfaceTexture) {
        try {
            player = AsyncPlayer.create();
            // The asset descriptor supplies an offset and length because the video sits inside the
            // packaged file; the descriptor is closed right after setDataSource.
            AssetFileDescriptor afd = BaseApplication.getApplication().getAssets().openFd("modular_app__guide_video.mp4");
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            Surface surface = new Surface(surfaceTexture);
            player.setSurface(surface);
            surface.release();
            player.setAudioStreamType(3);//AudioManager.STREAM_MUSIC
            player.setLooping(false);
            player.setVolume(0.0f, 0.0f);
            player.setOnPreparedListener(mediaPlayer -> {
                onVideoPrepared(mediaPlayer);
            });
            player.setOnCompletionListener(mediaPlayer -> {
                onVideoCompleted(mediaPlayer);
            });
            player.prepareAsync();
        } catch (Throwable th) {
            Logger2.error(TAG, "error occur while preparing video!");
            th.printStackTrace();
        }
    }

    private void startPlayback() {
        if (player != null) {
            player.start();
        }
    }

    private void resetPlayer() {
        if (player != null && player.isPlaying()) {
            player.reset();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        GuideManager.getInstance().clearBitmap();
        StartGuideDialog.showing = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The listener is kept in a field instead of being registered with the base dialog, so it
        // is invoked by hand here on back press.
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
        if (backPressListener != null) {
            backPressListener.run();
        }
        StartGuideDialog.showing = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // prepared is only ever assigned false in this class, so each start discards the previous
        // player and creates a new one when the texture's surface already exists.
        if (!prepared) {
            if (player != null) {
                player.release();
                player = null;
            }
            if (textureView != null && textureView.getSurfaceTexture() != null) {
                startVideo(textureView.getSurfaceTexture());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        resetPlayer();
        // Nulling after release lets the next onStart build a fresh player and keeps startPlayback
        // from touching a released one.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void setOnDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void show() {
        super.show();
        GuideManager.getInstance().setShown(true);
        StartGuideDialog.showing = true;
    }
}
