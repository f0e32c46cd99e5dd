/*
 * Shows the shared preview picture and finds faces and skin-feature regions on a background
 * thread, then draws them as adjustable circles. The user can move the circles and press next,
 * which builds a face-feature mask and opens the face edit screen. onCreate runs initView, which
 * shows the waiting dialog and sets up the fit matrix on the first layout. It then runs initData,
 * which loads the bitmap and starts detectFaces. Once faces are found, onFaceDetected on the UI
 * thread draws the rects and starts face-recognition extraction. Rects are stored normalized to
 * 0..1 by the detector, scaled to bitmap pixels for the view, and normalized again when saved.
 */
package com.renvozo.app.meitucamera.beautyfile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.reflect.TypeToken;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.BaseActivity;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.widget.BeautyFileView;
import com.renvozo.bean.BeautyFileBean;
import com.renvozo.core.openglEffect.FaceFeaturesProcessResult;
import com.renvozo.core.processor.FaceFeatureProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.bean.MTImage;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.detect.fr.MTFRExtractor;
import com.renvozo.face.detect.fr.bean.MTFaceRecognition;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.FaceManagerReflector;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.util.BeautyFileManager;
import com.renvozo.util.ImageMatrixHelper;
import com.renvozo.webview.utils.GsonHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.async.BackgroundExecutor;
import app.bitmap.BitmapUtil;
import camera.effect.PictureData;
import display.DensityUtils;
import ui.BitmapUtils;

public class ActivityBeautyFileEdit extends BaseActivity implements View.OnClickListener {
    // True when no face recognition data has been saved yet
    public static boolean statePrompt;
    /**
     * Preview bitmap from PictureData; its width and height are the factors used to convert rects
     * between normalized and pixel coordinates.
     */
    private Bitmap bitmap;
    /**
     * First detected face; its faceBounds are normalized, so they are multiplied by the bitmap
     * size before drawing.
     */
    private MTFaceFeature faceFeature;
    /**
     * Detection result kept for saveFaceFeatures and recognition extraction; it stays null until
     * detectFaces finds a face.
     */
    private MTFaceData faceData;
    /**
     * Used only to hide the hint animation after its delay.
     */
    private Handler handler = new Handler();
    /**
     * Shown during detection and while saving, and dismissed when either finishes.
     */
    private WaitingDialog waitingDialog2;
    /**
     * Fetched lazily on the first call to extractFeatures.
     */
    private MTFRExtractor faceExtractor;
    private BeautyFileView beautyFileView;

    private LottieAnimationView lottieView;

    /**
     * Set by the first touch on the mask and never cleared, so from then on no hint is shown for
     * this screen.
     */
    private boolean userTouched = false;

    /**
     * Plain Euclidean distance; for example (0,0) to (3,4) gives 5.
     */
    public static double distance(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }

    private void refreshCircleRects(RectF[] rectFS, int width, int height) {
        // Re-runs the view's size handling with its current dimensions before the rects are
        // applied.
        beautyFileView.onSizeChanged(beautyFileView.getWidth(), beautyFileView.getHeight(), 0, 0);
        List<RectF> rectFList = null;
        if (rectFS != null) {
            // Arrays.asList is backed by rectFS, so the loop below rewrites the detector's rects
            // in place and rectFS holds pixel values afterwards; e.g. a left of 0.25 on an
            // 800-pixel-wide bitmap becomes 200.
            rectFList = Arrays.asList(rectFS);
            // Scale normalized rects to bitmap pixels
            for (RectF rectF : rectFList) {
                rectF.left *= width;
                rectF.top *= height;
                rectF.right *= width;
                rectF.bottom *= height;
            }
            beautyFileView.setCircleRectList(rectFList);
        }
        // Passes a new RectF copied from faceBounds to fitRect rather than the feature's own rect.
        RectF faceRectF = new RectF();
        faceRectF.set(faceFeature.faceBounds);
        beautyFileView.fitRect(faceRectF);
        beautyFileView.invalidate();

        if (userTouched) {
            return;
        }

        // With a null rectFS the list stays null, and showHint then falls back to the face center.
        scheduleHint(rectFList);
    }

