/*
 * Shows toasts from any thread. The public entry points normalize the duration and route through
 * showToastOnUi, which calls showToastInternal directly on the main thread or posts it there.
 * showToastInternal always builds the toast from the application context. A weakly held context,
 * set through setContext or showToastWithContext, is used only to resolve string resources, so the
 * resource-based methods do nothing until one is set or after it is collected.
 */
package toast;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.UiThread;

import com.renvozo.library.application.BaseApplication;

import toast.ToastCompat;

import java.lang.ref.WeakReference;

public class ToastUtil {
    public static int duration = 0;

    /**
     * Weak so a stored activity can still be collected.
     */
    private static WeakReference<Context> contextRef;

    @UiThread
    private static void showToastInternal(boolean centerGravity, String message, int duration) {
        if (centerGravity) {
            ToastCompat t = ToastCompat.makeText(BaseApplication.getApplication(), message, duration);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        } else {
            ToastCompat.makeText(BaseApplication.getApplication(), message, duration).show();
        }
    }

    public static void setContext(final Context context) {
        // Replaced only when none is stored or the stored one was collected, so the first live
        // context wins.
        if (contextRef == null || contextRef.get() == null) {
            contextRef = new WeakReference<>(context);
        }
    }

    private static void showToastOnUi(final boolean centerGravity, final String message, final int duration) {
        // Toasts must be created on a thread with a looper; any other caller has the work posted
        // to the main looper.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            showToastInternal(centerGravity, message, duration);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToastInternal(centerGravity, message, duration);
                }
            });
        }
    }

    public static void showResToast(final int resId) {
        // Silently does nothing when no context has been set yet.
        if (contextRef == null) {
            return;
        }
        final Context context = contextRef.get();
        if (context != null) {
            showShortToast(context.getString(resId));
        }
    }

    public static void showToastLong(final int resId) {
        if (contextRef == null) {
            return;
        }
        final Context context = contextRef.get();
        if (context != null) {
            showLongToast(context.getString(resId));
        }
    }

    public static void showShortToast(final String msg) {
        showToastWithDuration(msg, Toast.LENGTH_SHORT);
    }

    public static void showToastWithDuration(final String msg, int duration) {
        // Values outside LENGTH_SHORT to LENGTH_LONG (0 to 1) fall back to short; for example, 5
        // or -1 both show a short toast.
        showToastOnUi(false, msg, duration < Toast.LENGTH_SHORT || duration > Toast.LENGTH_LONG ? Toast.LENGTH_SHORT : duration);
    }

    /**
     * Skips activities that are finishing or destroyed, while other non-null contexts pass
     * straight through. The toast is shown centered.
     */
    public static void showToastWithContext(Context activity, String content) {
        if (activity == null) {
            return;
        }
        if (activity instanceof Activity) {
            Activity act = (Activity) activity;
            if (act.isFinishing()) {
                return;
            }
            if (act.isDestroyed()) {
                return;
            }
        }
        // Also stores the application context for later resource-based toasts when none is held.
        setContext(activity.getApplicationContext());
        showToastOnUi(true, content, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(final String msg) {
        showToastWithDuration(msg, Toast.LENGTH_LONG);
    }
}
