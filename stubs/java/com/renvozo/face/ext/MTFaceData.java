package com.renvozo.face.ext;

import android.graphics.PointF;
import android.graphics.RectF;

import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.bean.MTImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the face SDK's detection result (the SDK is a native engine, not rebuilt here):
 * the faces found in one image, with the size of the image they were found in. Bounds and points
 * are in pixels of that image; the rects handed out are relative to its size (0..1).
 */
public class MTFaceData implements Cloneable {
    private MTImage primaryDetectImage;
    private ArrayList<MTFaceFeature> features = new ArrayList<>();
    private ArrayList<MTFaceFeature> featuresOriginal = new ArrayList<>();
    private int detectWidth;
    private int detectHeight;

    public MTFaceData() {
    }

    public MTFaceData(MTImage image, ArrayList<MTFaceFeature> features) {
        primaryDetectImage = image;
        if (image != null) {
            detectWidth = image.getWidth();
            detectHeight = image.getHeight();
        }
        setFeatures(features);
        featuresOriginal = new ArrayList<>(this.features);
    }

    public int getFaceCounts() {
        return features.size();
    }

    public ArrayList<MTFaceFeature> getFaceFeautures() {
        return features;
    }

    /** The faces as the detector gave them, before any crop or scale. */
    public ArrayList<MTFaceFeature> getFaceFeaturesOriginal() {
        return featuresOriginal;
    }

    public void setFeatures(ArrayList<MTFaceFeature> features) {
        this.features = features == null ? new ArrayList<>() : features;
    }

    public MTImage getPrimaryDetectImage() {
        return primaryDetectImage;
    }

    public int getDetectWidth() {
        return detectWidth;
    }

    public void setDetectWidth(int detectWidth) {
        this.detectWidth = detectWidth;
    }

    public int getDetectHeight() {
        return detectHeight;
    }

    public void setDetectHeight(int detectHeight) {
        this.detectHeight = detectHeight;
    }

    /** Each face's bounds relative to the detected image's size. */
    public ArrayList<RectF> getFaceRects() {
        ArrayList<RectF> rects = new ArrayList<>();
        float w = detectWidth > 0 ? detectWidth : 1;
        float h = detectHeight > 0 ? detectHeight : 1;
        for (MTFaceFeature f : features) {
            rects.add(new RectF(f.faceBounds.left / w, f.faceBounds.top / h, f.faceBounds.right / w, f.faceBounds.bottom / h));
        }
        return rects;
    }

    /** The first face's relative bounds, or null when there is no face. */
    public RectF getFaceRectFirst() {
        return features.isEmpty() ? null : getFaceRects().get(0);
    }

    /** Each face's landmarks (83 points where the detector gave them). */
    public List<PointF[]> getFaceFeature83Points() {
        List<PointF[]> points = new ArrayList<>();
        for (MTFaceFeature f : features) {
            points.add(f.facePoints);
        }
        return points;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MTFaceData copy = new MTFaceData();
        copy.primaryDetectImage = primaryDetectImage;
        copy.detectWidth = detectWidth;
        copy.detectHeight = detectHeight;
        for (MTFaceFeature f : features) {
            copy.features.add(f.clone());
        }
        copy.featuresOriginal = new ArrayList<>(featuresOriginal);
        return copy;
    }
}
