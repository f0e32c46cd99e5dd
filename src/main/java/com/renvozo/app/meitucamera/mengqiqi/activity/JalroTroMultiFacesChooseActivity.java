/*
 * Shows a photo, finds the faces in it, draws the face boxes at their on-screen positions in a
 * dialog, and opens the analysis screen for the face the user picks. There are two entry paths,
 * set by the from-type extra. Type 1 comes from the camera: it carries a camera configuration,
 * takes its bitmaps from PictureData and runs face detection here. Type 2 comes from the album: it
 * carries an image path, loads the image with Glide and reuses face data from FaceDataHolder. Both
 * paths set selectedBitmap and then call showFaceChooser, which needs that bitmap to be set first.
 */
package com.renvozo.app.meitucamera.mengqiqi.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.BaseActivity;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.bean.TempFaceBean;
import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.FaceManagerReflector;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.util.FaceDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import postprocess.FaceDataHolder;
import camera.effect.PictureData;
import ui.facechoose.FaceChooseDialog;
import app.window.WindowInsetsUtils;
import notch.NotchUtil;

/**
 * 多人脸选择页，选中一张人脸后进入分析页
 */
public class JalroTroMultiFacesChooseActivity extends BaseActivity {
    /**
     * Fallback when the intent has no from-type extra; since only 2 is tested for, a missing extra
     * takes the camera path.
     */
    public static final int DEFAULT_FROM_TYPE = 0;
    private static final String KEY_IMG_PATH = "KEY_IMG_PATH";
    private static final String KEY_FROM_TYPE = "KEY_FROM_TYPE";
    /**
     * Set by initData, from the Glide result or PictureData, before showFaceChooser wraps it in a
     * NativeBitmap.
     */
    private Bitmap selectedBitmap;

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }


    /**
     * Camera entry point: from-type 1 plus the camera configuration, which is later passed on to
     * the analysis screen.
     */
    @ExportedMethod
    public static void startJalroTroMultiFacesChooseActivity(Activity activity, @NonNull CameraConfiguration cameraConfiguration, int bottomHeight) {
        Intent intent = new Intent(activity, JalroTroMultiFacesChooseActivity.class);
        intent.putExtra("extra_camera_configuration", cameraConfiguration);
        intent.putExtra("bottomHei", bottomHeight);
        intent.putExtra(KEY_FROM_TYPE, 1);
        activity.startActivity(intent);
        // Passing zero for both animations turns off the activity transition.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Album entry point: from-type 2 plus the image path, which is later passed on to the analysis
     * screen.
     */
    @ExportedMethod
    public static void startJalroTroMultiFacesChooseActivity(Activity activity, String path, View animView) {
        Intent intent = new Intent(activity, JalroTroMultiFacesChooseActivity.class);
        intent.putExtra(KEY_IMG_PATH, path);
        intent.putExtra(KEY_FROM_TYPE, 2);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableImmersiveMode();
        setContentView(R.layout.activity_face_qmulti_faces_choose);
        initData();
    }

    private void initData() {
        final ImageView imageView = findViewById(R.id.imageView);
        // Album path: returning false from both listener callbacks lets Glide still put the bitmap
        // into imageView. On failure the chooser is never shown.
        if (getIntent().getIntExtra(KEY_FROM_TYPE, DEFAULT_FROM_TYPE) == 2) {
            // Records the category name for the album-import source.
            JalroTroConstant.cameraCategoryName = "相册导入";
            Glide.with(this).asBitmap().listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    selectedBitmap = resource;
                    showFaceChooser();
                    return false;
                }
            }).load(getIntent().getStringExtra(KEY_IMG_PATH)).into(imageView);
        } else {
            // Records the category name for the camera source.
            JalroTroConstant.cameraCategoryName = "相机拍摄";
            setLoadingVisible(false);
            // The original bitmap is used for detection and the preview bitmap only for display.
            // If there is no original the activity closes at once.
            selectedBitmap = PictureData.getInstance().originalBitmap.value;
            if(selectedBitmap == null){
                finish();
                return;
            }
            imageView.setImageBitmap(PictureData.getInstance().previewBitmap.value);
            showFaceChooser();

        }
    }

    private void showFaceChooser() {
        final NativeBitmap nativeBitmap = NativeBitmap.createBitmap(selectedBitmap);
        final MTFaceData mtFaceData;
        // For album images the face data stored earlier is used. Camera images are detected here
        // from the NativeBitmap.
        if (getIntent().getIntExtra(KEY_FROM_TYPE, DEFAULT_FROM_TYPE) == 2) {
            mtFaceData = FaceDataHolder.faceData;
        } else {
            mtFaceData = FaceManagerReflector.detectFace(nativeBitmap, MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA);
        }
        // Stored globally; the face rects read at the next step come back from FaceDataManager.
        FaceDataManager.getInstance().setFaceData(mtFaceData);
        final Matrix matrix = new Matrix();
        float scale = 0;
        if (mtFaceData != null) {
            mtFaceData.getFaceRects();
            // Fits the detection width to the screen width, e.g. short side 1080 / detect width
            // 540 gives scale 2. If there is no face data the matrix stays identity.
            scale = ScreenInfo.getInstance().getShortSide() * 1.0f / mtFaceData.getDetectWidth();
        }
        // Height of the image area: the long side minus the status bar on notched screens,
        // otherwise the display height.
        int moreImageViewHeight = NotchUtil.hasNotch() ? ScreenInfo.getInstance().getLongSide() - WindowInsetsUtils.getStatusBarHeight() : ScreenInfo.getInstance().getDisplayHeight(this);
        int screenWidth = ScreenInfo.getInstance().getShortSide();

        // 将检测坐标映射到屏幕上居中显示的图片坐标
        if (mtFaceData != null) {
            // Width-fit case: e.g. detect height 720 × 2 = 1440 < long side 2340, so dy = (2200 −
            // 1440) / 2 = 380. Otherwise the scale is refit to the height and the image is centred
            // horizontally.
            if (mtFaceData.getDetectHeight() * scale < ScreenInfo.getInstance().getLongSide()) {
                float dy = (moreImageViewHeight - (int) (mtFaceData.getDetectHeight() * scale)) / 2;
                matrix.setScale(scale, scale);
                matrix.postTranslate(0, dy);
            } else {
                scale = ScreenInfo.getInstance().getLongSide() * 1.0f / mtFaceData.getDetectHeight();
                float dx = (screenWidth - (int) (mtFaceData.getDetectWidth() * scale)) / 2;
                matrix.setScale(scale, scale);
                matrix.postTranslate(dx, 0);
            }
        }
        final List<RectF> faceList = FaceDataManager.getInstance().getFaceRects();
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("人脸数", faceList.size() + "");
        // The face count is reported before the rects are mapped.
        EventReporter.onEvent("zaldemex_choosepic_click", hashMap);

        for (RectF rectF : faceList) {
            // mapRect overwrites each RectF in place, so the list now holds screen coordinates.
            matrix.mapRect(rectF);
        }
        // The cast throws ClassCastException unless getFaceRects returns an ArrayList.
        final FaceChooseDialog dialog = FaceChooseDialog.newInstance((ArrayList<RectF>) faceList);
        dialog.show(getSupportFragmentManager(), "MultiFacesChooseDialogFragment");
        dialog.setListener(new FaceChooseDialog.FaceChooseListener() {
            @Override
            public void onFaceChosen(int currentFaceIndex) {
                // The bean carries the unmapped face bounds in detection coordinates and the
                // detection size. The chosen index is passed through unchanged, so it refers to
                // the dialog's list order.
                TempFaceBean tempFaceBean = new TempFaceBean();
                if (mtFaceData != null) {
                    ArrayList<RectF> rectList = new ArrayList<>();
                    Iterator<MTFaceFeature> iterator = mtFaceData.getFaceFeaturesOriginal().iterator();
                    while (iterator.hasNext()) {
                        rectList.add(iterator.next().faceBounds);
                    }

                    tempFaceBean.setmFaceList(rectList);
                    tempFaceBean.setmChooseIndex(currentFaceIndex);
                    tempFaceBean.setmDetectHeight(mtFaceData.getDetectHeight());
                    tempFaceBean.setmDetectWidth(mtFaceData.getDetectWidth());
                }
                // Album launches pass the path and a null configuration; camera launches pass the
                // configuration and a null path. The activity then finishes.
                if (getIntent() != null&& getIntent().getIntExtra(KEY_FROM_TYPE, DEFAULT_FROM_TYPE)==2){
                    ActivityJalroTroAnalyze.launchAnalyze(JalroTroMultiFacesChooseActivity.this, null, getIntent().getStringExtra(KEY_IMG_PATH), tempFaceBean);
                }else{
                    ActivityJalroTroAnalyze.launchAnalyze(JalroTroMultiFacesChooseActivity.this, (CameraConfiguration) getIntent().getSerializableExtra("extra_camera_configuration"), null, tempFaceBean);

                }
                EventReporter.onEvent("zaldemex_choosepic_face");
                finish();

            }

            @Override
            public void onClose() {
                // Closing only dismisses the dialog; the activity stays open.
                dialog.dismiss();

            }
        });
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
