package com.renvozo.library.camera.basecamera;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.SurfaceHolder;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import com.renvozo.library.camera.MTCamera;

import camera.focus.FocusController;

/**
 * 定义通用相机控制接口，在其基础上提供打开/关闭相机、开启预览、拍照等基本操作
 * 对外由 {@link ParameterEditor}统一配置
 */
public interface CameraController {

    /**
     * 获取 cameraHandler ，用于在相机内部所在线程去执行 Runnable
     */
    Handler getCameraHandler();

    /**
     * 获取 Camera API level
     *
     * @return Camera API level
     */
    int getCameraApiLevel();

    /**
     * 当前相机是否已经打开
     *
     * @return 相机是否已经打开。
     */
    boolean isOpened();

    /**
     * 当前打开的是否为后置摄像头
     *
     * @return 当前打开后置摄像头，则为ture. 否则为false.
     */
    boolean isBackFacingCameraOpened();

    /**
     * 当前打开的是否前置摄像头
     *
     * @return 当前打开前置摄像头，则为ture. 否则为false.
     */
    boolean isFrontFacingCameraOpened();

    /**
     * 当前设备是否支持后置摄像头
     *
     * @return 支持后置摄像头，则为ture. 否则为false.
     */
    boolean hasBackFacingCamera();

    /**
     * 当前设备是否支持前置摄像头
     *
     * @return 支持前置摄像头，则为ture. 否则为false.
     */
    boolean hasFrontFacingCamera();

    /**
     * 当前设备后置摄像头ID
     *
     * @return 后置摄像头ID，可能为null
     */
    @Nullable
    String getBackFacingCameraId();

    /**
     * 当前设备前置摄像头ID
     *
     * @return 前置摄像头ID，可能为null
     */
    @Nullable
    String getFrontFacingCameraId();

    /**
     * 生命周期开始时调用
     */
    void onStart();

    /**
     * 生命周期停止时调用
     */
    void onStop();

    /**
     * 打开相机
     *
     * @param cameraId    要打开的相机ID
     * @param currentTime 当前时间
     */
    void openCamera(String cameraId, long currentTime);

    /**
     * 关闭相机
     */
    void closeCamera();

    /**
     * 主动调用开始预览
     */
    void startPreview();

    /**
     * 调用停止预览
     */
    void stopPreview();

    /**
     * 释放相机
     */
    void release();

    /**
     * 设置预览输出的SurfaceTexture
     *
     * @param surfaceTexture 输出的view
     */
    void setSurface(SurfaceTexture surfaceTexture);

    /**
     * 设置预览输出的SurfaceHolder
     *
     * @param surfaceHolder 输出的view
     */
    void setSurface(SurfaceHolder surfaceHolder);

    /**
     * 注册相机状态变化监听器
     *
     * @param listener 相机开启、暂停、选择、预览开始结束等状态改变的回调
     */
    @MainThread
    void addOnCameraStateChangedListener(CameraStateListener listener);

    /**
     * 添加单帧预览回调
     *
     * @param listener 单帧预览回调的监听器
     */
    @MainThread
    void addOnPreviewFrameListener(PreviewFrameListener listener);

    /**
     * 移除单帧预览回调
     *
     * @param listener 单帧预览回调的监听器
     */
    @MainThread
    boolean removeOnPreviewFrameListener(PreviewFrameListener listener);

    /**
     * 注册自动对焦状态回调
     *
     * @param listener 自动对焦状态回调
     */
    @MainThread
    void addOnAutoFocusListener(AutoFocusListener listener);

    /**
     * 设置显示方向
     *
     * @param displayOrientation 显示方向
     */
    void setDisplayOrientation(int displayOrientation);

    /**
     * 设置activity方向
     *
     * @param activityOrientation activity方向
     */
    void setActivityOrientation(int activityOrientation);

    /**
     * 设置设备旋转方向
     *
     * @param displayRotation 设备旋转方向
     */
    void setDisplayRotation(int displayRotation);

    /**
     * 手动聚焦
     *
     * @param x             手动聚焦的点的横坐标
     * @param y             手动聚焦的点的竖坐标
     * @param focusArea     聚焦区域
     * @param previewWidth  预览宽
     * @param previewHeight 预览高
     */
    void autoFocus(int x, int y, Rect focusArea, int previewWidth, int previewHeight, boolean focusModel, boolean startPreviewOld);

