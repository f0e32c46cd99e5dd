package app.callback;

/**
 * A listener node of the camera's pipeline: NodesServer lists the nodes that are CallbackListeners
 * as its listener nodes.
 */
public interface CallbackListener {
}
