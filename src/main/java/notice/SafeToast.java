/*
 * make stores the application context rather than the caller's, so the object holds no activity.
 * Settings are only stored until show, which builds the Toast on the main thread, either at once
 * or through a handler post.
 */
package notice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A toast that may be made and shown from any thread: it is built and shown on the main thread.
 */
public class SafeToast {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private final CharSequence text;
    private final int duration;
    /**
     * -1 means setGravity was never called, so the toast keeps the system's default position.
     */
    private int gravity = -1;
    private int xOffset;
    private int yOffset;

    private SafeToast(Context context, CharSequence text, int duration) {
        this.context = context;
        this.text = text;
        this.duration = duration;
    }

    public static SafeToast make(Context context, CharSequence text, int duration) {
        return new SafeToast(context.getApplicationContext(), text, duration);
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        this.gravity = gravity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    public void show() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNow();
        } else {
            // The toast is built when the post runs, so setGravity calls made after show but
            // before then still take effect.
            MAIN.post(this::showNow);
        }
    }

    private void showNow() {
        Toast toast = Toast.makeText(context, text, duration);
        if (gravity != -1) {
            toast.setGravity(gravity, xOffset, yOffset);
        }
        toast.show();
    }
}
