/*
 * Lets the user choose a 3:4 region of the image held by the image-process procedure, then crops
 * it on a background thread. The result is saved as the background PNG at the path given by
 * MaterialCacheUtils, and a default foreground PNG is copied from assets if none exists yet. On a
 * successful save the activity returns RESULT_OK and finishes. startCropForResult opens it from a
 * fragment, which then receives the result.
 */
package com.renvozo.app.meitucamera.mengqiqi.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import files.FileUtils;
import toast.ToastUtil;
import ui.BitmapUtils;
import app.async.BackgroundExecutor;

import com.renvozo.app.meitucamera.R;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.meltenor.core.entities.MaterialCacheUtils;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.view.EditCropView;

import constants.FileConstants;

/**
 * 动漫化裁剪界面
 */
public class JalroTroImageCropActivity extends MTImageProcessActivity implements View.OnClickListener {

    private EditCropView cropView;
    /**
     * Taken from the procedure's processed image; it is both shown in the crop view and cropped
     * directly.
     */
    private Bitmap sourceBitmap;
    /**
     * Snapshot of the selected area, copied on the UI thread in cropInBackground and read by
     * cropAndSave on the executor thread.
     */
    private RectF cropRect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jalrotro_image_crop);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cropView = null;
    }

    @Nullable
    @Override
    public ImageProcessProcedure createProcedure() {
        // Describes this step to the image-process framework with the crop procedure type.
        return new ImageProcessProcedure("动漫化身图片裁剪", FileConstants.CROP_PROCEDURE_TYPE, 1, 0,false);
    }

    @Override
    public boolean isAutoCloseActivity() {
        // With false, the activity closes only through its own finish calls, after back or after a
        // successful save.
        return false;
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_confirm).setOnClickListener(this);
        cropView = (EditCropView) findViewById(R.id.ecv_image);

        // The crop view reports its error through this callback, which shows the image-too-small
        // toast.
        cropView.setOnEditCropViewErrorListener(() -> {
            showImageTooSmall();
        });

        sourceBitmap = getProcessProcedure().getProcessedImage().getImage();
        cropView.setImage(sourceBitmap, EditCropView.CutMode.MOED_3_4);
        cropView.setDisplayRatio(1f);

        int w = Math.min(sourceBitmap.getWidth(), sourceBitmap.getHeight());
        // The minimum crop side is one eighth of the shorter image side; for example, 1200×1600
        // gives 150 px, with integer division truncating.
        cropView.setMinimumCropLength(w / 8);
    }

    @Override
    public void onClick(View v) {
        // Drops clicks that fall within the 200 ms interval checked by AbsRedirectModuleActivity.
        if (AbsRedirectModuleActivity.isWithinClickInterval(200L)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.iv_confirm) {
            cropInBackground();
        }
    }

    private void cropInBackground() {
        showProgress(true);
        // Copies the view's rectangle, so the background work uses the selection as it was at the
        // confirm tap.
        cropRect = new RectF(cropView.getCropSelectedRectF());
        BackgroundExecutor.execute(()->cropAndSave());
    }


    private void hideLoading2() {
        showProgress(false);
    }

    private void cropAndSave() {
        RectF rect = cropRect;
        // Float edges are truncated to ints; for example, a left edge of 10.9 becomes 10 and a
        // width of 299.6 becomes 299.
        Bitmap cropedBitmap = BitmapUtils.cropBitmap(sourceBitmap, (int) rect.left, (int) rect.top, (int) rect.width(), (int) rect.height());
        boolean result = BitmapUtils.saveBitmap(cropedBitmap, MaterialCacheUtils.getBgPngPath(), Bitmap.CompressFormat.PNG);

        // The foreground file is copied from assets only when it is missing, so an existing file
        // is kept.
        if (!FileUtils.exists(MaterialCacheUtils.getFgPngPath())) {
            FileUtils.copyAssetFile(BaseApplication.getApplication(), "EmptyAnimeMaterial/BG/fg.png", MaterialCacheUtils.getFgPngPath());
        }

        // On success the result is set and finish is called from this background thread; on
        // failure the activity stays open and only hides the progress.
        if (result) {
            setResult(RESULT_OK);
            finish();
        }

        securelyRunOnUiThread(()->hideLoading2());
    }

    private static void showImageTooSmall() {
        ToastUtil.showResToast(R.string.meitu_edit__img_too_small_to_cut);
    }

    /**
     * The result goes to the fragment's onActivityResult with requireCode, and is_from_picker is
     * set to true on this path.
     */
    public static void startCropForResult(Fragment fragment, String imagePath, int requireCode) {
        Intent intent = new Intent(fragment.getActivity(), JalroTroImageCropActivity.class);
        intent.putExtra("extra_edit_image_filepath", imagePath);
        intent.putExtra("is_from_picker", true);
        fragment.startActivityForResult(intent, requireCode);
    }

}
