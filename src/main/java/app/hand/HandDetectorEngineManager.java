/*
 * Runs a native AI engine on each render frame to detect hands and passes every result to the
 * pipeline's HandDetectListener features. isActive pulls each listener's config into a hand-mode
 * bitmask and reports whether any mode is on; a mode change sets shouldInit. computeResult then
 * creates the engine on demand and registers the hand module, converts the frame into an engine
 * image, runs it under a lock and dispatches the result. setNodesServer and setModelDirectory need
 * to be called before frames arrive; onCameraFailed and finalize unregister the module, and the
 * camera callbacks do nothing.
 */
package app.hand;

import app.player.base.AbstractProcessingNode;
import app.player.base.Feature;
import app.player.base.NodesServer;
import app.player.base.OutputNode;

import app.camera.listener.CameraDetectListener;
import app.camera.listener.CameraEventListener;

import renderframe.FrameBundle;
import renderframe.RenderContext;
import renderframe.RenderFrame;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.mtlab.MTAiInterface.MTAiEngineResult;
import com.renvozo.mtlab.MTAiInterface.MTHandModule.MTHandOption;
import com.renvozo.mtlab.MTAiInterface.MeituAiEngine;
import com.renvozo.mtlab.MTAiInterface.common.MTAiEngineEnableOption;
import com.renvozo.mtlab.MTAiInterface.common.MTAiEngineFrame;
import com.renvozo.mtlab.MTAiInterface.common.MTAiEngineImage;
import com.renvozo.pug.core.PugLog;

import util.FileUtils;
import loader.NativeLibraryLoader;

import java.util.ArrayList;
import java.util.Map;

import lombok.SneakyThrows;

public class HandDetectorEngineManager extends AbstractProcessingNode implements OutputNode, CameraDetectListener, CameraEventListener
{
    /**
     * Created on first use by ensureHandEngine; onCameraFailed sets it back to null so the next
     * frame builds a fresh engine.
     */
    private MeituAiEngine engine;
    private String modelDir;
    private Context context;
    private NodesServer pipeline2;
    /**
     * Its enableDetectHand field carries the hand-mode bitmask, and the whole option is passed to
     * every engine run.
     */
    private MTAiEngineEnableOption enableOption = new MTAiEngineEnableOption();
    /**
     * Starts true and is set again on a mode change; ensureHandEngine clears it after each
     * attempt, whether registration succeeded or not.
     */
    private boolean shouldInit = true;
    /**
     * True only after registerModule returned 0; detectFrameData skips the frame while it is
     * false.
     */
    private boolean isInited = false;
    /**
     * Serialises the image build and engine run in detectFrameData.
     */
    private final Object lock = new Object();
    private static final String TAG = "MTDetectorEngineManager";

    // Load the native libraries the AI engine depends on.
    static {
        // With an Application available the app-aware loader is used, otherwise
        // System.loadLibrary; each failure is only logged, so class loading still completes.
        Application app = BaseApplication.getApplication();
        if (app != null) {
            try {
                NativeLibraryLoader.load(app, "gnustl_shared");
            } catch (Throwable e) {
                PugLog.d(TAG, "load gnustl_shared fail, if need or ignore this error");
            }

            try {
                NativeLibraryLoader.load(app, "MTAiInterface");
            } catch (Throwable e) {
                PugLog.d(TAG, "load MTAiInterface fail, if need or ignore this error");
            }
        } else {
            try {
                System.loadLibrary("gnustl_shared");
            } catch (Throwable e) {
                PugLog.d(TAG, "load gnustl_shared fail, if need or ignore this error");
            }

            try {
                System.loadLibrary("MTAiInterface");
            } catch (Throwable e) {
                PugLog.d(TAG, "load MTAiInterface fail, if need or ignore this error");
            }
        }

    }

    public HandDetectorEngineManager(Context context) {
        this.context = context;
    }

    private boolean isEnableHandDetector() {
        return this.enableOption.enableDetectHand > 0;
    }

