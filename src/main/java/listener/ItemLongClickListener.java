package listener;

import android.view.View;

/**
 * Told when an item of a list is long pressed: its view and data.
 */
public interface ItemLongClickListener<T> {
    void onItemLongClick(View view, T item);
}
