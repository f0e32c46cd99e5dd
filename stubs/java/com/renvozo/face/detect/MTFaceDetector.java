package com.renvozo.face.detect;

import android.content.Context;

import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.bean.MTImage;
import com.renvozo.face.bean.MTModels;
import com.renvozo.face.detect.feature.MTAttributeDetector;

import java.util.ArrayList;

/**
 * Stand-in for the face SDK's detector (a native engine, not rebuilt here). It keeps its settings
 * and finds no faces: detect returns an empty list, never null, only once a face-detector model
 * was loaded (null before, as when the engine has no model).
 */
public class MTFaceDetector {
    public enum MTFaceDetectMode { MTFACE_MODE_IMAGE_FD_FA }

    private MTFaceDetectMode detectMode = MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA;
    private int faceLimit = 10;
    private boolean loaded;
    private ArrayList<MTAttributeDetector> attrDetectors = new ArrayList<>();

    public MTFaceDetector(Context context) {
    }

    public void loadModels(MTModels models) {
        loaded = models != null && models.hasModel(MTModels.MTFaceModelType.TYPE_MTFACE_MODEL_FACE_DETECTOR);
    }

    public MTFaceDetectMode getDetectMode() {
        return detectMode;
    }

    public void setDetectMode(MTFaceDetectMode detectMode) {
        this.detectMode = detectMode;
    }

    public void setFaceLimit(int faceLimit) {
        this.faceLimit = faceLimit;
    }

    public void setAttrDetectorsWorkWhenFaceIdChanged(ArrayList<MTAttributeDetector> detectors) {
        attrDetectors = detectors == null ? new ArrayList<>() : detectors;
    }

    public void reset() {
    }

    public ArrayList<MTFaceFeature> detect(MTImage image, ArrayList<MTFaceFeature> lastFeatures) {
        return loaded && image != null ? new ArrayList<>() : null;
    }

    /** Detection on a colour image with its gray plane (camera frames). */
    public ArrayList<MTFaceFeature> detect(MTImage rgbImage, MTImage grayImage, ArrayList<MTFaceFeature> lastFeatures) {
        return detect(grayImage, lastFeatures);
    }
}
