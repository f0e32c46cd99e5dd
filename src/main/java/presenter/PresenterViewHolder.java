/*
 * Exposes a view holder's PresenterLifecycle, an int-keyed SparseArray cache of views, its parent
 * ViewGroup and an ImageView.
 */
package presenter;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public interface PresenterViewHolder {
    PresenterLifecycle getLifecycle();
    SparseArray<View> getViewCache();
    ViewGroup getParentView();
    ImageView getImageView();
}
