/*
 * Runs an image-cropping screen. It takes the source bitmap from a shared cache or from the host
 * activity's processing procedure, lets the user pick a free or fixed aspect ratio on an
 * EditCropView, and trims a working copy each time Finish is tapped. Each trim is also folded into
 * cropMatrix, a rectangle stored as fractions of the original bitmap, so repeated crops of
 * already-cropped copies stack correctly. Reset rebuilds the working copy from the original.
 * applyCrop turns the matrix into original-pixel bounds and appends the reusable CropProcessor to
 * the procedure; onCreateView must run initViews before loadSourceBitmap, which selects the
 * free-ratio button that initViews looks up.
 */
package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.icons.IconFontHolder;
import app.icons.IconTextDrawable;
import app.prefs.PreferenceUtils;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.common.BitmapCache;
import com.renvozo.core.processor.ImageEditProcessor;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.modularembellish.IMGEditActivity;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.view.EditCropView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import display.DensityUtils;
import app.bitmap.BitmapUtil;
import logging.Logger2;
import toast.ToastUtil;

public class ImageCropFragment extends Fragment {
    private EditCropView cropView;
    private Bitmap originalBitmap;
    private Bitmap workingBitmap;
    private View cutFreeButton;
    private View cutWhButton;
    private CropProcessor cropProcessor = new CropProcessor();
    /**
     * Held weakly, so get() can return null; every reader checks for that before using the
     * procedure.
     */
    private WeakReference<ImageProcessProcedure> procedureRef;
    private Button finishButton;
    private Button resetButton;
    private HorizontalScrollView bottomScrollView;
    /**
     * The ratio button currently marked selected; the ratio and reset handlers swap the selected
     * state through this field so only one button shows as selected.
     */
    View selectedRatioView;
    /**
     * Cleared when a fixed ratio is picked and set again by onCutSettled; FinishClickListener
     * ignores taps while it is false.
     */
    private boolean canApply = true;
    /**
     * Layout is {left, right, top, bottom, width, height}, each a fraction of the original bitmap;
     * {0, 1, 0, 1, 1, 1} covers the whole image.
     */
    private float[] cropMatrix = null;
    /**
     * Set by Finish after a trim and cleared by Reset; applyCropIfNeeded only pushes a crop when
     * it is true.
     */
    private boolean cropApplied = false;
    /**
     * Label of the chosen ratio, starting as the free-ratio label; it is sent with analytics
     * events and copied to appliedRatioLabel when a crop is appended.
     */
    String ratioLabel = "自由";
    public String appliedRatioLabel = null;

    /**
     * Folds the crop view's real rect into cropMatrix. Edges are fractions of the current working
     * bitmap, which itself spans the matrix region, so each fraction is scaled by the current
     * width or height and offset from the current left or top. Example: matrix {0.1, 0.6, …, 0.5
     * wide}, working bitmap 500 px wide, rect left 50 and right 450 gives left 0.1 + 0.1 × 0.5 =
     * 0.15 and right 0.6 − 0.1 × 0.5 = 0.55.
     */
    private void updateCropMatrix() {
        RectF realRect = cropView.getRealRect();
        cropMatrix[0] = cropMatrix[0] + (realRect.left
                / workingBitmap.getWidth()) * cropMatrix[4];
        cropMatrix[1] = cropMatrix[1] - (1
                - (realRect.right / workingBitmap.getWidth())) * cropMatrix[4];
        cropMatrix[2] = cropMatrix[2] + (realRect.top
                / workingBitmap.getHeight()) * cropMatrix[5];
        cropMatrix[3] = cropMatrix[3] - (1
                - (realRect.bottom / workingBitmap.getHeight())) * cropMatrix[5];

        // Width and height are recomputed only after all four edges move, because the edge updates
        // above must use the previous size.
        cropMatrix[4] = cropMatrix[1] - cropMatrix[0];
        cropMatrix[5] = cropMatrix[3] - cropMatrix[2];
    }

