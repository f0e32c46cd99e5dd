package app.window;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status and navigation bar helpers: their heights, room for the status bar above a view that is
 * laid out under it, and the window's bar flags and colours.
 */
public final class WindowInsetsUtils {

    /** The status bar's height in pixels. */
    public static int statusBarHeight = getStatusBarHeight();

    private WindowInsetsUtils() {
    }

    private static int systemDimension(String name) {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight() {
        return systemDimension("status_bar_height");
    }

    public static int getTopInset() {
        return getStatusBarHeight();
    }

    public static int getNavigationBarHeight(Context context) {
        return systemDimension("navigation_bar_height");
    }

    /** Adds the status bar's height to the view's top padding, and to its height when fixed. */
    public static void addStatusBarPadding(View view) {
        if (view == null) {
            return;
        }
        int inset = getStatusBarHeight();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && params.height > 0) {
            params.height += inset;
            view.setLayoutParams(params);
        }
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + inset, view.getPaddingRight(),
                view.getPaddingBottom());
    }

    public static void addStatusBarHeightToView(View view) {
        addStatusBarPadding(view);
    }

    public static void setToolbarSpace(ViewGroup toolbar) {
        addStatusBarPadding(toolbar);
    }

    public static void fitStatusBar(ViewGroup view) {
        addStatusBarPadding(view);
    }

    public static void adjustForStatusBar(View view) {
        addStatusBarPadding(view);
    }

    /** Adds the status bar's height to the view's top margin. */
    public static void addStatusBarMargin(View view) {
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.topMargin += getStatusBarHeight();
            view.setLayoutParams(params);
        }
    }

    public static void setTopMarginToStatusBar(View view) {
        addStatusBarMargin(view);
    }

    public static void setStatusBarColor(Window window, int color) {
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /** Dark status bar icons, for a light background. */
    public static void setLightStatusBar(Window window) {
        if (window != null) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static void setFullScreenFlag(Window window) {
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void clearFullScreenFlag(Window window) {
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Lays the activity's content out under a transparent status bar. */
    public static void setTransparentLayout(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setStatusBarColor(window, Color.TRANSPARENT);
    }
}