    /**
     * 手动测光
     *
     * @param x             手动测光的点的横坐标
     * @param y             手动测光的点的竖坐标
     * @param meteringArea  测光区域
     * @param previewWidth  预览宽
     * @param previewHeight 预览高
     */
    void autoMetering(int x, int y, Rect meteringArea, int previewWidth, int previewHeight, boolean startPreviewOld);

    /**
     * 注册拍照相关回调事件
     *
     * @param listener 进行拍照操作的时候，一系列操作的回调
     */
    @MainThread
    void addOnTakeJpegPictureListener(TakePictureListener listener);

    /**
     * 注册快门回调事件
     *
     * @param listener 系统快门回调接口
     */
    @MainThread
    void addOnShutterListener(ShutterListener listener);

    /**
     * 注册相机错误回调事件
     *
     * @param listener 错误回调接口
     */
    @MainThread
    void addOnCameraErrorListener(CameraErrorListener listener);

    /**
     * 开始拍照
     *
     * @param degree         照片的旋转角度
     * @param restartPreview 是否重启预览
     * @param shootFlip      是否开启镜像
     */
    void takeJpegPicture(int degree, boolean restartPreview, boolean shootFlip);

    /**
     * 关闭预览帧回调。
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    void tryClosePreviewCallbackWithBuffer();

    /**
     * 打开预览帧回调。
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    void tryOpenPreviewCallbackWithBuffer();

    /**
     * 获取手动调节相关的内部类。
     *
     * @return 相对于该类， 提供调节所有参数设置的方法
     */
    ParameterEditor editParameters();

    /**
     * 获取焦点相关的内部类。
     *
     * @return 相对于该类， 提供调焦点相关的方法
     */
    FocusController getFocusExposureInterface();

    /**
     * 入口参数编辑处理类， 调用 {@link CameraController#editParameters()}
     * 获取后通过系列 set 方法进行参数相关的调节，
     * 可以链式配置多组参数， 最后调用 {@link ParameterEditor#apply()} 应用修改
     */
    interface ParameterEditor {
        /**
         * 设置预览大小
         *
         * @param previewSize 预览大小
         * @return ParameterEditor 设置相机的参数，供链式调用
         */
        ParameterEditor setPreviewSize(MTCamera.PreviewSize previewSize);

        /**
         * 设置照片大小
         *
         * @param pictureSize 照片大小
         * @return ParameterEditor 设置相机的参数，供链式调用
         */
        ParameterEditor setPictureSize(MTCamera.PictureSize pictureSize);

        /**
         * 设置预览fps的范围
         *
         * @param previewFpsRange 预览fps
         * @return ParameterEditor 设置相机的参数，供链式调用
         */
        ParameterEditor setPreviewFps(int[] previewFpsRange);

        /**
         * 设置曝光量
         *
         * @param exposure 曝光量
         * @return ParameterEditor 设置相机的参数，供链式调用
         */
        ParameterEditor setExposure(int exposure);

        /**
         * 设置闪光模式
         *
         * @param flashMode 闪光模式
         * @return ParameterEditor 设置相机的参数，供链式调用
         */
        ParameterEditor setFlashMode(String flashMode);

        /**
         * 设置聚焦模式
         *
         * @param focusMode 聚焦模式
         * @return ParameterEditor 设置相机的参数，供链式调用
         */
        ParameterEditor setFocusMode(String focusMode);

        /**
         * 设置变焦系数
         *
         * @param zoom 预览控件的变焦缩放系数
         * @return ParameterEditor 设置相机的参数，供链式调用
         */
        ParameterEditor setZoom(float zoom);

        /**
         * 开启 is OIS
         *
         * @param enabled  true，开启ois，false关闭ois
         * @return ParameterEditor 设置相机的参数，供链式调用
         */
        ParameterEditor setMeiosOisEnabled(boolean enabled);

        /**
         * 开启 is ZSD
         *
         * @param enabled  true，开启ZSD，false关闭ZSD
         * @return ParameterEditor 设置相机的参数，供链式调用
         */
        ParameterEditor setZsd(Boolean enabled);

