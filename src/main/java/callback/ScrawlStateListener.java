package callback;

/**
 * The scrawl view's touch and stroke events, for the screen hosting it.
 */
public interface ScrawlStateListener {
    void onTouchDown();

    void onTouchUp();

    void onTouchCancel();

    void onStrokeStart();

    void onShowRedraw();
}
