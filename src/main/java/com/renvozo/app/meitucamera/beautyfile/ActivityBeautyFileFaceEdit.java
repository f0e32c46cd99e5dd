/*
 * Lets the user tune a beauty profile's face shape and skin-smoothing level on the current
 * picture, then uploads the result. On creation it shows a waiting dialog and builds a
 * NativeBitmap from the shared original picture. It then detects faces, runs spot removal with a
 * mask built from the stored feature result, and loads the image into the OpenGL effect processor.
 * A selector fragment reports slider and face-shape changes through a listener that updates the
 * processor and re-renders; the first skin-level change after loading closes the dialog. Pressing
 * finish saves the feature mask as JPEG, uploads it, and sends the profile with the returned URL
 * and face coefficients, opening the profile screen on success.
 */
package com.renvozo.app.meitucamera.beautyfile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.AdvancedFaceFragment;
import com.renvozo.app.meitucamera.BaseActivity;
import com.renvozo.app.meitucamera.R;
import com.renvozo.bean.BeautyFileBean;
import com.renvozo.core.face.EffectFaceData;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.openglEffect.FaceFeaturesProcessResult;
import com.renvozo.core.processor.FaceFeatureProcessor;
import com.renvozo.core.processor.RemoveSpotsProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.FaceManagerReflector;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.library.uxkit.widget.FlingImageView;
import com.renvozo.library.uxkit.widget.MTCameraSurfaceView;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.library.uxkit.widget.icon.IconView;
import com.renvozo.meitupic.meltenor.core.entities.FaceEntity;
import com.renvozo.meitupic.meltenor.module.ModulePaths;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.mtcommunity.publish.PuffUploader;
import com.renvozo.mtxx.global.config.AppPaths;
import com.renvozo.puff.PuffBean;
import com.renvozo.puff.PuffFileType;
import com.renvozo.puff.PuffModels;
import com.renvozo.puff.meitu.UploadReportUtils;
import com.renvozo.util.BeautyFileManager;
import com.renvozo.view.MultiFaceView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import camera.effect.PictureData;

import app.zalvaria.PictureEffectProcessor;

import app.bitmap.BitmapUtil;

import app.prefs.PreferenceUtils;

import device.puff.PuffStatistics;

import logging.Logger2;

import toast.ToastUtil;

import ui.BitmapUtils;

import utils.NetworkUtils;

public class ActivityBeautyFileFaceEdit extends BaseActivity implements View.OnClickListener {
    private MultiFaceView faceView;
    private IconView contrastIcon;
    private MTCameraSurfaceView surfaceView;
    private PictureEffectProcessor effectProcessor;
    /**
     * Only applied to the zoom view, as its minimum scale; maxScale is applied to the GL surface
     * instead.
     */
    private float minScale = 0.5f;
    private float maxScale = 50.0f;
    private FlingImageView zoomView;

    private AdvancedFaceFragment selectorFragment;
    private NativeBitmap sourceBitmap;
    /**
     * Only passed to the fragment as its starting selection and never reassigned here.
     */
    private int selectedIndex = 0;
    /**
     * Stays null until the fragment calls onFaceApplied; until then the upload sends material id 0
     * and face value 0.
     */
    private FaceEntity selectedFace;
    private WaitingDialog waitingDialog;
    //控制是否自动消除loading dialog
    private boolean dismissOnApply = true;

