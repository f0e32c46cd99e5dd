/*
 * Lets the user style a cut-out sticker and save it. onCreate picks theme and category from the
 * target extra, and loadImages feeds the cut-out image, optional original image and
 * black-and-white mask into a CutoutRenderEffect that StickerEditFragment also edits through.
 * Confirming grabs the rendered bitmap from the surface view, stores it through
 * CustomizedStickerHelper and returns the new sticker's ids and paths as the activity result.
 * Launch it through startStickerEdit so the extras it reads are present. Cancel, back and a
 * successful save each report an analytics event labelled by source.
 */
package com.renvozo.meitupic.modularembellish;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.core.openglView.MTSurfaceView;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.pushagent.helper.CustomizedStickerHelper;
import com.renvozo.meitupic.framework.pushagent.helper.StickerAddedEvent;
import com.renvozo.util.ColorUtils2;

import app.launch.TipsLauncher;
import logging.Logger2;
import notch.ActivityCallbacks;
import app.sticker.CutoutRenderEffect;
import app.sticker.StickerEditFragment;
import toast.ToastUtil;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 自定义贴纸界面
 */
public class StickerMaterialEditActivity extends PermissionCompatActivity implements ActivityCallbacks {

    /**
     * Intent extra keys; startStickerEdit writes them, and onCreate and loadImages read them back.
     */
    private static final String EXTRA_IMAGE = "extra_image";
    private static final String EXTRA_ORIGIN_IMAGE = "extra_origin_image";
    private static final String EXTRA_BW_MASK = "extra_bw_mask";
    private static final String EXTRA_TARGET = "extra_target";
    private static final String EXTRA_IS_FROM_PICKER = "EXTRA_IS_FROM_PICKER";
    private static final String EXTRA_CUTOUT_PARAMS = "extra_cutout_params";

    private MTSurfaceView surfaceView;
    private CutoutRenderEffect renderPresenter;
    private StickerEditFragment operationFragment;
    private View loadingLayer;

    private MtprogressDialog progressDialog;

    /**
     * Extra analytics parameters from the launcher, merged into the confirm event; null when the
     * extra is not a Map.
     */
    private Map<String, String> cutoutParams;
    private int target = 0;
    private boolean fromPicker = false;
    /**
     * Material category passed to the fragment; stays 11 unless the target selects another.
     */
    private long categoryId = 11L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView to apply to the inflated
        // layout. Targets 1, 0, 2 and 3 map to categories 19, 11, 15 and 526; any other value
        // keeps category 11 and sets no theme.
        final int targetTheme = getIntent().getIntExtra(EXTRA_TARGET, 0);
        target = targetTheme;
        if (targetTheme == 1) {
            categoryId = 19L;
            setTheme(R.style.video_edit_theme_customize_sticker);
        } else if (targetTheme == 0) {
            categoryId = 11L;
            setTheme(R.style.beauty_velnedor_theme_customize_sticker);
        } else if (targetTheme == 2) {
            categoryId = 15L;
            setTheme(R.style.beauty_velnedor_theme_customize_sticker);
        } else if (targetTheme == 3) {
            categoryId = 526L;
            setTheme(R.style.beauty_velnedor_theme_customize_sticker);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_stickers__activity_material);

        Intent startIntent = getIntent();
        if (null != startIntent) {
            Object object = startIntent.getSerializableExtra(EXTRA_CUTOUT_PARAMS);
            if (object instanceof Map) {
                cutoutParams = (Map<String, String>) object;
            }
            // Re-reads the same target extra already stored above.
            target = startIntent.getIntExtra(EXTRA_TARGET, 0);
            fromPicker = startIntent.getBooleanExtra(EXTRA_IS_FROM_PICKER, false);
        }

        loadingLayer = findViewById(R.id.cutout_loading_layer);

        findViewById(R.id.cutout_btn_cancel).setOnClickListener(clickListener);
        findViewById(R.id.cutout_btn_ok).setOnClickListener(clickListener);

        //加载主体蒙层图片
        loadImages();

