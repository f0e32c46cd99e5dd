package scrawl;

/**
 * A scrawl view's stroke events, for the screen hosting it (ScrawlGLView calls them).
 */
public interface ScrawlListener {
    /** A stroke starts painting. */
    void onScrawlStarted();

    /** The finger is lifted. */
    void onScrawlUp();

    /** A new touch discards the earlier strokes. */
    void onScrawlCleared();

    /** The stroke is done and redrawn. */
    void onScrawlFinished();

    /** A quick zoom starts in place of a stroke. */
    default void onZoomStarted() {
    }

    /** The pen switched between painting and erasing (HighlightPenController calls it). */
    default void onModeChanged() {
    }
}
