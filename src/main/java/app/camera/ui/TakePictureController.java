/*
 * Handles two parts of taking a picture on the camera screen: a full-screen fill-light view for
 * the front camera, and filling the shared PictureData singleton from a captured frame.
 * updateFrontFlash shows the lamp view in the selected sticker's color when the front-flash
 * settings allow it, and onCameraEvent hides it just before the preview stops. parseCaptureBitmap
 * takes a Bitmap and parseTakePictureJpegData takes camera JPEG data; each stores a save path,
 * rotation and aspect ratio in PictureData and returns false on failure. Both return false until
 * setPreviewController has been called, and parseCaptureBitmap also uses the configuration from
 * setCameraConfiguration.
 */
package app.camera.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;

import com.renvozo.album2.util.CameraHelper;
import com.renvozo.app.meitucamera.ActivityCamera;
import com.renvozo.app.meitucamera.BaseFaceFragment;
import com.renvozo.app.meitucamera.CameraEffectFragment;
import com.renvozo.app.meitucamera.CameraFragment;
import com.renvozo.app.meitucamera.CameraSeekBarHost;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.event.CameraEvent;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.pug.core.PugLog;

import camera.effect.PictureData;

import app.bitmap.BitmapUtil;
import app.camera.settings.CameraSettings;
import app.camera.settings.PhotoSizeConfig;
import app.image2.ImageUtils;

import controller.CameraEventListener;
import controller.CameraUiController;

import logging.Logger2;
import toast.ToastUtil;
import files.FileUtils;

/**
 * 拍照相关的UI控制类。
 */
public class TakePictureController extends CameraUiController implements CameraEventListener {
    /**
     * Only checked for null here: both parse methods return false until it is set.
     */
    private CameraPreviewPresenter previewController;
    /**
     * 标记是否正在执行拍照流程
     */
    private volatile boolean takingPicture = false;

    /**
     * Passed to CameraHelper.applyConfiguration in parseCaptureBitmap, so it has to be set before
     * a bitmap capture.
     */
    private CameraConfiguration cameraConfiguration;

    public TakePictureController(@NonNull Activity activity,
                                 WrappedUi rootUi,
                                 @NonNull CameraFragment cameraFragment) {
        super(activity, (UIControllerManager) activity, rootUi, cameraFragment);
    }

