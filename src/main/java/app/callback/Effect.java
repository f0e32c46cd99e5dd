package app.callback;

/**
 * A source node of the camera's render pipeline: NodesServer lists the nodes that are Effects as
 * its sources.
 */
public interface Effect {
}
