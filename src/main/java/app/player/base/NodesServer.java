/*
 * Registry that sorts added nodes into typed lists by the interfaces each one implements, so one
 * object can sit in several lists at once. Nodes come from the builder at construction or later
 * through addNode, which first hands the node this server and then files it. The two camera
 * listener lists in NodeTypeLists are kept free of duplicates, while the other lists accept the
 * same node repeatedly.
 */
package app.player.base;

import app.callback.CallbackListener;
import app.callback.Effect;
import app.camera.listener.CameraLayoutListener;
import app.camera.listener.CameraSessionLifecycle;

import java.util.ArrayList;
import java.util.List;

public class NodesServer {

    private final ArrayList<Feature> frameNodes = new ArrayList<>();

    private final ArrayList<ProcessingNode> processingNodes = new ArrayList<>();

    private final ArrayList<OutputNode> outputNodes = new ArrayList<>();

    private final ArrayList<CallbackListener> listenerNodes = new ArrayList<>();

    private final ArrayList<Effect> sourceNodes = new ArrayList<>();

    private NodeTypeLists connections = new NodeTypeLists();

    /**
     * Builder nodes are added in list order, so every typed list keeps that order.
     */
    private NodesServer(final NodesServerBuilder builder) {
        for (int i = 0, N = builder.nodes.size(); i < N; i++) {
            addNode(builder.nodes.get(i));
        }
    }

    private void addTypedNode(NodeServerAware nodeServerAware) {
        // The contains checks keep each listener at most once here, unlike the lists filled by
        // addNode.
        if (nodeServerAware instanceof CameraSessionLifecycle && !connections.firstNodes.contains(nodeServerAware)) {
            connections.firstNodes.add((CameraSessionLifecycle) nodeServerAware);
        }
        if (nodeServerAware instanceof CameraLayoutListener && !connections.secondNodes.contains(nodeServerAware)) {
            connections.secondNodes.add((CameraLayoutListener) nodeServerAware);
        }
    }

    public void addNode(final NodeServerAware nodeServerAware) {
        if (nodeServerAware == null) {
            com.renvozo.library.camera.util.CameraLog.error("NodesServer", "add node is NULL!!");
            return;
        }
        // setNodesServer runs before filing, so a node already knows its server when it appears in
        // any list.
        nodeServerAware.setNodesServer(this);
        addTypedNode(nodeServerAware);
        // These checks are independent, not exclusive: a node that is both a ProcessingNode and an
        // OutputNode lands in both lists.
        if (nodeServerAware instanceof ProcessingNode) {
            final ProcessingNode node = (ProcessingNode) nodeServerAware;
            processingNodes.add(node);
        }
        if (nodeServerAware instanceof OutputNode) {
            final OutputNode node = (OutputNode) nodeServerAware;
            outputNodes.add(node);
        }
        if (nodeServerAware instanceof Feature) {
            frameNodes.add((Feature) nodeServerAware);
        }
        if (nodeServerAware instanceof Effect) {
            sourceNodes.add((Effect) nodeServerAware);
        }
        if (nodeServerAware instanceof CallbackListener) {
            listenerNodes.add((CallbackListener) nodeServerAware);
        }
    }

    /**
     * Each getter returns the backing field itself, so edits by callers change what the server
     * holds.
     */
    public NodeTypeLists getConnections() {
        return connections;
    }

    public ArrayList<Effect> getSourceNodes() {
        return sourceNodes;
    }

    public ArrayList<ProcessingNode> getProcessingNodes() {
        return processingNodes;
    }

    public ArrayList<CallbackListener> getListenerNodes() {
        return listenerNodes;
    }

    public ArrayList<Feature> getFrameNodes() {
        return frameNodes;
    }

    public ArrayList<OutputNode> getOutputNodes() {
        return outputNodes;
    }

    /**
     * Each build call constructs a new server from the same node objects, and each node's server
     * is then overwritten with the newest one.
     */
    public static class NodesServerBuilder {

        private final ArrayList<NodeServerAware> nodes = new ArrayList<>();

        public NodesServer build() {
            return new NodesServer(this);
        }

    }

    /**
     * Public mutable lists filled by addTypedNode: firstNodes takes CameraSessionLifecycle nodes
     * and secondNodes takes CameraLayoutListener nodes.
     */
    public static class NodeTypeLists {
        public List<CameraSessionLifecycle> firstNodes = new ArrayList<>();
        public List<CameraLayoutListener> secondNodes = new ArrayList<>();
    }
}
