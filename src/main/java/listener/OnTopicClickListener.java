package listener;

/**
 * Told when a topic or tag of a search list is tapped.
 */
public interface OnTopicClickListener<T> {
    void onTopicClick(T item);
}
