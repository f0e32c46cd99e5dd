package com.renvozo.library.uxkit.util.codingUtil;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The screen's sides and shape, read from the display's metrics.
 */
public final class ScreenInfo {

    /** A screen whose long side is at least this many times its short side is a long (18:9) one. */
    private static final float LONG_SCREEN_RATIO = 1.9f;
    /** A screen longer than 16:9 is a tall one. */
    private static final float TALL_SCREEN_RATIO = 16f / 9f + 0.01f;
    /** A screen shorter than this (for example 5:3 or 4:3) leaves little room under a 4:3 preview. */
    private static final float SPECIAL_SCREEN_RATIO = 1.7f;

    public static boolean isLongScreen;
    public static boolean isTallScreen;
    public static float density;

    private static ScreenInfo instance;

    public int shortSide;
    public int longSide;

    private ScreenInfo() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        longSide = Math.max(dm.widthPixels, dm.heightPixels);
        density = dm.density;
        float ratio = shortSide == 0 ? 0f : (float) longSide / shortSide;
        isLongScreen = ratio >= LONG_SCREEN_RATIO;
        isTallScreen = ratio > TALL_SCREEN_RATIO;
    }

    public static synchronized ScreenInfo getInstance() {
        if (instance == null) {
            instance = new ScreenInfo();
        }
        return instance;
    }

    /** Reads the screen again (and sets the static flags). */
    public static synchronized void init() {
        instance = new ScreenInfo();
    }

    public int getShortSide() {
        return shortSide;
    }

    public int getLongSide() {
        return longSide;
    }

    /** The long side less the navigation bar. */
    public int getUsableLongSide() {
        return longSide - getNavigationBarHeight();
    }

    public int getNavigationBarHeight() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** The height of the activity's window content area, or the long side before it is laid out. */
    public int getDisplayHeight(Activity activity) {
        int height = activity.getWindow().getDecorView().getHeight();
        return height > 0 ? height : activity.getResources().getDisplayMetrics().heightPixels;
    }

    public boolean isSpecialDevice() {
        return shortSide > 0 && (float) longSide / shortSide < SPECIAL_SCREEN_RATIO;
    }
}
