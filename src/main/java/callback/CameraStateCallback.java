package callback;

import app.player.base.NodeServerAware;
import app.player.base.NodesServer;

/**
 * A camera node that keeps the camera's node server (the session's chain of nodes) to find its
 * fellow nodes later. The server hands itself on through setNodesServer when the node is added.
 */
public interface CameraStateCallback extends NodeServerAware {

    void onNodesServerAvailable(NodesServer nodesServer);

    @Override
    default void setNodesServer(NodesServer nodesServer) {
        onNodesServerAvailable(nodesServer);
    }
}
