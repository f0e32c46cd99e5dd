package com.renvozo.face.ext;

import android.graphics.PointF;
import android.graphics.RectF;

import com.renvozo.face.bean.MTFaceFeature;

/**
 * Stand-in for the face SDK's face-data helpers (the SDK is a native engine, not rebuilt here):
 * moves the faces into a crop of the detected image, or scales them with it.
 */
public class MTFaceDataUtils {
    /** crop is relative to the detected image (0..1); the data then describes the cropped image. */
    public static void cutFaceData(MTFaceData data, RectF crop) {
        if (data == null || crop == null) {
            return;
        }
        float dx = crop.left * data.getDetectWidth();
        float dy = crop.top * data.getDetectHeight();
        for (MTFaceFeature f : data.getFaceFeautures()) {
            f.faceBounds.offset(-dx, -dy);
            if (f.facePoints != null) {
                for (PointF p : f.facePoints) {
                    p.offset(-dx, -dy);
                }
            }
        }
        data.setDetectWidth(Math.round(crop.width() * data.getDetectWidth()));
        data.setDetectHeight(Math.round(crop.height() * data.getDetectHeight()));
    }

    public static void scaleFaceData(MTFaceData data, float scale) {
        if (data == null) {
            return;
        }
        for (MTFaceFeature f : data.getFaceFeautures()) {
            f.faceBounds.set(f.faceBounds.left * scale, f.faceBounds.top * scale, f.faceBounds.right * scale, f.faceBounds.bottom * scale);
            if (f.facePoints != null) {
                for (PointF p : f.facePoints) {
                    p.set(p.x * scale, p.y * scale);
                }
            }
        }
        data.setDetectWidth(Math.round(data.getDetectWidth() * scale));
        data.setDetectHeight(Math.round(data.getDetectHeight() * scale));
    }
}
