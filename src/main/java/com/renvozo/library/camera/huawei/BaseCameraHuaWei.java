/*
 * Drives a camera through the CameraKit Mode API behind the BaseCamera contract. Most public calls
 * post their work with runOnCameraThread, and CameraKit answers through modeCallback. Opening runs
 * createMode, then onCreated, which stores the mode and sends the open-success and prepared
 * callbacks. Previewing runs startPreview, then mode.configure, then onConfigured, which calls
 * performOnConfigured to start the preview. These paths share the current Mode, the preview
 * surface fields and the surfaceReady, cameraPrepared and previewStarted flags, while a static
 * ConditionVariable makes a timed open wait for the previous close; ParametersEditorImpl gathers
 * parameter changes and pushes flash and zoom to the Mode on apply.
 */
package com.renvozo.library.camera.huawei;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.huawei.camera.camerakit.ActionDataCallback;
import com.huawei.camera.camerakit.ActionStateCallback;
import com.huawei.camera.camerakit.CameraDeviceCallback;
import com.huawei.camera.camerakit.CameraKit;
import com.huawei.camera.camerakit.Mode;
import com.huawei.camera.camerakit.ModeCharacteristics;
import com.huawei.camera.camerakit.ModeConfig;
import com.huawei.camera.camerakit.ModeStateCallback;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.basecamera.BaseCamera;
import com.renvozo.library.camera.basecamera.CameraController;
import com.renvozo.library.camera.huawei.mode.HwCameraMode;
import com.renvozo.library.camera.util.CameraLog;
import com.renvozo.library.camera.util.CameraSoundHelper;
import com.renvozo.library.camera.util.CameraUtils;

