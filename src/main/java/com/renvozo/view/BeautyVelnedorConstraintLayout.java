/*
 * Works out a width:height ratio string for the screen area left between a top bar and a bottom
 * operation area, and writes it into the dimensionRatio of children whose layout marks them with
 * "-100:100". After inflation it computes the ratio from the device screen size, applies it to
 * marked children and records their child indices; on a configuration change it recomputes from
 * the new dp sizes and reapplies only to recorded indices, and only when the string differs from
 * the last one. Both paths cast getContext() to Activity, so the view must be inflated with an
 * Activity context. A separate listener can observe intercepted touches without changing how they
 * are dispatched.
 */
package com.renvozo.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvozo.framework.R;
import com.renvozo.library.uxkit.util.codingUtil.DeviceConfig;
import com.renvozo.util.ActivityUtils;

import app.window.WindowInsetsUtils;
import notch.ActivityCallbacks;
import notch.NotchUtil;
import display.DensityUtils;

import java.util.Objects;

/**
 * 根据屏幕尺寸、导航栏与底部操作区高度，为标记了 "-100:100" 比例的子 View 计算 dimensionRatio 的 ConstraintLayout
 */
public class BeautyVelnedorConstraintLayout extends ConstraintLayout {

    // 底部操作区高度
    private double operationHeight;
    /**
     * When true the navigation bar height is subtracted from the usable height instead of being
     * covered by the minimum bottom space.
     */
    private boolean reserveNavigationHeight;

    /**
     * Keyed by child index, so marked children must keep their positions for later reapplication.
     */
    private SparseBooleanArray ratioAppliedChildren = new SparseBooleanArray();
    private String lastConfigKey;

    private InterceptTouchListener interceptTouchListener;

