/*
 * Wraps a native image-deformation object that is reached only through a long handle. The
 * constructor gets the handle from nCreate inside a Runnable given to
 * NativeBaseClass.trySyncRunNativeMethod, and every later method forwards that stored handle to
 * its native counterpart. A caller creates the object and calls init, may then set a valid
 * rectangle, and issues horizontal, vertical or center drags with a start point, a current point,
 * a size and a strength. release and finalize hand the handle to nRelease and nFinalize.
 */
package com.renvozo.core.processor;

import android.graphics.RectF;

import com.renvozo.core.NativeBaseClass;

public class ImageDeformationProcessor extends NativeBaseClass {
    /**
     * Stays 0 until the constructor's Runnable stores the handle from nCreate, and is set back to
     * 0 in finalize.
     */
    private long nativeInstance = 0;

    public ImageDeformationProcessor() {
        NativeBaseClass.trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                ImageDeformationProcessor.this.nativeInstance = ImageDeformationProcessor.nCreate();
            }
        });
    }

    private static native long nCreate();

    private static native void nInitialize(long nativeInstance);

    private static native void nSetValidRect(long nativeInstance, float[] validRect);

    private static native void nHorizontal(long nativeInstance, int startx, int starty, int currentx, int currenty, int size, float strength);

    private static native void nVertical(long nativeInstance, int startx, int starty, int currentx, int currenty, int size, float strength);

    private static native void nCenter(long nativeInstance, int startx, int starty, int currentx, int currenty, int size, float strength);

    private static native void nRelease(long nativeInstance);

    private static native void nFinalize(long nativeInstance);

    public void init() {
        nInitialize(this.nativeInstance);
    }

    /**
     * A null rectangle is ignored; otherwise its edges go over as left, top, right, bottom, so
     * RectF(10, 20, 110, 220) becomes {10, 20, 110, 220}.
     */
    public void setValidRect(RectF validRect) {
        if (validRect != null) {
            nSetValidRect(this.nativeInstance, new float[]{validRect.left, validRect.top, validRect.right, validRect.bottom});
        }
    }

    public void horizontal(int startx, int starty, int currentx, int currenty, int size, float strength) {
        nHorizontal(this.nativeInstance, startx, starty, currentx, currenty, size, strength);
    }

    public void vertical(int startx, int starty, int currentx, int currenty, int size, float strength) {
        nVertical(this.nativeInstance, startx, starty, currentx, currenty, size, strength);
    }

    public void center(int startx, int starty, int currentx, int currenty, int size, float strength) {
        nCenter(this.nativeInstance, startx, starty, currentx, currenty, size, strength);
    }

    public void release() {
        nRelease(this.nativeInstance);
    }

    /**
     * Calls nFinalize while the field still holds the handle, then clears the field before the
     * superclass finalizer runs.
     */
    @Override
    protected void finalize() throws Throwable {
        nFinalize(this.nativeInstance);
        this.nativeInstance = 0;
        super.finalize();
    }
}
