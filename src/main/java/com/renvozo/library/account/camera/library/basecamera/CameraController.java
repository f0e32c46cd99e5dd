/*
 * Declares the contract a camera backend offers to the rest of the camera library. Callers
 * register main-thread listeners and capture callbacks, and give a preview target as either a
 * SurfaceHolder or a SurfaceTexture. They then open a camera by an id taken from
 * getBackFacingCameraId or getFrontFacingCameraId, start and stop preview, and take JPEG pictures.
 * Camera settings are changed in batches through the ParameterEditor returned by editParameters.
 * Lifecycle events reach callers in two ways: CameraListener passes the controller with each
 * event, and CameraStateCallback is a smaller set that carries no controller argument.
 */
package com.renvozo.library.account.camera.library.basecamera;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.SurfaceHolder;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.renvozo.library.camera.MTCamera;

import java.util.List;

/**
 * 相机操作的基本接口
 */
public interface CameraController {

    /**
     * 设置相机主线程的监听回调
     *
     * @param listener 监听回调
     */
    @MainThread
    void setCameraListener(CameraListener listener);

    /**
     * Registers the smaller lifecycle sink. Its events carry no controller, and preview setup is
     * reported through onPreviewConfigured together with the configured size.
     */
    @MainThread
    void setStateCallback(CameraStateCallback callback);

    /**
     * 相机主线程的监听回调
     */
    @MainThread
    interface CameraListener {

        /**
         * 相机打开成功后的回调
         *
         * @param controller 相机操作的入口类
         */
        void onCameraOpened(CameraController controller);

        /**
         * 相机关闭成功后的回调
         *
         * @param controller 相机操作的入口类
         */
        void onCameraClosed(CameraController controller);

        /**
         * 相机预览成功启动后的回调
         *
         * @param controller 相机操作的入口类
         */
        void onPreviewStarted(CameraController controller);

        /**
         * 相机预览停止的回调
         *
         * @param controller 相机操作的入口类
         */
        void onPreviewStopped(CameraController controller);

        /**
         * 相机出现异常时的回调
         *
         * @param controller 相机操作的入口类
         */
        void onCameraError(CameraController controller, @NonNull MTCamera.CameraError error);

        /**
         * 相机信息就绪的回调
         *
         * @param cameraInfo 具体的相机信息
         */
        void onCameraInfoReady(CameraController controller, @NonNull CameraInfoImpl cameraInfo);

        /**
         * Pause and resume notifications carry the controller, like the open, close and preview
         * events above.
         */
        void onCameraPaused(CameraController controller);

        void onCameraResumed(CameraController controller);

        /**
         * These four each report one changed setting as a non-null value. Unlike the lifecycle
         * events above, they do not pass the controller.
         */
        void onPictureSizeChanged(@NonNull MTCamera.CameraSize size);

        void onPreviewSizeChanged(@NonNull MTCamera.Resolution resolution);

        void onFlashModeChanged(@NonNull MTCamera.FlashMode flashMode);

        void onFocusModeChanged(@NonNull MTCamera.FocusMode focusMode);
    }

    /**
     * 设置自动聚焦状态的回调
     */
    @MainThread
    void setAutoFocusCallback(AutoFocusCallback listener);

    /**
     * 设置拍照快门的回调
     */
    @MainThread
    void setShutterCallback(ShutterCallback callback);

    /**
     * 设置拍照完成的Jpeg数据回调
     */
    @MainThread
    void setJpegCallback(JpegCallback callback);

    /**
     * The error sink set here receives only the error. CameraListener.onCameraError receives the
     * controller as well.
     */
    @MainThread
    void setErrorCallback(ErrorCallback callback);

    /**
     * 设置SurfaceHolder用于相机预览
     */
    @MainThread
    void setSurface(SurfaceHolder holder);

    /**
     * 设置SurfaceTexture用于相机预览
     */
    @MainThread
    void setSurface(SurfaceTexture texture);

    /**
     * 设置预览图像的方向
     *
     * @param degree 目标显示角度
     */
    void setDisplayOrientation(int degree);

    /**
     * 获取相机主线程的Handler
     *
     * @return 相机主线程的Handler
     */
    Handler getCameraHandler();

    /**
     * 是否打开了前置摄像头
     */
    boolean isFrontFacingCameraOpened();

    /**
     * 是否已经打开了摄像头
     *
     * @return true 是已经打开了摄像头
     * false 未打开摄像头
     */
    boolean isOpened();

    /**
     * 检测是否拥有后置摄像头
     *
     * @return true表示设备拥有后置摄像头
     * false表示设备不拥有后置摄像头
     */
    boolean hasBackFacingCamera();