    public BeautyVelnedorConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BeautyVelnedorConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * Builds the string from screen size minus cutout, bottom area, top bar and navigation space;
     * the same inputs always produce the same string, which is what makes it usable as a change
     * key.
     */
    private String computeRatioKey(@NonNull Activity activity, @Nullable Configuration configuration) {
        // 是否存在虚拟导航栏
        boolean hasOnScreenNavigation = hasOnScreenNavigation(activity);
        // 设备是否有返回按键
        boolean deviceHasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        // 设备是否有主页按键
        boolean deviceHasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        // 底部导航栏高度
        double osHeight = getNavigationBarHeight();
        // 导航栏高度不为0且没有返回键和主页键时，视为存在虚拟导航栏
        if (osHeight != 0 && !deviceHasBackKey && !deviceHasHomeKey) {
            // A nonzero navigation bar dimension with no hardware back or home key counts as
            // on-screen navigation even when the display-size check said otherwise.
            hasOnScreenNavigation = true;
        }
        // 状态栏高度
        double statusHeight = WindowInsetsUtils.getStatusBarHeight();
        // 获取屏幕尺寸
        int[] screenSize;
        if (null == configuration) {
            screenSize = DeviceConfig.getInstance().getScreenSize(activity);
        } else {
            // Configuration sizes are in dp, so they are converted to pixels to match the other
            // heights.
            screenSize = new int[]{
                    DensityUtils.dp2px(configuration.screenWidthDp),
                    DensityUtils.dp2px(configuration.screenHeightDp),
            };
        }
        // 有刘海时减去状态栏高度
        if (NotchUtil.hasCutout()) {
            if (NotchUtil.hasNotch()) {
                // 只有当前页面为 ActivityCallbacks 时才减去状态栏高度
                if (ActivityUtils.findActivity(this) instanceof ActivityCallbacks) {
                    // The compound assignment narrows the result back to int, e.g. 2340 minus 80.5
                    // stores 2259.
                    screenSize[1] -= statusHeight;
                }
            } else {
                screenSize[1] -= statusHeight;
            }
        }
        // 没有虚拟导航栏时不计入其高度
        if (!hasOnScreenNavigation) {
            // Without on-screen navigation its height drops out of both the minimum space check
            // and the remaining height.
            osHeight = 0;
        }

        // 不预留导航栏时，保证底部操作区除去导航栏后至少有 80dp
        double validBottomSpace = 0, minBottomSpace = DensityUtils.dp2px(80.0f);
        // Example at 3x density: operation 200 px, nav 144 px, minimum 240 px; 200-144=56 is below
        // 240, so 184 px extra is reserved.
        if (!reserveNavigationHeight && (operationHeight - osHeight) < minBottomSpace) {
            // Continuing that example with a 2340 px tall screen and a 150 px top bar, remaining
            // height is 2340-200-150-0-184=1806, giving "1080.0:1806.0" for a 1080 px width.
            validBottomSpace = minBottomSpace - (operationHeight - osHeight);
        }
        // 剩余高度：屏幕高度减去底部操作区、顶栏，预留导航栏时再减去导航栏高度
        double remainingHeight =
                screenSize[1]
                        - operationHeight
                        - getResources().getDimension(R.dimen.beauty_velnedor_topbar_height)
                        - ((hasOnScreenNavigation && reserveNavigationHeight) ? osHeight : 0)
                        - validBottomSpace;
        // 返回一个比例为 width:height 的字符串
        return ((double) screenSize[0]) + ":" + remainingHeight;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BeautyVelnedorConstraintLayout);
        // Falls back to the shared bottom action area dimension when the attribute is not set.
        operationHeight = array.getDimension(R.styleable.BeautyVelnedorConstraintLayout_operation_height,
                getResources().getDimension(R.dimen.beauty_velnedor_bottom_action_area_height));
        reserveNavigationHeight = array.getBoolean(R.styleable.BeautyVelnedorConstraintLayout_reserve_navigation_height, false);
        array.recycle();
    }

    private int getNavigationBarHeight() {
        Resources resources = this.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        int height = resources.getDimensionPixelSize(resourceId);

        return height;
    }

    /**
     * Compares only heights of the usable and real display size, so any height difference, not
     * just a navigation bar, returns true.
     */
    public boolean hasOnScreenNavigation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();

        // 应用可用的显示尺寸
        Point displayPoint = new Point();
        display.getSize(displayPoint);

        // 屏幕实际尺寸
        Point realDisplayPoint = new Point();
        display.getRealSize(realDisplayPoint);

        if (realDisplayPoint.y == displayPoint.y) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String ratioKey = computeRatioKey((Activity) getContext(), newConfig);
        // Objects.equals also covers a null previous key; an unchanged key skips the layout
        // update.
        if (!Objects.equals(ratioKey, lastConfigKey)) {
            lastConfigKey = ratioKey;
            applyDimensionRatio(false);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A null configuration makes the key use the screen size from DeviceConfig instead of
        // configuration dp values.
        lastConfigKey = computeRatioKey((Activity) getContext(), null);
        applyDimensionRatio(true);
    }

    private void applyDimensionRatio(boolean force) {
        for (int i = 0; i < getChildCount(); i++) {
            View childAt = getChildAt(i);
            // Only ConstraintLayout layout params carry dimensionRatio; other children are
            // skipped.
            if (childAt.getLayoutParams() instanceof LayoutParams) {
                LayoutParams params = (LayoutParams) childAt.getLayoutParams();
                // The first pass matches the "-100:100" marker and overwrites it, so later passes
                // must find these children through the recorded indices.
                if ((force && "-100:100".equals(params.dimensionRatio))) {
                    params.dimensionRatio = lastConfigKey;
                    childAt.setLayoutParams(params);
                    ratioAppliedChildren.put(i, true);
                } else if (!force && ratioAppliedChildren.get(i)) {
                    // 如果记录了，则重新应用，设置为当前配置比例
                    params.dimensionRatio = lastConfigKey;
                    // Setting the params again makes the child pick up the new ratio on the next
                    // layout.
                    childAt.setLayoutParams(params);
                    ratioAppliedChildren.put(i, true);
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (interceptTouchListener != null) {
            // The listener only observes; its call has no effect on the value returned below.
            interceptTouchListener.onInterceptTouch(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setInterceptTouchListener(InterceptTouchListener interceptTouchListener) {
        this.interceptTouchListener = interceptTouchListener;
    }

    public interface InterceptTouchListener {
        void onInterceptTouch(MotionEvent ev);
    }
}
