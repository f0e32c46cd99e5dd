/*
 * Pipeline node that runs segmentation for each frame into an offscreen frame buffer and hands
 * that texture to DetectorModeListener nodes. Each generate call goes through processFrame, which
 * picks a camera mode from the listeners' needs, builds a CPU or GPU detector lazily, runs it,
 * then passes the texture to the matching listeners. The GPU path needs a shader binary and a lock
 * file on disk; ShaderLoadTask writes them on an executor thread, and ShaderLoadCallback on the
 * main thread requests a reset so a CPU fallback can be rebuilt as GPU. Resets are deferred
 * through a flag and done on the next frame. Nothing runs until setModelPath has stored a path for
 * at least one mode.
 */
package segmentation;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.camera.listener.CameraDetectListener;
import app.camera.listener.CameraEventListener;
import app.camera.listener.CameraSessionLifecycle;

import app.player.base.Feature;
import app.player.base.NodesServer;
import app.player.base.OutputNode;

import com.renvozo.core.realtimesegment.MTRealtimeSegmentGPU;
import com.renvozo.library.camera.CameraSettings;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.util.CameraLog;

import gltexture.Fbo;
import gltexture.FboFactory;
import upload3.TaskExecutor;
import renderframe.FrameBundle;
import renderframe.RenderContext;
import app.shader.GlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(18)
public final class SegmentDetector implements OutputNode, CameraDetectListener, CameraEventListener, CameraSessionLifecycle {

    /**
     * True once a detector is built for the current mode; volatile because ShaderLoadCallback
     * reads it on the main thread, and releaseDetector clears it so the next frame rebuilds.
     */
    volatile boolean detectorReady;
    /**
     * These three tuning values go unchanged into every runSegmentation call; nothing in this
     * class changes them.
     */
    private int maxPoints = 20;
    private float smoothRadius = 6.0f;
    private float confidenceThreshold = 0.95f;
    // GPU 支持检测结果：-1 未检测，-2 检测中，1 支持，0 不支持
    private volatile int gpuSupport = -1;
    // 当前检测模式，1 为 CPU 模式
    int activeMode = 0;
    /**
     * Mode asked for through setRequestedMode: 1 forces CPU, 2 and 3 are used as given, and any
     * other value is resolved from GPU support.
     */
    int requestedMode = 0;
    /**
     * One entry per camera mode 0 to 3, filled by initModels; getModelInfo returns null for any
     * other key.
     */
    private final SparseArray<ModelInfo> modelInfos = new SparseArray<>();
    /**
     * Camera mode found by detectCameraMode on the last frame; it picks the model entry and which
     * listener callback gets the texture.
     */
    int cameraMode = 0;
    // 检测模块所需的纹理
    private Fbo frameBuffer;
    /**
     * Null until processFrame builds one, and null again after releaseDetector.
     */
    private Detector detector;
    /**
     * getPipeline returns null until setNodesServer is called, and processFrame, hasOutput and
     * setAllEnabled all read the frame nodes from it.
     */
    private NodesServer pipeline;
    /**
     * Set by resetDetector or by a camera mode change; the next processFrame consumes it by
     * releasing the detector and skipping segmentation for that frame.
     */
    private volatile boolean resetRequested = false;
    // 上次是否需要处理纹理
    private boolean lastTextureRequired;
    /**
     * Set by onFaceDetected; with shaderDirty it forms the dirty flag sent to the detector, and
     * both are cleared after one dirty run.
     */
    private boolean resetPending;
    /**
     * False once a frame has run since the last reset, so a reset knows to delete the frame buffer
     * texture.
     */
    private boolean detectorIdle = true;

    private final int modelCapacity = 20;
    private final AtomicBoolean frontFacing = new AtomicBoolean(false);
    /**
     * Set when preview stops and cleared after the next dirty run.
     */
    volatile boolean shaderDirty;
    // 上一帧摄像头facing状态，若不同则重置GlFlow
    private boolean lastCameraFacing;
    final Context appContext;
    @NonNull
    final Handler mainHandler;

