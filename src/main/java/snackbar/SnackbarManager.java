/*
 * Tracks a single current Snackbar through a static weak reference and runs every show and dismiss
 * on the main thread. If a new Snackbar is shown while the current one is fully visible, the two
 * are swapped without animation through the replacement calls. Otherwise the old one is dismissed
 * and the new one shown normally. Because the reference is weak, a Snackbar no longer held
 * elsewhere can be collected, after which getCurrent returns null.
 */
package snackbar;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.renvozo.library.uxkit.snackbar.Snackbar;
import com.renvozo.pug.core.PugLog;

import java.lang.ref.WeakReference;

public class SnackbarManager {

    private static final String TAG = "a";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 当前显示的Snackbar实例
     */
    private static WeakReference<Snackbar> currentSnackbar;

    /**
     * 消除当前显示的Snackbar
     */
    public static void dismissCurrent() {
        final Snackbar snackbar = getCurrent();
        if (snackbar != null) {
            // Dismissal is always posted, even when called from the main thread, so it runs on a
            // later loop turn.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    snackbar.dismiss();
                }
            });
        }
    }

    /**
     * 获取当前显示的Snackbar
     *
     * @return 当前显示的Snackbar
     */
    public static Snackbar getCurrent() {
        if (currentSnackbar != null) {
            return currentSnackbar.get();
        }
        return null;
    }

    /**
     * 展示Snackbar
     *
     * @param snackbar Snackbar实例
     */
    public static void show(@NonNull Snackbar snackbar) {
        try {
            // A context that is not an Activity throws here; the exception is logged and nothing
            // is shown.
            Activity activity = (Activity) snackbar.getContext();
            showOnActivity(snackbar, activity);
        } catch (ClassCastException ex) {
            PugLog.recordThrowable(TAG, ex);
        }
    }

    /**
     * 在指定Activity上展示Snackbar
     *
     * @param snackbar Snackbar实例
     * @param activity 指定的Activity
     */
    public static void showOnActivity(@NonNull final Snackbar snackbar, @NonNull final Activity activity) {

        final Runnable show = new Runnable() {
            @Override
            public void run() {
                final Snackbar current = getCurrent();
                if (current != null) {
                    // currently showing and not dismissing: replace it directly
                    if (current.isShowing() && !current.isDismissing()) {
                        current.setDismissAnimation(false);
                        current.dismissForReplacement();
                        // The reference is switched before showing, so getCurrent already reports
                        // the new Snackbar.
                        currentSnackbar = new WeakReference<>(snackbar);
                        snackbar.setShowAnimation(false);
                        snackbar.showForReplacement(activity);
                        return;
                    }
                    // force dismiss current
                    current.dismiss();
                }
                currentSnackbar = new WeakReference<>(snackbar);
                snackbar.show(activity);
            }
        };

        if (Thread.currentThread() == activity.getMainLooper().getThread()) {
            // 已经在主线程上，直接调用
            show.run();
        } else {
            mainHandler.post(show);
        }
    }
}
