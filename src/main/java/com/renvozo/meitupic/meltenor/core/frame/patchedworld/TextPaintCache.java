/*
 * Keeps a base TextPaint in an ObservableValue and hands out copies whose text size is the base
 * size times a scale factor, alongside margin and line data stored for callers. A scale of 1.0
 * returns the base paint itself, so changes to it alter the base. Any other scale returns a copy
 * built from the current base, or null when no base is set.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.graphics.Paint;
import android.text.TextPaint;

import com.renvozo.library.uxkit.util.codingUtil.ObservableValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TextPaintCache {

    public float marginX;
    public float marginY;
    public List<String> lines = new ArrayList<>();
    private ObservableValue<TextPaint> paintCache;
    private HashMap<Float, TextPaint> scaledPaints = new HashMap<>();

    public TextPaintCache() {
        paintCache = new ObservableValue<>(this::onPaintUpdate);
    }

    /**
     * Registered as the ObservableValue's listener; a null value empties scaledPaints.
     */
    private void onPaintUpdate(Object object) {
        if (object instanceof TextPaint) {
            TextPaint paint = (TextPaint) object;
            for (Float aFloat : scaledPaints.keySet()) {
                float scale = aFloat;
                TextPaint newPaint = new TextPaint(paint);
                newPaint.setTextSize(paint.getTextSize() * scale);
            }
        } else if (object == null) {
            scaledPaints.clear();
        }
    }

    public void setBasePaint(TextPaint paint) {
        paintCache.setValue(paint);
    }

    public TextPaint getBasePaint() {
        return getScaledPaint(1.0f);
    }

    public TextPaint getScaledPaint(float scale) {
        TextPaint paint;
        if (scale == 1.0f) {
            paint = paintCache.getValue();
        } else {
            // Float keys compare exactly, so 1.5f and 1.501f are separate entries.
            if (scaledPaints.containsKey(scale)) {
                return scaledPaints.get(scale);
            }

            if (paintCache.getValue() != null) {
                paint = new TextPaint(paintCache.getValue());
                // A 40px base at scale 1.5 gives a 60px copy.
                paint.setTextSize(paint.getTextSize() * scale);
            } else {
                paint = null;
            }
        }
        return paint;
    }
}
