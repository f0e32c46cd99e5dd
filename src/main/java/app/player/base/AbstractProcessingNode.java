/*
 * Base for processing nodes that wait out a countdown of process calls, then compute a value from
 * a frame, store it in the frame's shared map, and pass the frame to child nodes through a
 * DetectionRunner created on first use. resetCount arms the countdown from initialCount, and each
 * process call decrements it. When a camera is bound and a server is set, each child is added to
 * that NodesServer.
 */
package app.player.base;

import app.camera.listener.CameraBindListener;
import app.detection.DetectionRunner;
import lifecycle.TimeLineValue;
import com.renvozo.library.camera.MTCamera;
import renderframe.RenderFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractProcessingNode implements ProcessingNode, CameraBindListener {

    private int initialCount;
    private int pendingCount;
    private DetectionRunner pipeline;
    private List<ProcessingNode> children = new ArrayList<>();
    private NodesServer nodesServer;

    @Override
    public final synchronized void process(final RenderFrame renderEffect, final TimeLineValue object) {
        // The method is synchronized, so the countdown and runner creation happen one call at a
        // time. Work runs only on the call that brings pendingCount to zero or below: after
        // resetCount with initialCount 2, the first call leaves 1 and returns, the second leaves 0
        // and proceeds, and later calls go negative and proceed each time.
        --pendingCount;
        if (pendingCount > 0) {
            return;
        }
        // object.data must be a DetectionRunner.ValueHolder; any other type throws ClassCastException.
        Map<String, Object> frameNodes = ((DetectionRunner.ValueHolder) object.data).values;
        Object result = computeResult(renderEffect, frameNodes);
        if (result != null) {
            // Storing under getResultKey() lets later nodes read this node's output from the same
            // map; a null result leaves the map untouched.
            frameNodes.put(getResultKey(), result);
        }
        // The runner is built once, on the first processed call that finds children; until then
        // stopPipeline and startPipeline do nothing.
        if (pipeline == null && children.size() > 0) {
            pipeline = new DetectionRunner();
            pipeline.setOverrideNodes(children);
        }
        if (pipeline != null) {
            pipeline.runNodes(renderEffect, object);
        }
    }

    public abstract Object computeResult(final RenderFrame renderEffect, Map<String, Object> frameNodes);

    public boolean isReady() {
        return initialCount <= 0;
    }

    @Override
    public void setNodesServer(final NodesServer nodesServer) {
        this.nodesServer = nodesServer;
    }

    public final void resetCount() {
        pendingCount = initialCount;
    }

    public final void stopPipeline() {
        if (pipeline != null) {
            pipeline.pause();
        }
    }

    public final void startPipeline() {
        if (pipeline != null) {
            pipeline.resume();
        }
    }

    @Override
    public void onCameraBound(final MTCamera mtCamera) {
        if (children.size() > 0 && nodesServer != null) {
            for (int i = 0, N = children.size(); i < N; i++) {
                nodesServer.addNode(children.get(i));
                children.get(i).setNodesServer(nodesServer);
            }
        }
    }
}
