package util;

import android.view.Window;
import android.view.WindowManager;

/** Window helpers of the ad pages. */
public final class UIUtils {
    private UIUtils() {
    }

    /** Lays the page under a translucent status bar. */
    public static void setTranslucentStatus(Window window) {
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