    /**
     * Returns null without touching the frame when the engine is missing or unregistered;
     * otherwise it builds the engine image and returns whatever run produces.
     */
    private MTAiEngineResult detectFrameData(RenderFrame frame) {
        if (this.engine != null && this.isInited) {
            synchronized (this.lock) {
                MTAiEngineFrame mimg = new MTAiEngineFrame();
                MTAiEngineImage colorImg;
                // A ready frame supplies texture data with format code 1, otherwise plane data
                // with format code 4; in both cases the capacity field is read as a rotation in
                // degrees.
                if (frame.ready) {
                    // Direct buffers are passed as they are; heap buffers go through array(),
                    // which needs an accessible backing array.
                    if (frame.textureData.buffer.isDirect()) {
                        colorImg = MTAiEngineImage.createImageFromFormatByteBuffer(frame.textureData.offset, frame.textureData.stride, frame.textureData.buffer, 1, toExifOrientation(frame.textureData.capacity), frame.textureData.length);
                    } else {
                        colorImg = MTAiEngineImage.createImageFromFormatByteArray(frame.textureData.offset, frame.textureData.stride, frame.textureData.buffer.array(), 1, toExifOrientation(frame.textureData.capacity), frame.textureData.length);
                    }
                } else {
                    colorImg = MTAiEngineImage.createImageFromFormatByteArray(frame.planeData.offset, frame.planeData.length, frame.planeData.array, 4, toExifOrientation(frame.planeData.capacity), frame.planeData.offset);
                }
                mimg.colorImage = colorImg;
                return this.engine.run(mimg, this.enableOption);
            }
        } else {
            PugLog.d("MTDetectorEngineManager", "onDetect, DetectFrameData fail, not init");
            return null;
        }
    }

    /**
     * Null results are dropped; otherwise the same result object goes to every frame node
     * implementing HandDetectListener, in pipeline order.
     */
    private void dispatchResult(@Nullable Object result) {
        if (result != null) {
            MTAiEngineResult aiEngineResult = (MTAiEngineResult) result;
            ArrayList<Feature> mPipeline = getPipeline().getFrameNodes();

            for (int i = 0; i < mPipeline.size(); ++i) {
                if (mPipeline.get(i) instanceof HandDetectListener) {
                    ((HandDetectListener) mPipeline.get(i)).onHandResult(aiEngineResult);
                }
            }
        }
    }

    /**
     * Does work only when the engine is missing or shouldInit is set. If the model directory or
     * context is absent, shouldInit is still cleared: with a null engine the check repeats every
     * frame, but an existing engine is not re-registered until the mode changes again. After a
     * failed registration the engine exists, so that failure is not retried either until the mode
     * changes.
     */
    private void ensureHandEngine() {
        if (this.engine == null || this.shouldInit) {
            if (this.context != null && FileUtils.exists(this.modelDir)) {
                if (this.engine == null) {
                    this.engine = new MeituAiEngine(this.context, 1);
                }

                this.engine.setModelDirectory(this.modelDir);
                if (registerHandModule(this.engine) == 0) {
                    this.isInited = true;
                    PugLog.i("MTDetectorEngineManager", "register HandDetector successful");
                } else {
                    this.isInited = false;
                    PugLog.d("MTDetectorEngineManager", "register HandDetector fail");
                }
            } else {
                PugLog.d("MTDetectorEngineManager", "Model SDCard path don't exist or Context is empty");
            }

            this.shouldInit = false;
        }
    }

    /**
     * Registers module id 1, the same id later unregistered, with at most one hand and a fixed
     * option value; the mode is only logged. Returns the engine status, which the caller treats as
     * success only when 0.
     */
    private int registerHandModule(MeituAiEngine engine) {
        PugLog.i("MTDetectorEngineManager", "try to register HandDetector with Mode=" + this.enableOption.enableDetectHand);
        MTHandOption option = new MTHandOption();
        int mode = this.enableOption.enableDetectHand;
        option.option = 3;
        option.maxHandNum = 1;
        return engine.registerModule(1, option);
    }

    /**
     * Builds the mode bitmask: NeedHand sets bit 1 and NeedHandPose sets bit 2, while missing or
     * false keys add nothing. For example, NeedHand true with NeedHandPose absent gives 1, and
     * both true give 3. A null map or a non-Boolean value throws.
     */
    private void applyHandConfig(Map<String, Object> config) {
        Boolean needHand = (Boolean) config.get("NeedHand");
        Boolean needHandPose = (Boolean) config.get("NeedHandPose");
        int mode = 0;
        if (needHand != null && needHand) {
            mode |= 1;
        }

        if (needHandPose != null && needHandPose) {
            mode |= 2;
        }

        // A new mode forces re-registration on the next ensureHandEngine call.
        if (this.enableOption.enableDetectHand != mode) {
            PugLog.i("MTDetectorEngineManager", "try to switch Hand Mode=" + mode);
            this.shouldInit = true;
        }

        this.enableOption.enableDetectHand = mode;
    }

