/*
 * Runs a native body pose detector on pipeline frames and hands keypoints, normalized to a frame
 * rectangle, to every enabled BodyposeConsumer node. The detector is built by a background task
 * from stored model paths and published under a lock; camera suspension releases it and all result
 * objects, and resume builds it again. Per frame, computeResult detects into a pooled data object,
 * updateParams normalizes and dispatches it, and setParam returns it to the pool. After new camera
 * info, results are withheld for a short frame window while the optical-flow setting is restored.
 */
package app.skeleton;

import app.player.base.AbstractProcessingNode;
import app.player.base.Feature;
import app.player.base.NodesServer;

import android.content.res.AssetManager;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import app.camera.listener.CameraEventListener;
import app.camera.listener.CameraOrientationListener;
import app.camera.listener.CameraSessionLifecycle;

import renderframe.RenderContext;
import renderframe.RenderFrame;

import com.renvozo.core.mtbodypose.MTBodyposeData;
import com.renvozo.core.mtbodypose.MTBodyposeDetector;
import com.renvozo.library.camera.CameraSettings;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.util.CameraLog;
import com.renvozo.library.camera.util.ObjectPool;

import task.NamedTask;
import upload3.TaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Skeleton Detector Node
 */
public class SkeletonDetector
        extends AbstractProcessingNode
        implements CameraEventListener,
        CameraSessionLifecycle,
        CameraOrientationListener {

    private long detectStartTime;
    private int bodyCount;
    /**
     * Volatile so dispatchResult and onCameraFailed, which read it without the lock, see the
     * instance published or cleared by other threads.
     */
    private volatile MTBodyposeDetector detector;
    private AssetManager assetManager = null;
    // 检测器加载完成后恢复的光流关闭设置
    private boolean closeOptflowOnInit = false;
    private String modelFile;
    private String modelConfig;
    private String modelName;
    private int modelWidth;
    private int modelHeight;

    private float scaleFactor = 2.0f;

    private int maxBodies = 5;
    private int detectMode = 0;
    //用于缓存数据的对象池
    private ObjectPool<MTBodyposeData> dataPool = new ObjectPool<>(4);

    /**
     * Every live data object, pooled or not, so onCameraSuspended can release all of them.
     */
    private List<MTBodyposeData> dataList = new ArrayList<>(4);

    /**
     * True from onCameraInfoAvailable until dispatchResult closes the window; while true no
     * results reach consumers.
     */
    private boolean optflowPending;
    private int skippedFrames;
    private static final int OPTFLOW_CLOSE_DELAY_FRAMES = 8;
    /**
     * Set by the init task after every load attempt, whether the detector was kept or released,
     * and cleared when the skip window ends.
     */
    private boolean optflowDisabled;

    // 是否打印检测时间
    private boolean logDetectTime = false;
    private long logIntervalMs = 500L;
    private boolean initStarted = false;
    /**
     * Guards detector, destroyed, initStarted and the data list and pool between the frame thread,
     * the init task and camera callbacks.
     */
    private final Object lock = new Object();
    private boolean destroyed = false;
    private int rotation = Surface.ROTATION_90;
    private final RectF realRect = new RectF();
    /**
     * Built without a looper argument, so it posts to the looper of the thread that constructs
     * this node.
     */
    private Handler handler = new Handler();
    // 定时开启检测时间打印
    private Runnable logTimer = new Runnable() {
        @Override
        public void run() {
            // Each tick lets detect print one timing and then clear the flag, so at most one
            // timing is logged per 500 ms interval.
            logDetectTime = true;
            handler.postDelayed(this, logIntervalMs);
        }
    };

    private NodesServer pipeline4;

    public static String tag()
    {
        return "MTSkeletonDetector";
    }

    /**
     * 根据设置的模型配置文件异步初始化检测器
     *
     * @return 始终返回true
     */
    public boolean initDetector(String modelFile, String modelConfig, String modelName, int width, int height) {
        // The arguments are stored before the guard so onCameraResumed can retry with them even
        // when this call returns early.
        this.modelFile = modelFile;
        this.modelConfig = modelConfig;
        this.modelName = modelName;
        this.modelWidth = width;
        this.modelHeight = height;

        // Skips when a detector exists, a model path is empty, or a load is already running; only
        // onCameraSuspended resets initStarted.
        if (detector != null || !hasModelPaths() || initStarted) {
            return true;
        }
        initStarted = true;
        NamedTask task = new NamedTask("tryToInitSkeletonModel") {
            @Override
            public void execute() {
                MTBodyposeDetector created;
                if (assetManager == null) {
                    // The task reads the fields when it runs, so arguments stored by a later call
                    // before execution are the ones used.
                    created = MTBodyposeDetector.create(SkeletonDetector.this.modelFile, SkeletonDetector.this.modelConfig, SkeletonDetector.this.modelName, SkeletonDetector.this.modelWidth, SkeletonDetector.this.modelHeight);
                } else {
                    created = MTBodyposeDetector.create(SkeletonDetector.this.modelFile, SkeletonDetector.this.modelConfig, SkeletonDetector.this.modelName, assetManager, SkeletonDetector.this.modelWidth, SkeletonDetector.this.modelHeight);
                }
                // If the camera was suspended during loading, or another detector is already
                // published, the new detector is released instead of published.
                synchronized (lock) {
                    if (destroyed || detector != null) {
                        created.release();
                    } else {
                        detector = created;
                    }
                }
                // Set whether or not the new detector was kept.
                optflowDisabled = true;
            }
        };
        TaskExecutor.execute(task);
        return true;
    }



    /**
     * Maps a normalized rect to pixels: (0.1, 0.2, 0.9, 0.8) with width 720 and height 1280 gives
     * (72, 256, 648, 1024).
     */
    private RectF toScaledRect(RectF src, int width, int height) {
        return new RectF(
                src.left * width,
                src.top * height,
                src.right * width,
                src.bottom * height
        );
    }

    /**
     * 人体特征点检测
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @WorkerThread
    private MTBodyposeData detect(RenderFrame data) {
        //奇异数据提早返回
        //如果片源为空，直接退出
        if (data.textureData.buffer == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.error(tag(), "rgbaData is null, please check data");
            }
            return null;
        }
        int orientation = 0;
        if (data.ready) {
            // The capacity field serves as the orientation in degrees, wrapped below 360, so 450
            // becomes 90; frames not ready use 0.
            orientation = data.textureData.capacity % 360;
        }
        // The detector is not null-checked here because detectIfReady calls this only under the
        // lock after confirming a loaded detector, and the lock keeps onCameraSuspended from
        // releasing it mid-run.
        MTBodyposeData detectData = acquireData();
        detectStartTime = System.currentTimeMillis();
        //检测器运行
        if (data.textureData.buffer.isDirect()) {
            bodyCount = detector.run(orientation,
                    data.textureData.buffer,
                    data.textureData.length,
                    data.textureData.offset,
                    data.textureData.stride,
                    scaleFactor,
                    maxBodies,
                    detectMode,
                    detectData);
        } else {
            bodyCount = detector.run(orientation,
                    data.textureData.buffer.array(),
                    data.textureData.length,
                    data.textureData.offset,
                    data.textureData.stride,
                    scaleFactor,
                    maxBodies,
                    detectMode,
                    detectData);
        }

        if (logDetectTime) {
            CameraLog.debug(tag(), " detect time = " + (System.currentTimeMillis() - detectStartTime));
            logDetectTime = false;
        }
        return detectData;
    }

    /**
     * 获取骨骼点检测数据
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    private MTBodyposeData acquireData() {
        MTBodyposeData data;
        data = dataPool.acquire();
        // New objects are tracked in dataList so suspension can release them even when the pool
        // never held them.
        if (data == null) {
            data = MTBodyposeData.create();
            dataList.add(data);
        }
        return data;
    }

    @Override
    public void onCameraPaused(CameraSettings cameraProxy) {
    }

    @Override
    public void onCameraResumed(CameraSettings cameraProxy) {
        // Clearing destroyed lets the next init task publish its detector instead of releasing it.
        synchronized (lock) {
            destroyed = false;
        }
        initDetector(modelFile, modelConfig, modelName, modelWidth, modelHeight);
    }

    @Override
    public void onCameraSuspended(CameraSettings cameraProxy) {
        synchronized (lock) {
            for (int i = 0; i < dataList.size(); ++i) {
                MTBodyposeData currentData = dataList.get(i);
                if (currentData != null) {
                    currentData.release();
                }
            }
            dataList.clear();
            // Empties the pool so no released object can be acquired again.
            while (dataPool.acquire() != null) {
                // drop pooled references to released objects
            }
            // Marks suspension so an init task still running releases what it builds.
            destroyed = true;
            if (detector != null) {
                CameraLog.debug(tag(), "Skeleton Detector destroyed in main thread.");
                detector.release();
                detector = null;
            }
            // Lets the next initDetector call, such as the one from onCameraResumed, start a new
            // load.
            initStarted = false;
        }
    }

    @Override
    public void onCameraCreated(CameraSettings cameraProxy, Bundle data) {

    }

    @Override
    public void onCameraRecovered(CameraSettings cameraProxy, Bundle data) {
    }

    @Override
    public void onCameraReset(CameraSettings cameraProxy) {

    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public Object computeResult(RenderFrame data, Map<String, Object> resultRecord) {
        return detectIfReady(data);
    }

    private boolean hasModelPaths() {
        return !TextUtils.isEmpty(modelFile)
                && !TextUtils.isEmpty(modelConfig)
                && !TextUtils.isEmpty(modelName);
    }

    private void dispatchResult(Object result, int angle, boolean modified, int frameWidth,
                                int frameHeight, RectF frameRect) {
        // While pending, frames are only counted. Once more than 8 have been skipped, so from the
        // ninth on, and either a load attempt finished or the detector reports optical flow
        // closed, the switch is set to closeOptflowOnInit and dispatching resumes; if neither
        // holds, skipping continues.
        if (optflowPending) {
            skippedFrames++;
            if ((optflowDisabled || (detector != null && detector.getDetectorIsCloseOptflow()))
                    && skippedFrames > OPTFLOW_CLOSE_DELAY_FRAMES) {
                // Read once into a local so the null check and the call use the same instance even
                // if suspension clears the field meanwhile.
                MTBodyposeDetector current = detector;
                if (current != null) {
                    current.setDetectorIsCloseOptflow(closeOptflowOnInit);
                }
                optflowPending = false;
                optflowDisabled = false;
            }
            return;
        }

        final MTBodyposeData metaData = (MTBodyposeData) result;
        float[] result_point = null;
        int w;
        int h;
        // At angle 0 or 180 width and height are swapped, so a 720x1280 frame gives w=1280, h=720.
        if (angle == 0 || angle == 180) {
            w = frameHeight;
            h = frameWidth;
        } else {
            w = frameWidth;
            h = frameHeight;
        }
        ArrayList<PointF> points = metaData == null
                ? null
                : metaData.getBodyposePoint(1, frameWidth, frameHeight);
        ArrayList<Feature> skeletonConsumers = getPipeline().getFrameNodes();
        // With no points, each enabled consumer still gets the body count, or 0 when there is no
        // data, and no coordinates.
        if (points == null) {
            for (int k = 0; k < skeletonConsumers.size(); k++) {
                if (skeletonConsumers.get(k) instanceof BodyposeConsumer) {
                    final BodyposeConsumer c = (BodyposeConsumer) skeletonConsumers
                            .get(k);
                    if (!c.isBodyposeEnabled()) {
                        continue;
                    }
                    c.onBodyposeResult(
                            metaData == null ? 0 : metaData.getDetectorBodyCountRet(),
                            0,
                            null, null, null, null);
                }
            }
            return;
        }

        result_point = new float[points.size() * 2];
        // For ROTATION_180 the rect's axes are exchanged: (0.1, 0.2, 0.9, 0.8) as left, top,
        // right, bottom becomes (0.2, 0.1, 0.8, 0.9).
        if (rotation == Surface.ROTATION_180) {
            realRect.set(
                    frameRect.top,
                    frameRect.left,
                    frameRect.bottom,
                    frameRect.right
            );
        } else {
            realRect.set(frameRect);
        }
        RectF scaledRect = toScaledRect(realRect, w, h);
        float rw = scaledRect.width();
        float rh = scaledRect.height();
        float px = scaledRect.left;
        float py = scaledRect.top;
        // At angle 0 or 180 the size and origin are swapped back so x is measured against the
        // rect's vertical extent.
        if (angle == 0 || angle == 180) {
            rw = scaledRect.height();
            rh = scaledRect.width();
            px = scaledRect.top;
            py = scaledRect.left;
        }
        // Each point becomes its offset from the rect origin divided by the rect size: with origin
        // (72, 256) and size 576x768, the point (360, 640) maps to (0.5, 0.5).
        for (int i = 0; i < points.size(); i++) {
            result_point[i * 2] = (points.get(i).x - px) / rw;
            result_point[i * 2 + 1] = (points.get(i).y - py) / rh;
        }

        for (int i = 0; i < skeletonConsumers.size(); i++) {
            if (skeletonConsumers.get(i) instanceof BodyposeConsumer) {
                final BodyposeConsumer c = (BodyposeConsumer) skeletonConsumers
                        .get(i);
                if (!c.isBodyposeEnabled()) {
                    continue;
                }
                // Every consumer receives the same result_point array; raw points come from the
                // one-argument getBodyposePoint, and boxes and scores are always null.
                c.onBodyposeResult(metaData.getDetectorBodyCountRet(), points.size(
                ),
                        result_point, metaData.getBodyposePoint(1), null, null);
            }
        }
    }

    private boolean hasActiveConsumer() {
        ArrayList<Feature> skeletonConsumers = getPipeline().getFrameNodes();
        for (int i = 0; i < skeletonConsumers.size(); i++) {
            if (skeletonConsumers.get(i) instanceof BodyposeConsumer) {
                final BodyposeConsumer c = (BodyposeConsumer) skeletonConsumers.get(i);
                if (c.isBodyposeEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null until a detector has loaded its model, so frames pass through with no result
     * meanwhile.
     */
    private Object detectIfReady(RenderFrame data) {
        synchronized (lock) {
            if (detector != null && detector.getDetectorIsLoadModel()) {
                return detect(data);
            }
        }
        return null;
    }

    /**
     * Only objects still in dataList go back to the pool; once suspension clears the list, late
     * returns of released objects are dropped.
     */
    private void releaseData(Object data) {
        if (data == null) {
            return;
        }
        synchronized (lock) {
            if (dataList.contains(data)) {
                dataPool.release((MTBodyposeData) data);
            }
        }
    }

    @Override
    public void onCameraFailed() {
        // Affects only a detector present now; one created later starts from its own default.
        if (detector != null) {
            detector.setDetectorIsCloseOptflow(true);
        }
    }

    @Override
    public void onCameraInitialized(CameraSettings cameraProxy) {

    }

    @Override
    public void onCameraInfoAvailable(MTCamera camera, MTCamera.CameraConfig cameraConfig) {
        // Restarts the skip window for each new camera configuration.
        skippedFrames = 0;
        optflowPending = true;
    }

    @Override
    public void onPreviewSizeChanged(@NonNull MTCamera.AspectRatio aspectRatio, @NonNull MTCamera.AspectRatio aspectRatio1) {

    }

    @Override
    public void onTakePictureStart() {

    }

    @Override
    public void onTakePictureEnd() {

    }

    @Override
    public void onPreviewSizeSet(MTCamera.CameraConfig cameraConfig) {

    }

    @Override
    public void onPreviewStarted() {

    }

    @Override
    public void onPreviewStopped() {

    }

    @Override
    public void onSurfaceDestroyed() {

    }

    @Override
    public void onPictureSizeChanged(@NonNull MTCamera.AspectRatio ratio) {

    }

    @Override
    public void onPictureSaved(String uri) {

    }

    @Override
    public void onFocusStart() {

    }

    @Override
    public void onFocusEnd() {

    }

    @Override
    public void onFaceDetected() {

    }

    @Override
    public String getName() {
        return "SkeletonDetect";
    }

    @Override
    public boolean isActive() {
        // Active only while at least one BodyposeConsumer in the pipeline has body pose enabled.
        return hasActiveConsumer();
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public void updateParams(Object result, RenderContext context) {
        // Context fields map in order to angle, modified flag, frame width, frame height and the
        // normalized frame rectangle.
        dispatchResult(result,
                context.frameCount,
                context.running,
                context.arrayState.offset,
                context.arrayState.length,
                context.bounds
        );
    }

    @Override
    public void setParam(Object param) {
        releaseData(param);
    }

    @Override
    public void setNodesServer(NodesServer pipeline) {
        super.setNodesServer(pipeline);
        // Kept for getPipeline, which dispatchResult and hasActiveConsumer use, so it must be set
        // before frames are dispatched or isActive is queried.
        pipeline4 = pipeline;
    }

    @Override
    public void onOrientationChanged(int orientation) {   // 角度
        // Only Surface.ROTATION_180 changes how dispatchResult builds its rectangle.
        rotation = orientation;
    }

    @Override
    public String getResultKey() {
        return tag();
    }

    public NodesServer getPipeline() {
        return pipeline4;
    }
}
