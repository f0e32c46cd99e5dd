package listener;

import android.view.View;

/**
 * Told when an item of a list is clicked: its view and data.
 */
public interface ItemClickListener2<T> {
    void onItemClick(View view, T item);
}
