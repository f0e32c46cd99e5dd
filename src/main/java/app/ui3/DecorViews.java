/*
 * Helpers to reach an activity's window decor view and to fetch the SlideBackLayout placed as its
 * first child. findTopChild returns null for a null, finishing or destroyed activity, for an empty
 * decor view, and when the first child has any other type.
 */
package app.ui3;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import slideback.SlideBackLayout;

public class DecorViews {

    public static ViewGroup getDecorView2(Activity myActivity) {

        return (ViewGroup) myActivity.getWindow().getDecorView();
    }

    @Nullable
    public static SlideBackLayout findTopChild(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }

        ViewGroup decorView = DecorViews.getDecorView2(activity);
        if (null != decorView && decorView.getChildCount() > 0) {
            // Only index 0 is checked, so a SlideBackLayout at a later position is not found.
            if (decorView.getChildAt(0) instanceof SlideBackLayout) {
                View temp = decorView.getChildAt(0);
                return (SlideBackLayout) temp;
            }
        }
        return null;
    }
}
