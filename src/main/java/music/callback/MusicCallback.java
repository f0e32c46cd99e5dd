/*
 * Listener interface that reports playback, item, loading and selection state changes as boolean
 * flags.
 */
package music.callback;

public interface MusicCallback {
    void onPlayStateChanged(boolean playing);
    void onItemChanged(boolean isVip, boolean enableEditor);
    void onLoadChanged(boolean loading, boolean loadFinish);
    void onSelectionChanged(boolean selectMusic, boolean enableEditor);
}
