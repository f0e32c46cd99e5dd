/*
 * Base for camera controllers that do their work on a HandlerThread started by the constructor and
 * exposed through getCameraHandler, which StateCamera uses to run its action queue. Registered
 * listeners are appended to one list per kind. Subclasses report events through the protected
 * notify methods, which post a loop over the matching list to the main thread; notifyPictureTaken
 * instead calls its listeners on the calling thread. Subclasses also fill the camera info fields
 * that the facing and id queries read. release closes an open camera and then stops the thread
 * from inside it.
 */
package com.renvozo.library.account.camera.library.basecamera;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.account.util.AccountSdkLog;

import java.util.ArrayList;
import java.util.List;

public abstract class ThreadedCamera implements CameraController {
    // 缓存相机设置的监听
    private List<CameraController.ErrorCallback> errorListeners = new ArrayList<>();
    /**
     * Receives the CameraListener events: info ready, errors, pauses, resumes, preview start and
     * stop, and size and mode changes.
     */
    private List<CameraController.CameraListener> stateListeners = new ArrayList<>();
    /**
     * Holds the CameraStateCallback listeners, which notifyCameraReady, notifyFrameDropped,
     * notifyCaptureDone and notifyCameraEvent dispatch to.
     */
    private List<CameraController.CameraStateCallback> previewListeners = new ArrayList<>();
    private List<CameraController.JpegCallback> pictureCallbacks = new ArrayList<>();
    private List<CameraController.AutoFocusCallback> autoFocusListeners = new ArrayList<>();
    private List<CameraController.ShutterCallback> shutterListeners = new ArrayList<>();

    /**
     * Both this and threadHandler become null in stopCameraThread, after which postToCameraThread
     * does nothing.
     */
    private HandlerThread cameraThread;
    private Handler threadHandler;

    /**
     * Filled by subclasses through addCameraInfo and searched by findCameraInfo.
     */
    protected List<CameraInfoImpl> cameraInfos = new ArrayList<>();
    protected CameraInfoImpl backCameraInfo;
    protected CameraInfoImpl frontCameraInfo;
    /**
     * Set by subclasses; here only isFrontFacingCameraOpened reads it.
     */
    protected CameraInfoImpl openedCameraInfo;

