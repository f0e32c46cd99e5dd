package prompt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.renvozo.mtcpweb.constants.ContentType;

/**
 * The deep-link count-down toast: tells the user another app is about to open, then runs the
 * action when the seconds have passed. ToastShowCountDown shows the seconds left in the text,
 * ToastHideCountDown doesn't.
 */
public final class ProfileBackgroundManager {
    private final Context context;
    private ContentType contentType;
    private int count;
    private boolean cancelable;
    private Runnable action;

    public ProfileBackgroundManager(Context context) {
        this.context = context;
    }

    public void setup(ContentType contentType, int count, boolean cancelable, Runnable action) {
        this.contentType = contentType;
        this.count = count;
        this.cancelable = cancelable;
        this.action = action;
    }

    public void show() {
        String text = ContentType.ToastShowCountDown.equals(contentType) && count > 0
                ? "Opening the other app in " + count + " s"
                : "Opening the other app";
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        if (action != null) {
            new Handler(Looper.getMainLooper()).postDelayed(action, Math.max(0, count) * 1000L);
        }
    }
}
