package toast;

import android.content.Context;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * A text toast whose show() survives a window that is already gone (BadTokenException).
 */
public class ToastCompat extends Toast {

    public ToastCompat(Context context) {
        super(context);
    }

    public static ToastCompat makeText(Context context, CharSequence text, int duration) {
        ToastCompat toast = new ToastCompat(context.getApplicationContext());
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }

    public static ToastCompat makeText(Context context, int resId, int duration) {
        return makeText(context, context.getText(resId), duration);
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (WindowManager.BadTokenException e) {
            // the window the toast belonged to has gone; nothing to show it on
        }
    }
}
