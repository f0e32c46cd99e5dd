/*
 * Base class for camera implementations that owns a background HandlerThread, started in the
 * constructor, plus the listener lists that subclasses fire events through. Work is queued onto
 * that thread through runOnCameraThread, its delayed variant and removeAtCameraThread; release
 * closes an open camera and then stops the thread on the thread itself. The add methods ignore
 * null and duplicate listeners, and each callback helper calls every registered listener in
 * registration order on the caller's thread. Device cameras are recorded through addCameraInfo and
 * the front and back setters, and a non-null mOpenedCameraInfo is what counts as open.
 * Preview-frame listeners are changed under a lock, and the frame thread copies them into its own
 * list only when a dirty flag says they changed.
 */
package com.renvozo.library.camera.basecamera;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.util.CameraLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 摄像头基础操作实现的基类，内部集成
 * {@link CameraController}初始化、维护基本变量、状态和回调接口处理
 */
public abstract class BaseCamera implements CameraController {
    /**
     * Volatile because startCameraThread and stopCameraThread write it while other threads may
     * read it; it is null after stopCameraThread.
     */
    private volatile HandlerThread cameraThread;
    /**
     * Handler bound to cameraThread's looper; readers copy it into a local before use so that a
     * concurrent stopCameraThread nulling it cannot fail between the check and the call.
     */
    private volatile Handler cameraHandler;

    /**
     * Each of these lists keeps listeners in registration order with no duplicates; the callback
     * helpers walk them by index on whatever thread calls the helper.
     */
    private List<CameraErrorListener> errorListeners = new ArrayList<>();
    private List<CameraStateListener> stateListeners = new ArrayList<>();
    private List<TakePictureListener> pictureListeners = new ArrayList<>();
    /**
     * Master list of preview-frame listeners, changed only while holding listenerLock; frame
     * delivery iterates activePreviewFrameListeners instead.
     */
    private List<PreviewFrameListener> previewFrameListeners = new ArrayList<>();
    /**
     * 预览帧回调时使用的监听器副本，在回调预览帧的线程中同步更新
     */
    private List<PreviewFrameListener> activePreviewFrameListeners = new ArrayList<>();
    private List<AutoFocusListener> autoFocusListeners = new ArrayList<>();
    private List<ShutterListener> shutterListeners = new ArrayList<>();

    /**
     * Filled by addCameraInfo; getCameraInfo scans it in insertion order.
     */
    protected List<MTCamera.CameraConfig> mAllCameraInfo = new ArrayList<>();
    protected MTCamera.CameraConfig mBackFacingCameraInfo;
    protected MTCamera.CameraConfig mFrontFacingCameraInfo;
    /**
     * Subclasses set this; isOpened only checks it for non-null, and the front and back checks
     * compare it by reference, so it must be the same instance that was passed to the matching
     * setter.
     */
    public MTCamera.CameraConfig mOpenedCameraInfo;

    /**
     * Set to true whenever the master preview list changes and cleared by callbackOnPreviewFrame
     * after it copies the list; volatile so the frame thread can test it without taking the lock.
     */
    private volatile boolean previewListenersDirty = false;
    /**
     * Also guards previewListenersDirty and the copy into activePreviewFrameListeners.
     */
    private final Object listenerLock = new Object();//解决previewFrameListeners的线程安全

    /**
     * No duplicate check is made, so if two configs share an id, getCameraInfo returns the first
     * one added.
     */
    protected void addCameraInfo(MTCamera.CameraConfig info) {
        mAllCameraInfo.add(info);
    }

    protected void setBackFacingCameraInfo(MTCamera.CameraConfig cameraInfo) {
        mBackFacingCameraInfo = cameraInfo;
    }

    protected void setFrontFacingCameraInfo(MTCamera.CameraConfig cameraInfo) {
        mFrontFacingCameraInfo = cameraInfo;
    }

    /**
     * 主线程Handler
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 创建时启动后台相机线程
     */
    public BaseCamera() {
        // The thread is running as soon as construction ends, so getCameraHandler and
        // runOnCameraThread work before any camera is opened.
        startCameraThread();
    }

