package app.player.base;

/**
 * A frame node of the camera's pipeline: NodesServer lists the nodes that are Features as its
 * frame nodes, and the detectors hand their results to those of them that listen. When added, the
 * node is handed the server (its render server) that it belongs to.
 */
public interface Feature extends NodeServerAware {

    default void setRenderServer(NodesServer server) {
    }

    @Override
    default void setNodesServer(NodesServer nodesServer) {
        setRenderServer(nodesServer);
    }
}
