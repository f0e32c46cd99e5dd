package com.renvozo.app.meitucamera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.camera.MTCamera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.camera.ui.CompositeController;

/**
 * The camera screen's preview page: the opened camera with its current state (facing, flash,
 * quality), the effect controller that renders onto its frames, and the video sections recorded
 * so far. The panels of the screen reach it through ActivityCamera.getCameraFragment().
 */
public class CameraFragment extends BaseCameraFragment {

    public static final String FACING_FRONT = "FRONT_FACING";

    /** Camera state of each video section recorded (section index to its statistics values). */
    public static final HashMap<String, HashMap<String, String>> cameraInfoCache = new LinkedHashMap<>();

    /** Renders filters, stickers and AR effects onto the preview; created by the host activity. */
    public CompositeController stickerController;

    @Nullable
    private MTCamera camera;
    @Nullable
    private MTCamera.CameraConfig cameraInfo;
    private boolean frontFacing = true;
    private String flashMode = "off";
    private boolean capturing;
    private final List<Long> sections = new ArrayList<>();

    private final CameraStateObservable cameraStateObservable = new CameraStateObservable();

    /** The panels that follow the beauty state of the preview (filter selector shown or not). */
    public static class CameraStateObservable {
        private final List<CameraStateListener> listeners = new ArrayList<>();

        public void register(CameraStateListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void notifyStateChanged(boolean imBeauty) {
            for (CameraStateListener listener : new ArrayList<>(listeners)) {
                listener.onStateChanged(imBeauty);
            }
        }
    }

    public CameraStateObservable getCameraStateObservable() {
        return cameraStateObservable;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        capturing = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        capturing = false;
    }

    /** Hands in the opened camera and what it offers; a null camera means it is closed. */
    public void onCameraOpened(@Nullable MTCamera camera, @Nullable MTCamera.CameraConfig info) {
        this.camera = camera;
        this.cameraInfo = info;
        if (info != null) {
            frontFacing = FACING_FRONT.equals(info.getFacing());
        }
    }

    @Nullable
    public MTCamera getMTCamera() {
        return camera;
    }

    @Nullable
    public MTCamera.CameraConfig getCameraInfo() {
        return cameraInfo;
    }

    @Nullable
    public MTCamera.PreviewSize getPreviewSize() {
        return cameraInfo != null ? cameraInfo.getCurrentPreviewSize() : null;
    }

    public boolean isFrontCamera() {
        return frontFacing;
    }

    public boolean isBackCamera() {
        return !frontFacing;
    }

    public void setFlashMode(String mode) {
        flashMode = mode;
    }

    /** Switches between the front and the back camera (the switch button); the flash starts off. */
    public void toggleFlashOrRecord() {
        frontFacing = !frontFacing;
        flashMode = "off";
        refreshQuality();
    }

    /** The preview quality setting changed: the preview restarts so that it takes the new size. */
    public void refreshQuality() {
        if (camera != null && camera.isCameraOpened()) {
            camera.stopPreview();
            camera.startPreview();
        }
    }

    /** A photo can be taken while the preview runs and nothing is being recorded. */
    public boolean canTakePhoto() {
        return capturing && isAdded();
    }

    public boolean isCapturing() {
        return capturing;
    }

    /** Stops taking frames from the camera, before the post-process page takes over. */
    public void stopCaptureAndRelease() {
        capturing = false;
        if (camera != null && camera.isCameraOpened()) {
            camera.stopPreview();
        }
    }

    /** A video section was recorded: its length and the camera state go into the statistics cache. */
    public void addSection(long durationMs) {
        sections.add(durationMs);
        HashMap<String, String> info = new HashMap<>();
        info.put("duration", String.valueOf(durationMs));
        info.put("facing", frontFacing ? "front" : "back");
        info.put("flash", flashMode);
        cameraInfoCache.put(String.valueOf(sections.size() - 1), info);
    }

    public void deleteLastSection() {
        if (!sections.isEmpty()) {
            cameraInfoCache.remove(String.valueOf(sections.size() - 1));
            sections.remove(sections.size() - 1);
        }
    }

    /** The photo is on disk: the album button of the top menu shows it. */
    public void onPictureSaved(String path) {
        if (getHostActivity() instanceof ActivityCamera) {
            TopMenuFragment topMenu = ((ActivityCamera) getHostActivity()).getTopMenuFragmentOrNull();
            if (topMenu != null) {
                topMenu.showAlbumThumbnail(path);
            }
        }
    }
}