    /**
     * onActivityResult checks this same request code 10010 when deciding whether to pass RESULT_OK
     * up and close.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, ActivityBeautyFileFaceEdit.class);
        activity.startActivityForResult(intent, 10010);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beauty_file_face_edit);
        initView();
        initData();
        bindListeners();
        initFragment();
    }

    private void initFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Looks the fragment up by tag first, so a fragment restored after recreation is reused
        // rather than added a second time.
        selectorFragment = (AdvancedFaceFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (selectorFragment == null) {
            selectorFragment = AdvancedFaceFragment.newInstance(true, true, false, true, false, selectedIndex);
            transaction.add(R.id.container, selectorFragment, FRAGMENT_TAG);
        }
        // Set on both paths because a restored fragment would otherwise still hold the listener of
        // the previous activity instance.
        selectorFragment.setFaceValueListener(selectorListener);
        // Commits even if state was already saved, accepting that the transaction may be lost.
        transaction.commitAllowingStateLoss();
    }

    private static final String FRAGMENT_TAG = "FragmentBeautyFileSelector";
    AdvancedFaceFragment.FaceValueListener selectorListener = new AdvancedFaceFragment.FaceValueListener() {
        @Override
        public void onProgressChanged2(int type, int progressValue) {
            // Type 1 rescales every shape alpha of the selected face, e.g. progress 65 becomes the
            // string "0.65"; type 0 goes to the skin-smoothing level.
            if (type == 1) {
                if (selectedFace == null) {
                    return;
                }
                selectedFace.setAllAlpha(progressValue / 100f + "");
                // After the alpha change the nine shape values are pushed again, so the processor
                // renders them at the new strength.
                effectProcessor.applyArParams((selectedFace == null)? 0 : selectedFace.getEnlargeEyeValue(),
                        (selectedFace == null)? 0 : selectedFace.getSlimNoseValue(),
                        (selectedFace == null)? 0 : selectedFace.getSmallFaceValue(),
                        (selectedFace == null)? 0 : selectedFace.getChinValue(),
                        (selectedFace == null)? 0 : selectedFace.getMouthTypeValue(),
                        (selectedFace == null)? 0 : selectedFace.getNarrowFaceValue(),
                        (selectedFace == null)? 0 : selectedFace.getShortFaceValue(),
                        (selectedFace == null)? 0 : selectedFace.getForeheadValue(),
                        (selectedFace == null)? 0 : selectedFace.getHumerusValue());
                effectProcessor.requestRender();
            } else if (type == 0) {
                applyFaceValue(progressValue);
            }
        }

        @Override
        public void onFaceApplied(@NonNull FaceEntity entity) {
            // Kept so the upload can read the material id and short-face value of the last applied
            // shape.
            selectedFace = entity;
            effectProcessor.applyFaceEntity(entity);
            effectProcessor.requestRender();
        }
    };

    private void dismissWaitingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
            dismissOnApply = false;
        }
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the native bitmap built in initData and clears the field so it cannot be recycled
        // twice.
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
    }

    private void removeSpots() {
        // Runs only when detection found at least one face; with none, the picture is left
        // unchanged.
        if (PictureData.getInstance().faceData.value != null && PictureData.getInstance().faceData.value.getFaceCounts() > 0) {
            EffectFaceData effectFaceData = FaceUtil.toEffectFaceData(PictureData.getInstance().faceData.value);
            InterPoint interPoint = new InterPoint();
            // The InterPoint result is computed from the picture and face data, then passed to
            // spot removal together with the mask.
            interPoint.run(sourceBitmap, effectFaceData);
            RemoveSpotsProcessor.autoRemoveSpots2(sourceBitmap, buildFaceMask(), effectFaceData, interPoint);
        }
    }


    public void bindListeners() {
        ((View) findViewById(R.id.back_tv)).setOnClickListener(this);
        ((View) findViewById(R.id.finish_tv)).setOnClickListener(this);

        // The touch listener toggles the plain preview while the icon is held; clicks on it are
        // not handled.
        contrastIcon.setOnTouchListener(new ContrastTouchListener());
    }

    public void setContrastVisible(boolean visible) {
        if (visible) {
            faceView.setVisibility(View.VISIBLE);
        } else {
            faceView.setVisibility(View.GONE);
            // On release the processor is also told to stop showing the original, besides hiding
            // the plain view.
            effectProcessor.setShowOriginal(false);
        }
    }

    /**
     * Returns before anything else when the original bitmap is invalid, leaving sourceBitmap null
     * and nothing loaded.
     */
    public void initData() {
        //图片数据效验
        Bitmap originalBitmap = PictureData.getInstance().originalBitmap.value;
        if(!BitmapUtil.isValid(originalBitmap)){
            return;
        }
        sourceBitmap = NativeBitmap.createBitmap(originalBitmap);
        // The fresh detection result is written back to the shared PictureData first, because
        // removeSpots and buildFaceMask both read it from there.
        PictureData.getInstance().faceData.value = FaceManagerReflector.detectGender(
                sourceBitmap,
                MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA);
        removeSpots();
        MTFaceData mTFaceData = PictureData.getInstance().faceData.value;

        // The two values are derived from the bitmap and the screen's short and long sides and are
        // given to the processor as width then height.
        int[] screenSize = com.renvozo.image_process.BitmapUtil.getScaleInfo(sourceBitmap,
                ScreenInfo.getInstance().getShortSide(),
                ScreenInfo.getInstance().getLongSide());

        // The plain view is given the bitmap after spot removal, so the contrast view shows it
        // without the GL effects.
        faceView.setBitmap(sourceBitmap.getImage(), false, true);
        effectProcessor.loadImage(sourceBitmap, screenSize[0], screenSize[1], mTFaceData,
                PictureData.getInstance().deviceOrientation.value,
                PictureData.getInstance().pictureExif.value != null ? PictureData.getInstance().pictureExif.value.get("ISOSpeedRatings") : null, null);
        surfaceView.requestChange();
    }

