/*
 * Dims the screen behind a popup by changing the window flags on the popup's own root view and
 * handing them back to the WindowManager. It acts only on a popup that is already showing, since
 * only then does its root view have window layout params.
 */
package account.config;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Dims what lies behind a showing popup: an amount of 0 leaves it as it is, 1 makes it black.
 */
public class WindowAlphaUtils {

    public static void setBackgroundAlpha(PopupWindow popupWindow, float dimAmount) {
        if (popupWindow == null || !popupWindow.isShowing() || popupWindow.getContentView() == null) {
            return;
        }
        View root = popupWindow.getContentView().getRootView();
        // Only a view added directly to the WindowManager carries WindowManager.LayoutParams; any
        // other root leaves nothing to update.
        if (!(root.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            return;
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        // A positive amount sets the dim flag, e.g. 0.5 half-darkens what lies behind. Zero or a
        // negative amount clears it.
        if (dimAmount > 0) {
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        }
        params.dimAmount = dimAmount;
        WindowManager manager = (WindowManager) root.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (manager != null) {
            // The changed params take effect only once they are handed back through
            // updateViewLayout.
            manager.updateViewLayout(root, params);
        }
    }

    public static void setWindowAlpha(PopupWindow popupWindow, float dimAmount) {
        setBackgroundAlpha(popupWindow, dimAmount);
    }
}
