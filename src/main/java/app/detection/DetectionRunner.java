/*
 * Runs a set of processing nodes on one render frame, passing every node the same pooled
 * TimeLineValue, whose data is a ValueHolder with a concurrent map. detect first checks the paused
 * flag. It then calls runRequiredDetections, which resets counters on AbstractProcessingNode
 * entries and calls runNodes. runNodes picks the node list, either the override list or the ready
 * nodes from the NodesServer, and counts the active ones. It then either runs them in order on the
 * calling thread, or submits each to TaskExecutor and waits on a CyclicBarrier with one party per
 * active node plus one for itself. Results from detect are meant to come back through
 * recycleResult so the static pool can hand them out again.
 */
package app.detection;

import com.renvozo.library.camera.util.CameraLog;
import com.renvozo.library.camera.util.ObjectPool;
import com.renvozo.library.renderarch.arch.data.TimeConsumingCollector;

import trace.Tracer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;

import lifecycle.TimeLineValue;
import app.player.base.AbstractProcessingNode;
import app.player.base.NodesServer;
import app.player.base.ProcessingNode;
import renderframe.RenderFrame;
import task.NamedTask;
import upload3.TaskExecutor;

public class DetectionRunner implements Detector {
    /**
     * Static, so every instance draws from and returns to the same pool; obtainResult fills in
     * when it is empty.
     */
    private static ObjectPool<TimeLineValue> resultPool = new ObjectPool<>(4);
    private NodesServer nodeProvider;
    /**
     * Volatile so a pause or resume from another thread is seen by the next detect call.
     */
    private volatile boolean stopped = false;
    /**
     * Rebuilt by prepareBarrier only when the active node count changes; barrierCount holds the
     * node count, which is one less than the barrier's parties.
     */
    private CyclicBarrier barrier;
    private int barrierCount;
    /**
     * Scratch list refilled by prepareBarrier on each runNodes call and read by the parallel
     * branch.
     */
    private ArrayList<ProcessingNode> activeNodes = new ArrayList<>();
    /**
     * Reused on every resolveNodes call without an override, so the list it returns is rewritten
     * by the next frame.
     */
    private final List pendingNodes = new ArrayList<>();
    /**
     * When non-null it is used as given, skipping the isReady filter that provider nodes pass
     * through.
     */
    private List<ProcessingNode> overrideNodes;

    /**
     * Wraps node.process with a Tracer span and collector f/a calls, both keyed by the node name,
     * so each node's time shows up under its own name.
     */
    private void runNode(RenderFrame frame, TimeLineValue ret, ProcessingNode node) {
        String name = node.getName();
        TimeConsumingCollector collector = frame.timeCollector;
        Tracer.begin(name);
        if (collector != null) {
            collector.f(name);
        }
        // Stays 0 when logging is off; it is only read under the same isEnabled check after
        // processing.
        long begin = 0;
        if (CameraLog.isEnabled()) {
            begin = System.currentTimeMillis();
        }
        node.process(frame, ret);

        if (CameraLog.isEnabled()) {
            CameraLog.debug("Detector", name + " process " + (System.currentTimeMillis() - begin) + "ms");
        }
        if (collector != null) {
            collector.a(name);
        }
        Tracer.end();
    }


    /**
     * The result is taken from the pool first, so even the early return for a missing node list
     * hands back a usable empty result. That path must close the collector mark and the Tracer
     * span itself to keep them balanced.
     */
    private TimeLineValue runRequiredDetections(RenderFrame frame) {
        TimeLineValue ret = obtainResult();
        Tracer.begin("primary_all_required_detections");
        TimeConsumingCollector collector = frame.timeCollector;
        if (collector != null) {
            collector.f("primary_all_required_detections");
        }
        ArrayList<ProcessingNode> nodes = nodeProvider.getProcessingNodes();
        if (nodes == null) {
            CameraLog.error("Detector", "run detect but nodesProviders is null");
            if (collector != null) {
                collector.a("primary_all_required_detections");
            }
            Tracer.end();
            return ret;
        }
        //重置需要的counter，保证每帧开始的时候，数据正确
        for (int i = 0; i < nodes.size(); i++) {
            // Only AbstractProcessingNode has resetCount; other node types are left as they are.
            if (nodes.get(i) instanceof AbstractProcessingNode) {
                ((AbstractProcessingNode) nodes.get(i)).resetCount();
            }
        }
        runNodes(frame, ret);
        if (collector != null) {
            collector.a("primary_all_required_detections");
        }
        Tracer.end();
        return ret;
    }

    //-------------------------- 工具方法 --------------------------//

    /**
     * 重置barrier，返回是否是单线程
     *
     * @param nodes
     * @return
     */
    private boolean prepareBarrier(List<ProcessingNode> nodes) {
        // Returns true when zero or one node is active, so those cases never touch the barrier.
        // Example: 3 active nodes create a barrier of 4 parties. The fourth party is the caller's
        // own wait in runNodes. A later frame with 3 reuses that barrier, and one with 2 builds a
        // new one of 3.
        int count = nodes.size();
        activeNodes.clear();
        int nodeCount = 0;
        for (int i = 0; i < count; i++) {
            if (nodes.get(i).isActive()) {
                nodeCount++;
                activeNodes.add(nodes.get(i));
            }
        }
        if (nodeCount <= 1) {
            return true;
        }
        if (barrier == null || nodeCount != barrierCount) {
            barrier = new CyclicBarrier(nodeCount + 1);
            barrierCount = nodeCount;
        }
        return false;
    }

