/*
 * View helpers: one forces software layer rendering, skipped in layout-editor preview; the other
 * sets motion-event splitting on a view group and all its nested groups.
 */
package app.viewutil;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    @SuppressLint("NewApi")
    public static void disableHardwareLayer(View view) {
        if (!view.isInEditMode()) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @SuppressLint("NewApi")
    public static void setTouchSplittingRecursive(ViewGroup viewGroup, boolean split) {
        if (viewGroup == null) {
            return;
        }
        viewGroup.setMotionEventSplittingEnabled(split);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            // Only ViewGroup children are recursed into; plain views have no splitting setting.
            if (view instanceof ViewGroup) {
                setTouchSplittingRecursive((ViewGroup) view, split);
            }
        }
    }
}
