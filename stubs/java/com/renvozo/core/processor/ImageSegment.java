package com.renvozo.core.processor;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.renvozo.core.face.EffectFaceData;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.types.NativeBitmap;

import java.util.List;

/**
 * Stand-in for the image engine's smart-selection segmenter (a native engine, not rebuilt here):
 * it takes the image and the brush strokes and grows no selection from them, so the mask keeps
 * what the user drew, as when the engine can't run.
 */
public class ImageSegment {
    public void setImage(NativeBitmap image, EffectFaceData faceData, InterPoint interPoint, int width, int height,
                         int iterations, int mode, int brushRadius, boolean smooth, boolean feather) {
    }

    public void addPoints(List<PointF> points, boolean erase, boolean reset, Bitmap mask, Bitmap result) {
    }

    public void undo(Bitmap mask, int steps) {
    }

    public void redo(Bitmap mask, int steps) {
    }
}
