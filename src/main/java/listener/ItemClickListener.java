package listener;

import android.view.View;

/**
 * Told when an item of a list is clicked: its view, data and position.
 */
public interface ItemClickListener<T> {
    void onItemClick(View view, T item, int position);
}
