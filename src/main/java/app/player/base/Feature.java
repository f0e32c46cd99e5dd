package app.player.base;

/**
 * A frame node of the camera's pipeline: NodesServer lists the nodes that are Features as its
 * frame nodes, and the detectors hand their results to those of them that listen.
 */
public interface Feature {
}