    /**
     * Keeps the application context instead of the given one and a handler on the main looper; the
     * four model entries exist from construction on.
     */
    public SegmentDetector(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());
        appContext = context.getApplicationContext();
        initModels();
    }

    /**
     * Order matters here: the frame buffer must exist before a reset deletes its texture, a
     * pending reset returns early so the rebuild happens on the following frame, and the detector
     * is built only once a model path and the GPU support result are known.
     */
    private void processFrame(RenderContext context) {
        // Nothing to do until setModelPath has set a path for some mode.
        if (allModelsEmpty()) {
            return;
        }
        if (frameBuffer == null) {
            if (frameBuffer != null) {
                frameBuffer.release();
            }
            // Sized to the renderer's texture so the segmentation output matches the input frame.
            frameBuffer = FboFactory.create(context.renderer.getTextureWidth(), context.renderer.getTextureHeight());
        }

        // A mode change, such as a listener going from needing output (0) to needing flow (1),
        // forces a reset so the next detector loads the model of the new mode.
        int detectedCameraMode = detectCameraMode();
        if (cameraMode != detectedCameraMode) {
            resetRequested = true;
        }
        cameraMode = detectedCameraMode;
        if (resetRequested) {
            // The texture id is deleted only if a frame ran since the last reset; releaseDetector
            // then releases and nulls the frame buffer, so the next frame creates a new one.
            if (!detectorIdle) {
                if (null != frameBuffer) {
                    GlUtils.deleteTexture(frameBuffer.getTexture().getId());
                }
                detectorIdle = true;
            }
            releaseDetector();
            resetRequested = false;
            // This frame produces nothing; the detector is rebuilt on the next call.
            return;
        }
        detectorIdle = false;
        if (!detectorReady) { // initialize detector
            if (CameraLog.isEnabled()) {
                CameraLog.debug("MTSegmentDetector", "init Detector start.");
            }
            String path = getModelInfo(cameraMode).getPath();
            if (TextUtils.isEmpty(path)) { // 未设置模型
                return;
            }
            if (requestedMode == 1) {
                activeMode = 1;
            } else {
                // Support not checked yet: the check is posted to the main thread, and frames
                // return early until it stores 1 or 0.
                if (gpuSupport == -1) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isGpuSupported();
                        }
                    });
                    return;
                }
                if (gpuSupport == -2) {
                    return;
                }
                // Example: requestedMode 0 resolves to 2 on a device where the GPU check succeeds,
                // and to 1 on others.
                activeMode = resolveMode(requestedMode);
            }
            // Any non-CPU mode starts shader loading for every mode that has a path, so a later
            // frame can switch to GPU.
            if (activeMode != 1) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        preloadModels();
                    }
                });
            }
            switch (activeMode) {
                case 1:
                    createCpuDetector();
                    break;
                case 2:
                    // The GPU backend needs the binary and its lock file on disk; until
                    // ShaderLoadTask writes them this frame uses CPU, and ShaderLoadCallback later
                    // asks for a reset so the rebuild can pick GPU.
                    if (isModelReady(cameraMode)) {
                        createGpuDetector();
                    } else {
                        // 本次将使用CPU模式进行检测
                        activeMode = 1;
                        createCpuDetector();
                    }
                    break;
                case 3:
                    if (isModelReady(cameraMode)) {
                        createCachedGpuDetector();
                    } else {
                        // 本次将使用CPU模式进行检测
                        activeMode = 1;
                        createCpuDetector();
                    }
                    break;
                default:
                    break;
            }
            if (CameraLog.isEnabled()) {
                CameraLog.debug("MTSegmentDetector", "init Detector end.");
            }
        }

        // Stays null when the current mode has no model path, so nothing is run or handed out
        // then.
        if (detector != null) {
            // 摄像头Facing改变则重置光流
            boolean cameraChanged = false;
            // cameraChanged is true only on the first frame after the facing flips, because
            // lastCameraFacing is updated right here.
            if (context.frameState.isFrontCamera != lastCameraFacing) {
                CameraLog.debug("MTSegmentDetector", "camera changed, clear optical flow pre frame data!");
                lastCameraFacing = context.frameState.isFrontCamera;
                cameraChanged = true;
            }
            // The dirty state is sent once and then cleared, so only the first run after a preview
            // stop or a face detection sees it.
            boolean dirty = isDirty();
            detector.runSegmentation(context, frameBuffer, dirty, cameraChanged, maxPoints, smoothRadius, confidenceThreshold);
            if (dirty) {
                clearDirtyFlags();
            }

            // Each listener whose need matches the current camera mode gets the frame buffer
            // texture: 1 flow, 2 texture, 3 mask, and any other value output. It keeps getting it
            // on every frame for as long as its need method returns true.
            ArrayList<Feature> nodes = getPipeline().getFrameNodes();
            switch (cameraMode) {
                case 1:
                    for (int i = 0; i < nodes.size(); i++) {
                        if (nodes.get(i) instanceof DetectorModeListener) {
                            DetectorModeListener node = (DetectorModeListener) nodes.get(i);
                            if (node.needsFlowInit()) {
                                node.initFlow(frameBuffer.getTexture().getId(), frameBuffer.getTextureWidth(), frameBuffer.getTextureHeight());
                            }
                        }
                    }
                    break;
                case 2:
                    for (int i = 0; i < nodes.size(); i++) {
                        if (nodes.get(i) instanceof DetectorModeListener) {
                            DetectorModeListener node = (DetectorModeListener) nodes.get(i);
                            if (node.needsTextureInit()) {
                                node.initTexture(frameBuffer.getTexture().getId(), frameBuffer.getTextureWidth(), frameBuffer.getTextureHeight());
                            }
                        }
                    }
                    break;
                case 3:
                    for (int i = 0; i < nodes.size(); i++) {
                        if (nodes.get(i) instanceof DetectorModeListener) {
                            DetectorModeListener node = (DetectorModeListener) nodes.get(i);
                            if (node.needsMaskInit()) {
                                node.initMask(frameBuffer.getTexture().getId(), frameBuffer.getTextureWidth(), frameBuffer.getTextureHeight());
                            }
                        }
                    }
                    break;
                default:
                    for (int i = 0; i < nodes.size(); i++) {
                        if (nodes.get(i) instanceof DetectorModeListener) {
                            DetectorModeListener node = (DetectorModeListener) nodes.get(i);
                            if (node.needsOutputInit()) {
                                node.initOutput(frameBuffer.getTexture().getId(), frameBuffer.getTextureWidth(), frameBuffer.getTextureHeight());
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Blocking, so it is called from ShaderLoadTask on an executor thread; src is the model path,
     * dst the binary file path, and a true result is what leads to the lock file being written.
     */
    @WorkerThread
    static boolean loadShader(@NonNull AssetManager assetManager, @NonNull String src, @NonNull String dst, @NonNull final Context appContext) {
        boolean result = MTRealtimeSegmentGPU.PrepareShader(src, dst, assetManager, appContext);
        if (CameraLog.isEnabled()) {
            CameraLog.debug("MTSegmentDetector", "loadShader result:" + result);
        }
        return result;
    }

    /**
     * Returns to the unbuilt state so the next processFrame rebuilds everything; with nothing
     * built it only resets activeMode and detectorReady.
     */
    private void releaseDetector() {
        if (detector != null) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug("MTSegmentDetector", "release detector");
            }
            detector.release();
            detector = null;
        }

        if (frameBuffer != null) {
            frameBuffer.release();
            frameBuffer = null;
        }

        activeMode = 0;
        detectorReady = false;
    }

    /**
     * Clears both sources of isDirty at once.
     */
    private void clearDirtyFlags() {
        shaderDirty = false;
        resetPending = false;
    }

    /**
     * The lock file marks a finished shader load, and isModelReady needs it next to the binary.
     * Nothing is created while the binary path is unassigned, createNewFile leaves an existing
     * lock file alone, and an IOException is only logged.
     */
    final void createLockFile(int cameraMode) {
        File shaderFile = lockFileFor(getModelInfo(cameraMode).getFile());
        if (shaderFile != null) {
            try {
                shaderFile.createNewFile();
                if (CameraLog.isEnabled()) {
                    CameraLog.debug("MTSegmentDetector", "createShaderLockFile success");
                }
            } catch (IOException e) {
                if (CameraLog.isEnabled()) {
                    CameraLog.logException("MTSegmentDetector", e);
                }
            }
        }
    }

    /**
     * Assigns the binary and lock paths on first use, so for modes 0 to 3 the result is never
     * null.
     */
    final File getModelFile(int cameraMode) {
        File modelFile = getModelInfo(cameraMode).getFile();
        if (modelFile == null) {
            assignModelFiles(cameraMode);
            modelFile = getModelInfo(cameraMode).getFile();
        }
        return modelFile;
    }

    /**
     * Example: a target named a.bin gives a.bin.lock in the same folder; a null target gives null.
     */
    private File lockFileFor(File target) {
        return target != null ? new File(target.getParentFile(), target.getName() + ".lock") : null;
    }
    
    /**
     * Runs on the main thread and queues one ShaderLoadTask for each mode that has a path but no
     * ready binary.
     */
    private void preloadModels() {
        for (int j = 0, size = modelInfos.size(); j < size; j++) {
            int index = modelInfos.keyAt(j);
            ModelInfo info = modelInfos.get(index);
            if (!TextUtils.isEmpty(info.getPath()) && !isModelReady(info.getIndex())) {
                preloadModel(info.getIndex());
            }
        }
    }

    /**
     * True after a preview stop or a face detection until the next run clears it.
     */
    private boolean isDirty() {
        return shaderDirty || resetPending;
    }

    /**
     * Returns null for keys other than 0 to 3, and callers dereference the result directly.
     */
    final ModelInfo getModelInfo(int cameraMode) {
        return modelInfos.get(cameraMode);
    }

    // 校验模型文件，不正确时抛出 FileNotFoundException
    private void checkModelFile(String path) {
        try {
            if (!ModelFileChecker.isValid(appContext, path)) {
                throw new FileNotFoundException("model文件不正确. " + path);
            }
        } catch (Throwable t) {
            // Any Throwable from the check, not only the FileNotFoundException, is rethrown
            // unchanged through sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    /**
     * Disables all listeners before using the CPU backend; both GPU builders enable them.
     */
    private void createCpuDetector() {
        setAllEnabled(false);
        String modelPath = getModelInfo(cameraMode).getPath();
        detector = new CpuDetector(appContext.getAssets(), modelPath, appContext);
        detectorReady = true;
    }

    /**
     * Builds the same GpuDetector as createGpuDetector from the same model path and binary file;
     * it is only chosen for mode 3.
     */
    private void createCachedGpuDetector() {
        setAllEnabled(true);
        String modelPath = getModelInfo(cameraMode).getPath();
        File modelFile = getModelFile(cameraMode);
        detector = new GpuDetector(appContext.getAssets(), modelPath, modelFile.getAbsolutePath(), appContext);
        detectorReady = true;
    }

    /**
     * Called only after isModelReady has assigned the binary file, so getModelFile returns it
     * without reassigning.
     */
    private void createGpuDetector() {
        setAllEnabled(true);
        String modelPath = getModelInfo(cameraMode).getPath();
        File modelFile = getModelFile(cameraMode);
        detector = new GpuDetector(appContext.getAssets(), modelPath, modelFile.getAbsolutePath(), appContext);
        detectorReady = true;
    }

    /**
     * Keys match the camera modes; each folder name becomes a subfolder of the app files dir that
     * holds that mode's binary.
     */
    private void initModels() {
        modelInfos.put(0, new ModelInfo(0, "camera_segment_body_shader"));
        modelInfos.put(1, new ModelInfo(1, "camera_segment_hair_shader"));
        modelInfos.put(2, new ModelInfo(2, "camera_segment_air_shader"));
        modelInfos.put(3, new ModelInfo(3, "camera_segment_skin_shader"));
    }

    /**
     * If extractName returns n, the binary is n.bin and its lock file n.bin.lock in the mode's
     * folder; a null name falls back to the current time in milliseconds, so each new assignment
     * then gets a new name.
     */
    private void assignModelFiles(int cameraMode) {
        ModelInfo info = getModelInfo(cameraMode);
        String path = info.getPath();
        File cacheDir = new File(appContext.getFilesDir(), info.getFolderName());
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        String modelName = ModelNameUtil.extractName(path);
        if (modelName != null) {
            modelName += ".bin";
        } else {
            modelName = System.currentTimeMillis() + ".bin";
        }
        File modelBinary = new File(cacheDir, modelName);
        File lockFile = lockFileFor(modelBinary);
        info.setFile(modelBinary);
        info.setCacheFile(lockFile);
    }

    /**
     * Checks at most once per result: after 1 or 0 is stored, later calls return the stored value.
     * It is called on the main thread from processFrame's post and on executor threads from
     * ShaderLoadTask, and it returns false while another call is still checking (-2).
     */
    final boolean isGpuSupported() {
        if (CameraLog.isEnabled()) {
            CameraLog.debug("MTSegmentDetector", "isGpuModesSupported:" + gpuSupport + " exec thread name:" + Thread.currentThread().getName());
        }
        // 避免重复检测
        if (gpuSupport != -1) {
            return gpuSupport == 1;
        }
        gpuSupport = -2;
        gpuSupport = MTRealtimeSegmentGPU.checkGL3Support() ? 1 : 0;
        if (CameraLog.isEnabled()) {
            CameraLog.debug("MTSegmentDetector", "isGpuModesSupported check result:" + gpuSupport);
        }
        return gpuSupport == 1;
    }

    /**
     * True when no mode has a model path yet, which makes processFrame return at once.
     */
    private boolean allModelsEmpty() {
        for (int j = 0, size = modelInfos.size(); j < size; j++) {
            int index = modelInfos.keyAt(j);
            String path = modelInfos.get(index).getPath();
            if (!TextUtils.isEmpty(path)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies to every DetectorModeListener among the frame nodes.
     */
    private void setAllEnabled(boolean enable) {
        ArrayList<Feature> nodes = getPipeline().getFrameNodes();
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i) instanceof DetectorModeListener) {
                DetectorModeListener node = (DetectorModeListener) nodes.get(i);
                node.setEnabled(enable);
            }
        }
    }

    /**
     * Uses the first DetectorModeListener that needs anything and checks its needs in the order
     * texture 2, flow 1, output 0, mask 3, so a listener needing both flow and mask yields 1. With
     * no such listener the result is 0.
     */
    private int detectCameraMode() {
        ArrayList<Feature> nodes = getPipeline().getFrameNodes();
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i) instanceof DetectorModeListener) {
                DetectorModeListener node = (DetectorModeListener) nodes.get(i);
                if (node.needsTextureInit()) {
                    return 2;
                }
                if (node.needsFlowInit()) {
                    return 1;
                }
                if (node.needsOutputInit()) {
                    return 0;
                }
                if (node.needsMaskInit()) {
                    return 3;
                }
            }
        }
        return 0;
    }

    /**
     * 1, 2 and 3 pass through unchanged; any other value becomes 2 when the GPU check succeeds,
     * otherwise 1.
     */
    private int resolveMode(int requestedMode) {
        switch (requestedMode) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return isGpuSupported() ? 2 : 1;
        }
    }

    /**
     * True when any listener needs texture, output or flow; a mask need alone does not count here.
     */
    private boolean requiresTexture() {
        ArrayList<Feature> nodes = getPipeline().getFrameNodes();
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i) instanceof DetectorModeListener) {
                boolean needsMask = ((DetectorModeListener) nodes.get(i)).needsTextureInit()
                        || ((DetectorModeListener) nodes.get(i)).needsOutputInit()
                        || ((DetectorModeListener) nodes.get(i)).needsFlowInit();
                if (needsMask) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ready means both files exist; since the lock file is written only after a successful load, a
     * binary without its lock file is not used.
     */
    private boolean isModelReady(int cameraMode) {
        // 确保模型文件与lock文件的路径已分配
        getModelFile(cameraMode);
        ModelInfo info = getModelInfo(cameraMode);
        File modelFile = info.getFile();
        File lockFile = info.getCacheFile();
        return modelFile != null && modelFile.exists() && lockFile != null && lockFile.exists();
    }

    /**
     * The task name carries the mode, for example LoadShader_2_SD.
     */
    private void preloadModel(int cameraMode) {
        TaskExecutor.execute(new ShaderLoadTask(this, "LoadShader_" + cameraMode + "_SD", cameraMode));
    }

    @Override
    public void onPreviewStarted() {
    }

    @Override
    public void onPreviewStopped() {
        shaderDirty = true;
    }

    @Override
    public void onCameraFailed() {
    }

    @Override
    public void onCameraInfoAvailable(MTCamera camera, MTCamera.CameraConfig config) {
        frontFacing.set("FRONT_FACING".equals(config.getFacing()));
    }

    @Override
    public void onPreviewSizeSet(MTCamera.CameraConfig config) {

    }

    @Override
    public void onPreviewSizeChanged(@NonNull MTCamera.AspectRatio previewRatio, @NonNull MTCamera.AspectRatio pictureRatio) {

    }

    @Override
    public void onPictureSizeChanged(@NonNull MTCamera.AspectRatio pictureRatio) {

    }

    @Override
    public void onSurfaceDestroyed() {

    }

    @Override
    public void onPictureSaved(String absolutePath) {

    }

    @Override
    public void onDetectStart() {
    }

    /**
     * Releases at once, unlike resetDetector, which waits for the next frame.
     */
    @Override
    public void onDetectEnd() {
        if (CameraLog.isEnabled()) {
            CameraLog.debug("MTSegmentDetector", "onReleaseGLResource");
        }
        releaseDetector();
    }

    @Override
    public void onFaceDetected() {
        resetPending = true;
    }

    /**
     * Only sets a flag, so it can be called from the main thread; the release happens in the next
     * processFrame.
     */
    public void resetDetector() {
        if (CameraLog.isEnabled()) {
            CameraLog.debug("MTSegmentDetector", "resetDetector");
        }
        if (!resetRequested) {
            resetRequested = true;
        }
    }

    @Override
    public void onFaceDataUpdated(FrameBundle bundle) {
    }

    @Override
    public void onFocusStart() {
    }

    @Override
    public void onFocusEnd() {
    }

    @Override
    public void onMessage(String msg) {
    }

    @Override
    public void onCameraCreated(@NonNull CameraSettings settings, @Nullable Bundle savedState) {
    }

    @Override
    public void onCameraResumed(CameraSettings settings) {

    }

    @Override
    public void onCameraSuspended(CameraSettings settings) {

    }

    @Override
    public void onCameraInitialized(CameraSettings settings) {

    }

    @Override
    public void onCameraRecovered(CameraSettings settings, Bundle savedState) {

    }

    @Override
    public void onCameraReset(CameraSettings settings) {

    }

    @Override
    public void onCameraPaused(CameraSettings settings) {

    }

    @Override
    public void onTakePictureStart() {

    }

    @Override
    public void onTakePictureEnd() {
    }

    /**
     * Returns null; results reach listeners only through the texture callbacks in processFrame.
     */
    @Override
    public Object generate(RenderContext context) {
        processFrame(context);
        return null;
    }

    /**
     * Compares the raw request with the active mode, so requesting 0 while mode 2 is active still
     * triggers a reset.
     */
    public void setRequestedMode(int requestedMode) {
        this.requestedMode = requestedMode;
        if (detectorReady && this.requestedMode != activeMode) {
            resetDetector();
        }
    }

    /**
     * Validation runs before storing, so an invalid path throws and leaves the previous path in
     * place; cameraMode must be 0 to 3.
     */
    public void setModelPath(@NonNull String modelPath, int cameraMode) throws FileNotFoundException {
        checkModelFile(modelPath);
        getModelInfo(cameraMode).setPath(modelPath);
    }

    @Override
    public String getName() {
        return "Segment_Detect";
    }

    @Override
    public String getResultKey() {
        return getName();
    }

    @Override
    public void setNodesServer(NodesServer pipeline) {
        this.pipeline = pipeline;
    }

    public NodesServer getPipeline() {
        return pipeline;
    }

    /**
     * When the need flips from true to false, the detector and frame buffer are released; a flip
     * to true is only recorded, and processFrame builds the detector lazily.
     */
    @Override
    public boolean hasOutput() {
        boolean needsMask = requiresTexture();
        if (needsMask != lastTextureRequired) {
            // 判断是否需要释放detector
            if (lastTextureRequired) {
                if (CameraLog.isEnabled()) {
                    CameraLog.debug("MTSegmentDetector", "isRequiredProcessTexture changed, exec release");
                }
                releaseDetector();
            }
            lastTextureRequired = needsMask;
        }
        return needsMask;
    }

    // 不声明受检异常而将其原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred at the call site, and the erased cast does nothing at run time, so the
        // checked exception passes through unwrapped.
        throw (T) thrown;
    }
}
