package listener;

/**
 * Told when the row at a position of a list is tapped.
 */
public interface OnPositionClickListener {
    void onPositionClick(int position);
}
