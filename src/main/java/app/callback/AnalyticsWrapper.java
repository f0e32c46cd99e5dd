package app.callback;

/**
 * The common type of the camera's listeners (session, events, rects, gestures, ...), so that one
 * node can be handed to the camera under any of them.
 */
public interface AnalyticsWrapper extends CallbackListener {
}