    /**
     * Every notify method except notifyPictureTaken posts through this handler, so listeners run
     * on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public ThreadedCamera() {
        // Because the thread exists from construction, getCameraHandler is non-null until release
        // stops it.
        startCameraThread();
    }

    @MainThread
    public void startCameraThread() {
        AccountSdkLog.debug("Start camera thread.");
        // Each call creates a new thread and replaces both fields without stopping any earlier
        // thread.
        cameraThread = new HandlerThread("MTCameraThread");
        cameraThread.start();
        threadHandler = new Handler(cameraThread.getLooper());
    }

    @MainThread
    public void stopCameraThread() {
        AccountSdkLog.debug("Stop camera thread.");
        // quitSafely lets messages that are already due run, then ends the looper, discarding ones
        // scheduled for later.
        cameraThread.quitSafely();
        cameraThread = null;
        threadHandler = null;
    }

    @Override
    @MainThread
    public void setStateCallback(CameraStateCallback cb) {
        if (cb != null) {
            // Null is ignored; a callback added twice is called twice, as with the other list
            // registrations except the shutter one.
            previewListeners.add(cb);
        }
    }

    protected void addCameraInfo(CameraInfoImpl info) {
        cameraInfos.add(info);
    }

    @Override
    @Nullable
    public String getBackFacingCameraId() {
        if (backCameraInfo != null) {
            return backCameraInfo.getCameraId();
        }
        return null;
    }

    @Override
    public Handler getCameraHandler() {
        return threadHandler;
    }

    @Override
    @Nullable
    public String getFrontFacingCameraId() {
        if (frontCameraInfo != null) {
            return frontCameraInfo.getCameraId();
        }
        return null;
    }

    @Override
    public boolean hasBackFacingCamera() {
        return backCameraInfo != null;
    }

    @Override
    public boolean hasFrontFacingCamera() {
        return frontCameraInfo != null;
    }

    @Override
    public boolean isFrontFacingCameraOpened() {
        // Compares references, and is false when no camera is open.
        return openedCameraInfo != null && openedCameraInfo == frontCameraInfo;
    }

    @Override
    @MainThread
    public void setCameraListener(CameraListener cb) {
        if (cb != null) {
            stateListeners.add(cb);
        }
    }

    @Override
    @MainThread
    public void release() {
        if (isOpened()) {
            closeCamera();
        }

        // The stop is posted to the camera thread, not run here, so it runs after everything
        // already posted to that thread.
        postToCameraThread(new Runnable() {
            @Override
            public void run() {
                AccountSdkLog.debug("Release camera.");
                stopCameraThread();
            }
        });
    }

    @Override
    public void setErrorCallback(ErrorCallback cb) {
        if (cb != null) {
            errorListeners.add(cb);
        }
    }

    @Override
    public void setJpegCallback(JpegCallback cb) {
        if (cb != null) {
            pictureCallbacks.add(cb);
        }
    }

    @Override
    public void setAutoFocusCallback(AutoFocusCallback cb) {
        if (cb != null) {
            autoFocusListeners.add(cb);
        }
    }

    @Override
    public void setShutterCallback(ShutterCallback shutterCallback) {
        // Unlike the other registrations, this one skips a callback that is already in the list.
        if (shutterCallback != null && !shutterListeners.contains(shutterCallback)) {
            shutterListeners.add(shutterCallback);
        }
    }

    @Override
    public abstract boolean isOpened();

    /**
     * 通知所有监听者相机已打开。
     */
    protected void notifyCameraReady() {
        // Delivers onCameraOpened() to the state callbacks; StateCamera then forces PREVIEWING and
        // queues a stop.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < previewListeners.size(); i++) {
                    previewListeners.get(i).onCameraOpened();
                }
            }
        });
    }

    /**
     * 通知相机信息已经更新
     *
     * @param cameraInfo
     */
    protected void notifyCameraOpened(@NonNull final CameraInfoImpl cameraInfo) {
        // Delivers onCameraInfoReady, which StateCamera turns into OPENED.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < stateListeners.size(); i++) {
                    stateListeners.get(i).onCameraInfoReady(ThreadedCamera.this, cameraInfo);
                }
            }
        });
    }

    /**
     * 通知相机因为错误而关闭
     *
     * @param error
     */
    protected void notifyCameraClosedWithError(@NonNull final MTCamera.CameraError error) {
        // Delivers onCameraError, which StateCamera turns into IDLE.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < stateListeners.size(); i++) {
                    stateListeners.get(i).onCameraError(ThreadedCamera.this, error);
                }
            }
        });
    }

    /**
     * 通知相机因正常关闭而关闭
     */
    protected void notifyCameraClosed() {
        // Delivers onCameraPaused, which StateCamera turns into IDLE.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < stateListeners.size(); i++) {
                    stateListeners.get(i).onCameraPaused(ThreadedCamera.this);
                }
            }
        });
    }

    /**
     * 通知聚焦成功
     */
    protected void notifyAutoFocusSuccess() {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < autoFocusListeners.size(); i++) {
                    autoFocusListeners.get(i).onAutoFocusSuccess();
                }
            }
        });
    }

    /**
     * 通知聚焦失败
     */
    protected void notifyAutoFocusFailed() {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < autoFocusListeners.size(); i++) {
                    autoFocusListeners.get(i).onAutoFocusFailed();
                }
            }
        });
    }

    /**
     * 通知聚焦已取消
     */
    protected void notifyAutoFocusCanceled() {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < autoFocusListeners.size(); i++) {
                    autoFocusListeners.get(i).onAutoFocusCanceled();
                }
            }
        });
    }

    protected void notifyFrameDropped() {
        // Delivers the no-argument onCameraClosed to the state callbacks; StateCamera's version
        // does nothing.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (CameraStateCallback cs : previewListeners) {
                    cs.onCameraClosed();
                }
            }
        });
    }

    protected void notifyPreviewSurfaceChanged() {
        // Delivers onCameraClosed with this controller to the camera listeners.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < stateListeners.size(); i++) {
                    stateListeners.get(i).onCameraClosed(ThreadedCamera.this);
                }
            }
        });
    }

    protected void notifyPreviewInterrupted() {
        // Delivers onPreviewStopped with this controller to the camera listeners.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < stateListeners.size(); i++) {
                    stateListeners.get(i).onPreviewStopped(ThreadedCamera.this);
                }
            }
        });
    }

    protected void notifyCaptureDone() {
        // Delivers the no-argument onPreviewStopped to the state callbacks.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < previewListeners.size(); i++) {
                    previewListeners.get(i).onPreviewStopped();
                }
            }
        });
    }

    protected void notifyPictureSizeChanged(final MTCamera.Resolution previewSize) {
        // Delivers onPreviewSizeChanged to the camera listeners.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < stateListeners.size(); i++) {
                    stateListeners.get(i).onPreviewSizeChanged(previewSize);
                }
            }
        });
    }

    protected CameraInfoImpl findCameraInfo(String cameraId) {
        // Linear search by id equality; returns null when no entry matches, including when
        // cameraId is null.
        for (CameraInfoImpl cameraInfo : cameraInfos) {
            if (cameraInfo.getCameraId().equals(cameraId)) {
                return cameraInfo;
            }
        }

        return null;
    }

    protected void notifyCameraError(final MTCamera.CameraError error) {
        // StateCamera's onError uses this to undo a failed start or stop.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (ErrorCallback errorCallback : errorListeners) {
                    errorCallback.onError(error);
                }
            }
        });
    }

    protected void notifyPreviewFormatChanged(final MTCamera.CameraSize previewFormat) {
        // Delivers onPictureSizeChanged to the camera listeners.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < stateListeners.size(); i++) {
                    stateListeners.get(i).onPictureSizeChanged(previewFormat);
                }
            }
        });
    }

    /**
     * 在子线程中通知图片已拍完。
     *
     * @param imageData
     */
    @WorkerThread
    protected void notifyPictureTaken(byte[] imageData) {
        // Runs synchronously on the caller's thread, and every callback receives the same array.
        for (int i = 0; i < pictureCallbacks.size(); i++) {
            pictureCallbacks.get(i).onPictureTaken(imageData);
        }
    }

    /**
     * 通知预览回调
     */
    protected void notifyPreviewPrepared() {
        // Delivers onCameraResumed, which StateCamera turns into PREPARED.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < stateListeners.size(); i++) {
                    stateListeners.get(i).onCameraResumed(ThreadedCamera.this);
                }
            }
        });
    }

    /**
     * 通知预览已开始
     */
    protected void notifyPreviewStarted() {
        // Delivers onCameraOpened with this controller, which StateCamera turns into PREVIEWING.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < stateListeners.size(); i++) {
                    stateListeners.get(i).onCameraOpened(ThreadedCamera.this);
                }
            }
        });
    }

    /**
     * 通知预览回调
     */
    protected void notifyPreviewStopped() {
        // Delivers onPreviewStarted, which StateCamera uses to move from STOPPING_PREVIEW to
        // PREPARED.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < stateListeners.size(); i++) {
                    stateListeners.get(i).onPreviewStarted(ThreadedCamera.this);
                }
            }
        });
    }

    /**
     * 通知闪光灯模式
     */
    protected void notifyFlashModeChanged(final MTCamera.FlashMode flashMode) {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < stateListeners.size(); i++) {
                    stateListeners.get(i).onFlashModeChanged(flashMode);
                }
            }
        });
    }

    /**
     * 通知聚焦模式
     */
    protected void notifyFocusModeChanged(final MTCamera.FocusMode focusMode) {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < stateListeners.size(); i++) {
                    stateListeners.get(i).onFocusModeChanged(focusMode);
                }
            }
        });
    }

    /**
     * 通知预览尺寸发生变化
     *
     * @param previewSize
     */
    protected void notifyCameraEvent(final MTCamera.PictureSize previewSize) {
        // Delivers onPreviewConfigured to the state callbacks.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < previewListeners.size(); i++) {
                    previewListeners.get(i).onPreviewConfigured(previewSize);
                }
            }
        });
    }

    /**
     * 通知聚焦回调
     */
    protected void notifyAutoFocusStart() {
        // StateCamera moves from PREVIEWING to FOCUSING on this event.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < autoFocusListeners.size(); i++) {
                    autoFocusListeners.get(i).onAutoFocusStart();
                }
            }
        });
    }

    /**
     * 通知快门回调
     */
    protected void notifyShutter() {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < shutterListeners.size(); i++) {
                    shutterListeners.get(i).onShutter();
                }
            }
        });
    }

    protected void removeTask(Runnable runnable) {
        // Only cancels runnables posted through the main handler, such as those from
        // postDelayedToMainThread; camera-thread posts are not affected.
        mainHandler.removeCallbacks(runnable);
    }

    protected void postToCameraThread(Runnable runnable) {
        // The field is read once, so the null check and the post use the same handler; once the
        // thread has stopped, the runnable is dropped.
        Handler handler = threadHandler;
        if (handler != null) {
            handler.post(runnable);
        }
    }

    protected void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    protected void postDelayedToMainThread(Runnable runnable, long delay) {
        mainHandler.postDelayed(runnable, delay);
    }

    protected void setBackCameraInfo(CameraInfoImpl backCameraInfo) {
        this.backCameraInfo = backCameraInfo;
    }

    protected void setFrontCameraInfo(CameraInfoImpl frontCameraInfo) {
        this.frontCameraInfo = frontCameraInfo;
    }

}
