package com.renvozo.face.bean;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the face SDK's result of one face (the SDK is a native engine, not rebuilt here):
 * the fields its callers read, in pixels of the detected image.
 */
public class MTFaceFeature implements Cloneable {
    public int ID;
    public RectF faceBounds = new RectF();
    public PointF[] facePoints;
    public float[] visibility;
    /** Attribute scores by name, e.g. "MTFACE_ATTR_AGE", "MTFACE_ATTR_GENDER_male". */
    public Map<String, Float> attributes;

    @Override
    public MTFaceFeature clone() {
        MTFaceFeature copy = new MTFaceFeature();
        copy.ID = ID;
        copy.faceBounds = new RectF(faceBounds);
        if (facePoints != null) {
            copy.facePoints = new PointF[facePoints.length];
            for (int i = 0; i < facePoints.length; i++) {
                copy.facePoints[i] = new PointF(facePoints[i].x, facePoints[i].y);
            }
        }
        copy.visibility = visibility == null ? null : visibility.clone();
        copy.attributes = attributes == null ? null : new HashMap<>(attributes);
        return copy;
    }
}