    public void initView() {
        // The dialog is created once and shown before loading; applyFaceValue closes it on the
        // first skin-level change.
        if (waitingDialog == null) {
            waitingDialog = new WaitingDialog(this);
        }
        waitingDialog.show();
        contrastIcon = (IconView) findViewById(R.id.pic_contrast);

        faceView = (MultiFaceView) findViewById(R.id.photo_preview_view_with_filter);
        // The plain view takes no touches and starts hidden; the zoom view drives scaling for it
        // instead.
        faceView.setIsCanTouch(false);
        faceView.setVisibility(View.GONE);

        surfaceView = (MTCameraSurfaceView) findViewById(R.id.photo_preview_view_with_filter_gl);
        effectProcessor = new PictureEffectProcessor(surfaceView, true, true, false, true, false);
        surfaceView.setBackgroundColor(44, 46, 48, 255);
        effectProcessor.setBackgroundColor(44, 46, 48, 255);
        effectProcessor.setAllowDraw(false);


        zoomView = (FlingImageView) findViewById(R.id.photo_interaction_view);

        zoomView.setMinScaleValue(minScale);
        surfaceView.setScaleMax(maxScale);
        if (zoomView != null) {
            // Linking both views lets one gesture scale the GL surface and the plain view
            // together.
            zoomView.setMtCameraSurfaceView(surfaceView);
            zoomView.setOriginalView(faceView);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 10010) {
            // Passes success up to whoever launched this screen, then closes it.
            setResult(RESULT_OK);
            finish();
        }
    }