    /**
     * A fresh value always gets a ValueHolder, because recycleResult casts data to ValueHolder and
     * would fail on anything else.
     */
    private TimeLineValue obtainResult() {
        TimeLineValue ret = resultPool.acquire();
        if (ret == null) {
            ret = new TimeLineValue();
            ValueHolder holder = new ValueHolder();
            ret.data = holder;
        }
        return ret;
    }

    /**
     * Reads the field once so the whole wait uses one barrier. An interrupt or a broken barrier is
     * printed, the interrupt status is kept, and the caller carries on.
     */
    private void awaitBarrier() {
        CyclicBarrier barrier = this.barrier;
        if (barrier != null) {
            try {
                barrier.await();
            } catch (InterruptedException | BrokenBarrierException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Nodes that are not AbstractProcessingNode always pass. Abstract ones pass only while isReady
     * returns true.
     */
    private List<ProcessingNode> resolveNodes() {
        List<ProcessingNode> nodes = overrideNodes;
        if (nodes == null) {
            nodes = nodeProvider.getProcessingNodes();
            pendingNodes.clear();
            List<ProcessingNode> pending = pendingNodes;
            for (int i = 0; i < nodes.size(); i++) {
                if (!(nodes.get(i) instanceof AbstractProcessingNode)) {
                    pending.add(nodes.get(i));
                } else if (((AbstractProcessingNode) nodes.get(i)).isReady()) {
                    pending.add(nodes.get(i));
                }
            }
            nodes = pending;
        }
        return nodes;
    }

    /**
     * Always true, so the branch in runNodes depends only on what prepareBarrier returns.
     */
    private boolean allowParallel() {
        return true;
    }

    /**
     * ORs getPriority over every provider node, ignoring override, readiness and activity. For
     * example, priorities 1 and 4 give 5, and a null list gives 0.
     */
    @Override
    public int getFlags() {
        int flags = 0;
        ArrayList<ProcessingNode> nodes = nodeProvider.getProcessingNodes();
        if (nodes != null) {
            for (ProcessingNode node : nodes) {
                flags |= node.getPriority();
            }
        }
        return flags;
    }

    @Override
    public TimeLineValue detect(RenderFrame frame) {
        // While paused no node runs; the caller still gets an empty pooled result, which it should
        // recycle like any other.
        if (stopped) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug("Detector", "Stop Detection after onPause() is called.");
            }
            return obtainResult();
        }
        return runRequiredDetections(frame);
    }

    public void setNodeProvider(NodesServer provider) {
        this.nodeProvider = provider;
    }


    public void runNodes(RenderFrame frame, TimeLineValue ret) {
        List<ProcessingNode> nodes = resolveNodes();
        boolean sameThread = prepareBarrier(nodes);
        // Each task re-checks isActive because the node may have changed since prepareBarrier. It
        // still calls awaitBarrier either way, so the party count always matches the number of
        // tasks.
        if (!sameThread && allowParallel()) {
            int count = activeNodes.size();
            for (int i = 0; i < count; i++) {
                final ProcessingNode node = activeNodes.get(i);
                final int finalCount = count;
                // Task names take the form "<node name>_Count_3" for three active nodes.
                TaskExecutor.execute(new NamedTask(node.getName() + "_Count_" + finalCount) {
                    @Override
                    public void execute() {
                        if (node.isActive()) {
                            runNode(frame, ret, node);
                        }
                        awaitBarrier();

                    }
                });
            }
            // The caller is the extra party, so this returns only after every task has passed its
            // own wait and all writes into ret are done.
            awaitBarrier();
            // Reset also clears a broken state left by an interrupted wait, so the next frame can
            // reuse the barrier.
            barrier.reset();
        } else {
            // The sequential path walks the full resolved list and checks isActive at call time,
            // not the snapshot in activeNodes.
            int count = nodes.size();
            for (int i = 0; i < count; i++) {
                ProcessingNode node = nodes.get(i);
                if (node.isActive()) {
                    runNode(frame, ret, node);
                }
            }
        }
    }

    /**
     * Passing null goes back to the provider's nodes filtered by isReady.
     */
    public void setOverrideNodes(List<ProcessingNode> overrideNodes) {
        this.overrideNodes = overrideNodes;
    }

    /**
     * Null is ignored. Clearing the map before pooling keeps one frame's values out of the next
     * user's result.
     */
    public void recycleResult(TimeLineValue result) {
        if (result != null) {
            ((ValueHolder) result.data).values.clear();
            resultPool.release(result);
        }
    }

    public void resume() {
        stopped = false;
    }

    public void pause() {
        stopped = true;
    }

    /**
     * Only empties the scratch list; the next runNodes call refills it from the node states.
     */
    public void clearActiveNodes() {
        activeNodes.clear();
    }

    /**
     * A ConcurrentHashMap lets parallel nodes write into one result at once; like any
     * ConcurrentHashMap it rejects null keys and values.
     */
    public static class ValueHolder {
        public final Map<String, Object> values = new ConcurrentHashMap<>(8);
    }
}
