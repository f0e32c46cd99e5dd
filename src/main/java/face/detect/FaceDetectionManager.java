/*
 * A pipeline node that finds faces in frames and passes the results to listener nodes.
 * computeResult runs detectFaces on the frame. updateParams takes an MTFaceData and forwards it to
 * every listening FaceDataListener among the pipeline's frame nodes. isActive is true only while
 * one such listener is listening. setNodesServer must be called before isActive or updateParams,
 * because both read the pipeline. Capture frames are detected with this node's own mode, after
 * which the detector's previous mode is restored.
 */
package face.detect;

import app.camera.listener.CameraOrientationListener;
import app.player.base.AbstractProcessingNode;
import app.player.base.Feature;
import app.player.base.NodesServer;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import renderframe.RenderContext;
import renderframe.RenderFrame;

import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.bean.MTImage;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.detect.feature.MTAttributeDetector;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.library.camera.util.CameraLog;

import java.util.ArrayList;
import java.util.Map;

public class FaceDetectionManager extends AbstractProcessingNode implements CameraOrientationListener {
    /**
     * Set only by setNodesServer and null before that call, so getPipeline must not be used
     * earlier.
     */
    private NodesServer pipeline;
    /**
     * Starts at 1 and stores each value passed to onOrientationChanged.
     */
    private int faceCount = 1;
    private MTFaceDetector detector;
    /**
     * Used only for frames marked dirty, and only for that one detection.
     */
    private MTFaceDetector.MTFaceDetectMode detectMode = MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA;

    /**
     * The builder's detector may be null. detectFaces then returns null until setDetector supplies
     * one.
     */
    public FaceDetectionManager(FaceDetectionManager.Builder b) {
        this.setDetector(b.detector);
    }

