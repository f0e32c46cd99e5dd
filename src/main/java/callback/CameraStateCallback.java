package callback;

import app.player.base.NodeServerAware;
import app.player.base.NodesServer;

/**
 * The camera statistics' hold on the camera chain: NodesServer hands itself to each node through
 * setNodesServer, which passes it on as onNodesServerAvailable.
 */
public interface CameraStateCallback extends NodeServerAware {

    void onNodesServerAvailable(NodesServer nodesServer);

    @Override
    default void setNodesServer(NodesServer nodesServer) {
        onNodesServerAvailable(nodesServer);
    }
}