    /**
     * Each listener's config replaces the mode in turn, so with several listeners the last one in
     * pipeline order decides the mode.
     */
    private void syncHandConfig() {
        ArrayList<Feature> mPipeline = getPipeline().getFrameNodes();

        for (int i = 0; i < mPipeline.size(); ++i) {
            if (mPipeline.get(i) instanceof HandDetectListener) {
                HandDetectListener handDetectListener = (HandDetectListener) mPipeline.get(i);
                applyHandConfig(handDetectListener.getHandConfig());
            }
        }

    }

    /**
     * Unregisters the hand module and drops the engine; the next computeResult sees a null engine
     * and tries to build and register a new one.
     */
    @Override
    public void onCameraFailed() {
        if (this.engine != null) {
            PugLog.i("MTDetectorEngineManager", "try to unregister hand module");
            if (this.engine.unregisterModule(1) == 0) {
                PugLog.i("MTDetectorEngineManager", "unregisterHand hand successful");
            } else {
                PugLog.d("MTDetectorEngineManager", "unregisterHand hand fail");
            }

            this.engine = null;
        }

    }

    /**
     * Refreshes the mode from the listeners on every call, then reports active only for a nonzero
     * mode; for example, the mode is 0 when no listener asks for hands.
     */
    @Override
    public boolean isActive() {
        this.syncHandConfig();
        return this.isEnableHandDetector();
    }

    /**
     * Prepares the engine before detection so a mode switch applies to this same frame; results
     * reach listeners through dispatchResult, so the return value is always null.
     */
    @Override
    public Object computeResult(RenderFrame frame, Map<String, Object> params) {
        this.ensureHandEngine();
        Object res = this.detectFrameData(frame);
        this.dispatchResult(res);
        return null;
    }

    @Override
    public String getName() {
        return "MTDetectorEngineManager";
    }

    @Override
    public void updateParams(@Nullable Object param, RenderContext renderContext) {
    }

    @Override
    public Object generate(RenderContext renderContext) {
        return null;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public void setNodesServer(NodesServer pipeline) {
        this.pipeline2 = pipeline;
    }

    public NodesServer getPipeline() {
        return this.pipeline2;
    }

    /**
     * Unregisters the hand module when the object is collected; super.finalize runs in finally,
     * and SneakyThrows lets its Throwable escape without a throws clause.
     */
    @Override
    @SneakyThrows
    protected void finalize() {
        try {
            if (this.engine != null) {
                int ret = this.engine.unregisterModule(1);
                if (ret != 0) {
                    PugLog.d("MTDetectorEngineManager", "unregisterHand fail");
                }
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    public boolean hasOutput() {
        return false;
    }

    @Override
    public String getResultKey() {
        return "MTDetectorEngineManager";
    }

    /**
     * Must name an existing directory before frames arrive, or ensureHandEngine skips engine
     * setup; a later change takes effect only when the engine is rebuilt or re-registered.
     */
    public void setModelDirectory(String modelDir) {
        this.modelDir = modelDir;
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
    public void onCameraInfoAvailable(MTCamera camera, MTCamera.CameraConfig cameraConfig) {
    }

    @Override
    public void onPreviewSizeSet(MTCamera.CameraConfig cameraConfig) {
    }

    @Override
    public void onTakePictureStart() {
    }

    @Override
    public void onTakePictureEnd() {
    }

    @Override
    public void onPictureSizeChanged(@NonNull MTCamera.AspectRatio aspectRatio) {
    }

    @Override
    public void onPreviewSizeChanged(@NonNull MTCamera.AspectRatio aspectRatio, @NonNull MTCamera.AspectRatio aspectRatio1) {
    }

    @Override
    public void onPictureSaved(String s) {
    }

    @Override
    public void onDetectStart() {
    }

    @Override
    public void onFaceDetected() {
    }

    @Override
    public void onDetectEnd() {
    }

    @Override
    public void onFaceDataUpdated(FrameBundle frameBundle) {
    }

    @Override
    public void onFocusStart() {
    }

    @Override
    public void onFocusEnd() {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void setParam(Object param) {

    }

    // Maps a rotation in degrees to the EXIF orientation value.
    private int toExifOrientation(int rotate) {
        // 90 gives 6, 180 gives 3 and 270 gives 8; any other value, such as 0 or 360, gives 1.
        byte exifOrientation;
        if (rotate != 90) {
            if (rotate == 180) {
                exifOrientation = 3;
            } else if (rotate != 270) {
                exifOrientation = 1;
            } else {
                exifOrientation = 8;
            }
        } else {
            exifOrientation = 6;
        }

        return exifOrientation;
    }
}
