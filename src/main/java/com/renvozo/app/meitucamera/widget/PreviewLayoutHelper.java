/*
 * Sizes the masks and overlay views of the camera preview for the current aspect ratio.
 * computeLayoutSizes fills public static pixel sizes from the screen's short and long sides and a
 * few dimension resources. It runs once at class load and again on each construction, relayout and
 * applyLayout, so the statics follow the latest screen metrics. The ratio read from CameraSettings
 * then selects a top and a bottom value. These set the mask heights, the timing view margins, the
 * filter name margin and the no-face indicator offset; relayout skips the masks and notifies the
 * listener first.
 */
package com.renvozo.app.meitucamera.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.renvozo.app.meitucamera.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import app.camera.settings.CameraSettings;
import app.window.WindowInsetsUtils;
import notch.NotchUtil;
import display.DensityUtils;

public class PreviewLayoutHelper extends AbsUIController {
    public static int screenWidth;
    public static int screenHeight;
    public static float screenWidthF;
    public static float previewWidth;
    public static float previewHeight;
    public static float screenHeightF;
    /**
     * Width-to-height ratio 9:16; screens narrower than this get a taller filter menu.
     */
    public static float narrowAspectRatio = 0.5625F;
    public static int squareOffset;
    public static int fourThreeOffset;
    public static int bottomMenuHeight;
    public static int topOffset;
    /**
     * Both stay 0; they are the top and bottom values used for the 16:9 ratio.
     */
    public static int wideTopOffset;
    public static int wideBottomOffset;
    private Activity activity;
    private PreviewLayoutHelper.LayoutChangeListener layoutListener;
    private View topMenuMask;
    private View bottomMenuMask;
    private View timingView;
    private View filterNameView;
    private View noFaceIndicator;

    static {
        computeLayoutSizes();
    }

    /**
     * Looks up the views first, because applyLayout writes into them. The activity must also
     * implement UIControllerManager, or the cast throws ClassCastException.
     */
    public PreviewLayoutHelper(@NonNull Activity activity) {
        super(activity, (UIControllerManager)activity);
        this.activity = activity;
        this.initViews();
        computeLayoutSizes();
        this.applyLayout();
    }

