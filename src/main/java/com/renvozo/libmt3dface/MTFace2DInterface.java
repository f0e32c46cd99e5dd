/*
 * Wraps a native 2D face-mesh object held as a long handle. Loading the class tries to load the
 * JNI library, the constructor creates the native object, and the mesh and vertex queries pass the
 * handle back to native code. release frees the object and zeroes the handle. Once the handle is
 * zero, every query returns an empty mesh or 0 instead of calling native code.
 */
package com.renvozo.libmt3dface;

import android.content.Context;
import android.util.Log;

import com.renvozo.core.MteApplication;
import com.renvozo.libmt3dface.data.MTFace2DMesh;

import loader.NativeLibraryLoader;

public class MTFace2DInterface {
    private static final String TAG = "MTFace2DInterface";
    /**
     * Zero means there is no native object, either because creation failed or because release
     * already ran.
     */
    private long nativeHandle = 0;

    public enum Reconstruct2DMode {
        MT_FACE_25D,
        MT_FACE_2D_BACKGROUND
    }

    static {
        // A load failure is only logged, so the class still initializes and the failure shows up
        // later as an UnsatisfiedLinkError in the constructor.
        loadLibrary();
    }

    static void loadLibrary() {
        try {
            NativeLibraryLoader.getInstance().loadLibrary(MteApplication.getInstance().getContext(), "MT3DFaceJNI");
        } catch (Throwable e) {
            Log.w(TAG, "Load error : " + e);
        }
    }

    public MTFace2DInterface(Context context) {
        try {
            nativeHandle = nativeCreate(context);
        } catch (UnsatisfiedLinkError e) {
            // The handle stays 0 here, so this instance stays inert even if the retried load
            // succeeds, and a new instance is needed.
            loadLibrary();
            e.printStackTrace();
        }
    }

    public MTFace2DMesh getFace2DMesh(long image, int width, int height, float bgs) {
        // Uses MT_FACE_25D as the default reconstruction mode.
        return getFace2DMeshByMode(image, width, height, bgs, Reconstruct2DMode.MT_FACE_25D);
    }

    public MTFace2DMesh getFace2DMeshByMode(long image, int width, int height, float bgs, Reconstruct2DMode mode) {
        MTFace2DMesh data = new MTFace2DMesh();
        if (nativeHandle != 0) {
            // The mode goes across as its ordinal, so reordering the enum constants changes what
            // native code receives, and the mesh is filled in place.
            nativeGetFace2DMesh(nativeHandle, image, width, height, bgs, mode.ordinal(), data);
        }
        return data;
    }

    public long getStandVerts() {
        return nativeHandle != 0 ? nativeGetStandVerts(nativeHandle) : 0;
    }

    public void release() {
        if (nativeHandle != 0) {
            nativeRelease(nativeHandle);
            // Zeroing after the free makes a second call, such as the one from finalize, a no-op
            // instead of a double free.
            nativeHandle = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        try {
            release();
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private native long nativeCreate(Context context);

    private native void nativeGetFace2DMesh(long pointer, long image, int width, int height, float bgs, int modeFlags, MTFace2DMesh data);

    private native long nativeGetStandVerts(long pointer);

    private native void nativeRelease(long pointer);
}