    /**
     * Returns only direct children, and an empty list for a non-ViewGroup, so callers get an empty
     * list rather than null.
     */
    private List<View> collectChildren(View parent) {
        List<View> children = new ArrayList<>();
        if (parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) parent;
            for (int id = 0; id < vg.getChildCount(); id++) {
                children.add(vg.getChildAt(id));
            }
        }
        return children;
    }

    private void loadSourceBitmap() {
        ImageProcessProcedure procedure =
                procedureRef != null ? procedureRef.get() : null;
        if (procedure != null) {
            // A valid cached image takes priority; otherwise the procedure's processed image is
            // used.
            if (BitmapUtil.isValid(BitmapCache.getImage())) {
                originalBitmap = BitmapCache.getImage();
            } else {
                originalBitmap = procedure.getProcessedImage().getImage();
            }
            // Neither source produced a bitmap: the user is told and the activity closes, and the
            // early return leaves workingBitmap and the crop view unset.
            if (originalBitmap == null) {
                ToastUtil.showResToast(R.string.load_pic_failed_restart_app);
                Objects.requireNonNull(getActivity()).finish();
                return;
            }
            // The working copy starts from the original; Finish replaces it with cropped bitmaps
            // and Reset rebuilds it from originalBitmap.
            workingBitmap = Bitmap.createBitmap(originalBitmap);
            cutFreeButton.setSelected(true);
            selectedRatioView = cutFreeButton;
            cropView.setTargetBitmap(workingBitmap);
            // Both operands are the width, so the value passed is 1.
            cropView.setDisplayRatio(
                    (float) workingBitmap.getWidth() / (float) workingBitmap
                            .getWidth());
            // Example: a 1200×900 bitmap gives a minimum crop length of 900 / 8 = 112 in integer
            // division.
            cropView.setMinimumCropLength(
                    Math.min(workingBitmap.getWidth(), workingBitmap.getHeight()) / 8);
        } else {
            // Reached when no procedure was captured in onAttach or it has already been collected.
            ToastUtil.showResToast(R.string.meitu_edit__img_init_cut_failed);
        }
    }

    private void initViews(@NonNull View root) {
        View cutRoot =
                root.findViewById(R.id.activity_edit_cut);

        cutFreeButton = cutRoot.findViewById(R.id.cut_free);
        RatioClickListener ratioClickListener = new RatioClickListener();
        cutWhButton =
                cutRoot.findViewById(R.id.framelayout_velnedor__cut_wh);
        cutWhButton.setOnClickListener(ratioClickListener);
        cutRoot.findViewById(R.id.cut_1_1)
                .setOnClickListener(ratioClickListener);
        cutRoot.findViewById(R.id.cut_3_2)
                .setOnClickListener(ratioClickListener);
        cutRoot.findViewById(R.id.cut_4_3)
                .setOnClickListener(ratioClickListener);
        cutRoot.findViewById(R.id.cut_2_3)
                .setOnClickListener(ratioClickListener);
        cutRoot.findViewById(R.id.cut_3_4)
                .setOnClickListener(ratioClickListener);
        cutRoot.findViewById(R.id.cut_16_9)
                .setOnClickListener(ratioClickListener);
        cutRoot.findViewById(R.id.cut_9_16)
                .setOnClickListener(ratioClickListener);

        bottomScrollView = cutRoot
                .findViewById(R.id.mainmenu_scrollview);
        // The "new" badge on the wallpaper ratio is hidden once the stored flag shows that button
        // was tapped before; RatioClickListener writes that flag.
        if (PreferenceUtils
                .getBooleanDefault(
                        getActivity(),
                        "sp_key_cut_wh_clicked")) {
            root.findViewById(R.id.img_velnedor__cut_wh_new)
                    .setVisibility(View.GONE);
        }
        adjustBottomItemWidth(cutRoot);

        cutFreeButton.setOnClickListener(ratioClickListener);
    }

    private static void showTooSmallToast() {
        ToastUtil.showResToast(R.string.meitu_edit__img_too_small_to_cut);
    }

    private void showTipAfterLayout() {
        showTip(cutWhButton);
    }

    /**
     * Shrinks the ratio items when they overflow the screen's short side so that a part of one
     * extra item shows. Example: short side 1080, items 200 wide, nine items: 1800 > 1080,
     * ceil(5.4) = 6 visible, width 1080 / 6.5 = 166, applied because 6 + 1 < 9.
     */
    private void adjustBottomItemWidth(View cutRoot) {
        List<View> viewList =
                collectChildren(cutRoot.findViewById(R.id.linearlayout_velnedor_cut_bottom_list));
        if (viewList != null && viewList.size() > 0) {
            // The first item's layout width stands for every item, so the row assumes equal
            // explicit widths.
            int rawItemWidth = viewList.get(0).getLayoutParams().width;
            int totalWidth = ScreenInfo.getInstance().getShortSide();
            if (viewList.size() * rawItemWidth > totalWidth) {
                int visibleItemCount =
                        (int) Math.ceil(totalWidth / (float) rawItemWidth);
                int targetItemWidth =
                        (int) (totalWidth / (visibleItemCount + 0.5f));
                // Widths change only when at least two items lie beyond the visible count.
                if (visibleItemCount + 1 < viewList.size()) {
                    for (View view : viewList) {
                        ViewGroup.LayoutParams lp = view.getLayoutParams();
                        lp.width = targetItemWidth;
                        view.setLayoutParams(lp);
                    }
                }
            }
        }
    }

    private void setViewEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    private class RatioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int ratioX = 0;
            int ratioY = 0;
            // An image the crop view reports as too small keeps its ratio and selection untouched.
            if (cropView.isImageTooSmall()) {
                ToastUtil.showResToast(
                        R.string.meitu_edit__img_too_small_to_cut);
                return;
            }
            int scrollViewWidth = bottomScrollView.getWidth();
            // Centres the tapped item in the strip; getX is relative to the row inside the scroll
            // view, and targets outside the scroll range are clamped by HorizontalScrollView.
            int currentIconCenter = (int) v.getX() + v.getWidth() / 2;
            bottomScrollView.smoothScrollTo(
                    currentIconCenter - scrollViewWidth / 2, 0);
            int id = v.getId();
            // The free ratio leaves ratioX and ratioY at 0.
            if (id == R.id.cut_free) {
                ratioLabel = "自由";
            } else if (id == R.id.cut_1_1) {
                ratioX = 1;
                ratioY = 1;
                ratioLabel = "1:1";
            } else if (id == R.id.cut_3_4) {
                ratioX = 3;
                ratioY = 4;
                ratioLabel = "3:4";
            } else if (id == R.id.framelayout_velnedor__cut_wh) {
                // The wallpaper ratio is the screen's short side to long side in pixels, for
                // example 1080:2340.
                ratioX = ScreenInfo.getInstance().getShortSide();
                ratioY = ScreenInfo.getInstance().getLongSide();
                ratioLabel = "壁纸";
                // The first tap stores the flag and hides the badge, so it stays hidden on later
                // visits too.
                if (!PreferenceUtils
                        .getBooleanDefault(getActivity(),
                                "sp_key_cut_wh_clicked")) {
                    PreferenceUtils.putBoolean3(getActivity(),
                            "sp_key_cut_wh_clicked", true);
                    v.findViewById(
                            R.id.img_velnedor__cut_wh_new)
                            .setVisibility(View.GONE);
                }
            } else if (id == R.id.cut_2_3) {
                ratioX = 2;
                ratioY = 3;
                ratioLabel = "2:3";
            } else if (id == R.id.cut_3_2) {
                ratioX = 3;
                ratioY = 2;
                ratioLabel = "3:2";
            } else if (id == R.id.cut_4_3) {
                ratioX = 4;
                ratioY = 3;
                ratioLabel = "4:3";
            } else if (id == R.id.cut_9_16) {
                ratioX = 9;
                ratioY = 16;
                ratioLabel = "9:16";
            } else if (id == R.id.cut_16_9) {
                ratioX = 16;
                ratioY = 9;
                ratioLabel = "16:9";
            }

            // Selection and buttons change only when the crop view accepts the ratio.
            if (cropView.setCropRatio(ratioX, ratioY)) {
                if (selectedRatioView != v) {
                    if (selectedRatioView != null) {
                        selectedRatioView.setSelected(false);
                    }
                    v.setSelected(true);
                    selectedRatioView = v;
                }
                // A fixed ratio enables Reset and blocks Finish until the crop view calls
                // onCutSettled.
                if (v.getId() != R.id.cut_free) {
                    setViewEnabled(resetButton, true);
                    canApply = false;
                }
                setViewEnabled(finishButton, true);
            }

        }
    }

    /**
     * Pushes the accumulated crop to the processing procedure. The matrix first takes in the crop
     * view's real rect when Finish is disabled or performCut is true, then its fractions are
     * scaled to original-bitmap pixels and passed to cropProcessor.
     */
    public void applyCrop(boolean performCut) {
        ImageProcessProcedure procedure =
                procedureRef != null ? procedureRef.get() : null;
        if (procedure != null) {
            // With performCut false and Finish enabled, the matrix is used exactly as earlier
            // Finish taps left it.
            if (!finishButton.isEnabled() || performCut) {
                updateCropMatrix();
            }
            if (finishButton.isEnabled() && performCut) {
                if (((IMGEditActivity) Objects.requireNonNull(getActivity()))
                        .getModularId() == -1) {
                    EventReporter.onEvent("mh_editcutrate", "裁剪比例",
                            ratioLabel);
                }
            }
            int[] rectInt = new int[4];
            // Example: a 2000×1600 original with matrix left 0.15, right 0.55, top 0.25, bottom
            // 0.75 gives Rect(300, 400, 1100, 1200); int casts truncate.
            rectInt[0] = (int) (originalBitmap.getWidth() * cropMatrix[0]);
            rectInt[1] = (int) (originalBitmap.getHeight() * cropMatrix[2]);
            rectInt[2] = (int) (originalBitmap.getWidth() * cropMatrix[1]);
            rectInt[3] = (int) (originalBitmap.getHeight() * cropMatrix[3]);
            // Only when the procedure accepts the step is it run and the label recorded as
            // applied.
            if (procedure.appendProcess(cropProcessor
                    .withRect(new Rect(rectInt[0], rectInt[1], rectInt[2],
                            rectInt[3])))) {
                procedure.ensureProcess();
                appliedRatioLabel = ratioLabel;
            }
        }
    }

    /**
     * Uses performCut false, so an un-finished drag since the last Finish is not taken into the
     * matrix.
     */
    public void applyCropIfNeeded() {
        if (isCropApplied()) {
            applyCrop(false);
        }
    }

    public String getAppliedRatioLabel() {
        return appliedRatioLabel;
    }

    public boolean isCropApplied() {
        return cropApplied;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves procedureRef null, and loading then shows the init-failed toast.
        if (context instanceof MTImageProcessActivity) {
            procedureRef = new WeakReference<>(
                    ((MTImageProcessActivity) context)
                            .getProcessProcedure());
        }
    }

    @NonNull
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            final Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.meitu_edit__layout_fragment_img_cut, container,
                        false);
        cropView = rootView.findViewById(R.id.img_photo);
        // The view's error callback only shows the too-small toast.
        cropView.setOnEditCropViewErrorListener(ImageCropFragment::showTooSmallToast);
        cropView.setOnViewEditCutTouchListener(
                new EditCropView.OnViewEditCutTouchListener() {
                    @Override
                    public void onCutChanged() {
                        // Any drag of the crop frame makes both Reset and Finish available again.
                        setViewEnabled(resetButton, true);
                        finishButton.setEnabled(true);
                    }

                    @Override
                    public void onCutSettled() {
                        canApply = true;
                    }
                });
        finishButton = rootView.findViewById(R.id.edit_cut_finish);
        finishButton.setOnClickListener(new FinishClickListener());

        resetButton = rootView.findViewById(R.id.cut_reset);
        setViewEnabled(resetButton, false);
        resetButton.setOnClickListener(new ResetClickListener());
        Drawable drawable = getResources().getDrawable(R.drawable.meitu_edit__icon_reset);
        drawable.setBounds(0, 0, DensityUtils.dp2px(24.0f), DensityUtils.dp2px(24.0f));
        resetButton.setCompoundDrawables(drawable, null, null, null);

        String name = getResources().getString(R.string.icon_velnedor_edit_cut);
        IconTextDrawable iconFinishVelnedor = new IconTextDrawable(Objects.requireNonNull(getContext()), name);
        iconFinishVelnedor
                .setTypeface(IconFontHolder.getInstance().getIconTypeface());
        iconFinishVelnedor
                .setIntrinsicSize(DensityUtils.dp2px(24.0f), DensityUtils.dp2px(24.0f));
        iconFinishVelnedor.setTextColor(getResources().getColor(R.color.color_white));
        finishButton.setCompoundDrawables(iconFinishVelnedor, null, null, null);

        // The matrix starts at the full image each time the view is created.
        cropMatrix = new float[]{0, 1, 0, 1, 1, 1};

        initViews(rootView);

        loadSourceBitmap();

        // The listener removes itself on its first call, so the tip shows once per view, after
        // layout gives the button its measured size.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        showTipAfterLayout();
                    }
                });
        return rootView;
    }

    private void showTip(View cutWhButton) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            ScreenRatioTipPopup tip = new ScreenRatioTipPopup(getActivity());
            if (cutWhButton != null) {
                // Centres the tip over the button and lifts it above by the tip height, button
                // height and 5 dp; example: tip 300 wide, button 120 wide gives an x offset of
                // −90.
                final int xOffset =
                        -(tip.getContentWidth() - cutWhButton.getMeasuredWidth()) / 2;
                final int yOffset = -(tip.getContentHeight() + cutWhButton
                        .getMeasuredHeight() + DensityUtils.dp2px(5.0f));
                tip.show(cutWhButton, xOffset, yOffset, 3000);
            }
        }
    }

    private class FinishClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Taps are dropped while a fixed ratio's frame has not settled.
            if (!canApply) {
                return;
            }
            // A modular id of −1 and one of 15 pick different analytics event names; other ids
            // send none here.
            long moduleId = ((IMGEditActivity) Objects
                    .requireNonNull(getActivity())).getModularId();
            if (moduleId == -1) {
                EventReporter.onEvent("mh_editsubbuttonclick", "点击",
                        "确定裁剪");
            } else if (moduleId == 15) {
                EventReporter.onEvent("camera_editsubclick", "分类",
                        "确定裁剪");
            }

            if (cropView.isImageTooSmall()) {
                ToastUtil.showResToast(R.string.meitu_edit__img_can_not_to_cut);
                return;
            }
            if (moduleId == -1) {
                EventReporter.onEvent("mh_editcutrate", "裁剪比例", ratioLabel);
            }
            if (!resetButton.isEnabled()) {
                setViewEnabled(resetButton, true);
            }
            // Finish stays disabled until the crop view reports a change or Reset is tapped.
            finishButton.setEnabled(false);
            RectF cropSelectedRectF = cropView.getCropSelectedRectF();
            // Same composition as updateCropMatrix, but using the selected rect that is about to
            // be cut.
            cropMatrix[0] = cropMatrix[0] + (cropSelectedRectF.left
                    / workingBitmap.getWidth()) * cropMatrix[4];
            cropMatrix[1] = cropMatrix[1] - (1
                    - (cropSelectedRectF.right / workingBitmap.getWidth()))
                    * cropMatrix[4];
            cropMatrix[2] = cropMatrix[2] + (cropSelectedRectF.top
                    / workingBitmap.getHeight()) * cropMatrix[5];
            cropMatrix[3] = cropMatrix[3] - (1
                    - (cropSelectedRectF.bottom / workingBitmap.getHeight()))
                    * cropMatrix[5];
            cropMatrix[4] = cropMatrix[1] - cropMatrix[0];
            cropMatrix[5] = cropMatrix[3] - cropMatrix[2];

            // Clamp the selection so it does not reach past the bitmap's edges
            int cropWidth = (int) (cropSelectedRectF.left + cropSelectedRectF.width() > workingBitmap.getWidth()
                    ? workingBitmap.getWidth() - cropSelectedRectF.left
                    : cropSelectedRectF.width());
            int cropHeight = (int) (cropSelectedRectF.top + cropSelectedRectF.height() > workingBitmap.getHeight()
                    ? workingBitmap.getHeight() - cropSelectedRectF.top
                    : cropSelectedRectF.height());
            // At least one pixel is kept in each direction when the selection lies at or past the
            // bitmap's far edge.
            if (cropWidth <= 0)
                cropWidth = 1;
            if (cropHeight <= 0)
                cropHeight = 1;
            // The working bitmap becomes the selection, so the next selection is in its
            // coordinates, which is why the matrix composes relative to the current region.
            workingBitmap = BitmapUtil
                    .cropBitmap(workingBitmap, (int) cropSelectedRectF.left,
                            (int) cropSelectedRectF.top, cropWidth, cropHeight);
            Logger2.log("cpy",
                    "width:" + workingBitmap.getWidth() + " height:" + workingBitmap
                            .getHeight());

            // The current ratio is kept and reapplied to the new, smaller bitmap.
            Point ratio = cropView.getCropRatio();
            cropView.setTargetBitmap(workingBitmap);
            cropView.refreshCropArea(true, ratio);
            cropView.invalidate();
            cropApplied = true;
        }
    }

    private class ResetClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            long moduleId = ((IMGEditActivity) Objects
                    .requireNonNull(getActivity())).getModularId();
            if (moduleId == -1) {
                EventReporter.onEvent("mh_editsubbuttonclick", "点击",
                        "裁剪重置");
            } else if (moduleId == 15) {
                EventReporter.onEvent("camera_editsubclick", "分类",
                        "裁剪重置");
            }
            System.gc();
            setViewEnabled(resetButton, false);
            finishButton.setEnabled(true);
            // Rebuilds the working copy from the untouched original, discarding every trim made
            // since loading.
            workingBitmap = Bitmap.createBitmap(originalBitmap);
            Point ratio = cropView.getCropRatio();
            cropView.setTargetBitmap(workingBitmap);
            cropView.refreshCropArea(false, ratio);
            cropView.invalidate();
            // Back to the full-image matrix, matching the rebuilt working bitmap.
            cropMatrix = new float[]{0, 1, 0, 1, 1, 1};
            cropApplied = false;
            // The free-ratio button is shown selected again; the crop view is still given the
            // ratio it had.
            if (selectedRatioView != cutFreeButton) {
                if (selectedRatioView != null) {
                    selectedRatioView.setSelected(false);
                }
                cutFreeButton.setSelected(true);
                selectedRatioView = cutFreeButton;
            }
        }
    }

    /**
     * One instance is reused; withRect overwrites the rect and returns the same object, so the
     * latest applyCrop rect wins.
     */
    private class CropProcessor implements PipelineCallback {
        Rect cutRect = null;

        CropProcessor withRect(Rect rect) {
            cutRect = rect;
            return this;
        }

        @Override
        public void configure(ImageProcessPipeline pipeline) {
            // Cuts the pipeline's current bitmap only when a rect has been set and that bitmap is
            // valid.
            if (pipeline != null && cutRect != null && com.renvozo.image_process.BitmapUtil
                    .isBitmapValid(pipeline.current())) {
                ImageEditProcessor.cut(pipeline.current(), cutRect);
            }
        }
    }

    @Override
    public void onDestroyView() {
        cropView = null;
        System.gc();
        // Clearing the shared cached image makes a later load fall back to the procedure's
        // processed image.
        BitmapCache.setImage(null);
        super.onDestroyView();
    }
}
