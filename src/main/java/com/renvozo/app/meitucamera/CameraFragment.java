package com.renvozo.app.meitucamera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.util.Log;

import com.renvozo.app.meitucamera.widget.FocusView;
import com.renvozo.core.openglView.MTSurfaceView;
import com.renvozo.library.camera.CameraSettings;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.MTCameraImpl;
import com.renvozo.library.camera.MTCameraLayout;
import com.renvozo.library.camera.basecamera.LegacyCameraImpl;
import com.renvozo.library.camera.basecamera.StateCamera;
import com.renvozo.library.camera.component.videorecorder.MTVideoRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.callback.CallbackListener;
import app.camera.listener.CameraLayoutProvider;
import app.camera.listener.CameraOpenListener;
import app.camera.settings.PhotoSizeConfig;
import app.image2.ImageUtils;
import app.camera.ui.CompositeController;
import app.player.base.NodeServerAware;
import app.player.base.NodesServer;
import camera.effect.PictureData;
import focus.FocusManager;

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

    private MTCameraImpl cameraImpl;
    private LegacyCameraImpl deviceCamera;
    /** Records the preview's camera into the video sections. */
    private final MTVideoRecorder videoRecorder = new MTVideoRecorder();
    /** Tap-to-focus: a tap on the preview focuses and meters there. */
    private FocusManager focusManager;
    private final int focusViewId = View.generateViewId();
    @Nullable
    private FocusManager.FocusView2 focusEventListener;
    private MTCameraLayout cameraLayout;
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

    /** Told of each focus on the preview (the screen's exposure slider shows then). */
    public void setFocusEventListener(@Nullable FocusManager.FocusView2 listener) {
        focusEventListener = listener;
        View focusView = getView() != null ? getView().findViewById(focusViewId) : null;
        if (focusView != null) {
            ((FocusView) focusView).setFocusEventListener(listener);
        }
    }

    public CameraStateObservable getCameraStateObservable() {
        return cameraStateObservable;
    }

    /** The camera of the page, over the device's camera (Camera1), with the page's node. */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NodesServer nodesServer = new NodesServer.NodesServerBuilder().build();
        nodesServer.addNode(new CameraNode());
        int focusArea = (int) (66 * getResources().getDisplayMetrics().density);
        focusManager = new FocusManager.FocusManagerBuilder(focusArea, focusArea).setFocusViewId(focusViewId).build();
        nodesServer.addNode(focusManager);
        deviceCamera = new LegacyCameraImpl(requireContext());
        StateCamera baseCamera = new StateCamera(deviceCamera);
        MTCamera.CameraHelper helper = new MTCamera.CameraHelper(new MTCamera.Settings() {
            @Override
            public MTCamera.Facing getFacing(boolean hasFront, boolean hasBack) {
                return frontFacing && hasFront || !hasBack ? MTCamera.Facing.FRONT : MTCamera.Facing.BACK;
            }
        });
        cameraImpl = new MTCameraImpl(baseCamera, new MTCamera.CameraParams(new CameraSettings(this), nodesServer, helper));
        cameraImpl.onCreateCamera(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        cameraLayout = new MTCameraLayout(inflater.getContext());
        TextureView preview = new TextureView(inflater.getContext());
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                cameraImpl.onSurfaceTextureChanged(surface);
                Rect area = new Rect(0, 0, width, height);
                cameraImpl.onPreviewAreaChanged(new RectF(area), true, area, false, area);
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                cameraImpl.onSurfaceDestroyed(surface);
                return true;
            }

            /** A frame reached the preview: the camera's first-frame step ends (frame dispatch is off). */
            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
                cameraImpl.dispatchFirstFrame();
            }
        });
        final GestureDetector tapDetector = new GestureDetector(inflater.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return focusManager.onTap(e, e);
            }
        });
        preview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return tapDetector.onTouchEvent(event);
            }
        });
        cameraLayout.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        RelativeLayout focusLayer = new RelativeLayout(inflater.getContext());
        FocusView focusView = new FocusView(inflater.getContext(), null);
        focusView.setId(focusViewId);
        focusLayer.addView(focusView, new RelativeLayout.LayoutParams(0, 0));
        focusView.initViews();
        focusView.updatePreviewSize();
        focusView.setFocusEventListener(focusEventListener);
        cameraLayout.addView(focusLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return cameraLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cameraImpl.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        cameraImpl.onStartCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        capturing = true;
        cameraImpl.onResumeCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        capturing = false;
        cameraImpl.onPauseCamera();
    }

    @Override
    public void onStop() {
        super.onStop();
        cameraImpl.onStopCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cameraImpl.onDestroyCamera();
    }

    /**
     * The page's listener node: it lays the camera out in the page's view and hands the opened
     * camera and the pictures taken to the page.
     */
    private class CameraNode implements NodeServerAware, CameraLayoutProvider, CameraOpenListener, app.camera.listener.CameraStateListener, CallbackListener {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void setNodesServer(NodesServer nodesServer) {
        }

        @Override
        public MTCameraLayout createCameraLayout(MTSurfaceView surfaceView) {
            return cameraLayout;
        }

        @Override
        public void onCameraOpenedState(@NonNull final MTCamera mtCamera) {
            final MTCamera.CameraConfig info = cameraImpl.getCurrentCameraInfo();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onCameraOpened(mtCamera, info);
                }
            });
        }

        @Override
        public void onCameraClosedState(@NonNull MTCamera mtCamera) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onCameraOpened(null, null);
                }
            });
        }

        @Override
        public void onCameraStarted(@NonNull MTCamera mtCamera) {
        }

        @Override
        public void onCameraStopped(@NonNull MTCamera mtCamera) {
        }

        @Override
        public void onOpenSuccess(@NonNull MTCamera mtCamera) {
        }

        @Override
        public void onCloseSuccess(@NonNull MTCamera mtCamera) {
        }

        /** The camera hands each picture taken on here (CameraBase's node dispatcher). */
        @Override
        public void onCameraSwitched(@NonNull MTCamera mtCamera, final MTCamera.JpegData jpegData) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPictureTaken(jpegData);
                }
            });
        }

        @Override
        public void onCameraReleased(@NonNull MTCamera camera) {
        }
    }

    /** The shutter: the camera takes a picture, which comes back through the node. */
    public void takePicture() {
        cameraImpl.takeJpegPicture(false, true);
    }

    /**
     * The picture taken is saved as the original and held, decoded and with its crop and
     * rotation, in PictureData; then the host opens the post-process page on it.
     */
    void onPictureTaken(MTCamera.JpegData jpegData) {
        String path = PhotoSizeConfig.getStoragePath() + ImageUtils.makeOriginalFileName();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(jpegData.data);
        } catch (IOException e) {
            Log.w("CameraFragment", "Failed to save the picture taken", e);
            return;
        }
        PictureData picture = PictureData.getInstance();
        picture.data = jpegData.data;
        picture.tag = jpegData;
        picture.squareRect.value = jpegData.rect;
        picture.exifOrientation.value = jpegData.exifOrientation;
        picture.isFrontCamera.value = frontFacing;
        picture.pictureSavePath.value = path;
        Bitmap preview = BitmapFactory.decodeByteArray(jpegData.data, 0, jpegData.data.length);
        if (preview != null) {
            picture.previewBitmap.value = preview;
            picture.originalBitmap.value = preview;
            picture.aspectRatio.value = preview.getHeight() / (float) preview.getWidth();
        }
        if (getHostActivity() instanceof ActivityCamera) {
            ((ActivityCamera) getHostActivity()).onPictureTaken(path, picture.aspectRatio.value);
        }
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
        return capturing && isAdded() && !videoRecorder.isRecording();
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

    /**
     * Starts recording the previewing camera into path; orientationHint is the turn a player gives
     * the video (the camera's own when negative). False when no camera previews or it can't record.
     */
    public boolean startRecording(String path, int orientationHint) {
        android.hardware.Camera device = deviceCamera != null ? deviceCamera.getOpenedCamera() : null;
        MTCamera.PreviewSize size = getPreviewSize();
        if (device == null || size == null || !capturing) {
            return false;
        }
        int hint = orientationHint >= 0 ? orientationHint : cameraInfo.getOrientation();
        try {
            videoRecorder.start(requireContext(), device, size.width, size.height, hint, path);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w("CameraFragment", "The camera can't record", e);
            return false;
        }
    }

    /** Stops the recording: the length recorded (ms), or -1 when nothing was recorded. */
    public long stopRecording() {
        return videoRecorder.stop();
    }

    public boolean isRecording() {
        return videoRecorder.isRecording();
    }

    /** How long (ms) the running recording has gone. */
    public long getRecordingDuration() {
        return videoRecorder.getDuration();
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

    public void clearSections() {
        sections.clear();
        cameraInfoCache.clear();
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
