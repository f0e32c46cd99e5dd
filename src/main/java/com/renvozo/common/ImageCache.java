/*
 * Keeps one process-wide holder for three crop, preview and origin rectangles and two bitmap
 * references. Callers get the shared instance, store a RectHolder through the chainable setter and
 * read it back later. reset drops the rectangles and preview and recycles the native bitmap.
 */
package com.renvozo.common;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.renvozo.core.types.NativeBitmap;

public class ImageCache {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ImageCache instance = new ImageCache();
    private RectHolder rects;
    private NativeBitmap nativeBitmap;
    private Bitmap previewBitmap;

    public static ImageCache getInstance() {
        return instance;
    }

    /**
     * Recycles only when a bitmap is present and not yet recycled, so reset can run repeatedly
     * without recycling the same native object twice.
     */
    private void recycleBitmap(NativeBitmap nativeBitmap) {
        if (nativeBitmap != null && !nativeBitmap.isRecycled()) {
            nativeBitmap.recycle();
        }
    }

    public RectHolder getRects() {
        return rects;
    }

    /**
     * After this, getRects returns null until setRects is called again.
     */
    public void reset() {
        rects = null;
        previewBitmap = null;
        recycleBitmap(nativeBitmap);
    }

    /**
     * Returns this so the call can be chained directly after getInstance().
     */
    public ImageCache setRects(RectHolder rects) {
        this.rects = rects;
        return this;
    }

    /**
     * Each RectF is allocated once in the constructor. The setters copy values in with RectF.set
     * instead of replacing the reference, so a RectF taken from a getter sees later updates and
     * the caller's argument is not retained.
     */
    public static class RectHolder {

        private RectF cropRect;
        private RectF previewRect;
        private RectF originRect;

        public RectHolder() {
            cropRect = new RectF();
            previewRect = new RectF();
            originRect = new RectF();
        }

        public RectF getPreviewRect() {
            return previewRect;
        }

        public RectF getOriginRect() {
            return originRect;
        }

        public RectF getCropRect() {
            return cropRect;
        }

        public void setPreviewRect(RectF pRect) {
            previewRect.set(pRect);
        }

        public void setOriginRect(RectF pRect) {
            originRect.set(pRect);
        }

        public void setCropRect(RectF pRect) {
            cropRect.set(pRect);
        }
    }
}
