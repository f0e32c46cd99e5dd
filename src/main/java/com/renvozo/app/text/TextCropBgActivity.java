/*
 * Lets the user choose a crop area on an image and saves that area as a JPEG for the caller.
 * launch starts the screen for a result, passing the image's file path and a TextPicRatio.
 * onCreate gives the procedure's processed bitmap to EditCropView in either 9:16 or 1:1 mode.
 * Confirming copies the selected rect on the UI thread, then crops and saves the image on a
 * background executor and sets the result. Finally it hides progress and finishes back on the UI
 * thread.
 */
package com.renvozo.app.text;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvozo.app.meitucamera.R;
import com.renvozo.bean.textpic.TextPicRatio;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.view.EditCropView;

import app.async.BackgroundExecutor;
import constants.FileConstants;
import app.camera.settings.PhotoSizeConfig;
import toast.ToastUtil;
import ui.BitmapUtils;
import util.UriPathResolver;

/**
 * 文字动画相关的截取界面
 */
public class TextCropBgActivity extends MTImageProcessActivity implements View.OnClickListener {

    private View backButton;
    private View confirmButton;
    private EditCropView cropView;
    private Bitmap sourceBitmap;
    private RectF cropRect;

    public static void launch(Activity activity, Fragment fragment, TextPicRatio ratio, Uri data, int requestCode) {
        // A null Uri returns without starting anything, so the caller gets no result callback.
        if (data == null) return;
        // When activity is null, the fragment supplies the context and also starts the activity,
        // so one of the two must be non-null.
        Context context = activity == null ? fragment.getContext() : activity;
        Intent intent = new Intent(context, TextCropBgActivity.class);
        intent.putExtra("extra_edit_image_filepath", UriPathResolver.getPath(context, data));
        intent.putExtra("is_from_picker", true);
        intent.putExtra("ratio", ratio);
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps within 500 ms of the previous click are dropped, so a double tap on confirm cannot
        // start two crop tasks.
        if (AbsRedirectModuleActivity.isWithinClickInterval(500L)) return;
        if (v == backButton) {
            finish();
        } else if (v == confirmButton) {
            startCropTask();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_text_pic_crop_bg_activity);
        backButton = findViewById(R.id.iv_back);
        confirmButton = findViewById(R.id.iv_confirm);
        cropView = findViewById(R.id.ecv_image);

        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        cropView.setOnEditCropViewErrorListener(() -> showImageTooSmall());
        sourceBitmap = getProcessProcedure().getProcessedImage().getImage();

        TextPicRatio ratio = (TextPicRatio) getIntent().getSerializableExtra("ratio");
        // Any ratio other than RATIO_9_16, including a missing extra, falls back to the 1:1 crop
        // mode.
        cropView.setImage(sourceBitmap, ratio == TextPicRatio.RATIO_9_16 ?
                EditCropView.CutMode.MOED_9_16 : EditCropView.CutMode.MOED_1_1);
        cropView.setDisplayRatio(1f);

        // The minimum crop edge is an eighth of the shorter side; for a 1080x1920 image that is
        // 1080 / 8 = 135 px.
        int length = Math.min(sourceBitmap.getWidth(), sourceBitmap.getHeight());
        cropView.setMinimumCropLength(length / 8);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cropView = null;
    }

    private static void showImageTooSmall() {
        ToastUtil.showResToast(R.string.meitu_edit__img_too_small_to_cut);
    }

    private void startCropTask() {
        showProgress(true);
        // The rect is copied here on the UI thread because cropAndSave runs later on another
        // thread, and cropView is set to null in onDestroy.
        cropRect = new RectF(cropView.getCropSelectedRectF());
        BackgroundExecutor.getExecutor().execute(() -> cropAndSave());
    }

    private void cropAndSave() {
        RectF rectF = cropRect;
        // The int casts truncate the float edges; for example, a width of 359.8 becomes 359.
        Bitmap result = BitmapUtils.cropBitmap(sourceBitmap, (int) rectF.left,
                (int) rectF.top, (int) rectF.width(), (int) rectF.height());
        // Each save gets a new timestamped name in the photo storage directory.
        String path = PhotoSizeConfig.getStoragePath() + "mtxx_" + System.currentTimeMillis() + ".jpg";
        boolean save = BitmapUtils.saveBitmap(result, path, Bitmap.CompressFormat.JPEG);
        // The result is set before onCropFinished calls finish. On success the caller receives the
        // path under CROP_IMAGE_RESULT; on failure it receives RESULT_CANCELED with no data.
        if (save) {
            Intent intent = new Intent();
            intent.putExtra("CROP_IMAGE_RESULT", path);
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        // Progress and finish must run on the UI thread, so the callback is posted back instead of
        // being called from the executor.
        securelyRunOnUiThread(() -> onCropFinished());
    }

    private void onCropFinished() {
        showProgress(false);
        finish();
    }

    @Override
    @Nullable
    public ImageProcessProcedure createProcedure() {
        return new ImageProcessProcedure("文字动画文字海报裁剪", FileConstants.TEXT_PIC_CROP, 1, 0, false);
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false ;
    }
}
