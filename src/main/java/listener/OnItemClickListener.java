package listener;

/**
 * Told when an item of a search list is tapped, with its position in the list.
 */
public interface OnItemClickListener<T> {
    void onItemClick(T item, int position);
}