        // 添加 fragment
        addOperationFragment();
    }

    /**
     * 请求获取bitmap
     */
    private void requestBitmapSave() {

        // getNativeBitmap delivers its result in a callback; both exits from it dismiss the
        // progress dialog, because the dialog was shown with auto-dismiss disabled.
        surfaceView.getNativeBitmap(nativeBitmap -> {
            if (nativeBitmap == null) {
                if (progressDialog != null) {
                    progressDialog.dismissDialog();
                }
                return;
            }
            CustomizedStickerHelper helper = CustomizedStickerHelper.createHelper(target);
            StickerAddedEvent addStickerResult = helper.addSticker(nativeBitmap.getImage(), true);//图片存储
            nativeBitmap.recycle();
            // A null result means the sticker was not stored; the screen stays open and shows a
            // failure toast.
            if (addStickerResult == null) {
                ToastUtil.showLongToast(getString(R.string.save_failed));
            } else {
                // start stat 上报用户操作
                reportConfirmEvent();

                Intent intent = new Intent();
                // Result extras carry the stored entity's category, subcategory, material id,
                // paths and download time, plus the helper's target, for the caller's
                // onActivityResult.
                intent.putExtra("RESULT_EXTRA_TEXTENTITY_CATEGORY_ID", addStickerResult.entity.getCategoryId());
                intent.putExtra("RESULT_EXTRA_TEXTENTITY_SUBCATEGORY_ID", addStickerResult.entity.getSubCategoryId());
                intent.putExtra("RESULT_EXTRA_TEXTENTITY_MATERIAL_ID", addStickerResult.entity.getMaterialId());
                intent.putExtra("RESULT_EXTRA_TEXTENTITY_BACKGROUND_PATH", addStickerResult.entity.backgroundImagePath);
                intent.putExtra("RESULT_EXTRA_TEXTENTITY_THUMBNAIL_PATH", addStickerResult.entity.thumbnailPath);
                intent.putExtra("RESULT_EXTRA_TEXTENTITY_TIME", addStickerResult.entity.getDownloadedTime());
                intent.putExtra("RESULT_EXTRA_TARGET", addStickerResult.target);
                setResult(RESULT_OK, intent);
                finish();
            }

            if (progressDialog != null) {
                progressDialog.dismissDialog();
            }
        });
    }

    private String getSourceLabel() {
        // The video target wins over fromPicker; for example, target 1 with fromPicker true still
        // reports the video label.
        if (target == 1) {
            return "视频美化";
        } else if (fromPicker) {
            return "相机";
        } else {
            return "美化";
        }
    }

    private boolean isInvalidPath(String maskPath) {
        // Null, empty or missing-on-disk paths all count as invalid.
        return TextUtils.isEmpty(maskPath) || !new File(maskPath).exists();
    }

    private View.OnClickListener clickListener = this::onButtonClick;

    /**
     * 按钮点击
     */
    private void onButtonClick(View v) {
        int id = v.getId();
        if (id == R.id.cutout_btn_cancel) {
            // The event is still reported after finish(), since finish only schedules the close
            // and this method keeps running.
            setResult(RESULT_CANCELED);
            finish();
            // start stat 上报用户操作
            EventReporter.onEvent("mh_stickerdefinedback", "来源", getSourceLabel());
        } else if (id == R.id.cutout_btn_ok) {
            // A dialog left from an earlier tap is dismissed before a new one is made, so repeated
            // taps do not stack dialogs.
            if (progressDialog != null) {
                progressDialog.dismissDialog();
            }
            progressDialog = new MtprogressDialog(StickerMaterialEditActivity.this, false) {
                @Override
                public void runTask() {
                    try {
                        // Exceptions thrown while starting the save are logged and swallowed.
                        requestBitmapSave();
                    } catch (Exception e) {
                        Logger2.logException(e);
                    }
                }
            };
            // Auto-dismiss is off because the save completes in the getNativeBitmap callback,
            // which dismisses the dialog itself.
            progressDialog.disableAutoDismiss();
            progressDialog.show();
        } else if (id == R.id.cutout_btn_help) {
            EventReporter.onEvent("mh_stickerdefinedhelp");
            TipsLauncher.openTipsActivity(this, 1502, R.string.edit_beauty_tips_title);
        }
    }

    /**
     * 载入图片
     */
    private void loadImages() {
        surfaceView = findViewById(R.id.surface_image);
        renderPresenter = new CutoutRenderEffect(surfaceView);

        //原图蒙层图片地址
        String imagePath = getIntent().getStringExtra(EXTRA_IMAGE);
        //黑白蒙层图片地址
        String maskPath = getIntent().getStringExtra(EXTRA_BW_MASK);
        // Both the cut-out image and the mask are required; if either is invalid the activity
        // finishes, though onCreate still goes on to add the fragment.
        if (isInvalidPath(imagePath) || isInvalidPath(maskPath)) {
            finish();
            return;
        }

        Bitmap uploadOriginalBitmap = null;
        String originalPath = getIntent().getStringExtra(EXTRA_ORIGIN_IMAGE);
        // The original image is optional and, when present, becomes the render effect's mask
        // bitmap.
        if (!isInvalidPath(originalPath)) {
            uploadOriginalBitmap = BitmapFactory.decodeFile(originalPath);
            renderPresenter.setMaskBitmap(uploadOriginalBitmap);
        }

        //原始图片设置 -> 回调在子线程
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        renderPresenter.setOriginalBitmap(bitmap, new MTRenderer.Complete() {
            @Override
            public void complete() {
                // Switch back to the UI thread before touching views or finishing.
                StickerMaterialEditActivity.this.runOnUiThread(() -> this.applyBodyBitmap(maskPath));
            }

            private void applyBodyBitmap(String maskPath) {
                // The path was checked before, but decoding can still give null, which closes the
                // screen.
                Bitmap maskBitmap = TextUtils.isEmpty(maskPath)
                        ? null
                        : BitmapFactory.decodeFile(maskPath);
                if (maskBitmap != null) {
                    renderPresenter.setBodyBitmap(maskBitmap);
                    loadingLayer.setVisibility(View.GONE);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * 添加子fragment
     */
    private void addOperationFragment() {
        operationFragment = StickerEditFragment.newInstance(renderPresenter, categoryId);
        // commitAllowingStateLoss lets the add go through even after state has been saved.
        getSupportFragmentManager().beginTransaction().add(R.id.cutout_operation_container, operationFragment).commitAllowingStateLoss();
    }

    /* ------------------- 外部方法 ------------------- */

    public static void startStickerEdit(
            Activity activity,
            String originImgPath,
            String imagePath,
            String maskPath,
            int target,
            boolean fromPicker,
            Map<String, String> referrer,
            int requestCode) {
        Intent intent = new Intent(activity, StickerMaterialEditActivity.class);
        intent.putExtra(EXTRA_IMAGE, imagePath);
        intent.putExtra(EXTRA_ORIGIN_IMAGE, originImgPath);
        intent.putExtra(EXTRA_BW_MASK, maskPath);
        intent.putExtra(EXTRA_TARGET, target);
        intent.putExtra(EXTRA_IS_FROM_PICKER, fromPicker);
        // The cast throws if referrer is a Map that is not Serializable; null passes through.
        intent.putExtra(EXTRA_CUTOUT_PARAMS, (Serializable) referrer);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Reports the same back event as the cancel button.
        super.onBackPressed();
        // start stat 上报用户操作
        EventReporter.onEvent("mh_stickerdefinedback", "来源", getSourceLabel());
    }

    private void reportConfirmEvent() {
        HashMap<String, String> params = new HashMap<>(6);
        params.put("来源", getSourceLabel());
        // Key 10151001000, also the default when the fragment is null, is reported as effect 0
        // with no colour or thickness. Any other key adds the colour as RGB hex; key 10151001005
        // omits thickness, and all others add the fragment's progress.
        String selectedKey = operationFragment == null ? "10151001000" : operationFragment.getSelectedKey();
        if (String.valueOf(10151001000L).equals(selectedKey)) {
            selectedKey = "0";
        }
        params.put("效果", selectedKey);
        if (!"0".equals(selectedKey)) {
            params.put("颜色", ColorUtils2.toRgbHex(operationFragment == null ? Color.WHITE : operationFragment.getSelectedColor()));
            if (!String.valueOf(10151001005L).equals(selectedKey)) {
                params.put("粗细", String.valueOf(operationFragment == null ? 10 : operationFragment.getProgress()));
            }
        }
        if (cutoutParams != null) {
            // Launcher parameters go in last, so they overwrite any same-named keys set above.
            params.putAll(cutoutParams);
        }
        EventReporter.onEvent("mh_stickerdefinedcomfirm", params);
    }

}
