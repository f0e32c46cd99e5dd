/*
 * Shows a picture with a draggable logo on top, lets the user move the logo or swap it through a
 * gallery fragment that is added lazily, and saves the result as a new timestamped JPEG whose path
 * goes back to the caller. initView decodes the image, chooses the starting logo and records its
 * id. setCurrentLogo then posts either applyLogo or applyNoneLogo, and each of them records the
 * starting center point. On confirm, the save task writes the logo state back and caches it in a
 * static field for the next preview. It then saves the bitmap and reports whether the logo or its
 * position changed.
 */
package com.renvozo.meitupic.modularembellish.logo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.bitmap.BitmapUtil;
import app.material.observer.PrefOption;
import app.prefs.PreferenceUtils;
import com.renvozo.album2.logo.LogoEntity;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.core.imageloader.ImageInfo;
import com.renvozo.library.uxkit.widget.DragImageView;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.logo.persenter.LogoGalleryPresenter;
import com.renvozo.meitupic.modularembellish.logo.view.LogoPreviewView;
import notch.NotchUtil;
import logging.Logger2;
import toast.ToastUtil;
import ui.BitmapUtils;
import display.DensityUtils;
import logo2.LogoHelper;

import java.util.HashMap;
import java.util.List;

public class PictureLogoPreviewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared by all instances, so a later preview starts from the logo confirmed in an earlier
     * one; clearCachedLogo resets it.
     */
    private static LogoEntity lastLogoEntity;

    private LogoPreviewView previewView;
    private ImageView hideImageView;
    private View logoListContainer;
    private String imagePath;
    private String watermarkPath;
    private LogoEntity currentLogo;
    private LogoGalleryFragment galleryFragment;
    /**
     * Both flags feed only the analytics map built in the save task.
     */
    private boolean logoReplaced = false;
    private boolean positionChanged = false;
    private View actionLayout;

    /**
     * Read from the launching intent; 1 selects one category label for the gallery and analytics,
     * any other value selects the other.
     */
    private int source = -1;

    /**
     * Id of the logo shown on entry, with -1 meaning no logo; later selections are compared
     * against it to decide whether the action bar shows and whether the logo counts as replaced.
     */
    private long initialLogoId = -1L;
    /**
     * Center of the first drag image right after the starting logo was applied; it stays null if
     * no drag image existed then, and in that case the position is never reported as changed.
     */
    private PointF initialCenterPoint = null;

    /**
     * Volatile because it is set on the click path and cleared inside the dialog task, and it
     * keeps a second tap on OK from starting another save.
     */
    private volatile boolean saving = false;

    public static void clearCachedLogo() {
        lastLogoEntity = null;
    }

    /**
     * Drops the selected (bordered) state so the logo appears unselected when the screen opens.
     */
    private void clearSelectionMode() {
        previewView.setSelectedMode(false);
        previewView.postInvalidate();
    }

    private LogoGalleryFragment.LogoSelectionListener galleryListener = new LogoGalleryFragment.LogoSelectionListener() {
        @Override
        public void onLogoSelected(LogoEntity entity) {
            // A null entity is treated as id -1, so reselecting "no logo" while none is shown does
            // nothing.
            long id = entity == null ? -1L : entity.getId();
            if (currentLogo == null || currentLogo.getId() != id) {
                // Showing the action bar only when the id differs from the entry id hides it again
                // if the user picks the original logo back.
                setActionLayoutVisible(id != initialLogoId);
                setCurrentLogo(entity);
            }
        }

        @Override
        public void onLogosLoaded(List<LogoEntity> list) {

        }

        @Override
        public void onLogoChecked(LogoEntity entity, boolean changed, int top) {

        }
    };

    private void applyLogo(final LogoEntity entity) {
        // The preview view applies the logo, and its first drag image is then read back to capture
        // where the logo ended up.
        previewView.applyLogoEntity(entity);
        DragImageView.DragImageEntity logoEntity = previewView.getFirstDragImageEntity();
        if (logoEntity != null) {
            initialCenterPoint = new PointF(logoEntity.mDragImageCenterPoint.x, logoEntity.mDragImageCenterPoint.y);
        }
        previewView.setDragEnable(true);
    }

    private void applyNoneLogo() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.meitu_text__logo_none);
        // Uses a fixed placeholder bitmap and turns dragging off, so "no logo" appears as an icon
        // that cannot be moved.
        previewView.setDragImage(false, bitmap, null, null, true);
        previewView.setDragEnable(false);
        // Positioning needs both a drag entity and the measured image rect, so before layout the
        // placeholder keeps its default placement.
        if (previewView.dragImageEntities.size() > 0 && previewView.srcImageRect != null) {
            float margin = DensityUtils.dipToPx(16);
            DragImageView.DragImageEntity entity = previewView.getDragImageEntities().get(0);
            float size = DensityUtils.dipToPx(32);
            // Scales the bitmap to 32dp wide; for example, with 96 px for 32dp and a 48 px bitmap
            // the scale is 2, and the center sits 48 + 48 px in from the left edge and up from the
            // bottom.
            entity.mDragImageScale = size / bitmap.getWidth();
            // Place the placeholder in the bottom-left corner of the image
            entity.mDragImageCenterPoint.x = previewView.srcImageRect.left + size / 2F + margin;
            entity.mDragImageCenterPoint.y = previewView.srcImageRect.bottom - size / 2F - margin;
            previewView.updateMatrix(entity);
            initialCenterPoint = new PointF(entity.mDragImageCenterPoint.x, entity.mDragImageCenterPoint.y);
        }
    }

    public static final PrefOption<Boolean> previewTipFlag
            = new PrefOption<>("logo_save_and_share_preview_tip", true);

    private static void fadeOutView(final View view) {
        view.animate()
                .alpha(0.0f)
                .setDuration(1000L)
                .start();
    }

    private void setCurrentLogo(final LogoEntity logo) {
        currentLogo = logo;
        // Compares against the entry id with null mapped to -1, so choosing "no logo" counts as a
        // replacement only if a real logo was shown at first.
        logoReplaced = initialLogoId != (logo == null ? -1L : logo.getId());
        // Any id of -1 or below is drawn as the placeholder. Both branches post to the preview
        // view, so the work runs from its message queue rather than inside this call.
        if (logo == null || logo.getId() <= -1) {
            previewView.post(() -> applyNoneLogo());
        } else {
            previewView.post(() -> applyLogo(logo));
        }
    }

    private void setActionLayoutVisible(boolean visible) {
        actionLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setGalleryVisible(boolean visible) {
        if (visible) {
            // The fragment is created once and kept, so later calls only toggle the container's
            // visibility.
            if (galleryFragment == null) {
                LogoGalleryFragment fragment = LogoGalleryFragment.newInstance(
                        source == 1 ? "美容" : "美化",
                        false,
                        galleryListener,
                        LogoGalleryPresenter.mode,
                        false,
                        false);
                // Committed immediately so the fragment is attached before setPendingSelectId. This
                // also tolerates state that has already been saved.
                getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fl_container_logo_list, fragment)
                            .commitNowAllowingStateLoss();
                // Preselects the logo shown on entry, not the current one, each time the fragment
                // is first created.
                fragment.setPendingSelectId(initialLogoId);
                galleryFragment = fragment;
            }
            logoListContainer.setVisibility(View.VISIBLE);
        } else {
            logoListContainer.setVisibility(View.GONE);
        }
    }

    private void showPreviewTip() {
        View tip = findViewById(R.id.tv_logo_preview_tip);
        // Fades the tip in over one second; three seconds after the call it starts a one-second
        // fade back out.
        tip.animate()
                .alpha(1.0f)
                .setDuration(1000L)
                .start();
        tip.postDelayed(() -> fadeOutView(tip), 3000L);
    }

    public static void startPreview(Activity activity, String path, String watermarkPath, int source) {
        Intent intent = new Intent(activity, PictureLogoPreviewActivity.class);
        intent.putExtra("extra_image_path", path);
        intent.putExtra("extra_image_watermark_path", watermarkPath);
        intent.putExtra("extra_source", source);
        // The caller gets its result under request code 11223 with RESULT_OK and the saved file
        // path in "extra_image_watermark_path".
        activity.startActivityForResult(intent, 11223);
    }

    private void initView() {
        actionLayout = findViewById(R.id.rl_logo_action_layout);
        // Hidden until the user changes something; INVISIBLE keeps its space in the layout.
        setActionLayoutVisible(false);
        previewView = findViewById(R.id.fl_logo_image);

        previewView.setGuideLineEnable(false);
        previewView.setLimitBoundary(true);
        previewView.setOnlyCenterGuideLine(false);
        previewView.setNeedBorder(true);
        previewView.setBorderStrokeWidth(0f);
        previewView.setCanRotate(false);

        String path = getIntent().getStringExtra("extra_image_path");
        // An empty path or an image that cannot be decoded closes the screen before any logo state
        // is set up.
        if (TextUtils.isEmpty(path)) {
            finish();
            return;
        }
        imagePath = path;
        watermarkPath = getIntent().getStringExtra("extra_image_watermark_path");

        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (!BitmapUtils.isValid(bitmap)) {
            finish();
            return;
        }
        previewView.setImageBitmap(bitmap);

        previewView.setOnDragViewTouchListener(dragListener);

        findViewById(R.id.tv_logo_cancel).setOnClickListener(this);
        findViewById(R.id.tv_logo_ok).setOnClickListener(this);
        hideImageView = findViewById(R.id.image_logo_hide);
        hideImageView.setOnClickListener(this);

        // Prefer the logo used in the previous preview, then the saved selection
        LogoEntity lastLogo = lastLogoEntity;
        if (lastLogo == null) {
            lastLogo = LogoHelper.getSelectedLogo();
        }
        // A cached or saved entry with id -1 stands for "no logo" and is turned into null, so the
        // placeholder path is used.
        if (lastLogo != null && lastLogo.getId() == -1) {
            lastLogo = null;
        }
        initialLogoId = lastLogo == null ? -1L : lastLogo.getId();
        setCurrentLogo(lastLogo);
        // Both posts are queued after the logo-applying post from setCurrentLogo, so they run once
        // the logo has been applied.
        previewView.post(() -> PictureLogoPreviewActivity.this.clearSelectionMode());
        previewView.post(previewView::startAnimation);
        logoListContainer = findViewById(R.id.ll_logo_list_container);
        // Shares the decoded image through LogoHelper's static field; onDestroy clears it and
        // recycles it.
        LogoHelper.tempBitmap = bitmap;
    }

    /**
     * A tap on the logo that does not move it opens the gallery. The two flags below are reset on
     * every touch-down and then set by the select and move callbacks.
     */
    private DragImageView.DragViewTouchListener dragListener = new DragImageView.DragViewTouchListener() {
        private boolean dragMoved = false;
        private boolean logoTouched = false;

        @Override
        public void onTouchDown(final float samplingX, final float samplingY, float[] samplingColor) {
            logoTouched = false;
            dragMoved = false;
        }

        @Override
        public void onEditBorderTouched(final int which) {
            setGalleryVisible(true);
        }

        @Override
        public void onTouchBegan() {

        }

        @Override
        public void onDragImageSelected(final int index) {
            // Index -1 is a touch outside every drag image. That first closes an open gallery, and
            // if nothing has been changed yet (action bar hidden) it closes the screen.
            if (index == -1) {
                if (logoListContainer.getVisibility() == View.VISIBLE) {
                    PictureLogoPreviewActivity.this.setGalleryVisible(false);
                } else if (actionLayout.getVisibility() != View.VISIBLE) {
                    finish();
                }
            } else {
                logoTouched = true;
            }
        }

        @Override
        public void onDragImageMoved(final float[] point) {
            dragMoved = true;
            // Any drag counts as an edit, so the action bar appears even if the logo ends back
            // where it started.
            setActionLayoutVisible(true);
        }

        @Override
        public void onDragImageReleased(final float[] point) {
            if (!dragMoved && logoTouched) {
                setGalleryVisible(true);
            }
        }

        @Override
        public void onControlTouched() {

        }

        @Override
        public void onLongPress() {

        }

        @Override
        public void onLongPressEnd() {

        }

        @Override
        public void onEraserPathFinished() {

        }
    };

    @Override
    public void onBackPressed() {
        // Back closes the gallery first, and only a second press leaves the screen.
        if (logoListContainer.getVisibility() == View.VISIBLE) {
            logoListContainer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.tv_logo_ok) {
            if (saving) {
                return;
            }
            saving = true;
            MtprogressDialog dialog = new MtprogressDialog(this, false) {
                private static void showSaveSuccessToast() {
                    ToastUtil.showResToast(R.string.meitu_text__logo_save_to_album);
                }

                private static void showSaveFailedToast() {
                    ToastUtil.showResToast(R.string.save_failed);
                }

                @Override
                public void runTask() {
                    // Looks up the entry in LogoHelper's list whose id matches the current logo
                    // and hands it to the gallery; it passes null when there is no current logo or
                    // no match.
                    if (galleryFragment != null) {
                        LogoEntity temp = null;
                        if (currentLogo != null) {
                            List<LogoEntity> logoList = LogoHelper.getLogoList();
                            if (logoList != null) {
                                for (LogoEntity logoEntity : logoList) {
                                    if (logoEntity.getId() == currentLogo.getId()) {
                                        temp = logoEntity;
                                        break;
                                    }
                                }
                            }
                        }
                        galleryFragment.selectLogo(temp);
                    }
                    List<DragImageView.DragImageEntity> list = previewView.getDragImageEntities();
                    // With a drag image present, the current logo takes the on-screen placement
                    // and is marked as user-adjusted. With no logo, a new entity with id -1 is
                    // created so the next preview starts with "no logo".
                    if (list != null && list.size() > 0) {
                        if (currentLogo != null) {
                            previewView.fillLogoEntity(currentLogo);
                            currentLogo.markUserAdjust();
                        } else {
                            currentLogo = new LogoEntity();
                            currentLogo.setId(-1L);
                        }
                        lastLogoEntity = currentLogo;
                    }
                    // A real logo is merged into the saved image, while "no logo" saves the image
                    // as displayed.
                    Bitmap bitmap = currentLogo != null && currentLogo.getId() != -1 ?
                            previewView.composeBitmap() : previewView.getDisplayBitmap();
                    if (TextUtils.isEmpty(watermarkPath)) {
                        int extStart = imagePath.lastIndexOf('.');
                        // Only a dot after the last slash counts as an extension. For example
                        // "/sdcard/a.jpg" becomes "/sdcard/a_watermark.jpg", while "/sd.card/a"
                        // keeps the whole path as the base.
                        String base = extStart > imagePath.lastIndexOf('/') ? imagePath.substring(0, extStart) : imagePath;
                        watermarkPath = base + "_watermark.jpg";
                    }
                    int dot = watermarkPath.lastIndexOf('.');
                    String ext = watermarkPath.substring(dot);
                    // Adds a timestamp before the extension, e.g. "/sdcard/a_watermark.jpg"
                    // becomes "/sdcard/a_watermark_<millis>.jpg", so each save writes a new file.
                    String path = watermarkPath.replace(ext, "_" + System.currentTimeMillis() + ext);
                    Logger2.log("PictureLogoPreViewActivity# save path: " + path);
                    boolean ok = BitmapUtil.saveBitmap(bitmap, path, 100, ImageInfo.ImageFormat.JPEG);
                    // Cleared before the result is handled, so after a failed save the user can
                    // tap OK again.
                    saving = false;
                    if (ok) {
                        // Toasts go through runOnUiThread, so this task does not assume it runs on
                        // the main thread.
                        PictureLogoPreviewActivity.this.runOnUiThread(() -> showSaveSuccessToast());
                        Intent intent = new Intent();
                        intent.putExtra("extra_image_watermark_path", path);
                        PictureLogoPreviewActivity.this.setResult(Activity.RESULT_OK, intent);
                        PictureLogoPreviewActivity.this.finish();
                    } else {
                        PictureLogoPreviewActivity.this.runOnUiThread(() -> showSaveFailedToast());
                        dismissDialog();
                    }
                    DragImageView.DragImageEntity entity = null;
                    if (list != null && list.size() > 0) {
                        entity = list.get(0);
                    }
                    // Report whether the logo and its position were changed
                    HashMap<String, String> map = new HashMap<>();

                    map.put("Logo替换", String.valueOf(logoReplaced ? 1 : 0));

                    // Without a drag image the point is (-1, -1). The check compares exact floats,
                    // so any movement away from the starting center counts as a change.
                    PointF point = entity == null ?
                            new PointF(-1, -1) :
                            new PointF(entity.mDragImageCenterPoint.x, entity.mDragImageCenterPoint.y);
                    positionChanged = initialCenterPoint != null && !point.equals(initialCenterPoint.x, initialCenterPoint.y);
                    map.put("位置", String.valueOf(positionChanged ? 1 : 0));

                    map.put("分类", source == 1 ? "美容" : "美化");
                    // This analytics event is sent after both success and failure.
                    EventReporter.onEvent("sharepg_bigsaveclick", map);
                }
            };
            dialog.show();
        } else if (v.getId() == R.id.tv_logo_cancel) {
            finish();
        } else if (v.getId() == R.id.image_logo_hide) {
            setGalleryVisible(false);
        }
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_text__activity_picture_preview);
        NotchUtil.applyNotchMargin(findViewById(R.id.tv_logo_preview_tip));
        // Read before initView because the gallery label chosen in setGalleryVisible depends on
        // it.
        source = getIntent().getIntExtra("extra_source", -1);
        initView();
        int count = PreferenceUtils.getIntWithDefault(this, "sp_key_save_and_share_preview_logo_tip_count", 0);
        // Once the flag is cleared here, the count check alone cannot show the tip again. The
        // count only records how many times it has been shown, up to three.
        if (previewTipFlag.getBoolean() && count < 3) {
            previewTipFlag.set(false);
            PreferenceUtils.putInt2(this, "sp_key_save_and_share_preview_logo_tip_count", ++count);
            showPreviewTip();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (previewView != null) {
            previewView.cancelAnimation();
        }
        // Clears the shared field before recycling, so other code reading LogoHelper.tempBitmap
        // afterwards gets null rather than a recycled bitmap.
        Bitmap bitmap = LogoHelper.tempBitmap;
        if (bitmap != null) {
            LogoHelper.tempBitmap = null;
            bitmap.recycle();
        }
    }
}
