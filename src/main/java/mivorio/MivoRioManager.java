/*
 * Runs an animal detector on camera frames and hands the results to each feature that implements
 * AnimalFeature and has detection enabled. The detector is built on a background task the first
 * time computeResult finds none, and frames before it is ready give no result. Each result is an
 * MTAnimalData from a pool: computeResult fills it, updateParams dispatches it and setParam
 * returns it. A camera suspend releases the detector and allows a reload; a resume clears the
 * destroyed flag, so the next frame starts a new load. The lock guards the detector swap, the
 * destroyed flag and detection itself.
 */
package mivorio;

import app.player.base.AbstractProcessingNode;
import app.player.base.Feature;
import app.player.base.NodesServer;

import android.graphics.RectF;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import app.camera.listener.CameraOrientationListener;
import app.camera.listener.CameraSessionLifecycle;

import renderframe.RenderContext;
import renderframe.RenderFrame;

import com.renvozo.library.camera.CameraSettings;
import com.renvozo.library.camera.util.CameraLog;
import com.renvozo.library.camera.util.ObjectPool;
import com.renvozo.mtobjdetect.MTAnimalData;
import com.renvozo.mtobjdetect.MTThingsDetectorNative;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import task.NamedTask;
import upload3.TaskExecutor;

public class MivoRioManager extends AbstractProcessingNode implements CameraSessionLifecycle, CameraOrientationListener {
    /**
     * Set through setNodesServer and read by getFeatureGroup; isActive and result dispatch read
     * its feature list, so it must be set before them.
     */
    private NodesServer nodesServer;

    /**
     * Written by the load task and by suspend while holding the lock, and read in detectFrame;
     * volatile makes the load task's write visible on the frame thread.
     */
    private volatile MTThingsDetectorNative detector;
    /**
     * Keeps up to four result objects for reuse; obtainData creates a new one when the pool has
     * none.
     */
    private ObjectPool<MTAnimalData> dataPool = new ObjectPool<>(4);
    /**
     * Reset when the camera is suspended, so the model is loaded again after a resume.
     */
    private boolean initStarted = false;
    private final Object lock = new Object();
    /**
     * Set on suspend; a load task that finishes while it is set releases the detector it made
     * instead of keeping it.
     */
    private boolean destroyed = false;
    /**
     * Holds the last value from onOrientationChanged; the value 2 makes fillResult swap the x and
     * y bounds.
     */
    private int rotation = 1;
    /**
     * Reused for every frame; only fillResult writes it, under the lock held by computeResult.
     */
    private final RectF tempRect = new RectF();
    private List<String> modelPaths;

    /**
     * Takes the builder's paths; if they are null or empty, loadModel returns without loading
     * until setModelPaths provides a list.
     */
    public MivoRioManager(Builder builder) {
        modelPaths = builder.modelPaths;
    }