    /**
     * 添加相机开启、停止预览等状态变化回调
     *
     * @param listener 相机状态变化回调接口
     */
    @Override
    @MainThread
    public void addOnCameraStateChangedListener(CameraStateListener listener) {
        // contains uses equals, so adding the same listener twice still yields one callback per
        // event.
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    /**
     * 移除相机开启、停止预览等状态变化回调
     *
     * @param listener 相机状态变化回调接口
     */
    @MainThread
    public void removeOnCameraStateChangedListener(CameraStateListener listener) {
        // Removing a listener that was never added leaves the list unchanged.
        if (listener != null) {
            stateListeners.remove(listener);
        }
    }

    /**
     * 添加错误状态回调，错误处理包括自动对焦失败、拍照失败、打开设备错误等回调
     *
     * @param listener 错误状态回调接口
     */
    @Override
    public void addOnCameraErrorListener(CameraErrorListener listener) {
        if (listener != null && !errorListeners.contains(listener)) {
            errorListeners.add(listener);
        }

    }

    /**
     * 移除错误状态回调，错误处理包括自动对焦失败、拍照失败、打开设备错误等回调
     *
     * @param listener 错误状态回调接口
     */
    @MainThread
    public void removeOnCameraErrorListener(CameraErrorListener listener) {
        if (listener != null) {
            errorListeners.remove(listener);
        }
    }

    /**
     * 添加拍照回调
     *
     * @param listener 拍照回调接口
     */
    @Override
    @MainThread
    public void addOnTakeJpegPictureListener(TakePictureListener listener) {
        if (listener != null && !pictureListeners.contains(listener)) {
            pictureListeners.add(listener);
        }
    }

    /**
     * 移除拍照回调
     *
     * @param listener 拍照回调接口
     */
    @MainThread
    public void removeOnTakeJpegPictureListener(TakePictureListener listener) {
        if (listener != null) {
            pictureListeners.remove(listener);
        }
    }

    /**
     * 添加预览帧回调
     *
     * @param listener 预览帧回调接口
     */
    @Override
    public void addOnPreviewFrameListener(PreviewFrameListener listener) {
        // The change is made under the lock and marked dirty, so the new listener receives frames
        // from the next callbackOnPreviewFrame call, never partway through one.
        synchronized (listenerLock) {
            if (listener != null && !previewFrameListeners.contains(listener)) {
                previewFrameListeners.add(listener);
                previewListenersDirty = true;
            }
        }
    }

    /**
     * 移除预览帧回调
     *
     * @param listener 预览帧回调接口
     */
    @Override
    public boolean removeOnPreviewFrameListener(PreviewFrameListener listener) {
        synchronized (listenerLock) {
            // Dirty is set only when the listener is present, so removing an unknown listener
            // returns false without forcing the frame thread to rebuild its copy.
            if (listener != null && previewFrameListeners.contains(listener)) {
                previewListenersDirty = true;
                return previewFrameListeners.remove(listener);
            }
        }
        // Reached for a null or unregistered listener.
        return false;
    }

    /**
     * 添加自动对焦状态回调
     *
     * @param listener 自动对焦回调接口
     */
    @Override
    public void addOnAutoFocusListener(AutoFocusListener listener) {
        if (listener != null && !autoFocusListeners.contains(listener)) {
            autoFocusListeners.add(listener);
        }
    }

    /**
     * 添加快门回调
     *
     * @param listener 快门回调接口
     */
    @Override
    public void addOnShutterListener(ShutterListener listener) {
        if (listener != null && !shutterListeners.contains(listener)) {
            shutterListeners.add(listener);
        }
    }

    /**
     * 移除自动对焦状态回调
     *
     * @param listener 自动对焦回调接口
     */
    public void removeOnAutoFocusListener(AutoFocusListener listener) {
        if (listener != null) {
            autoFocusListeners.remove(listener);
        }
    }

    /**
     * 异步设置单个相机参数，默认不处理
     *
     * @param parameterName  参数名
     * @param parameterValue 参数值
     */
    public void setCameraOneParameterAsync(String parameterName, String parameterValue) {
    }

    /**
     * 获取相机调MTCameraHandler
     *
     * @return handler
     */
    @Override
    public Handler getCameraHandler() {
        // Returns null after stopCameraThread until startCameraThread runs again.
        return cameraHandler;
    }

    /**
     * 回调错误信息
     *
     * @param error 错误信息
     */
    @AnyThread
    public void onCameraError(String error) {

        // Runs on the caller's thread, since errors may be reported from any thread.
        for (int i = 0; i < errorListeners.size(); i++) {
            errorListeners.get(i).onCameraError(error);
        }
    }

    /**
     * 根据ID获取相机信息
     *
     * @param cameraId 相机ID
     * @return 相机信息
     */
    public MTCamera.CameraConfig getCameraInfo(String cameraId) {

        // For example, with configs for ids "0" and "1" registered, an argument of "1" returns the
        // second config, and an id not in the list falls through to null.
        for (MTCamera.CameraConfig info : mAllCameraInfo) {

            if (info.getCameraId().equals(cameraId)) {
                return info;
            }
        }

        return null;
    }

    /**
     * 判断是否注册单帧预览回调
     *
     * @return 预览帧回调
     */
    protected boolean hasOnPreviewFrameListener() {

        // Reads the master list, so it reflects a registration at once, even before the frame
        // thread has rebuilt its copy.
        return !previewFrameListeners.isEmpty();
    }

    /**
     * 当前相机是否已经打开
     */
    @Override
    public boolean isOpened() {

        return mOpenedCameraInfo != null;
    }

    /**
     * 当前打开的是否后置摄像头
     */
    @Override
    public boolean isBackFacingCameraOpened() {

        // The null check matters when no back camera exists: without it, a null mOpenedCameraInfo
        // and a null mBackFacingCameraInfo would compare equal and report true while nothing is
        // open.
        return mOpenedCameraInfo != null && mOpenedCameraInfo == mBackFacingCameraInfo;
    }

    /**
     * 当前打开的是否前置摄像头
     */
    @Override
    public boolean isFrontFacingCameraOpened() {

        // Same reference comparison as the back-facing check, against the front-facing config.
        return mOpenedCameraInfo != null && mOpenedCameraInfo == mFrontFacingCameraInfo;
    }

    /**
     * 是否支持打开首选后置摄像头
     */
    @Override
    public boolean hasBackFacingCamera() {
        return mBackFacingCameraInfo != null;
    }

    /**
     * 是否支持打开前置摄像头
     */
    @Override
    public boolean hasFrontFacingCamera() {

        return mFrontFacingCameraInfo != null;
    }

    /**
     * 获取后置摄像头ID
     */
    @Override
    @Nullable
    public String getBackFacingCameraId() {
        // Null when no back-facing config has been set.
        return mBackFacingCameraInfo != null ? mBackFacingCameraInfo.getCameraId() : null;
    }

    /**
     * 获取前置摄像头ID
     */
    @Override
    @Nullable
    public String getFrontFacingCameraId() {
        return mFrontFacingCameraInfo != null ? mFrontFacingCameraInfo.getCameraId() : null;
    }

    /**
     * 默认空实现
     */
    @Override
    public void onStart() {

    }

    /**
     * 默认空实现
     */
    @Override
    public void onStop() {

    }

    /**
     * MTCamera 销毁相机
     */
    @MainThread
    @Override
    public void release() {

        // closeCamera is called only when a config is marked open; stopping the thread is queued
        // afterwards.
        if (isOpened()) {
            closeCamera();
        }

        // Called from the main thread, this posts behind tasks already queued, which run first. On
        // a second release the handler is already null, so the runnable is dropped and
        // stopCameraThread is not called again.
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {

                if (CameraLog.isEnabled())
                    CameraLog.debug("AbsBaseCamera", "Release camera.");

                //停止相机线程。
                stopCameraThread();
            }
        });
    }

    /**
     * 回调 onCameraOpenSuccess
     */
    public void callbackOnCameraOpenSuccess(@NonNull MTCamera.CameraConfig cameraInfo) {

        // State listeners run on the thread that calls these helpers, in registration order.
        for (int i = 0; i < stateListeners.size(); i++) {
            stateListeners.get(i).onCameraOpenSuccess(this, cameraInfo);
        }
    }

    /**
     * 回调onCameraOpenFailed，返回错误描述
     *
     * @param error 错误描述
     */
    protected void callbackOnCameraOpenFailed(@NonNull String error) {

        for (int i = 0; i < stateListeners.size(); i++) {
            stateListeners.get(i).onCameraOpenFailed(this, error);
        }
    }

    /**
     * 回调onCameraClosed
     */
    protected void callbackOnCameraClosed() {

        for (int i = 0; i < stateListeners.size(); i++) {
            stateListeners.get(i).onCameraClosed(this);
        }
    }

    /**
     * 回调onCameraPrepared
     */
    protected void callbackOnCameraPrepared() {

        for (int i = 0; i < stateListeners.size(); i++) {
            stateListeners.get(i).onCameraPrepared(this);
        }
    }

    /**
     * 回调onCameraBackToOpened
     */
    protected void callbackOnCameraBackToOpened() {

        for (int i = 0; i < stateListeners.size(); i++) {
            stateListeners.get(i).onCameraBackToOpened();
        }
    }

    /**
     * 回调onBeforeCameraStartPreview
     */
    protected void callbackBeforeCameraStartPreview() {

        for (int i = 0; i < stateListeners.size(); i++) {
            stateListeners.get(i).onBeforeCameraStartPreview(this);
        }
    }

    /**
     * 回调onAutoFocusStart
     */
    protected void callbackOnAutoFocusStart() {

        for (int i = 0; i < autoFocusListeners.size(); i++) {
            autoFocusListeners.get(i).onAutoFocusStart();
        }
    }

    /**
     * 回调onAutoFocusSuccess
     */
    protected void callbackOnAutoFocusSuccess() {

        for (int i = 0; i < autoFocusListeners.size(); i++) {
            autoFocusListeners.get(i).onAutoFocusSuccess();
        }
    }

    /**
     * 回调onAutoFocusFailed
     */
    protected void callbackOnAutoFocusFailed() {

        for (int i = 0; i < autoFocusListeners.size(); i++) {
            autoFocusListeners.get(i).onAutoFocusFailed();
        }
    }

    /**
     * 回调onAutoFocusCanceled
     */
    protected void callbackOnAutoFocusCanceled() {

        for (int i = 0; i < autoFocusListeners.size(); i++) {
            autoFocusListeners.get(i).onAutoFocusCanceled();
        }
    }

    /**
     * 回调onBeforeCameraStopPreview
     */
    protected void callbackBeforeCameraStopPreview() {

        for (int i = 0; i < stateListeners.size(); i++) {
            stateListeners.get(i).onBeforeCameraStopPreview(this);
        }
    }

    /**
     * 回调onShutter
     */
    protected void callbackOnShutter() {

        // Shutter listeners are notified in registration order on the calling thread.
        for (int i = 0; i < shutterListeners.size(); i++) {
            shutterListeners.get(i).onShutter();
        }
    }

    /**
     * 回调onTakePictureFailed
     */
    protected void callbackTakePictureFailed() {

        // The picture helpers share one list, so each registered TakePictureListener receives
        // before, taken or failed, and after events in whatever order the subclass calls them.
        for (int i = 0; i < pictureListeners.size(); i++) {
            pictureListeners.get(i).onTakePictureFailed();
        }
    }

    /**
     * 回调onBeforeTakePicture
     */
    protected void callbackBeforeTakePicture() {

        for (int i = 0; i < pictureListeners.size(); i++) {
            pictureListeners.get(i).onBeforeTakePicture();
        }
    }

    /**
     * 回调onJpegPictureTaken
     *
     * @param jpegData jpeg数据
     */
    protected void callbackOnJpegPictureTaken(MTCamera.JpegData jpegData) {

        for (int i = 0; i < pictureListeners.size(); i++) {
            pictureListeners.get(i).onJpegPictureTaken(jpegData);
        }
    }

    /**
     * 回调onAfterTakePicture
     */
    protected void callbackAfterTakePicture() {

        for (int i = 0; i < pictureListeners.size(); i++) {
            pictureListeners.get(i).onAfterTakePicture();
        }
    }

    /**
     * 回调onPictureSizeChanged
     *
     * @param pictureSize 设置的照片大小
     */
    protected void callbackOnPictureSizeChanged(MTCamera.PictureSize pictureSize) {

        for (int i = 0; i < stateListeners.size(); i++) {
            stateListeners.get(i).onPictureSizeChanged(pictureSize);
        }
    }

    /**
     * 回调onPreviewSizeChanged
     *
     * @param previewSize 设置的预览大小
     */
    protected void callbackOnPreviewSizeChanged(MTCamera.PreviewSize previewSize) {

        for (int i = 0; i < stateListeners.size(); i++) {
            stateListeners.get(i).onPreviewSizeChanged(previewSize);
        }
    }

    /**
     * 回调onAfterCameraStartPreview
     */
    protected void callbackAfterCameraStartPreview() {

        for (int i = 0; i < stateListeners.size(); i++) {
            stateListeners.get(i).onAfterCameraStartPreview(this);
        }
    }


    /**
     * 回调onPreviewFrame
     *
     * @param data 一帧的数据
     */
    @WorkerThread
    protected void callbackOnPreviewFrame(byte[] data, int width, int height) {

        // The first read skips the lock on frames where nothing changed; the flag is read again
        // under the lock before the rebuild.
        if (previewListenersDirty) {
            synchronized (listenerLock) {
                if (previewListenersDirty) {
                    // Only this method touches activePreviewFrameListeners, so the loop below can
                    // iterate it without the lock as long as frames are delivered on one thread at
                    // a time.
                    activePreviewFrameListeners.clear();
                    if (previewFrameListeners != null) {
                        activePreviewFrameListeners.addAll(previewFrameListeners);
                    }
                    // Cleared while still holding the lock, so an add or remove that runs after
                    // the lock is released sets the flag again and the next frame picks it up.
                    previewListenersDirty = false;
                }
            }
        }

        // A listener removed while this loop runs can still receive this frame, because the copy
        // holds it until the next rebuild.
        for (int i = 0; i < activePreviewFrameListeners.size(); i++) {
            activePreviewFrameListeners.get(i).onPreviewFrame(data, width, height);
        }
    }

    /**
     * 回调onAfterCameraStopPreview
     */
    protected void callbackAfterCameraStopPreview() {

        for (int i = 0; i < stateListeners.size(); i++) {
            stateListeners.get(i).onAfterCameraStopPreview(this);
        }
    }

    /**
     * 回调onFlashModeChanged
     *
     * @param flashMode 设置的闪光模式
     */
    protected void callbackOnFlashModeChanged(String flashMode) {

        for (int i = 0; i < stateListeners.size(); i++) {
            stateListeners.get(i).onFlashModeChanged(flashMode);
        }
    }

    /**
     * 回调onFocusModeChanged
     *
     * @param focusMode 设置的聚焦模式
     */
    protected void callbackOnFocusModeChanged(String focusMode) {

        for (int i = 0; i < stateListeners.size(); i++) {
            stateListeners.get(i).onFocusModeChanged(focusMode);
        }
    }

    /**
     * 在相机线程中执行。
     */
    protected void runOnCameraThread(Runnable r) {
        // Local copy, because stopCameraThread may null the field from another thread.
        Handler handler = cameraHandler;
        if (handler != null) {
            //在相机线程中直接执行，在其他线程中Post到相机线程
            if (Thread.currentThread() == handler.getLooper().getThread()) {
                r.run();
            } else {
                handler.post(r);
            }
        }
    }

    /**
     * 在一段时间后执行在相机线程中
     *
     * @param r           Runnable
     * @param delayMillis 延时时间
     */
    public void runOnCameraThread(Runnable r, long delayMillis) {
        Handler handler = cameraHandler;
        if (handler != null) {
            // This always posts, even from the camera thread, so a delay of 0 still waits behind
            // messages already queued.
            handler.postDelayed(r, delayMillis);
        }
    }

    /**
     * 移除已提交到相机线程、尚未执行的任务。
     */
    public void removeAtCameraThread(Runnable r) {
        Handler handler = cameraHandler;
        if (handler != null) {
            // Removes only runnables still waiting in the queue that are this same instance; one
            // that is already running is not interrupted.
            handler.removeCallbacks(r);
        }
    }

    /**
     * 启动相机线程。
     */
    @MainThread
    public void startCameraThread() {

        if (CameraLog.isEnabled())
            CameraLog.debug("AbsBaseCamera", "Start camera thread.");

        // Each call creates a new thread and replaces both fields.
        cameraThread = new HandlerThread("MTCameraThread");
        cameraThread.start();
        // HandlerThread.getLooper blocks until the new thread's looper is ready, so the handler is
        // usable as soon as this returns.
        cameraHandler = new Handler(cameraThread.getLooper());

        if (CameraLog.isEnabled())
            CameraLog.debug("AbsBaseCamera", "startCameraThread cameraHandler obj:" + cameraHandler);

    }

    /**
     * 停止相机线程。
     */
    @MainThread
    public void stopCameraThread() {

        if (CameraLog.isEnabled())
            CameraLog.debug("AbsBaseCamera", "Stop camera thread.");

        // Requires a thread from startCameraThread. quitSafely lets messages already due run and
        // discards delayed ones not yet due; when called from the camera thread, the quit takes
        // effect after the current runnable returns.
        cameraThread.quitSafely();

        cameraThread = null;
        // With the handler null, runOnCameraThread, its delayed variant and removeAtCameraThread
        // all do nothing from here on.
        cameraHandler = null;
    }
}