    /**
     * Does nothing without a UI context or when isFrontFlashEnabled is false. The color comes from
     * the sticker selected in the filter fragment, and a color of 0 falls back to white, so the
     * lamp is shown whenever both a sticker and the lamp view are found.
     */
    public void updateFrontFlash() {
        final ActivityCamera activity = (ActivityCamera) getSecureContextForUI();
        if (activity == null) {
            return;
        }
        if (!isFrontFlashEnabled()) {
            return;
        }
        CameraEffectFragment cameraEffectFragment = activity.getCameraEffectFragment();
        if (cameraEffectFragment != null) {
            BaseFaceFragment cf = cameraEffectFragment.getFilterFragment();
            // Only a filter fragment that is a CameraSeekBarHost offers a material selector; for
            // any other, the lamp is left as it is.
            if (cf instanceof CameraSeekBarHost) {
                CameraSticker sticker = (CameraSticker) ((CameraSeekBarHost) cf).getMaterialSelector().getSelectedMaterial();
                if (sticker != null) {
                    int color = sticker.getFrontFlashColor(sticker.getInnerARIndex());
                    View lampView = activity.findViewById(R.id.complementary_lamp_view);
                    if (lampView != null) {
                        if (color != 0) {
                            lampView.setBackgroundColor(color);
                            lampView.setVisibility(View.VISIBLE);
                        } else{ // color == 0
                            lampView.setBackgroundColor(Color.WHITE);
                            lampView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the lamp view; onCameraEvent calls it just before the preview stops.
     */
    private void hideLampView() {
        final ActivityCamera activity = (ActivityCamera) getSecureContextForUI();
        if (activity == null) {
            return;
        }
        View lampView = activity.findViewById(R.id.complementary_lamp_view);
        if (lampView != null) {
            lampView.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the shutter mode setting is 1 and either the saved or the temporary
     * front-flash setting is "on". The settings are read again on each call.
     */
    public static boolean isFrontFlashEnabled() {
        return CameraSettings.shutterModeSetting.getInt().intValue() == 1 &&
                (CameraSettings.meituFrontFlashLight.getString().equals("on")
                        || CameraSettings.tempFrontFlashLight.getString().equals("on"));
    }

    @Override
    public boolean onCameraEvent(CameraEvent event) {
        if(!isBeforeStopPreview(event)){
            return false;
        }
        if (event == CameraEvent.BEFORE_STOP_PREVIEW) {
            hideLampView();
            return true;
        }
        return false;
    }

    public boolean isBeforeStopPreview(CameraEvent event){
        return event == CameraEvent.BEFORE_STOP_PREVIEW;
    }

    /**
     * Returns false with nothing written when the preview controller is missing or the bitmap is
     * not valid. An exception inside the try shows a toast and returns false, but fields set
     * before the exception stay written in the singleton.
     */
    public boolean parseCaptureBitmap(final Bitmap originalBitmap, int mOrientation) {
        Logger2.debug("PictureData", "parseCaptureOriginalBitmap");
        if (previewController == null) {
            Logger2.error("PictureData", "Preview controller is null, return!");
            return false;
        }

        if (!BitmapUtil.isValid(originalBitmap)) {
            Logger2.error("PictureData", "original bitmap is null, return!");
            return false;
        }

        try {
            takingPicture = true;

            // The singleton outlives a single shot, so EXIF from an earlier picture is cleared
            // here.
            PictureData.getInstance().exifInterface = null;

            final String photoDirPath = PhotoSizeConfig.getStoragePath();

            FileUtils.ensureDirectory(photoDirPath);

            PictureData.getInstance().originalBitmap.value = originalBitmap;
            PictureData.getInstance().pictureSavePath.value = photoDirPath + ImageUtils.makeOriginalFileName();
            PictureData.getInstance().pictureExif.value = null;
            PictureData.getInstance().deviceOrientation.value = mOrientation;
            //计算得到旋转角度：screenRotation = ((mOrientation + 360 - 90) % 360 + 360 - 90) % 360
            final int screenRotation = (mOrientation + 360 - 90) % 360;
            PictureData.getInstance().screenRotation.value = ((screenRotation + 360) - 90) % 360;
            // Height over width: a bitmap 3000 wide and 4000 high gives 1.333.
            PictureData.getInstance().aspectRatio.value = (float) originalBitmap.getHeight() / (float) originalBitmap.getWidth();
            CameraHelper.applyConfiguration(PictureData.getInstance().originalBitmap.value, cameraConfiguration);
        } catch (Throwable e) {
            PugLog.recordThrowable("TakePictureController", e);
            ToastUtil.showToastWithContext(BaseApplication.getApplication(), getActivity().getString(R.string.meitu_camera__selfie_take_picture_fail));
            return false;
        } finally {
            // Runs on success and on failure, so the flag is true only while a parse is in
            // progress.
            takingPicture = false;
        }
        return true;
    }

    /**
     * Keeps both the JpegData object and its byte array in PictureData. The failure rules match
     * parseCaptureBitmap, but here the rotation and EXIF orientation come straight from the camera
     * data.
     */
    public boolean parseTakePictureJpegData(@NonNull MTCamera camera, @NonNull MTCamera.JpegData originalData) {
        Logger2.debug("PictureData", "parseTakePictureJpegData");
        if (previewController == null) {
            Logger2.debug("PictureData", "mPreviewController is null, return!!");
            return false;
        }

        try {
            takingPicture = true;

            PictureData.getInstance().exifInterface = null;

            final String photoDirPath = PhotoSizeConfig.getStoragePath();

            FileUtils.ensureDirectory(photoDirPath);

            PictureData.getInstance().pictureSavePath.value = photoDirPath + ImageUtils.makeOriginalFileName();
            PictureData.getInstance().tag = originalData;
            PictureData.getInstance().data = originalData.data;
            PictureData.getInstance().pictureExif.value = null;
            PictureData.getInstance().screenRotation.value = originalData.rotation;
            PictureData.getInstance().exifOrientation.value = originalData.exifOrientation;
            // Copies the crop rect, so later changes to the camera's rect do not reach
            // PictureData.
            PictureData.getInstance().squareRect.value = new RectF(originalData.cropRect);

            float ratio;
            if(originalData.aspectRatio != null) {
                ratio = originalData.aspectRatio.getRatio();
            } else {
                // 比例为空时使用设置中的比例
                ratio = CameraSettings.ratioConfig.getFloat();
            }
            // At 90 or 270 the ratio is inverted, so 4/3 becomes 0.75. When the movie filter is on
            // and the picture is not sideways, the ratio is set to 16/9 instead.
            final boolean swapRatioFlag = PictureData.getInstance().screenRotation.value == 90 || PictureData.getInstance().screenRotation.value == 270;
            if (PictureData.getInstance().movieFilterApplied.value && !swapRatioFlag) {
                PictureData.getInstance().aspectRatio.value = 16f / 9f;
            } else {
                PictureData.getInstance().aspectRatio.value = swapRatioFlag ? 1 / ratio : ratio;
            }
        } catch (Throwable e) {
            PugLog.recordThrowable("TakePictureController", e);
            ToastUtil.showToastWithContext(BaseApplication.getApplication(), getActivity().getString(R.string.meitu_camera__selfie_take_picture_fail));
            return false;
        } finally {
            takingPicture = false;
        }
        return true;
    }

    public void setCameraConfiguration(@NonNull CameraConfiguration cameraConfiguration){
        this.cameraConfiguration = cameraConfiguration;
    }

    public void setPreviewController(CameraPreviewPresenter controller) {
        previewController = controller;
    }

}