        /**
         * 开启 is ZSL
         *
         * @param enabled  true，开启ZSL，false关闭ZSL
         * @return ParameterEditor 设置相机的参数，供链式调用
         */
        ParameterEditor setZsl(Boolean enabled);

        /**
         * 设置美颜等级
         *
         * @param level 美颜等级
         * @return ParameterEditor 设置相机的参数，供链式调用
         */
        ParameterEditor setMeiosBeautyLevel(int level);

        /**
         * 应用之前通过 set 方法修改的配置
         *
         * @return 成功为true，否则为false
         */
        boolean apply();
    }

    /**
     * 自动对焦状态回调
     */
    @MainThread
    public interface AutoFocusListener {
        /**
         * 自动对焦开始
         */
        void onAutoFocusStart();

        /**
         * 自动对焦成功
         */
        void onAutoFocusSuccess();

        /**
         * 自动对焦失败
         */
        void onAutoFocusFailed();

        /**
         * 自动对焦取消
         */
        void onAutoFocusCanceled();
    }

    /**
     * 拍照处理
     */
    @WorkerThread
    public interface TakePictureListener {

        /**
         * 拍照之前执行
         */
        void onBeforeTakePicture();

        /**
         * 拍照失败
         */
        void onTakePictureFailed();

        /**
         * 拍照成功
         *
         * @param jpegData jpeg数据
         */
        void onJpegPictureTaken(MTCamera.JpegData jpegData);

        /**
         * 拍照之后执行
         */
        void onAfterTakePicture();
    }

    /**
     * 拍照流程中快门回调信息
     */
    @WorkerThread
    public interface ShutterListener {
        /**
         * 拍照快门响应
         */
        void onShutter();
    }


    /**
     * 相机状态变化回调接口
     */
    @WorkerThread
    public interface CameraStateListener {

        /**
         * 回调相机打开成功时接口
         *
         * @param cameraInfo 打开相机的相机信息
         */
        void onCameraOpenSuccess(CameraController controller, @NonNull MTCamera.CameraConfig cameraInfo);

        /**
         * 回调相机打开失败时接口
         *
         * @param error 异常提示信息
         */
        void onCameraOpenFailed(CameraController controller, @NonNull String error);

        /**
         * 回调关闭相机时接口
         */
        void onCameraClosed(CameraController controller);

        /**
         * 回调相机准备完成时调用
         */
        void onCameraPrepared(CameraController controller);

        /**
         * 相机回到已打开状态时调用
         */
        void onCameraBackToOpened();

        /**
         * 接口在开启预览之前调用
         */
        void onBeforeCameraStartPreview(CameraController controller);

        /**
         * 预览开启后调用
         */
        void onAfterCameraStartPreview(CameraController controller);

        /**
         * 接口在停止预览之前调用
         */
        void onBeforeCameraStopPreview(CameraController controller);

        /**
         * 接口在停止预览之后调用
         */
        void onAfterCameraStopPreview(CameraController controller);

        /**
         * 当设置预览大小时调用。
         *
         * @param previewSize 设置的预览大小
         */
        void onPreviewSizeChanged(@NonNull MTCamera.PreviewSize previewSize);

        /**
         * 当设置照片大小时调用。
         *
         * @param pictureSize 设置的照片大小
         */
        void onPictureSizeChanged(@NonNull MTCamera.PictureSize pictureSize);

        /**
         * 当设置相机的闪光灯模式时调用
         *
         * @param flashMode 设置的闪光模式
         */
        void onFlashModeChanged(@NonNull String flashMode);

        /**
         * 当设置相机的聚焦模式时调用
         *
         * @param focusMode 设置的聚焦模式
         */
        void onFocusModeChanged(@NonNull String focusMode);
    }

    /**
     * 相机预览帧的回调接口
     */
    public interface PreviewFrameListener {

        /**
         * 每帧预览时调用。
         *
         * @param data 视频一帧的数据
         */
        @WorkerThread
        void onPreviewFrame(byte[] data, int width, int height);

    }

    /**
     * 相机错误回调
     */
    @AnyThread
    public interface CameraErrorListener {
        /**
         * 相机错误时回调
         *
         * @param error 错误信息描述
         */
        public void onCameraError(String error);
    }
}
