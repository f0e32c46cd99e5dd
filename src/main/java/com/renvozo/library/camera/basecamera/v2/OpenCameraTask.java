/*
 * Runs one open attempt on the camera thread. It cancels any pending retry, stops when a device is
 * already open or the id is empty, and reports an error when camera permission is missing.
 * Otherwise it asks CameraManager to open the device, with an OpenStateCallback on the camera
 * handler. A CameraAccessException is retried up to three times, 500 ms apart; any other failure
 * goes straight to handleOpenFailed.
 */
package com.renvozo.library.camera.basecamera.v2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.renvozo.library.camera.util.CameraLog;

class OpenCameraTask implements Runnable {
    final BaseCameraImpl2 cameraImpl;
    final String cameraId;

    OpenCameraTask(BaseCameraImpl2 cameraImpl, String cameraId){
        this.cameraImpl = cameraImpl;
        this.cameraId = cameraId;
    }

    @Override
    public void run() {
        try {
            if (cameraImpl.retryOpenTask != null) {
                cameraImpl.removeAtCameraThread(cameraImpl.retryOpenTask);
                cameraImpl.retryOpenTask = null;
            }

            if (cameraImpl.cameraDevice != null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.error(BaseCameraImpl2.TAG, "You must close current camera before open a new camera.");
                }
                return;
            }

            if (TextUtils.isEmpty(cameraId)) {
                if (CameraLog.isEnabled()) {
                    CameraLog.error(BaseCameraImpl2.TAG, "Camera id must not be null or empty on open camera.");
                }
                return;
            }
            if (ContextCompat.checkSelfPermission(cameraImpl.context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                cameraImpl.onCameraError("CAMERA_PERMISSION_DENIED");
                return;
            }

            // Cleared before opening so onOpened's checkCameraPrepared can announce readiness
            // again.
            cameraImpl.cameraPrepared = false;
            cameraImpl.cameraManager.openCamera(cameraId, new OpenStateCallback(this), cameraImpl.getCameraHandler());
        } catch (CameraAccessException e) {
            if (CameraLog.isEnabled()) {
                CameraLog.printStackTrace(BaseCameraImpl2.TAG, e);
            }
            // Counts 0, 1 and 2 each release the lock and schedule a retry 500 ms later; the
            // fourth consecutive access error, with the count at 3, ends in handleOpenFailed.
            if (cameraImpl.openRetryCount < 3) {
                CameraLog.error(BaseCameraImpl2.TAG, "CameraAccessException Retry " + cameraImpl.openRetryCount);
                cameraImpl.openRetryCount++;
                BaseCameraImpl2.cameraOpenLock.open();
                cameraImpl.retryOpenTask = cameraImpl.new RetryOpenTask(cameraId);
                cameraImpl.runOnCameraThread(cameraImpl.retryOpenTask, 500L);
            } else {
                cameraImpl.handleOpenFailed("OPEN_CAMERA_ERROR");
            }
        } catch (Exception e) {
            if (CameraLog.isEnabled()) {
                CameraLog.printStackTrace(BaseCameraImpl2.TAG, e);
            }
            cameraImpl.handleOpenFailed("OPEN_CAMERA_ERROR");
        }
    }
}