    private void uploadBeautyFile() {
        if (waitingDialog != null) {
            waitingDialog.show();
        }
        // All three values default to 0 when no fragment or no face is available.
        float beauty = 0;
        float face = 0;
        long faceId = 0;
        if (selectorFragment != null) {
            beauty = selectorFragment.getFaceValue();
        }
        if (selectedFace != null) {
            faceId = selectedFace.getMaterialId();
            face = selectedFace.getShortFaceValue();
        }
        // The remote bean is filled in place and is the same object later given the mask URL and
        // coefficients.
        BeautyFileBean bean = BeautyFileManager.getInstance().getRemoteBean();
        bean.setFace_value(face + "");
        bean.setBeauty_value(beauty + "");
        bean.setFace_object(faceId + "");

        BeautyFileBean savedBean = BeautyFileManager.getInstance().getBeautyFileBean();
        //flag类似本地标识位，用于表明本次是否调整过美肤和美脸参数
        boolean changedFlag = BeautyFileManager.getInstance().getFlagState().changed;
        // Marked as touched on every finish press, whether or not a value changed.
        BeautyFileManager.getInstance().getFlagState().touched = true;
        if (!changedFlag && (!savedBean.getFace_object().equals(bean.getFace_object()) ||
                !savedBean.getBeauty_value().equals(bean.getBeauty_value()) ||
                !savedBean.getFace_value().equals(bean.getFace_value()))) {
            BeautyFileManager.getInstance().getFlagState().changed = true;
        }

        HashMap<String,String> params = new HashMap<>(3);
        // Analytics values are scaled to whole percent, e.g. a beauty value of 0.734 is sent as
        // "73".
        params.put("磨皮滑杆值",(int) (beauty*100)+"");
        params.put("脸型",faceId+"");
        params.put("脸型滑杆值",(int) (face*100)+"");
        EventReporter.onEvent("me_beautyarchivesfasetok_click",params);
        // 上传人脸图
        String uploadDir = AppPaths.getTemplateDirectory();
        String location = uploadDir + File.separator + "face.jpg";
        // When the mask image cannot be written, the dialog is closed and nothing is uploaded.
        if (!BitmapUtils.saveBitmap(BeautyFileManager.getInstance().getFeatureResult().uvMaskBitmap.getImage(), location, Bitmap.CompressFormat.JPEG)) {
            dismissWaitingDialog();
            return;
        }
        // 上传人脸图
        String accessToken = AccountLoginHelper.getSessionKey();
        // Uploads the saved JPEG as a photo under the current user's id and session key.
        PuffUploader.startUpload("xiuxiu", location, PuffFileType.PHOTO,
                String.valueOf(AccountLoginHelper.getCurrentUid()), accessToken)
                .execute(new PuffModels.UploadCallback() {
            @Override
            public void onProgress(String uploadId, long uploadedBytes, double percent) {
            }

            @Override
            public void onComplete(PuffModels.UploadResult result, PuffStatistics statistics) {
                boolean success = result != null && result.isSuccess();
                if (success) {
                    // The upload response text is used as the feature mask URL; an empty one ends
                    // the flow with the dialog closed.
                    String faceImgurl = result.response.toString();
                    if (!TextUtils.isEmpty(faceImgurl)) {
                        Logger2.debug("ActivityBeautyFileFaceEdit", faceImgurl);

                        float[] featureResult = BeautyFileManager.getInstance().getFeatureResult().faceCoefficient;
                        StringBuilder builder = new StringBuilder();
                        builder.append("[");
                        // Each coefficient is written followed by a comma, so {0.1, 0.2} becomes
                        // "[0.1,0.2,]".
                        for (int i = 0; i < featureResult.length; i++) {
                            builder.append(featureResult[i] + ",");
                        }
                        String coeff = builder.append("]").toString();
                        bean.setFeature_mask(faceImgurl);
                        bean.setFace_coefficient(coeff);
                        BeautyFileManager.getInstance().uploadBeauty(new BaseResponseCallback<ResponseBean>() {
                            @Override
                            public void onResponse(int responseCode, Map<String, List<String>> headFields, String originalJson) {
                                super.onResponse(responseCode, headFields, originalJson);
                            }

                            @Override
                            public void handleResponseList(List<ResponseBean> responseBeen, boolean fromCache) {
                                super.handleResponseList(responseBeen, fromCache);
                            }

                            @Override
                            public void handleResponseSuccess(ResponseBean responseBean, boolean fromCache) {
                                super.handleResponseSuccess(responseBean, fromCache);
                                // Dismissal is posted to the UI thread because it is triggered
                                // from a network callback.
                                securelyRunOnUiThread(() -> {
                                    if (waitingDialog != null && waitingDialog.isShowing()) {
                                        waitingDialog.dismiss();
                                    }
                                });

                                // The static prompt state decides whether the profile screen opens
                                // with mode 0 or mode 1.
                                if (ActivityBeautyFileEdit.statePrompt) {
                                    BeautyFileActivity.start(0, ActivityBeautyFileFaceEdit.this);
                                } else {
                                    BeautyFileActivity.start(1, ActivityBeautyFileFaceEdit.this);
                                }
                                // Records in preferences that the beauty profile has been adjusted
                                // at least once.
                                PreferenceUtils.putBoolean(BaseApplication.getApplication(), "SP_KEY_BEAUTY_FILE_ADJUSTED", true);
                            }

                            @Override
                            public void handleResponseFailure(ResponseBean responseBean) {
                                super.handleResponseFailure(responseBean);
                                securelyRunOnUiThread(() -> {
                                    if (waitingDialog != null && waitingDialog.isShowing()) {
                                        waitingDialog.dismiss();
                                    }
                                });
                            }
                        });
                    } else {
                        securelyRunOnUiThread(() -> {
                            if (waitingDialog != null && waitingDialog.isShowing()) {
                                waitingDialog.dismiss();
                            }
                        });
                    }
                } else {
                    if (result != null && result.error != null) {
                        // Error code -2 is only logged, as a cancellation by the user; every
                        // failure then closes the dialog.
                        if (result.error.code == -2) {
                            Logger2.info("cancel by user " + result.error.message);
                        }
                    }

                    securelyRunOnUiThread(() -> {
                        if (waitingDialog != null && waitingDialog.isShowing()) {
                            waitingDialog.dismiss();
                        }
                    });
                }


                // Upload statistics are reported for each completed upload, successful or not.
                PuffUploader.dispatchResult(location, UploadReportUtils.toReportJson(statistics));
            }

            @Override
            public void onStart(PuffBean puff) {
                Logger2.info("onStart " + puff.getFilePath());
            }
        });
    }