    /**
     * 检测是否拥有前置摄像头
     *
     * @return true表示设备拥有前置摄像头
     * false表示设备不拥有前置摄像头
     */
    boolean hasFrontFacingCamera();

    /**
     * 获取后置摄像头的id
     *
     * @return 后置摄像头的id
     * 返回null表示不拥有后置摄像头
     */
    @Nullable
    String getBackFacingCameraId();

    /**
     * 获取前置摄像头的id
     *
     * @return 前置摄像头的id
     * 返回null表示不拥有前置摄像头
     */
    @Nullable
    String getFrontFacingCameraId();

    /**
     * 打开摄像头
     *
     * @param cameraId    摄像头的id
     * @param waitHolderMs Holder就绪等待的时长
     */
    void openCamera(String cameraId, long waitHolderMs);

    /**
     * 关闭摄像头
     */
    void closeCamera();

    /**
     * 释放资源
     */
    void release();

    /**
     * 获取摄像头参数的编辑器
     *
     * @return ParameterEditor 实现编辑功能接口
     */
    ParameterEditor editParameters();

    /**
     * 设置摄像头的聚焦区域和测光区域
     *
     * @param focusAreas     聚焦区域集合
     * @param meteringAreas  测光区域集合
     */
    void setFocusAreas(List<MTCamera.FocusArea> focusAreas, List<MTCamera.FocusArea> meteringAreas);

    /**
     * 开始预览
     */
    void startPreview();

    /**
     * 停止预览
     */
    void stopPreview();

    /**
     * The JPEG result is delivered through the JpegCallback set with setJpegCallback, which is
     * marked to run on a worker thread. The shutter moment is reported through the ShutterCallback
     * set with setShutterCallback.
     */
    void takeJpegPicture(int orientationDegree, boolean needRatio, boolean isCapture);

    /**
     * 相机参数配置编辑器，通过此接口可以设置各种参数，最后再调用apply()生效设置
     */
    interface ParameterEditor {
        /**
         * Each setter returns the editor so that calls can be chained, for example
         * editParameters().setFlashMode(mode).setFocusMode(focus).apply(). The boolean returned by
         * apply() reports the outcome of the whole batch.
         */
        ParameterEditor setPreviewSize(MTCamera.Resolution previewSize);

        ParameterEditor setPictureSize(MTCamera.CameraSize pictureSize);

        ParameterEditor setJpegQuality(int quality);

        /**
         * 设置MeiOS的美妆效果
         */
        ParameterEditor setMeiosBeautyLevel(int level);

        /**
         * 设置MeiOS的OIS防抖效果
         */
        ParameterEditor setMeiosOisEnabled(boolean active);

        /**
         * 设置闪光灯配置
         *
         * @param flashMode 用于配置闪光灯模式
         */
        ParameterEditor setFlashMode(MTCamera.FlashMode flashMode);

        /**
         * 设置聚焦模式
         *
         * @param focusMode 用于配置聚焦模式
         */
        ParameterEditor setFocusMode(MTCamera.FocusMode focusMode);

        /**
         * 使参数编辑生效
         */
        boolean apply();
    }

    /**
     * 聚焦状态的回调
     */
    @MainThread
    interface AutoFocusCallback {
        /**
         * 聚焦任务开始的回调
         */
        void onAutoFocusStart();

        /**
         * 聚焦任务成功的回调
         */
        void onAutoFocusSuccess();

        /**
         * 聚焦任务失败的回调
         */
        void onAutoFocusFailed();

        /**
         * 聚焦任务取消的回调
         */
        void onAutoFocusCanceled();
    }

    /**
     * 快门的回调
     */
    interface ShutterCallback {
        /**
         * Takes no arguments and has no thread annotation, unlike JpegCallback.onPictureTaken.
         */
        void onShutter();
    }

    /**
     * 拍照完成的回调
     */
    interface JpegCallback {
        /**
         * 拍照已完成，并返回Jpeg数据
         *
         * @param jpegData jpeg格式的数据
         */
        @WorkerThread
        void onPictureTaken(byte[] jpegData);
    }

    /**
     * Preview configuration is reported as a MTCamera.PictureSize here, while
     * CameraListener.onPreviewSizeChanged uses MTCamera.Resolution.
     */
    @MainThread
    interface CameraStateCallback {
        void onCameraOpened();

        void onPreviewConfigured(MTCamera.PictureSize previewSize);

        void onPreviewStopped();

        void onCameraClosed();
    }

    @MainThread
    interface ErrorCallback {
        void onError(MTCamera.CameraError error);
    }
}