    private void onFaceDetected(int width, int height, RectF[] rectFS) {
        // Face bounds are scaled to bitmap pixels here, the same way refreshCircleRects scales the
        // feature rects.
        beautyFileView.setFaceRectF(new RectF(faceFeature.faceBounds.left * width,
                faceFeature.faceBounds.top * height,
                faceFeature.faceBounds.right * width,
                faceFeature.faceBounds.bottom * height));

        // Posting runs refreshCircleRects after the view's pending layout, so the width and height
        // it reads are set.
        beautyFileView.post(() -> refreshCircleRects(rectFS, width, height));

        dismissWaitingDialog();
        // Recognition extraction starts only after a face has been found, because it needs
        // faceData.
        extractFeatures(faceData.getPrimaryDetectImage(), faceData.getFaceFeaturesOriginal());
    }

    /**
     * Runs on a background thread. If no face is found, the waiting dialog is dismissed and the
     * activity is finished. Only the first face is used.
     */
    private void detectFaces() {
        NativeBitmap nativeBitmap = NativeBitmap.createBitmap(bitmap);
        MTFaceDetector.MTFaceDetectMode mtFaceDetectMode = MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA;
        // The detection runs on a native copy of the bitmap; the same copy is passed to the
        // skin-feature detector below.
        faceData = FaceManagerReflector.detectGender(nativeBitmap, mtFaceDetectMode);
        if (faceData == null || faceData.getFaceCounts() == 0) {
            dismissWaitingDialog();
            finish();
            return;
        } else {
            ArrayList<MTFaceFeature> mtFaceFeautures = faceData.getFaceFeautures();
            if (mtFaceFeautures == null || mtFaceFeautures.size() == 0) {
                dismissWaitingDialog();
                finish();
                return;
            }
            faceFeature = mtFaceFeautures.get(0);
        }

        // facePoints is copied into a new ArrayList before it is passed to the feature detector.
        List<PointF> pointFList = Arrays.asList(faceFeature.facePoints);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Uses the skin model from the app assets; the rects it returns are normalized and are
        // scaled later on the UI thread.
        RectF[] rectFS = FaceFeatureProcessor.faceFeatureDetect(nativeBitmap, new
                ArrayList<>(pointFList), faceFeature.faceBounds,
                "model/mtskin", BaseApplication.getApplication().getAssets());
        // width and height are taken from the bitmap here and used by the UI thread to scale the
        // rects.
        securelyRunOnUiThread(() -> onFaceDetected(width, height, rectFS));
    }

    private void openFaceEdit() {
        ActivityBeautyFileFaceEdit.launch(this);
    }

    /**
     * Runs on a background thread from the next button, reading the circles as the user left them.
     */
    private void saveFaceFeatures() {
        if (faceData == null || beautyFileView == null) {
            return;
        }
        List<RectF> rectFList = beautyFileView.getCircleRectList();
        if (rectFList == null || rectFList.size() == 0) {
            EventReporter.onEvent("me_beautyarchivesfakpnext_click",
                    "保留特征值", "否");
        } else {
            EventReporter.onEvent("me_beautyarchivesfakpnext_click",
                    "保留特征值", "是");
        }
        // A null or empty list gives a zero-length array, so the mask is still processed, just
        // with no feature rects.
        int faceCount = rectFList == null ? 0 : rectFList.size();
        RectF[] rectFS = new RectF[faceCount];
        // Normalize rects to the bitmap size
        for (int i = 0; i < faceCount; i++) {
            RectF rectF = rectFList.get(i);
            rectFS[i] = new RectF();
            rectFS[i].left = rectF.left / bitmap.getWidth();
            rectFS[i].right = rectF.right / bitmap.getWidth();
            rectFS[i].top = rectF.top / bitmap.getHeight();
            rectFS[i].bottom = rectF.bottom / bitmap.getHeight();
        }
        FaceFeaturesProcessResult result = FaceFeatureProcessor.processBaseFaceFeatureMask(FaceUtil
                        .toEffectFaceData(faceData), 0, rectFS,
                com.renvozo.meitupic.meltenor.module.ModulePaths.rootPath + File.separator +
                        "3DFaceModels");
        // The feature count is stored on the remote bean as a string.
        BeautyFileManager.getInstance().getRemoteBean().setFeature_count(faceCount + "");
        dismissWaitingDialog();
        // The result is stored and the face edit screen opened only when processing returns a
        // result; otherwise the dialog is closed and the user stays here.
        if (result != null) {
            BeautyFileManager.getInstance().setFeatureResult(result);
            securelyRunOnUiThread(this::openFaceEdit);
        }
    }