    /**
     * Puts the filter name 76 dp below the top value, or 38 dp for the square ratio. Example at
     * density 3 with top 444: 228 + 444 = 672 px, or 114 + 444 = 558 px when square.
     */
    private void updateFilterNameMargin(float ratio, float top) {
        if (this.filterNameView != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.filterNameView.getLayoutParams();
            float margin = 76.0F;
            if (ratio == 1.0F) {
                margin = 38.0F;
            }

            int newTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, this.activity.getResources().getDisplayMetrics()) + (int)top;
            layoutParams.topMargin = newTopMargin;
            this.filterNameView.requestLayout();
        }

    }

    private static void computeLayoutSizes() {
        screenWidth = ScreenInfo.getInstance().getShortSide();
        // On a device with a cutout that is not reported as a notch, the status bar height is
        // taken off the long side.
        if (NotchUtil.hasCutout() && !NotchUtil.hasNotch()) {
            int statusBarHeight = WindowInsetsUtils.getStatusBarHeight();
            screenHeight = ScreenInfo.getInstance().getLongSide() - statusBarHeight;
        } else {
            screenHeight = ScreenInfo.getInstance().getLongSide();
        }

        float screenRatio = (float)screenWidth;
        float heightF = (float)screenHeight;
        // Width over height, e.g. 1080 / 2340 ≈ 0.46, which is below narrowAspectRatio, so 24 dp
        // is added to the filter menu height.
        float ratio = screenRatio / heightF;
        Resources resources = BaseApplication.getApplication().getResources();
        int filterHeight = resources.getDimensionPixelSize(R.dimen.meitu_camera__filter_menu_height_tool_preview);
        if (ratio < narrowAspectRatio) {
            filterHeight += DensityUtils.dpToPx(24.0F);
        }

        screenWidthF = previewWidth = (float)screenWidth;
        // Height of a 3:4 preview across the full width, e.g. 1080 / 3 * 4 = 1440.
        previewHeight = previewWidth / 3.0F * 4.0F;
        screenHeightF = (float)screenHeight;
        // On long screens the top offset is the filter height, and fourThreeOffset is what remains
        // under the 4:3 preview, e.g. 2340 - 1440 - 372 = 528 with a 372 px filter menu.
        if (ScreenInfo.isLongScreen) {
            bottomMenuHeight = filterHeight + resources.getDimensionPixelSize(R.dimen.meitu_camera__beauty_level_seekbar_container_height);
            topOffset = filterHeight;
            fourThreeOffset = (int)(heightF - previewHeight - (float)topOffset);
        } else {
            bottomMenuHeight = filterHeight + resources.getDimensionPixelSize(R.dimen.meitu_camera__effect_switch_height);
            if (ScreenInfo.getInstance().isSpecialDevice()) {
                topOffset = DensityUtils.dpToPx(140.0F);
            } else {
                // Other screens use whatever height the 4:3 preview leaves, unless the device
                // counts as special.
                topOffset = (int)(heightF - previewHeight);
            }

            fourThreeOffset = 0;
        }

        // Space left after a square preview and the bottom menu, e.g. 2340 - 1080 - 572 = 688.
        squareOffset = (int)(heightF - previewWidth - (float)bottomMenuHeight);
        wideTopOffset = 0;
        wideBottomOffset = 0;
    }

    private void updateTimingMargins(float top, float bottom) {
        if (this.timingView != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.timingView.getLayoutParams();
            layoutParams.topMargin = (int)top;
            layoutParams.bottomMargin = (int)bottom;
            this.timingView.requestLayout();
        }

    }

    private void initViews() {
        this.topMenuMask = this.findViewById(R.id.top_menu_mask);
        this.bottomMenuMask = this.findViewById(R.id.bottom_menu_mask);
        this.timingView = this.findViewById(R.id.tv_timing);
        this.filterNameView = this.findViewById(R.id.tv_show_filter_name);
        this.noFaceIndicator = this.findViewById(R.id.no_face_indicator);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.noFaceIndicator.getLayoutParams();
        // The layout must contain no_face_indicator, because the result is used without a null
        // check.
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        this.noFaceIndicator.setLayoutParams(layoutParams);
        this.noFaceIndicator.requestLayout();
    }

    /**
     * Gives the offset for the square and 4:3 ratios and 0 for any other. The comparisons are
     * exact, so ratio must be the very float 1f or the 4:3 literal.
     */
    public static int getBottomOffsetForRatio(float ratio) {
        if (ratio == 1.0F) {
            return squareOffset;
        } else {
            return ratio == 1.3333334F ? fourThreeOffset : 0;
        }
    }

    private void updateMaskHeights(float topHeight, float bottomHeight) {
        if (this.topMenuMask != null) {
            this.topMenuMask.getLayoutParams().height = (int)topHeight;
            this.topMenuMask.requestLayout();
        }

        if (this.bottomMenuMask != null) {
            this.bottomMenuMask.getLayoutParams().height = (int)bottomHeight;
            this.bottomMenuMask.requestLayout();
        }

    }

    @Override
    public void destroy() {
        super.destroy();
    }

    public float getAspectRatio() {
        return CameraSettings.ratioConfig.getValue();
    }

    /**
     * Like applyLayout, but it leaves the mask heights as they are and notifies the listener
     * before any view changes. For the square ratio it puts top halfway, e.g. (1440 + 528 - 1080)
     * / 2 = 444, instead of squareOffset.
     */
    public void relayout() {
        computeLayoutSizes();
        float ratio = this.getAspectRatio();
        float top;
        float bottom;
        if (this.layoutListener != null) {
            this.layoutListener.onLayoutChanged();
        }

        // Exact float matches: 1.7777778F and 1.3333334F are the float values of 16/9 and 4/3, and
        // any other ratio gets zero insets.
        if (ratio == 1.0F) {
            top = (previewHeight + (float)fourThreeOffset - previewWidth) / 2.0F;
            bottom = (float)bottomMenuHeight;
        } else if (ratio == 1.7777778F) {
            top = (float)wideTopOffset;
            bottom = (float)wideBottomOffset;
        } else if (ratio == 1.3333334F) {
            top = (float)fourThreeOffset;
            bottom = (float)topOffset;
        } else {
            bottom = 0.0F;
            top = 0.0F;
        }

        this.updateTimingMargins(top, bottom);
        this.updateFilterNameMargin(ratio, top);
        this.updateNoFaceTranslation(top, bottom);
    }

    /**
     * noFaceIndicator is vertically centred (set in initViews), so shifting it by half of top
     * minus bottom centres it between the two insets, e.g. (528 - 372) / 2 = 78 px down; at 16:9
     * it is lifted a further 45 dp.
     */
    public void updateNoFaceTranslation(float top, float bottom) {
        if (this.noFaceIndicator != null) {
            float offset = (top - bottom) / 2.0F;
            this.noFaceIndicator.setTranslationY(offset - (this.getAspectRatio() == 1.7777778F ? DensityUtils.dpToPxFloat(45.0F) : 0.0F));
        }

    }

    public void applyLayout() {
        computeLayoutSizes();
        float ratio = this.getAspectRatio();
        float top;
        float bottom;
        if (ratio == 1.0F) {
            // For the square ratio the top mask fills the space above the preview and the bottom
            // mask covers the menu.
            top = (float)squareOffset;
            bottom = (float)bottomMenuHeight;
        } else if (ratio == 1.7777778F) {
            top = (float)wideTopOffset;
            bottom = (float)wideBottomOffset;
        } else if (ratio == 1.3333334F) {
            top = (float)fourThreeOffset;
            bottom = (float)topOffset;
        } else {
            top = 0.0F;
            bottom = 0.0F;
        }

        this.updateMaskHeights(top, bottom);
        this.updateTimingMargins(top, bottom);
        this.updateFilterNameMargin(ratio, top);
        this.updateNoFaceTranslation(top, bottom);
    }

    public void setLayoutListener(PreviewLayoutHelper.LayoutChangeListener listener) {
        this.layoutListener = listener;
    }

    public interface LayoutChangeListener {
        void onLayoutChanged();
    }
}
