/*
 * Receives the device state for one open attempt and writes the outcome back into the
 * BaseCameraImpl2 that started it. On open it builds the camera executor and picture controller.
 * It then either keeps the device and reports success or, if the camera was stopped meanwhile,
 * closes it and releases cameraOpenLock. A disconnect or an error closes the device and clears the
 * stored reference. An error while running goes through handleOpenFailed, while one after stop
 * only releases the lock.
 */
package com.renvozo.library.camera.basecamera.v2;

import android.hardware.camera2.CameraDevice;

import androidx.annotation.NonNull;

import com.renvozo.library.camera.util.CameraLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import picture.PictureController;

class OpenStateCallback extends CameraDevice.StateCallback {
    final OpenCameraTask openCameraTask;

    OpenStateCallback(OpenCameraTask openCameraTask) {
        this.openCameraTask = openCameraTask;
    }

    @Override
    public void onOpened(@NonNull CameraDevice camera) {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(BaseCameraImpl2.TAG, "onOpened : " + camera.getId());
        }

        // Executor and picture controller are built before the stopped check, so they exist even
        // when the device is then closed.
        openCameraTask.cameraImpl.cameraExecutor = Executors.newSingleThreadExecutor(
                new CameraThreadFactory(this));
        openCameraTask.cameraImpl.pictureController = new PictureController(openCameraTask.cameraImpl.cameraExecutor,
                openCameraTask.cameraImpl.flashModeHolder);

        if (openCameraTask.cameraImpl.stopped) {
            if (camera != null) {
                camera.close();
            }
            BaseCameraImpl2.cameraOpenLock.open();
            if (CameraLog.isEnabled()) {
                CameraLog.debug(BaseCameraImpl2.TAG, "open camera success on stop : " + openCameraTask.cameraImpl);
            }
        } else {

            openCameraTask.cameraImpl.cameraDevice = camera;
            // Looked up by the id this attempt started with; it becomes what getOpenedCameraInfo
            // returns.
            openCameraTask.cameraImpl.mOpenedCameraInfo = openCameraTask.cameraImpl.getCameraInfo(openCameraTask.cameraId);

            openCameraTask.cameraImpl.callbackOnCameraOpenSuccess(openCameraTask.cameraImpl.mOpenedCameraInfo);
            // Announces readiness if a surface is already bound; cameraOpenLock stays closed until
            // closeCamera releases it.
            openCameraTask.cameraImpl.checkCameraPrepared();
        }
    }

    @Override
    public void onDisconnected(@NonNull CameraDevice camera) {

        if (CameraLog.isEnabled()) {
            CameraLog.debug(BaseCameraImpl2.TAG, "onDisconnected : " + camera.getId());
        }
        if (camera != null) {
            camera.close();
        }
        // Only the reference is cleared; no callback fires and cameraOpenLock is not released
        // here.
        openCameraTask.cameraImpl.cameraDevice = null;
    }

    @Override
    public void onError(@NonNull CameraDevice camera, int error) {
        // The named error codes are logged only when logging is enabled; other codes fall through
        // without a message.
        if (CameraLog.isEnabled()) {
            CameraLog.debug(BaseCameraImpl2.TAG, "onError : " + camera.getId() + "  error : " + error);

            String errorMessage;
            switch (error) {
                case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                    errorMessage = "onError ERROR_CAMERA_DEVICE";
                    CameraLog.error(BaseCameraImpl2.TAG, errorMessage);
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                    errorMessage = "onError ERROR_CAMERA_DISABLED";
                    CameraLog.error(BaseCameraImpl2.TAG, errorMessage);
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                    errorMessage = "onError ERROR_CAMERA_IN_USE";
                    CameraLog.error(BaseCameraImpl2.TAG, errorMessage);
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                    errorMessage = "onError ERROR_CAMERA_SERVICE";
                    CameraLog.error(BaseCameraImpl2.TAG, errorMessage);
                    break;
                case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                    errorMessage = "onError ERROR_MAX_CAMERAS_IN_USE";
                    CameraLog.error(BaseCameraImpl2.TAG, errorMessage);
                    break;
                default:
                    break;
            }
        }
        if (camera != null) {
            camera.close();
        }
        openCameraTask.cameraImpl.cameraDevice = null;
        // After stop no error is reported; the lock is released so a later open is not blocked.
        if (openCameraTask.cameraImpl.stopped) {
            BaseCameraImpl2.cameraOpenLock.open();
            CameraLog.debug(BaseCameraImpl2.TAG, "onError in stop state, do not notify open camera error");
            return;
        }
        openCameraTask.cameraImpl.handleOpenFailed("OPEN_CAMERA_ERROR");
    }

    /**
     * Gives the camera executor plain threads with default settings.
     */
    static class CameraThreadFactory implements ThreadFactory {
        private final OpenStateCallback owner;

        CameraThreadFactory(OpenStateCallback owner) {
            this.owner = owner;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable);
        }
    }
}