import camera.focus.FocusController;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * HUAWEI版本Camera
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class BaseCameraHuaWei extends BaseCamera implements CameraController.AutoFocusListener{
    private static final String TAG = "BaseCameraHuaWei";

    /**
     * Static, so every instance shares it. It starts open; a timed openCamera waits on it and then
     * closes it. It is reopened when closeCamera finishes, when an open fails, or when a mode
     * created after onStop is released.
     */
    private static final ConditionVariable openLock = new ConditionVariable(true);

    private Context context;
    private CameraKit cameraKit;
    /**
     * Set in onCreated and cleared by closeCamera or onReleased. Most methods treat null as
     * "camera not open" and return early.
     */
    private Mode mode;
    /**
     * Supplies the mode type passed to CameraKit and receives characteristic updates and the
     * onConfigured call. changeMode replaces it.
     */
    private HwCameraMode hwCameraMode;

    /**
     * surfaceReady becomes true once a preview surface is set. cameraPrepared lets
     * callbackOnCameraPrepared fire only once, until open, changeMode, close or clearing the
     * surface resets it.
     */
    private boolean surfaceReady;
    private boolean cameraPrepared;
    /**
     * Set after mode.startPreview in performOnConfigured and cleared by stopPreview. stopPreview
     * and takeJpegPicture refuse to run while it is false.
     */
    private boolean previewStarted;
    private SurfaceHolder surfaceHolder;
    private SurfaceTexture surfaceTexture;
    /**
     * Surface that wraps surfaceTexture; this class creates and releases it, whereas a
     * SurfaceHolder supplies its own Surface.
     */
    private Surface previewSurface;
    /**
     * Set by onStop. A mode that CameraKit creates after that is released at once in onCreated
     * instead of being kept.
     */
    private boolean stopped;
    /**
     * True from onAutoFocusStart until that focus ends. closeCamera and takeJpegPicture cancel it
     * through cancelAutoFocusIfNeeded.
     */
    private boolean autoFocusing;

    /**
     * 相机设备回调，用于判断相机状态是否可用
     */
    private CameraDeviceCallback deviceCallback = new CameraDeviceCallback() {

        @Override
        public void onCameraAvailable(@NonNull String cameraId) {
            // Availability changes are only logged; no state in this class depends on them.
            super.onCameraAvailable(cameraId);
            CameraLog.debug(TAG, "onCameraAvailable");
        }

        @Override
        public void onCameraUnavailable(@NonNull String cameraId) {
            super.onCameraUnavailable(cameraId);
            CameraLog.debug(TAG, "onCameraUnavailable");
        }

    };

    /**
     * 模式 Mode的相关回调——创建成功、配置成功、释放成功
     */
    private ModeStateCallback modeCallback = new ModeStateCallback() {
        @Override
        public void onConfigured(Mode mode) {
            super.onConfigured(mode);
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "on mode: " + mode.getType() + " configured");
            }

            performOnConfigured();
        }

        @Override
        public void onCreated(Mode mode) {
            super.onCreated(mode);
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "on mode: " + mode.getType() + " created");
            }

            // If the owner stopped while createMode was pending, the new mode is released and the
            // lock reopened so a later timed open does not wait. No open-success callback fires in
            // that case.
            if (stopped) {
                if (mode != null) {
                    mode.release();
                }
                openLock.open();

                if (CameraLog.isEnabled()) {
                    CameraLog.debug(TAG, "open camera success on stop : " + BaseCameraHuaWei.this);
                }
                return;
            }

            // The mode is stored first, so isOpened is already true when listeners hear of the
            // success. checkCameraPrepared then fires the prepared callback only if a surface is
            // already set.
            BaseCameraHuaWei.this.mode = mode;
            callbackOnCameraOpenSuccess(mOpenedCameraInfo);
            checkCameraPrepared();
        }

        @Override
        public void onReleased(Mode mode) {
            super.onReleased(mode);
            // Clears the field whichever mode was released, so isOpened turns false.
            BaseCameraHuaWei.this.mode = null;
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "on mode: " + mode.getType() + " released");
            }
        }
    };

    /**
     * ActionState 回调
     * 拍照的时候回调，有很多可以复写的方法
     */
    private ActionStateCallback actionStateCallback = new ActionStateCallback() {

        //使用默认方法
    };

    /**
     * 图像数据回调类
     * 拍照成功后回调
     */
    private ActionDataCallback actionDataCallback = new ActionDataCallback() {
        @Override
        public void onImageAvailable(Mode mode, int mode1, Image image) {
            super.onImageAvailable(mode, mode1, image);
            if (CameraLog.isEnabled()) {
                int width = image == null ? 0 : image.getWidth();
                int height = image == null ? 0 : image.getHeight();
                CameraLog.debug(TAG, "onImageAvailable " + Thread.currentThread() + " " + width + " " + height);
            }

            // Only plane 0 is read, because a JPEG Image carries its data in a single plane. The
            // bytes are copied out before image.close, since the buffer belongs to the Image.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            image.close();
            MTCamera.JpegData jpegData = new MTCamera.JpegData();
            jpegData.data = bytes;
            // The JPEG delivery is followed by callbackAfterTakePicture, which closes the sequence
            // that callbackBeforeTakePicture began in takeJpegPicture.
            callbackOnJpegPictureTaken(jpegData);
            callbackAfterTakePicture();
        }
    };

    /**
     * 聚焦、曝光优先的接口，用于手动聚焦的回调
     */
    private FocusController focusExposureInterface = new FocusController() {
        @Override
        public void autoFocus(FocusController.AutoFocusCallback autoFocusCallback) {
            // Reports success at once without running a focus scan; focus regions are sent through
            // updateFocusAndExposureParameters instead.
            autoFocusCallback.onComplete(true);
        }

        @Override
        public void cancelAutoFocus() {
        }

        @Override
        public CameraController.AutoFocusListener getAutoFocusListener() {
            return BaseCameraHuaWei.this;
        }

        @Override
        public boolean updateFocusAndExposureParameters(boolean needFocus, boolean isRegion, List<MTCamera.FocusArea> focusAreas, boolean needLockAe, List<MTCamera.FocusArea> aeAreas, boolean lockAe, String focusMode) {
            Rect meteringRegion = null;
            CameraLog.debug(TAG,"setFocus rect before " + isRegion);
            // Three cases. No areas and not a region returns true and sends nothing. No areas but
            // isRegion sends a null region to setFocus. Otherwise only the first area is used:
            // with areas 100,100,200,200 and 300,300,400,400 the region becomes
            // Rect(100,100,200,200) and the second area is ignored.
            if (focusAreas == null || focusAreas.isEmpty()) {
                if (!isRegion) {
                    return true;
                }
            }else {
                MTCamera.FocusArea af = focusAreas.get(0);
                meteringRegion = new Rect(af.rect.left, af.rect.top, af.rect.right, af.rect.bottom);
            }
            CameraParametersHelper.setFocus(mode, meteringRegion);
            return true;
        }

        public void lockAE(boolean lockAE) {
            //暂无实现
        }

        @Override
        public void onTriggerAutoFocusError() {
            //暂无实现
        }
    };

    /**
     * 检测相机是否准备好。
     */
    private void checkCameraPrepared() {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "checkCameraPrepared : " + surfaceReady + "/" + cameraPrepared);
        }

        // Both conditions are needed. Without a surface there is nothing to preview into, and the
        // cameraPrepared flag stops a second prepared callback when the surface, mode or preview
        // size is set again.
        if (surfaceReady && !cameraPrepared) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "ok now let's start preivew.");
            }

            callbackOnCameraPrepared();
            cameraPrepared = true;
        }
    }

    /**
     * 配置完成，应用闪光灯模式并开始预览
     */
    private void performOnConfigured() {
        CameraLog.debug(TAG, "performOnConfigured " + mode);
        // Flash is applied only when the stored flash mode is not off. The mode type then gets its
        // own configured hook before preview starts.
        if (mOpenedCameraInfo.getCurrentFlashMode() != "off") {
            CameraParametersHelper.applyFlashMode(mode, mOpenedCameraInfo.getCurrentFlashMode());
        }

        hwCameraMode.onConfigured();
        // previewStarted is set only after startPreview returns, and that flag is what later lets
        // stopPreview and takeJpegPicture proceed.
        mode.startPreview();
        previewStarted = true;
        callbackAfterCameraStartPreview();
    }

    /**
     * 清除Mode下的预览Surface
     */
    private void clearPreviewSurfaces() {
        if (mode == null) {
            return;
        }

        if (surfaceHolder != null) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "Clear mode session preview surface holder.");
            }

            // Both surfaces are removed when both are set, which undoes addPreviewSurface from
            // startPreview. Callers must run this before nulling the fields, because it reads
            // them.
            mode.getModeConfigBuilder().removePreviewSurface(surfaceHolder.getSurface());
        }

        if (previewSurface != null) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "Clear mode session preview surface texture.");
            }

            mode.getModeConfigBuilder().removePreviewSurface(previewSurface);
        }
    }

    /**
     * 清除Mode下的图片尺寸
     */
    private void clearPictureSize() {
        // Undoes the JPEG capture size that startPreview added, using the current picture size. If
        // no size is recorded, the builder is left as it is.
        CameraInfoHuaWei cameraInfo  = getHuaWeiCameraInfo();
        if (cameraInfo != null && cameraInfo.getCurrentPictureSize() != null) {
            MTCamera.CameraSize pictureSize = cameraInfo.getCurrentPictureSize();
            Size size = new Size(pictureSize.width,pictureSize.height);
            mode.getModeConfigBuilder().removeCaptureImage(size, ImageFormat.JPEG);
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "Clear mode session pictureSize " + size.getWidth() + " " + size.getHeight());
            }
        }
    }

    /**
     * 获取mOpenedCameraInfo，即打开的CameraInfo
     * @return CameraInfoHuaWei
     */
    private CameraInfoHuaWei getHuaWeiCameraInfo() {
        return (CameraInfoHuaWei) mOpenedCameraInfo;
    }

    /**
     * 配置预览尺寸，主要是SurfaceHolder和SurfaceTexture
     */
    private void applyPreviewSurfaceSize() {
        // Makes the producer buffers match the chosen preview size; a 1920x1080 preview sets both
        // the holder's fixed size and the texture's default buffer to 1920x1080. startPreview
        // calls this before fetching the surface.
        MTCamera.CameraSize previewSize = getHuaWeiCameraInfo().getCurrentPreviewSize();
        CameraLog.debug(TAG, "startPreviewHandleSurfaceSize " + previewSize);
        if (surfaceHolder != null) {
            surfaceHolder.setFixedSize(previewSize.width, previewSize.height);
        }
        if (surfaceTexture != null) {
            surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height);
        }
    }

    /**
     * 获取当前用于预览的Surface
     */
    private Surface getPreviewSurface() {
        // A holder wins when both are set. The texture path returns the Surface made in
        // setSurface, and null is returned when neither is set.
        if (surfaceHolder != null) {
            return surfaceHolder.getSurface();
        }
        if (surfaceTexture != null) {
            return previewSurface;
        }
        return null;
    }

    private void cancelAutoFocusIfNeeded() {
        // Goes through onAutoFocusCanceled so the flag is cleared and listeners are told. Does
        // nothing when no focus is running.
        if (autoFocusing) {
            onAutoFocusCanceled();
        }
    }

    /**
     * 处理打开相机失败的操作
     * @param key 错误信息
     */
    private void handleOpenFailure(@NonNull String key) {
        if (CameraLog.isEnabled()) {
            CameraLog.info(TAG, "Failed to open camera.");
        }

        // On the unsupported-mode path the device callback has not been registered yet. Errors from
        // unregistering are swallowed so the lock still opens and the failure callbacks still
        // fire.
        try {
            cameraKit.unregisterCameraDeviceCallback(deviceCallback);
        }catch (Exception e) {
            e.printStackTrace();
        }
        openLock.open();
        // The same key goes to both the open-failed callback and the general error path;
        // openCamera passes OPEN_CAMERA_ERROR.
        callbackOnCameraOpenFailed(key);
        onCameraError(key);
    }

    public BaseCameraHuaWei(Context context,HwCameraMode mode) {
        this.context = context;
        this.hwCameraMode = mode;
        // Camera infos are built during construction, so CameraKit is obtained and every camera id
        // is queried for the starting mode type.
        initCameraInfos();
    }

    private void initCameraInfos() {
        // The CameraKit instance is fetched once and reused when changeMode rebuilds the infos.
        if (cameraKit == null) {
            cameraKit = CameraKit.getInstance(context.getApplicationContext());
        }
        String[] cameraIds = cameraKit.getCameraIdList();
        // On a null id list no infos are added; after changeMode has cleared the lists, this
        // leaves them empty.
        if (cameraIds == null) {
            CameraLog.debug(TAG, "camera id list is null");
            return;
        }
        CameraInfoHuaWei cameraInfo;
        ModeCharacteristics modeCharacteristics;
        for (String id : cameraIds) {
            // Characteristics are queried for the current mode type, so each info describes that
            // mode; changeMode rebuilds them when the type changes.
            modeCharacteristics = cameraKit.getModeCharacteristics(id,hwCameraMode.getCameraModeType());
            cameraInfo = new CameraInfoHuaWei(cameraKit, id, modeCharacteristics);
            addCameraInfo(cameraInfo);
            // Every camera goes into the full list, but only FRONT_FACING and BACK_FACING become
            // the front or back camera. With two front cameras, the later id overrides the earlier
            // one.
            if ("FRONT_FACING".equals(cameraInfo.getFacing())) {
                if (CameraLog.isEnabled()) {
                    CameraLog.debug(TAG, "init Front Camera.");
                }
                setFrontFacingCameraInfo(cameraInfo);
            } else if ("BACK_FACING".equals(cameraInfo.getFacing())) {
                if (CameraLog.isEnabled()) {
                    CameraLog.debug(TAG, "init Back Camera.");
                }
                setBackFacingCameraInfo(cameraInfo);
            } else {
                if (CameraLog.isEnabled()) {
                    CameraLog.debug(TAG, "not support Ext Camera.");
                }
            }
        }
    }

    @Override
    public void autoFocus(int focusSensorX, int focusSensorY, Rect focusRect, int width, int height, boolean isRegion, boolean lock) {
    }

    @Override
    public void autoMetering(int focusSensorX, int focusSensorY, Rect focusRect, int width, int height, boolean isRegion) {

    }

    /**
     * 切换拍摄模式，需要注意的是华为切换拍摄模式需要先关闭当前相机再重新开启
     * @param hwMode 目标模式
     */
    public void changeMode(HwCameraMode hwMode) {
        CameraLog.debug(TAG,"change to mode " + hwMode.getCameraModeType());
        //在相机线程中转换模式，重新初始化CameraInfo后切换到新的MODE
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                // The reset and rebuild run on the camera thread so they do not interleave with
                // open or preview work posted there.
                cameraPrepared = false;
                hwCameraMode = hwMode;
                setFrontFacingCameraInfo(null);
                setBackFacingCameraInfo(null);
                mAllCameraInfo.clear();
                initCameraInfos();
                // The opened camera is looked up again by id so that it points at an info built
                // for the new mode.
                if (mOpenedCameraInfo != null) {
                    mOpenedCameraInfo = getCameraInfo(mOpenedCameraInfo.getCameraId());
                }

                if (mode != null) {
                    // Listeners are told that preview stopped and the camera closed, without
                    // stopPreview or release being called here. cameraKit.changeMode takes the
                    // current mode and reports the new one through modeCallback.onCreated, which
                    // repeats the open-success and prepared notices.
                    hwMode.updateModeCharacteristics(getHuaWeiCameraInfo().getCameraCharacteristics());
                    // Stop preview.
                    callbackBeforeCameraStopPreview();
                    callbackAfterCameraStopPreview();
                    callbackOnCameraClosed();
                    //切换到新的模式
                    cameraKit.changeMode(mode,hwMode.getCameraModeType(),modeCallback);
                } else {
                    CameraLog.debug(TAG,"change mode but camera has not open.");
                }
            }
        });
    }

    /**
     * 关闭当前模式相机，并在之后Release相关Camera
     */
    @Override
    public void closeCamera() {
        // Focus is cancelled on the caller's thread before the close is posted.
        cancelAutoFocusIfNeeded();

        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                if (CameraLog.isEnabled()) {
                    CameraLog.debug(TAG, "closeCamera");
                }

                // When no mode is held the task does nothing, so no closed callback is sent and
                // the lock is not reopened here.
                if (mode != null) {
                    try {
                        mode.release();
                    } catch (Exception e) {
                        if (CameraLog.isEnabled()) {
                            CameraLog.logThrowable(TAG, e);
                        }

                        onCameraError("CLOSE_CAMERA_ERROR");
                    } finally {
                        if (CameraLog.isEnabled()) {
                            CameraLog.debug(TAG, "On camera closed.");
                        }

                        cameraKit.unregisterCameraDeviceCallback(deviceCallback);
                        // reset reads mOpenedCameraInfo, so it must run before that field is
                        // cleared.
                        getHuaWeiCameraInfo().reset();
                        mode = null;
                        mOpenedCameraInfo = null;
                        surfaceReady = false;
                        cameraPrepared = false;
                        surfaceHolder = null;
                        surfaceTexture = null;
                        if (previewSurface != null) {
                            previewSurface.release();
                        }
                        previewSurface = null;
                        autoFocusing = false;

                        callbackOnCameraClosed();
                        openLock.open();
                    }
                }
            }
        });
    }

    @Override
    public CameraController.ParameterEditor editParameters() {
        // Each call returns a fresh editor, so pending values never carry over from one edit to
        // the next.
        return new ParametersEditorImpl();
    }

    @Override
    public int getCameraApiLevel() {
        return 2;
    }

    @Override
    public FocusController getFocusExposureInterface() {
        return focusExposureInterface;
    }

    @Override
    public boolean isOpened() {
        // True only from onCreated (while not stopped) until close or release clears the mode.
        return mode != null;
    }

    @Override
    public void onAutoFocusCanceled() {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "Cancel auto focus.");
        }

        autoFocusing = false;
        callbackOnAutoFocusCanceled();
    }

    @Override
    public void onAutoFocusFailed() {
        // Failed and success results that arrive after the camera closed are dropped; start and
        // cancel are handled either way.
        if (mode == null) {
            return;
        }

        autoFocusing = false;

        if (CameraLog.isEnabled()) {
            CameraLog.warn(TAG, "Failed to auto focus.");
        }

        callbackOnAutoFocusFailed();
    }

    @Override
    public void onAutoFocusStart() {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "Start auto focus.");
        }

        autoFocusing = true;
        callbackOnAutoFocusStart();
    }

    @Override
    public void onAutoFocusSuccess() {
        if (mode == null) {
            return;
        }

        autoFocusing = false;

        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "Auto focus success.");
        }
        callbackOnAutoFocusSuccess();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing the flag lets a later createMode result be kept instead of released.
        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    public void openCamera(final String cameraId) {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "openCamera : " + cameraId);
        }

        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                // mOpenedCameraInfo is set before the support check, so the failure path and the
                // callbacks see which camera was tried.
                cameraPrepared = false;
                mOpenedCameraInfo = getCameraInfo(cameraId);
                // An unsupported mode type fails before any CameraKit registration, and the
                // failure path reopens the lock.
                if (!getHuaWeiCameraInfo().isCameraModeSupported(hwCameraMode.getCameraModeType())) {
                    handleOpenFailure("OPEN_CAMERA_ERROR");
                    CameraLog.debug(TAG, "current mode not support " + hwCameraMode.getCameraModeType());
                    return;
                }
                hwCameraMode.updateModeCharacteristics(getHuaWeiCameraInfo().getCameraCharacteristics());
                // The device callback is registered before createMode, and both deliver on the
                // camera handler. The outcome arrives in modeCallback.onCreated.
                cameraKit.registerCameraDeviceCallback(deviceCallback,getCameraHandler());
                cameraKit.createMode(cameraId,hwCameraMode.getCameraModeType(),modeCallback,getCameraHandler());
            }
        });
    }

    @Override
    public void openCamera(final String cameraId, final long timeoutMillis) {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "openCamera : " + cameraId + "/" + timeoutMillis);
        }

        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                long beginTime = System.currentTimeMillis();
                // block returns false if the lock stays closed for timeoutMillis, which means a
                // previous open has not yet closed or failed. The timeout path leaves the lock
                // closed.
                if (!openLock.block(timeoutMillis)) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.warn(TAG, "Open camera timeout.");
                    }

                    callbackOnCameraOpenFailed("OPEN_CAMERA_TIMEOUT");
                    onCameraError("OPEN_CAMERA_TIMEOUT");
                    return;
                }
                // Closing the lock claims it for this open. closeCamera, handleOpenFailure or a
                // stopped onCreated reopens it.
                openLock.close();
                // elapsed is how long this open waited for the previous camera to free the lock;
                // it reads 120 ms when a close finished 120 ms after this open began.
                long elapsed = System.currentTimeMillis() - beginTime;
                if (elapsed > 0 && CameraLog.isEnabled()) {
                    CameraLog.info(TAG, "It takes " + elapsed + "ms to close previous camera.");
                }
                // The untimed overload posts the actual open as a further camera-thread task.
                openCamera(cameraId);
            }
        });
    }

    @Override
    public void setActivityOrientation(int degrees) {
    }

    @Override
    public void setDisplayOrientation(int degrees) {
        // Stored on the opened camera's info, so a camera must have been opened first.
        getHuaWeiCameraInfo().setDisplayOrientation(degrees);
    }

    @Override
    public void setDisplayRotation(int degrees) {
        getHuaWeiCameraInfo().setDisplayRotation(degrees);
    }

    public void setFaceDetection(final int type,final boolean isFaceDetect) {
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the task, since the mode may change between posting and running.
                if (mode == null) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.warn(TAG, "You must open camera before set face detection.");
                    }
                    return;
                }
                CameraLog.debug(TAG,"setFaceDetection " + type + " " + isFaceDetect);
                mode.setFaceDetection(type,isFaceDetect);
            }
        });
    }

    @Override
    public void setSurface(final SurfaceTexture surface) {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "setSurface SurfaceTexture");
        }

        // Surfaces are accepted only while a mode is open; a surface set before that is dropped
        // and must be set again.
        if (mode == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.warn(TAG, "You must open camera before set surface.");
            }
            return;
        }


        // Passing the same texture again is ignored, which keeps the current Surface and skips a
        // repeat of the prepared check.
        if (surface != null && surface != surfaceTexture) {
            try {
                if (CameraLog.isEnabled()) {
                    CameraLog.debug(TAG, "Set camera preview surface.");
                }

                surfaceTexture = surface;
                // The old wrapper is released before a new Surface is made for the new texture, so
                // only one is held at a time.
                if (previewSurface != null) {
                    previewSurface.release();
                }
                previewSurface = new Surface(surfaceTexture);

                surfaceReady = true;
                checkCameraPrepared();
            } catch (Exception e) {
                if (CameraLog.isEnabled()) {
                    CameraLog.logThrowable(TAG, e);
                    CameraLog.warn(TAG, "Failed to set preview surface texture.");
                }

                onCameraError("SET_SURFACE_ERROR");
            }
        } else if (surface == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "Clear camera preview surface.");
            }

            // Builder entries are removed while the fields still hold the old surfaces; the fields
            // are cleared afterwards.
            clearPreviewSurfaces();

            surfaceTexture = null;
            if (previewSurface != null) {
                previewSurface.release();
            }
            previewSurface = null;

            surfaceReady = false;
            // Resetting cameraPrepared lets the prepared callback fire again when a new surface
            // arrives.
            cameraPrepared = false;

        }
    }

    @Override
    public void setSurface(final SurfaceHolder surface) {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "setSurface SurfaceHolder");
        }

        if (mode == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.warn(TAG, "You must open camera before set surface.");
            }

            return;
        }

        // A holder supplies its own Surface through getSurface, so unlike the texture path nothing
        // is created or released here.
        if (surface != null && surface != surfaceHolder) {
            try {
                if (CameraLog.isEnabled()) {
                    CameraLog.debug(TAG, "Set camera preview surface.");
                }

                surfaceHolder = surface;
                surfaceReady = true;
                checkCameraPrepared();
            } catch (Exception e) {
                if (CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "Failed to set preview surface holder.", e);
                }

                onCameraError("SET_SURFACE_ERROR");
            }
        } else if (surface == null) {
            // As with textures, the builder is cleared before the field is dropped.
            clearPreviewSurfaces();

            surfaceHolder = null;

            surfaceReady = false;
            cameraPrepared = false;
        }
    }

    @Override
    public void startPreview() {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "startPreview");
        }

        // Both checks run on the caller's thread before posting. If either fails, the call is
        // dropped rather than queued.
        if (mode == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.warn(TAG, "You must open camera before start preview.");
            }

            return;
        }

        if (!surfaceReady) {
            if (CameraLog.isEnabled()) {
                CameraLog.warn(TAG, "You must set surface before start preview.");
            }

            return;
        }

        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                CameraLog.debug(TAG,"configure camera mode");
                callbackBeforeCameraStartPreview();
                // Buffer sizes are applied before the Surface is fetched and added to the builder.
                applyPreviewSurfaceSize();
                Surface previewSurface = getPreviewSurface();
                ModeConfig.Builder modeConfigBuilder = mode.getModeConfigBuilder();
                // State and data callbacks are bound to the camera handler, so onImageAvailable
                // runs on that thread.
                modeConfigBuilder.setStateCallback(actionStateCallback,getCameraHandler());
                modeConfigBuilder.setDataCallback(actionDataCallback,getCameraHandler());
                modeConfigBuilder.addPreviewSurface(previewSurface);
                // The JPEG capture output uses the current picture size; a 4000x3000 size adds
                // Size(4000, 3000). stopPreview removes it again through clearPictureSize.
                Size pictureSize = new Size(getHuaWeiCameraInfo().getCurrentPictureSize().width,getHuaWeiCameraInfo().getCurrentPictureSize().height);
                if (CameraLog.isEnabled()) {
                    CameraLog.debug(TAG, "addCaptureImage " + pictureSize.getWidth() + " " + pictureSize.getHeight());
                }
                modeConfigBuilder.addCaptureImage(pictureSize,ImageFormat.JPEG);
                try {
                    // configure completes through modeCallback.onConfigured, which starts the
                    // preview. Only a throw from configure itself is reported here.
                    mode.configure();
                }catch (Exception e) {
                    e.printStackTrace();

                    if (CameraLog.isEnabled()) {
                        CameraLog.error(TAG, "Failed to start preview", e);
                    }

                    onCameraError("START_PREVIEW_ERROR");
                }
            }
        });
    }

    @Override
    public void stopPreview() {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "stopPreview");
        }

        // Checked before posting. A preview whose configure was called but whose onConfigured has
        // not run yet counts as not started.
        if (!previewStarted) {
            if (CameraLog.isEnabled()) {
                CameraLog.warn(TAG, "You must start preview before stop preview.");
            }
            return;
        }

        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "Stop preview.");
                    }
                    callbackBeforeCameraStopPreview();
                    // After stopping, the JPEG capture size is removed so the next startPreview
                    // can add the current one.
                    mode.stopPreview();
                    clearPictureSize();
                } catch (Exception e) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.warn(TAG, "Failed to stop preview: " + e.getMessage());
                    }

                    onCameraError("STOP_PREVIEW_ERROR");
                } finally {
                    // The finally block clears previewStarted and sends the after-stop callback
                    // even when stopping threw.
                    previewStarted = false;
                    callbackAfterCameraStopPreview();
                }
            }
        });
    }

    @Override
    public void takeJpegPicture(final int rotation, final boolean needFullPicture, final boolean needRawData) {
        // A capture needs a started preview; otherwise the request is dropped with no callbacks.
        if (!previewStarted) {
            if (CameraLog.isEnabled()) {
                CameraLog.warn(TAG, "You must start preview before take picture.");
            }
            return;
        }

        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A running auto focus is cancelled before capture, and listeners get
                    // callbackBeforeTakePicture before the mode is touched.
                    cancelAutoFocusIfNeeded();
                    callbackBeforeTakePicture();
                    mode.setImageRotation(rotation);
                    // The shutter sound plays only when needRawData is true.
                    if (needRawData) {
                        CameraSoundHelper.getInstance().play();
                    }
                    // On success the image arrives later in actionDataCallback, which sends the
                    // JPEG and callbackAfterTakePicture. Here, only a throw sends the failure and
                    // after callbacks.
                    mode.takePicture();
                } catch (Exception e) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.error(TAG, "Failed to take picture: " + e.getMessage(), e);
                    }

                    callbackTakePictureFailed();
                    callbackAfterTakePicture();
                }
            }
        });
    }

    @Override
    public void tryClosePreviewCallbackWithBuffer() {
    }

    @Override
    public void tryOpenPreviewCallbackWithBuffer() {
    }

    public void updateColorMode(final int mode) {
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                // The parameter named mode shadows the field, so the field is reached through
                // BaseCameraHuaWei.this.
                if (BaseCameraHuaWei.this.mode == null) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.warn(TAG, "You must open camera before update color mode.");
                    }

                    return;
                }

                BaseCameraHuaWei.this.mode.setColorMode(mode);
            }
        });
    }

    public void updateModeBeauty(final int type,final int value) {
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                if (mode == null) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.warn(TAG, "You must open camera before update beauty.");
                    }
                    return;
                }
                CameraLog.debug(TAG,"updateModeBeauty " + type + " " + value);
                mode.setBeauty(type,value);
            }
        });
    }

    public <T> void updateModeParameter(final CaptureRequest.Key<T> key,final T value) {
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                if (mode == null) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.warn(TAG, "You must open camera before update mode parameter.");
                    }
                    return;
                }
                CameraLog.debug(TAG,"updateModeParameter " + key + " " + value);
                // The key and value go to the mode unchecked; the only type check is the one the
                // generic key gives.
                mode.setParameter(key,value);
            }
        });
    }

    public <T> void updateModeParameter(final Map<CaptureRequest.Key<T>,T> parameters) {
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                if (mode == null) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.warn(TAG, "You must open camera before update mode parameter.");
                    }
                    return;
                }
                // The whole map is passed in one call, and it is read when the task runs, not when
                // it is posted.
                mode.setParameters(parameters);
            }
        });
    }

    /**
     * Gathers pending values from the setters, each of which checks state and drops invalid or
     * unchanged input. apply then pushes flash and zoom to the mode and records focus mode, sizes,
     * zoom and exposure on the camera info.
     */
    public class ParametersEditorImpl implements CameraController.ParameterEditor {

        private String pendingFlashMode  ;
        private String pendingFocusMode ;
        private MTCamera.PreviewSize pendingPreviewSize ;
        private MTCamera.PictureSize pendingPictureSize ;
        /**
         * -1 marks zoom and beauty level as unset, so a zoom of exactly -1 cannot be requested.
         */
        private float pendingZoom = -1;
        private int[] pendingPreviewFps;
        private Integer pendingExposure;
        private Boolean pendingOisEnabled;
        private int[] pendingFpsRange;
        private int pendingBeautyLevel = -1;
        private Boolean pendingVideoStabilization;

        /**
         * Whether apply should report a flash change; setFlashMode always passes true.
         */
        private boolean flashCallbackEnabled;

        private ParametersEditorImpl() {
        }

        @Override
        public boolean apply() {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "apply");
            }

            // success is false only when no mode is open, because applyPendingParameters otherwise
            // returns true.
            boolean success = applyPendingParameters();
            CameraInfoHuaWei cameraInfo = getHuaWeiCameraInfo();

            if (!success) {
                if (CameraLog.isEnabled()) {
                    CameraLog.info(TAG, "apply but success is false.");
                }
            }
            if (cameraInfo == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.info(TAG, "apply but camerainfo is null.");
                }
            }
            // A null camera info takes the failure branch even though the calls to the mode
            // succeeded.
            if (success && cameraInfo != null) {
                if (pendingFlashMode != null) {
                    cameraInfo.setCurrentFlashMode(pendingFlashMode);

                    if (flashCallbackEnabled) {
                        callbackOnFlashModeChanged(pendingFlashMode);
                    }
                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "Set flash mode: " + pendingFlashMode);
                    }
                }

                if (pendingFocusMode != null) {
                    cameraInfo.setCurrentFocusMode(pendingFocusMode);

                    callbackOnFocusModeChanged(pendingFocusMode);
                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "Set focus mode: " + pendingFocusMode);
                    }
                }

                if (pendingPreviewSize != null) {
                    cameraInfo.setCurrentPreviewSize(pendingPreviewSize);
                    // A new preview size re-runs the prepared check, which fires only if a surface
                    // is set and prepared was reset.
                    checkCameraPrepared();

                    callbackOnPreviewSizeChanged(pendingPreviewSize);
                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "Set preview size: " + pendingPreviewSize);
                    }
                }

                if (pendingPictureSize != null) {
                    cameraInfo.setCurrentPictureSize(pendingPictureSize);

                    callbackOnPictureSizeChanged(pendingPictureSize);
                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "Set picture size: " + pendingPictureSize);
                    }
                }

                if (pendingZoom != -1) {
                    cameraInfo.setCurrentZoom(pendingZoom);

                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "Set zoom value: " + pendingZoom);
                    }
                }

                if (pendingPreviewFps !=null) {
                    if (pendingPreviewFps.length > 1) {
                        if (CameraLog.isEnabled()) {
                            CameraLog.debug(TAG, "Set preview fps: " + pendingPreviewFps[0] + "-" + pendingPreviewFps[1]);
                        }
                    }else {
                        if (CameraLog.isEnabled()) {
                            CameraLog.debug(TAG, "Set preview fps error params.");
                        }
                    }
                }

                if (pendingExposure != null) {
                    cameraInfo.setCurrentExposure(pendingExposure);

                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "Set exposure value: " + pendingExposure);
                    }
                }

                if (pendingVideoStabilization != null) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "Set video stabilization: " + pendingVideoStabilization);
                    }
                }
            } else {
                if (pendingFlashMode != null) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.warn(TAG, "Failed to set flash mode: " + pendingFlashMode);
                    }
                }

                if (pendingFocusMode != null) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.warn(TAG, "Failed to set focus mode: " + pendingFocusMode);
                    }
                }

                if (pendingPreviewSize != null) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.warn(TAG, "Failed to set preview size: " + pendingPreviewSize);
                    }
                }

                if (pendingPictureSize != null) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.warn(TAG, "Failed to set picture size: " + pendingPictureSize);
                    }
                }

                if (pendingZoom != -1) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.warn(TAG, "Failed to set zoom value: " + pendingZoom);
                    }
                }

                if (pendingExposure != null) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.warn(TAG, "Failed to set exposure value: " + pendingExposure);
                    }
                }

                if (pendingVideoStabilization != null) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.warn(TAG, "Failed Set video stabilization: " + pendingVideoStabilization);
                    }
                }

                // Any failed apply raises INIT_CAMERA_PARAMETERS_ERROR once, after a warning for
                // each pending value.
                onCameraError("INIT_CAMERA_PARAMETERS_ERROR");
            }

            return success;
        }

        @Override
        public CameraController.ParameterEditor setExposure(int exposure) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setExposure : " + exposure);
            }

            if (mode == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.warn(TAG, "You must open camera before set Exposure value.");
                }
                return this;
            }

            // The range is inclusive. With limits -4..4, a value of 4 is kept, while 5 or -5 leave
            // the pending value unchanged.
            if (!getHuaWeiCameraInfo().isExposureSupported() || exposure > getHuaWeiCameraInfo().getMaxExposure() || exposure < getHuaWeiCameraInfo().getMinExposure()) {
                return this;
            }

            pendingExposure = exposure;
            return this;
        }

        @Override
        public CameraController.ParameterEditor setFlashMode(String mode) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setFlashMode : " + mode);
            }

            setPendingFlashMode(mode, true);
            return this;
        }

        @Override
        public CameraController.ParameterEditor setFocusMode(String mode) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setFocusMode : " + mode);
            }

            // Here mode is the parameter, so the open check uses the qualified field.
            if (BaseCameraHuaWei.this.mode == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.warn(TAG, "You must open camera before set focus mode.");
                }

                return this;
            }

            if (!CameraUtils.isSupported(mode, getHuaWeiCameraInfo().getSupportedFocusModes())) {
                if (CameraLog.isEnabled()) {
                    CameraLog.info(TAG, "Focus mode [" + mode + "] is not supported.");
                }

                return this;
            }

            String currentMode = getHuaWeiCameraInfo().getCurrentFocusMode();

            // Only a mode different from the current one becomes pending, so apply sends no focus
            // callback for a repeated mode.
            if (currentMode == null || !currentMode.equals(mode)) {
                pendingFocusMode = mode;
            }
            return this;
        }

        @Override
        public CameraController.ParameterEditor setMeiosBeautyLevel(int level) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setMeiosBeautyLevel : " + level);
            }

            if (BaseCameraHuaWei.this.mode == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.warn(TAG, "You must open camera before setMeiosBeautyLevel.");
                }

                return this;
            }

            // Ignored unless the manufacturer string matches, compared case-insensitively.
            if (!"Meitu".equalsIgnoreCase(Build.MANUFACTURER)) {
                return this;
            }

            // Negative levels are dropped, which also keeps the -1 unset marker from being stored.
            if (level < 0) {
                return this;
            }

            pendingBeautyLevel = level;
            return this;
        }

        @Override
        public CameraController.ParameterEditor setMeiosOisEnabled(boolean enabled) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setMeiosOisEnabled : " + enabled);
            }

            if (BaseCameraHuaWei.this.mode == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.warn(TAG, "You must open camera before setMeiosOisEnabled.");
                }

                return this;
            }

            if (!"Meitu".equalsIgnoreCase(Build.MANUFACTURER)) {
                return this;
            }

            // Never stored for the back-facing camera.
            if ("BACK_FACING".equals(getHuaWeiCameraInfo().getFacing())) {
                return this;
            }

            pendingOisEnabled = enabled;
            return this;
        }

        public CameraController.ParameterEditor setMeiosPreviewFpsRange(int min, int max) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setMeiosPreviewFpsRange : " + min + "-" + max);
            }
            if (BaseCameraHuaWei.this.mode == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.warn(TAG, "You must open camera before setMeiosPreviewFpsRange.");
                }

                return this;
            }

            if (!"Meitu".equalsIgnoreCase(Build.MANUFACTURER)) {
                return this;
            }

            // Stored as a {min, max} pair with no ordering check.
            pendingFpsRange = new int[]{min, max};
            return this;
        }

        @Override
        public CameraController.ParameterEditor setPictureSize(MTCamera.PictureSize size) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setPictureSize : " + size);
            }

            if (mode == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.warn(TAG, "You must open camera before set picture size.");
                }

                return this;
            }

            // Unlike setPreviewSize, the open check comes before the null check, so a null size on
            // a closed camera logs the open warning.
            if (size == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.warn(TAG, "Picture size must not be null.");
                }

                return this;
            }

            MTCamera.CameraSize currentSize = getHuaWeiCameraInfo().getCurrentPictureSize();

            // Relies on CameraSize.equals. An equal size is not made pending, so apply fires no
            // size callback for it.
            if (currentSize == null || !currentSize.equals(size)) {
                pendingPictureSize = size;
            }
            return this;
        }

        @Override
        public CameraController.ParameterEditor setPreviewFps(int[] previewFps) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setPreviewFps : ");
            }
            if (BaseCameraHuaWei.this.mode == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.warn(TAG, "You must open camera before setPreviewFps.");
                }

                return this;
            }
            // Stored as given. apply only logs it, and reads entries only from an array of two or
            // more.
            pendingPreviewFps = previewFps;
            return this;
        }

        @Override
        public CameraController.ParameterEditor setPreviewSize(MTCamera.PreviewSize size) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setPreviewSize : " + size);
            }

            if (size == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.warn(TAG, "Preview size must not be null on set preview size.");
                }

                return this;
            }

            if (BaseCameraHuaWei.this.mode == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.warn(TAG, "You must open camera before set preview size.");
                }

                return this;
            }

            MTCamera.CameraSize currentSize = getHuaWeiCameraInfo().getCurrentPreviewSize();

            if (currentSize == null || !currentSize.equals(size)) {
                pendingPreviewSize = size;
            }
            return this;
        }

        public CameraController.ParameterEditor setVideoStabilization(boolean enabled) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setVideoStabilization : " + enabled);
            }

            if (BaseCameraHuaWei.this.mode == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.warn(TAG, "You must open camera before set video stabilization value.");
                }

                return this;
            }

            // Dropped when the camera info reports stabilization as unsupported.
            if (!getHuaWeiCameraInfo().isVideoStabilizationSupported()) {
                return this;
            }

            pendingVideoStabilization = enabled;
            return this;
        }

        @Override
        public CameraController.ParameterEditor setZoom(float zoom) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setZoom : " + zoom);
            }

            if (BaseCameraHuaWei.this.mode == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.warn(TAG, "You must open camera before set zoom.");
                }

                return this;
            }
            // No range check is made here; updateZoom receives the value as given.
            pendingZoom = zoom;
            return this;
        }

        @Override
        public CameraController.ParameterEditor setZsd(Boolean zsd) {
            // Accepted and ignored so that callers can keep chaining.
            return this;
        }

        @Override
        public CameraController.ParameterEditor setZsl(Boolean zsl) {
            return this;
        }

        private CameraController.ParameterEditor setPendingFlashMode(String mode, boolean callback) {
            if (BaseCameraHuaWei.this.mode == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.warn(TAG, "You must open camera before set flash mode.");
                }

                return this;
            }

            if (!CameraUtils.isSupported(mode, getHuaWeiCameraInfo().getSupportedFlashModes())) {
                if (CameraLog.isEnabled()) {
                    CameraLog.info(TAG, "Flash mode [" + mode + "] is not supported.");
                }

                return this;
            }

            String currentMode = getHuaWeiCameraInfo().getCurrentFlashMode();

            // The callback choice is saved only together with a changed mode; a repeated mode
            // leaves both fields as they were.
            if (currentMode == null || !currentMode.equals(mode)) {
                pendingFlashMode = mode;
                flashCallbackEnabled = callback;
            }
            return this;
        }

        private boolean applyPendingParameters() {
            if (BaseCameraHuaWei.this.mode == null) {
                return false;
            }

            // Flash goes to the mode before zoom. These are the only values sent to the mode, and
            // the call returns true once a mode exists.
            if (pendingFlashMode != null) {
                CameraParametersHelper.applyFlashMode(mode, pendingFlashMode);
            }

            if (pendingZoom != -1) {
                CameraParametersHelper.updateZoom(mode, pendingZoom);
            }
            return true;
        }
    }

}
