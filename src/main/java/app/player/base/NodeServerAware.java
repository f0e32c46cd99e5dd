/*
 * Contract through which NodesServer.addNode hands each added node its owning server.
 */
package app.player.base;

public interface NodeServerAware {
    void setNodesServer(final NodesServer nodesServer);
}
