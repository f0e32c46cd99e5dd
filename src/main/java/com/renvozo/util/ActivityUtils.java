package com.renvozo.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * Activity helpers: finding the activity behind a view or context, telling whether it is still
 * alive, running work only while it is, the main thread, and dp and screen sizes.
 */
public final class ActivityUtils {

    private static final long CLICK_INTERVAL_MS = 500;
    private static Handler mainHandler;
    private static long lastClickTime;

    private ActivityUtils() {
    }

    // ---- finding the activity

    /** The activity that the context wraps, or null. */
    public static Activity findActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static Activity findActivity(View view) {
        return view == null ? null : findActivity(view.getContext());
    }

    public static Activity getActivity(View view) {
        return findActivity(view);
    }

    public static Activity getActivity(Context context) {
        return findActivity(context);
    }

    /** The fragment's activity while it is alive, else null. */
    public static Activity getActivity(Fragment fragment) {
        Activity activity = fragment == null ? null : fragment.getActivity();
        return isActivityValid(activity) ? activity : null;
    }

    public static Activity findContextActivity(View view) {
        return findActivity(view);
    }

    public static AppCompatActivity findActivityForView(View view) {
        return getAppCompatActivity(view);
    }

    /** The view's AppCompatActivity while it is alive, else null. */
    public static AppCompatActivity getAppCompatActivity(View view) {
        Activity activity = findActivity(view);
        return activity instanceof AppCompatActivity && isActivityValid(activity)
                ? (AppCompatActivity) activity : null;
    }

    /** The context's activity while it is alive, else null. */
    public static Activity getValidActivity(Context context) {
        Activity activity = findActivity(context);
        return isActivityValid(activity) ? activity : null;
    }

    public static Activity getAliveActivity(Context context) {
        return getValidActivity(context);
    }

    // ---- alive or not

    /** True while the activity is neither finishing nor destroyed. */
    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isValid(Activity activity) {
        return isActivityValid(activity);
    }

    public static boolean checkActivity(Activity activity) {
        return isActivityValid(activity);
    }

    public static boolean checkActivityState(Activity activity) {
        return isActivityValid(activity);
    }

    /** True when the context is an activity that is alive, or a context of no activity. */
    public static boolean isActivityAlive(Context context) {
        if (context == null) {
            return false;
        }
        Activity activity = findActivity(context);
        return activity == null || isActivityValid(activity);
    }

    public static boolean isActivityInvalid(Context context) {
        return !isActivityAlive(context);
    }

    public static boolean isActivityInvalid(View view) {
        return view == null || isActivityInvalid(view.getContext());
    }

    public static boolean isActivityDestroyed(View view) {
        return isActivityInvalid(view);
    }

    public static boolean isContextDestroyed(Context context) {
        return isActivityInvalid(context);
    }

    public static boolean isContextDestroyed(View view) {
        return isActivityInvalid(view);
    }

    public static boolean isActivityUnavailable(Context context) {
        return isActivityInvalid(context);
    }

    public static boolean isUnavailable(Context context) {
        return isActivityInvalid(context);
    }

    public static boolean isInvalid(Context context) {
        return isActivityInvalid(context);
    }

    public static boolean isActivityFinishing(Activity activity) {
        return !isActivityValid(activity);
    }

    public static boolean isFinishingOrDestroyed(Activity activity) {
        return !isActivityValid(activity);
    }

    /** True when the task's top activity is the class named. */
    public static boolean isTopActivity(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null || className == null) {
            return false;
        }
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                && className.equals(tasks.get(0).topActivity.getClassName());
    }

    /** True for a second click within 500 ms of the one before, which is dropped. */
    public static boolean shouldInterceptClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < CLICK_INTERVAL_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    // ---- running work

    private static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static void post(Runnable runnable) {
        mainHandler().post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler().postDelayed(runnable, delayMillis);
    }

    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /** Puts the work at the front of the main thread's queue. */
    public static void runOnMainUIAtFront(Runnable runnable) {
        mainHandler().postAtFrontOfQueue(runnable);
    }

    /** Runs the work on the main thread while the activity is alive. */
    public static void runOnUiThread(final Activity activity, final Runnable runnable) {
        if (isActivityValid(activity)) {
            activity.runOnUiThread(() -> {
                if (isActivityValid(activity)) {
                    runnable.run();
                }
            });
        }
    }

    public static void runIfAlive(Activity activity, Runnable runnable) {
        if (isActivityValid(activity)) {
            runnable.run();
        }
    }

    public static void runIfAllowed(Activity activity, Runnable runnable) {
        runIfAlive(activity, runnable);
    }

    public static void runOnActivity(Activity activity, Runnable runnable) {
        runOnUiThread(activity, runnable);
    }

    // ---- sizes and values

    public static int dip2px(Context context, float dp) {
        Resources resources = context == null ? Resources.getSystem() : context.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    public static int dipToPx(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return dip2px(context, dp);
    }

    /** dp given as text ("250"); 0 when it is no number. */
    public static int parseDipToPx(Context context, String dp) {
        try {
            return dip2px(context, Float.parseFloat(dp.trim()));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static int parseDpToPx(Context context, String dp) {
        return parseDipToPx(context, dp);
    }

    /** A colour given as "#RRGGBB" or "#AARRGGBB"; transparent when it can't be read. */
    public static int parseColor(String color) {
        try {
            return Color.parseColor(color.trim());
        } catch (RuntimeException e) {
            return Color.TRANSPARENT;
        }
    }

    public static String getString(Context context, int resId) {
        return context == null ? "" : context.getString(resId);
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /** The screen as "width*height" in pixels. */
    public static String getResolution(Context context) {
        DisplayMetrics metrics = (context == null ? Resources.getSystem() : context.getResources()).getDisplayMetrics();
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    public static String getScreenResolution(Context context) {
        return getResolution(context);
    }

    public static String getScreenSize(Context context) {
        return getResolution(context);
    }
}