    private class ContrastTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Press shows the plain view; release or cancel hides it again.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setContrastVisible(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                setContrastVisible(false);
            }
            // Returning false leaves the event unconsumed, so other touch handling on the icon
            // still runs.
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The hardware back key reports the same event as the back button before the default
            // handling closes the screen.
            EventReporter.onEvent("me_beautyarchivesfasetret_click");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.back_tv) {
            EventReporter.onEvent("me_beautyarchivesfasetret_click");
            finish();
        } else if (i == R.id.finish_tv) {
            // Without a network a toast is shown and no upload starts.
            if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                ToastUtil.showResToast(R.string.community_net_error);
                return;
            }
            uploadBeautyFile();
        }
    }

    public void applyFaceValue(int faceLevel) {
        effectProcessor.setBeautyLevel(faceLevel);
        effectProcessor.requestRender();
        // Only the first call after loading closes the dialog, since a successful dismissal clears
        // dismissOnApply.
        if (dismissOnApply) {
            securelyRunOnUiThread(()->{
                dismissWaitingDialog();
            });
        }
    }

    public NativeBitmap buildFaceMask() {
        FaceFeaturesProcessResult featuresProcessResult = BeautyFileManager.getInstance().getFeatureResult();
        //需验证featuresProcessResult确定不为空，同时featuresProcessResult中的masBitmap也不为空
        if (featuresProcessResult == null || !com.renvozo.image_process.BitmapUtil.isBitmapValid(featuresProcessResult.uvMaskBitmap)) {
            return null;
        }

        NativeBitmap maskMap = featuresProcessResult.uvMaskBitmap;
        // Depends on sourceBitmap, so it must only run after initData has created it.
        NativeBitmap faceBitmap = sourceBitmap;
        if(!com.renvozo.image_process.BitmapUtil.isBitmapValid(maskMap) ||
            !com.renvozo.image_process.BitmapUtil.isBitmapValid(faceBitmap)) {
            return null;
        }

        // Combines the stored mask, the current picture, the stored face coefficients and the
        // detected face data with the 3D face models under the module root path.
        return FaceFeatureProcessor.processUserFaceFeatureMask(
                maskMap,
                faceBitmap,
                false,
                BeautyFileManager.getInstance().getFeatureResult().faceCoefficient,
                FaceUtil.toEffectFaceData(PictureData.getInstance().faceData.value),
                0,
                ModulePaths.rootPath + File.separator + "3DFaceModels");
    }
}
