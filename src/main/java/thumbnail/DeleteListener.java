package thumbnail;

/**
 * Told when a selected thumbnail is removed from the selection.
 */
public interface DeleteListener {
    void onDelete();
}