    /**
     * 判断是否有任一功能有任务
     **/
    private boolean isAnyChildEnabled() {
        ArrayList<Feature> features = getFeatureGroup().getFrameNodes();
        // Returns true at the first AnimalFeature with detection enabled; features of other types
        // are skipped.
        for (int i = 0; i < features.size(); i++) {
            if (features.get(i) instanceof AnimalFeature) {
                AnimalFeature animalFeature = (AnimalFeature) features.get(i);
                if (animalFeature.isDetectionEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Multiplies x by width and y by height. Example: (0.25, 0, 0.75, 1) with 640 by 480 gives
     * (160, 0, 480, 480).
     */
    private RectF scaleRect(RectF src, int width, int height) {
        float left = src.left * width;
        float top = src.top * height;
        float right = src.right * width;
        float bottom = src.bottom * height;
        return new RectF(left, top, right, bottom);
    }

    private void notifyFeatures(MTAnimalData data, int width, int height) {
        if (data == null) {
            return;
        }

        ArrayList<Feature> features = getFeatureGroup().getFrameNodes();
        for (int i = 0; i < features.size(); i++) {
            if (features.get(i) instanceof AnimalFeature) {
                AnimalFeature animalFeature = (AnimalFeature) features.get(i);
                if (animalFeature.isDetectionEnabled()) {
                    animalFeature.onDetected(data, width, height);
                }
            }
        }
    }

    private void loadModel() {
        if (modelPaths == null || modelPaths.isEmpty()) {
            return;
        }

        // Stops a second load from being submitted while one is pending, since every frame without
        // a detector calls this method.
        if (initStarted) {
            return;
        }

        TaskExecutor.execute(new NamedTask("InitMivoRio") {
            @Override
            public void execute() {
                // Creation runs outside the lock, so frame detection is not blocked while the
                // model loads.
                MTThingsDetectorNative animalDetector = MTThingsDetectorNative.create(modelPaths);
                synchronized (lock) {
                    // Keeps at most one live detector: if the camera was suspended meanwhile, or a
                    // detector is already set, the new one is released.
                    if (destroyed || detector != null) {
                        if (CameraLog.isEnabled()) {
                            CameraLog.log("MTAnimalDetectionManage", "Animal Detector destroyed in LoadModel thread.");
                        }
                        animalDetector.release();
                    } else {
                        detector = animalDetector;
                    }
                }
            }
        });
        // Set on the calling thread right after the task is submitted, not when loading ends.
        initStarted = true;
    }

    private MTAnimalData detectFrame(RenderFrame frameData) {
        // Without plane data no detection runs, even when texture data is ready.
        if (frameData.planeData.array == null) {
            return null;
        }

        // Reads the volatile field once, so the null check and the detection calls use the same
        // reference.
        MTThingsDetectorNative animalDetector = detector;
        if (animalDetector == null) {
            loadModel();
            return null;
        } else {
            MTAnimalData data = obtainData();

            if (frameData.ready) {
                // A direct buffer is passed as is; any other buffer is passed as its backing
                // array.
                if (frameData.textureData.buffer.isDirect()) {
                    animalDetector.detectTexture(data.nativeHandle, frameData.textureData.buffer, frameData.textureData.mode,
                            frameData.textureData.offset, frameData.textureData.stride,
                            frameData.textureData.length);
                } else {
                    animalDetector.detectTextureBytes(data.nativeHandle, frameData.textureData.buffer.array(),
                            frameData.textureData.mode, frameData.textureData.offset,
                            frameData.textureData.stride, frameData.textureData.length);
                }
            } else {
                animalDetector.detectPlane(data.nativeHandle, frameData.planeData.array, frameData.planeData.mode,
                        frameData.planeData.offset, frameData.planeData.length, frameData.planeData.offset);
            }

            // Passes texture offset and stride, or plane offset and length, as the width and
            // height that fillResult scales by.
            if (frameData.ready) {
                fillResult(data, frameData.textureData.offset, frameData.textureData.stride,
                        frameData.textureData.mode, frameData.bounds);
            } else {
                fillResult(data, frameData.planeData.offset, frameData.planeData.length,
                        frameData.planeData.mode, frameData.bounds);
            }
            return data;
        }
    }

    private void dispatchResult(@Nullable Object data, int width, int height) {
        if (data != null) {
            notifyFeatures((MTAnimalData) data, width, height);
        }
    }

    private void releaseData(Object resultData) {
        if (resultData != null) {
            dataPool.release((MTAnimalData) resultData);
        }
    }

    /**
     * 根据算法返回数据和预览相关参数填充动物数据，在算法检测结束后调用
     */
    private void fillResult(MTAnimalData result, int width, int height, int imageFormat, RectF rect) {
        // With rotation 2 the bounds are transposed: (0.1, 0.2, 0.5, 0.6) becomes (0.2, 0.1, 0.6,
        // 0.5) before scaling.
        if (rect != null && rotation == 2) {
            tempRect.set(rect.top, rect.left, rect.bottom, rect.right);
        } else {
            tempRect.set(rect.left, rect.top, rect.right, rect.bottom);
        }
        RectF scaledRect = scaleRect(tempRect, width, height);

        // For these format codes the result's stride is set to the width value.
        if (imageFormat == 2 || imageFormat == 7
                || imageFormat == 4 || imageFormat == 5) {
            result.setStride(width);
        }
        // Stores the scaled rectangle's size truncated to int, its top-left corner and the format
        // code.
        result.setImageInfo((int)scaledRect.width(), (int)scaledRect.height(), scaledRect.top, scaledRect.left, imageFormat);
    }

    /**
     * 判断是否有任一动物feature被开启
     */
    @Override
    public boolean isActive() {
        return isAnyChildEnabled();
    }

    /**
     * 将检测结果分发给动物feature
     */
    @Override
    public void updateParams(Object data, RenderContext frameData) {
        // Width and height for the features come from the context's arrayState offset and length.
        dispatchResult(data, frameData.arrayState.offset, frameData.arrayState.length);
    }

    @Override
    public void setParam(Object data) {
        // Returns the result that computeResult produced to the pool; a null result is ignored.
        releaseData(data);
    }

    @Override
    public void onCameraSuspended(CameraSettings settings) {
        // Taking the lock waits for any running detection to finish before the detector is
        // released.
        synchronized (lock) {
            destroyed = true;
            if (detector != null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.log("MTAnimalDetectionManage", "Animal Detector destroyed in main thread.");
                }
                detector.release();
                detector = null;
            }
            // Cleared so that the first frame after a resume submits a new load.
            initStarted = false;
        }
    }

    /**
     * 计算检测数据
     */
    @Override
    public Object computeResult(RenderFrame frameData, Map<String, Object> lastResult) {
        // Holds the lock during detection, so suspend cannot release the detector in the middle of
        // a call.
        synchronized (lock) {
            return detectFrame(frameData);
        }
    }

    @Override
    public void setNodesServer(NodesServer group) {
        super.setNodesServer(group);
        this.nodesServer = group;
    }

    @Override
    public String getName() {
        return "MivoRio";
    }

    @Override
    public String getResultKey() {
        // The result key is the static tag name, which differs from getName.
        return tagName();
    }

    @Override
    public int getPriority() {
        return 1;
    }

    /**
     * 从对象池获取data，为null则新创建
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public MTAnimalData obtainData() {
        MTAnimalData result;
        result = dataPool.acquire();
        if (result == null) {
            result = new MTAnimalData();
        }
        return result;
    }

    public static String tagName() {
        return "MTAnimalDetectionManager";
    }

    @Override
    public void onCameraCreated(CameraSettings settings, Bundle savedInstanceState) {
    }

    @Override
    public void onCameraInitialized(CameraSettings settings) {
    }

    @Override
    public void onCameraRecovered(CameraSettings settings, Bundle state) {
    }

    @Override
    public void onCameraResumed(CameraSettings settings) {
        synchronized (lock) {
            // Only clears the flag; the model is loaded again when the next frame finds no
            // detector.
            destroyed = false;
        }
    }

    @Override
    public void onCameraPaused(CameraSettings settings) {
    }

    @Override
    public void onCameraReset(CameraSettings settings) {
    }

    /**
     * 方向改变回调
     */
    @Override
    public void onOrientationChanged(int orientation) {
        rotation = orientation;
    }

    public NodesServer getFeatureGroup() {
        return nodesServer;
    }

    /**
     * Has no effect on a model load already submitted; the next load after a suspend uses it.
     */
    public void setModelPaths(List<String> modelPaths) {
        this.modelPaths = modelPaths;
    }

    /**
     * MivoRioManager builder
     */
    public static class Builder {
        /**
         * build() passes these paths to the manager as they are.
         */
        private List<String> modelPaths;

        /**
         * 创建AnimalDetectManager
         */
        public MivoRioManager build() {
            return new MivoRioManager(this);
        }
    }

}
