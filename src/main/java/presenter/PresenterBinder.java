/*
 * Binds the image at a path into an ImageView of a view holder, with a listener and a target
 * string.
 */
package presenter;

import android.widget.ImageView;

public interface PresenterBinder {
    void bindView(PresenterViewHolder viewHolder, PresenterListener<PresenterViewHolder> listener, ImageView imageView,
                  String path, String target);
}