    /**
     * Returns false, so the event is not consumed here and the mask's own touch handling still
     * runs.
     */
    private boolean onMaskTouch(View view, MotionEvent event) {
        userTouched = true;
        lottieView.cancelAnimation();
        lottieView.setVisibility(View.GONE);
        return false;
    }

    private void hideHint() {
        lottieView.setVisibility(View.GONE);
        lottieView.cancelAnimation();
    }

    /**
     * Maps the view center through the bitmap matrix and picks the rect whose top-left corner is
     * closest to it; the -1 start value marks that nothing has been measured yet, and ties keep
     * the earlier index.
     */
    private void showHint(List<RectF> rectFList) {
        if (rectFList != null && rectFList.size() != 0) {
            Matrix matrix = beautyFileView.getBitmapMatrix();
            float[] src = new float[2];
            float[] dst = new float[2];
            src[0] = beautyFileView.getWidth() / 2;
            src[1] = beautyFileView.getHeight() / 2;
            matrix.mapPoints(dst, src);
            double distance = -1;
            int nearestIndex = 0;
            for (int i = 0; i < rectFList.size(); i++) {
                RectF rectF = rectFList.get(i);
                double dis = distance(dst[0], dst[1], rectF.left, rectF.top);
                if (distance == -1) {
                    distance = dis;
                    nearestIndex = i;
                } else {
                    if (dis < distance) {
                        distance = dis;
                        nearestIndex = i;
                    }
                }
            }
            float[] src2 = new float[2];
            float[] dst2 = new float[2];
            RectF rectF = rectFList.get(nearestIndex);
            // The hint is put at the chosen rect's center, moved 9dp left and up, then mapped
            // through the same matrix into layout margins.
            src2[0] = (rectF.right + rectF.left) / 2f - DensityUtils.dpToPx(this, 9f);
            src2[1] = (rectF.bottom + rectF.top) / 2f - DensityUtils.dpToPx(this, 9f);
            matrix.mapPoints(dst2, src2);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) lottieView.getLayoutParams();
            lp.leftMargin = (int) dst2[0];
            lp.topMargin = (int) dst2[1];
            lottieView.setVisibility(View.VISIBLE);
            lottieView.playAnimation();
            lottieView.setLayoutParams(lp);
        } else {
            // With no circles, the hint goes to the center of the face bounds, but only if the
            // bitmap and face data are available.
            if (BitmapUtil.isValid(bitmap) && faceFeature != null && faceFeature.faceBounds != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                RectF faceRectF = new RectF(faceFeature.faceBounds.left * width,
                        faceFeature.faceBounds.top * height,
                        faceFeature.faceBounds.right * width,
                        faceFeature.faceBounds.bottom * height);
                Matrix matrix = beautyFileView.getBitmapMatrix();
                float[] src = new float[2];
                float[] dst = new float[2];
                src[0] = (faceRectF.right + faceRectF.left) / 2f;
                src[1] = (faceRectF.bottom + faceRectF.top) / 2f;
                matrix.mapPoints(dst, src);
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) lottieView.getLayoutParams();
                lp.leftMargin = (int) dst[0];
                lp.topMargin = (int) dst[1];
                lottieView.setVisibility(View.VISIBLE);
                lottieView.playAnimation();
                lottieView.setLayoutParams(lp);
            }
        }
        // Hiding is scheduled three seconds later on both paths, even when no hint was shown.
        handler.postDelayed(() -> hideHint(), 3_000);
    }

    /**
     * Runs in the background; only the first recognition result is serialized to JSON and stored
     * as fr on the remote bean.
     */
    private void extractFaceRecognition(MTImage mtImage, ArrayList arrayList) {
        ArrayList<MTFaceRecognition> recognitionArrayList = faceExtractor.detect(mtImage, arrayList);
        String json = GsonHelper.getInstance().toJson(recognitionArrayList.get(0), new TypeToken<MTFaceRecognition>() {
        }.getType());
        BeautyFileManager.getInstance().getRemoteBean().setFr(json);
    }

    private void scheduleHint(List<RectF> rectFList) {
        // userTouched is checked again when the two-second delay ends, because the user may touch
        // during the wait.
        beautyFileView.postDelayed(() -> {
            if (!userTouched) {
                showHint(rectFList);
            }
        }, 2_000);
    }

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, ActivityBeautyFileEdit.class);
        // onActivityResult below checks the same request code, 10010.
        activity.startActivityForResult(intent, 10010);
    }

    private void extractFeatures(MTImage mtImage, ArrayList<MTFaceFeature> arrayList) {
        // The extractor is fetched on the calling thread, then used on the background thread.
        if (faceExtractor == null) {
            faceExtractor = FaceManagerReflector.getFrExtractor();
        }
        BackgroundExecutor.execute(() -> extractFaceRecognition(mtImage, arrayList));
    }

    public void startDetection() {
        // With no valid bitmap, detection never starts and nothing else dismisses the waiting
        // dialog.
        if (!BitmapUtil.isValid(bitmap)) {
            return;
        }
        BackgroundExecutor.execute(this::detectFaces);
    }

    public void bindListeners() {
        findViewById(R.id.back_tv).setOnClickListener(this);
        findViewById(R.id.next_tv).setOnClickListener(this);
        findViewById(R.id.mask).setOnTouchListener(this::onMaskTouch);
    }

    public void initData() {
        // initView's layout listener returns early while this bitmap is invalid, so it waits until
        // this line has set it.
        bitmap = PictureData.getInstance().previewBitmap.value;
        if (BitmapUtils.isValidBitmap(bitmap)) {
            beautyFileView.loadBitmap(bitmap, true);
        }
        BeautyFileManager.getInstance().getFlagState().valid = true;
        BeautyFileManager.getInstance().getFlagState().ready = false;
        // Detection starts after the bitmap is loaded into the view, because the detection results
        // are drawn on top of it.
        startDetection();
        BeautyFileBean fileBean = BeautyFileManager.getInstance().getBeautyFileBean();
        if (fileBean != null && !TextUtils.isEmpty(fileBean.getFr())) {
            statePrompt = false;
        } else {
            statePrompt = true;
        }
    }

    private void dismissWaitingDialog() {
        if (waitingDialog2 != null && waitingDialog2.isShowing()) {
            waitingDialog2.dismiss();
        }
    }

    public void initView() {
        if (waitingDialog2 == null) {
            waitingDialog2 = new WaitingDialog(this);
        }
        // The dialog stays up until detection finishes or fails.
        waitingDialog2.show();
        lottieView = findViewById(R.id.beauty_file_lottie);
        beautyFileView = findViewById(R.id.img_photo);
        beautyFileView.setOperateEnable(true);
        beautyFileView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!BitmapUtil.isValid(bitmap)) {
                    return;
                }

                // The listener removes itself once a valid bitmap is present, so the fit matrix is
                // applied only once.
                beautyFileView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                Matrix matrix = ImageMatrixHelper.getInstance().computeFitMatrix(beautyFileView.getWidth(),
                        beautyFileView.getHeight(), bitmap.getWidth(), bitmap.getHeight());
                if (matrix != null) {
                    float[] value = new float[9];
                    float fitScale = beautyFileView.getFitScale();
                    // Guards the division below; when it is zero the matrix is not applied and the
                    // listener is already removed.
                    if (fitScale == 0) {
                        return;
                    }
                    matrix.getValues(value);
                    beautyFileView.setBitmapMatrix(matrix);
                    // value[0] is the fit matrix's x scale, shown relative to the view's fit
                    // scale; e.g. 0.5 over 0.5 reports 1.
                    beautyFileView.onScaleUpdated(value[0] / fitScale);
                }
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result for request code 10010 is passed on to this screen's caller, and this
        // screen closes.
        if (resultCode == RESULT_OK && requestCode == 10010) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_tv) {
            EventReporter.onEvent("me_beautyarchivesfakpre_click");
            finish();
        } else if (id == R.id.next_tv) {
            // The dialog covers the screen while saveFaceFeatures runs in the background.
            if (waitingDialog2 != null) {
                waitingDialog2.show();
            }
            BackgroundExecutor.execute(this::saveFaceFeatures);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beauty_file_edit);
        // initView must come first: it finds beautyFileView, which initData loads the bitmap into.
        initView();
        initData();
        bindListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key reports the same event as the back button, then default handling goes on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EventReporter.onEvent("me_beautyarchivesfakpre_click");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }
}
