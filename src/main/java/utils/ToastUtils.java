/*
 * Shows toasts through one shared Toast that is reused, so new text replaces the text on screen.
 * On the main thread, once the toast exists, it is updated directly; otherwise the text is posted
 * to a main-looper handler that creates or updates the toast.
 */
package utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvozo.library.application.BaseApplication;

/**
 * Toast工具类
 */
public class ToastUtils {
    private static Toast toast;
    /** Shows each posted text on the main thread, in the one toast that later calls reuse. */
    private static final Handler handler = new Handler(Looper.getMainLooper(), message -> {
        if (toast == null) {
            toast = Toast.makeText(BaseApplication.getApplication(), (CharSequence) message.obj, Toast.LENGTH_SHORT);
        } else {
            toast.setText((CharSequence) message.obj);
        }
        toast.show();
        return true;
    });

    public static void showToast(CharSequence text, int duration) {
        // Does nothing for empty text.
        if (!TextUtils.isEmpty(text)) {
            if (Looper.myLooper() == Looper.getMainLooper()
                    && toast != null) {
                toast.setText(text);
                // Only this direct path applies duration. The handler path keeps the toast's
                // current duration, which is short for a newly created toast.
                toast.setDuration(duration);
                toast.show();
                return;
            }
            sendToastMessage(text, true);
        }
    }

    public static void showShort(CharSequence text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public static void sendToastMessage(CharSequence msg, boolean force) {
        if (!TextUtils.isEmpty(msg)) {
            // Message.obtain takes a message from the pool instead of allocating a new one.
            Message message = Message.obtain();
            message.obj = msg;
            message.what = force ? 0 : 1;
            handler.sendMessage(message);
        }
    }
}