    /**
     * Visits frame nodes in list order. Only listening FaceDataListener nodes are called, and data
     * may be null.
     */
    private void notifyFaceData(@Nullable MTFaceData data) {
        ArrayList<Feature> nodes = getPipeline().getFrameNodes();

        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i) instanceof FaceDataListener) {
                FaceDataListener listener = (FaceDataListener) nodes.get(i);
                if (listener.isListening()) {
                    listener.onFaceData(data);
                }
            }
        }
    }

    @WorkerThread
    private MTFaceData detectFaces(RenderFrame renderFrame) {
        MTFaceData faceData = null;

        if (renderFrame.planeData.array == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.error("MTFaceDetectionManager", "yuvData is null, please check data");
            }
            return faceData;
        }

        // A local copy keeps one detector instance for the whole frame, even if setDetector runs
        // meanwhile.
        MTFaceDetector mFaceDetector = detector;
        if (mFaceDetector == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.error("MTFaceDetectionManager", "it has not set FaceDetector obj");
            }
            return faceData;
        }

        // Saved so the detector's own mode can be put back after a capture frame.
        MTFaceDetector.MTFaceDetectMode curDetectMode = mFaceDetector.getDetectMode();

        if (renderFrame.dirty) {
            if (CameraLog.isEnabled()) {
                CameraLog.error("MTFaceDetectionManager", "data is capture frame");
            }
            mFaceDetector.setDetectMode(detectMode);
        }

        if (renderFrame.ready) {
            MTImage rgbImage;
            // A direct buffer has no accessible backing array, since array() would throw, so it
            // goes through the ByteBuffer factory. A heap buffer passes its array.
            if (renderFrame.textureData.buffer.isDirect()) {
                rgbImage = MTImage.createImageFromFormatByteBuffer(renderFrame.textureData.offset,
                        renderFrame.textureData.stride,
                        renderFrame.textureData.buffer,
                        MTImage.PixelFormat.RGBA,
                        renderFrame.textureData.mode,
                        renderFrame.textureData.length);
            } else {
                rgbImage = MTImage.createImageFromFormatByteArray(renderFrame.textureData.offset,
                        renderFrame.textureData.stride,
                        renderFrame.textureData.buffer.array(),
                        MTImage.PixelFormat.RGBA,
                        renderFrame.textureData.mode,
                        renderFrame.textureData.length);
            }

            MTImage image = MTImage.createImageFromFormatByteArray(renderFrame.planeData.offset,
                    renderFrame.planeData.length,
                    renderFrame.planeData.array,
                    MTImage.PixelFormat.GRAY,
                    renderFrame.planeData.mode,
                    renderFrame.planeData.offset);


            // The gray plane is passed as a second image beside the RGBA texture.
            ArrayList<MTFaceFeature> features = mFaceDetector.detect(rgbImage, image, null);
            faceData = new MTFaceData(rgbImage, features);
            faceData.setDetectWidth(renderFrame.textureData.offset);
            faceData.setDetectHeight(renderFrame.textureData.stride);
        } else {
            MTImage image = MTImage.createImageFromFormatByteArray(renderFrame.planeData.offset,
                    renderFrame.planeData.length,
                    renderFrame.planeData.array,
                    MTImage.PixelFormat.NV21,
                    renderFrame.planeData.mode,
                    renderFrame.planeData.offset);

            ArrayList<MTFaceFeature> features = mFaceDetector.detect(image, null);
            faceData = new MTFaceData(image, features);
            faceData.setDetectWidth(renderFrame.planeData.offset);
            faceData.setDetectHeight(renderFrame.planeData.length);
        }

        // Restores the mode saved before detection, so the next non-capture frame uses the
        // detector's usual mode.
        if (renderFrame.dirty) {
            if (CameraLog.isEnabled()) {
                CameraLog.error("MTFaceDetectionManager", "data is capture frame");
            }

            mFaceDetector.setDetectMode(curDetectMode);
        }

        return faceData;
    }

    @Override
    public String getName() {
        return "Face_Detect";
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public boolean isActive() {
        // Checks the same listener condition as notifyFaceData, and stops at the first listening
        // one.
        ArrayList<Feature> nodes = getPipeline().getFrameNodes();

        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i) instanceof FaceDataListener) {
                if (((FaceDataListener) nodes.get(i)).isListening()) {
                    return true;
                }
            }
        }

        return false;
    }

    public NodesServer getPipeline() {
        return pipeline;
    }

    @Override
    public void updateParams(Object param, RenderContext glContext) {
        // A null param is passed on as null. A param of any other type throws ClassCastException.
        @Nullable
        MTFaceData faceData = (MTFaceData) param;
        notifyFaceData(faceData);
    }

    @Override
    public String getResultKey() {
        // The result key is the same static tag used in the log messages.
        return getManagerTag();
    }

    @Override
    public Object computeResult(RenderFrame renderFrame, Map<String, Object> context) {
        return detectFaces(renderFrame);
    }

    @Override
    public void setParam(Object param) {
    }

    @Override
    public void setNodesServer(NodesServer server) {
        // Keeps its own reference so that getPipeline returns the server given here.
        super.setNodesServer(server);
        pipeline = server;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        faceCount = orientation;
    }

    /**
     * 为人脸设置属性检测器。
     *
     * @param detectors 人脸属性检测器。
     */
    public void setAttrDetectors(ArrayList<MTAttributeDetector> detectors) {
        // Quietly does nothing when no detector is set, so call setDetector first.
        if (detector == null) return;
        detector.setAttrDetectorsWorkWhenFaceIdChanged(detectors);
    }

    /**
     * Takes effect on the next capture frame. Normal frames keep the detector's own mode.
     */
    public void setDetectMode(MTFaceDetector.MTFaceDetectMode mode) {
        detectMode = mode;
    }

    public void setDetector(MTFaceDetector detector) {
        this.detector = detector;
    }

    public static String getManagerTag() {
        return "MTFaceDetectionManager";
    }

    /**
     * Its detector field is passed to the manager's constructor in build().
     */
    public static class Builder {
        private MTFaceDetector detector;

        public Builder() {

        }

        public FaceDetectionManager build() {
            return new FaceDetectionManager(this);
        }
    }
}
