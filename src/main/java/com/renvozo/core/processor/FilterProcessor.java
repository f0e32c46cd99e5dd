/*
 * Static Java entry points for native image filters: LUT color mapping, grain, alpha and cutout
 * extraction, config parsing, and an "online" render that can take face data and accessory images.
 * The public methods check their required arguments and return null, false or -1 when one is
 * missing; otherwise they forward to a private native method. Target images arrive either as
 * android Bitmap objects, which are passed through as objects, or as NativeBitmap, EffectFaceData
 * and InterPoint wrappers. Those wrappers are reduced to long handles through nativeInstance(),
 * with 0 standing for an absent optional handle. The LUT and online methods time the native call
 * and log the image size and the elapsed milliseconds.
 */
package com.renvozo.core.processor;

import android.graphics.Bitmap;

import com.renvozo.core.NativeBaseClass;
import com.renvozo.core.face.EffectFaceData;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

/**
 * All members are static, so callers use the class directly and no instance state is shared
 * between calls.
 */
public class FilterProcessor extends NativeBaseClass {
    /**
     * Full-strength alpha of 1.0f, reachable from subclasses and from this package.
     */
    protected static final float DEFAULT_ALPHA = 1.0f;
    public static final int DEFAULT_RANDOM_ID = 1;
    /**
     * Status codes; -1 is also the value every online render overload returns when the bitmap or
     * file path is null.
     */
    public static final int STATE_RENDER_FAILED = 0;
    public static final int STATE_RENDER_OK = 1;
    public static final int STATE_RENDER_UPDATE = -1;
    /**
     * Non-final static, so any code in the package or in a subclass can reassign it.
     */
    protected static String asset_sucai_path = "style";

    /**
     * parseNewFilterConfig reads indices 0 through 4 of the returned array and treats a null array
     * as a parse failure.
     */
    private static native float[] nativeParseNewFilterConfig(String config);

    private static native int[] nativeRenderBitmapCutout(Bitmap bitmap);

    private static native Bitmap nativeRenderBitmapCutoutRegionProcess(Bitmap bitmap, int region);

    private static native boolean nativeRenderBitmapLut(Bitmap bitmap, String lutPath, float alpha);

    private static native int[] nativeRenderBitmapWithAlpha(Bitmap bitmap);

    /**
     * Bitmap-object variant of the online render; the glasses and nose-ring images also go over as
     * Bitmap objects, not handles.
     */
    private static native int nativeRenderBitmap_online(Bitmap bitmap, long faceDataPointer, String filePath, boolean force, float alpha, long faceDataPoints, Bitmap glassesImageBitmap, Bitmap noseRingImageBitmap);

    private static native boolean nativeRenderGrainFilter(byte[] srcData, byte[] grainData, float intensity);

    private static native int[] nativeRenderNativeBitmapCutout(long bitmapPointer);

    private static native boolean nativeRenderNativeBitmapLut(long bitmapPointer, String lutPath, float alpha);

    private static native int[] nativeRenderNativeBitmapWithAlpha(long bitmapPointer);

    /**
     * Two overloads share this name: this nine-argument one takes every image as a handle and adds
     * a lens slot, while the eight-argument one below takes the accessory images as Bitmap
     * objects.
     */
    private static native int nativeRenderNativeBitmap_online(long bitmapPointer, long faceDataPointer, String filePath, boolean force, float alpha, long faceDataPoints, long glassesImageBitmapPointer, long noseRingImageBitmapPointer, long lensImageBitmapPointer);

    private static native int nativeRenderNativeBitmap_online(long bitmapPointer, long faceDataPointer, String filePath, boolean force, float alpha, long faceDataPoints, Bitmap glassesImageBitmap, Bitmap noseRingImageBitmap);

    /**
     * Returns null when config is null or the native parser returns null; otherwise returns a new
     * MlabFilterData filled from the array.
     */
    public static MlabFilterData parseNewFilterConfig(String config) {
        MlabFilterData mlabFilterData = null;
        if (config != null) {
            // result layout: id, filter alpha, beauty alpha, force alpha flag, use AR flag
            float[] result = nativeParseNewFilterConfig(config);
            if (result != null) {
                mlabFilterData = new MlabFilterData();
                // The id arrives as a float and the cast truncates it, so 3.0f gives 3 and 3.9f
                // would also give 3.
                mlabFilterData.setID((int) result[0]);
                mlabFilterData.setFilterAlpha(result[1]);
                mlabFilterData.setBeautyAlpha(result[2]);
                // Only exactly 1.0f turns force alpha on; 0.5f or 2.0f both leave it false.
                mlabFilterData.setForceAlpha(result[3] == 1.0f);
                // setForceUseAR is called only for 0.0f; any other value leaves the flag at
                // whatever a new MlabFilterData holds.
                if (result[4] == 0.0f) {
                    mlabFilterData.setForceUseAR(false);
                }
            }
        }
        return mlabFilterData;
    }

    /**
     * Returns false without any native call when either buffer is null or intensity is zero or
     * negative, so 0.0f never reaches native code; otherwise returns the native result.
     */
    public static boolean renderGrainFilter(byte[] srcData, byte[] grainData, float intensity) {
        if (srcData == null || grainData == null || intensity <= 0.0f) {
            return false;
        }
        return nativeRenderGrainFilter(srcData, grainData, intensity);
    }

    /**
     * The NativeBitmap form hands native code the handle from nativeInstance(), while the Bitmap
     * overload below passes the object itself; both log and return null for a null bitmap.
     */
    public static int[] renderAlphaProc(NativeBitmap bitmap) {
        if (bitmap == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc bitmap is null.");
            return null;
        }
        return nativeRenderNativeBitmapWithAlpha(bitmap.nativeInstance());
    }

    public static int[] renderAlphaProc(Bitmap bitmap) {
        if (bitmap == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc bitmap is null.");
            return null;
        }
        return nativeRenderBitmapWithAlpha(bitmap);
    }

    /**
     * region is forwarded as given, with no range check on this side.
     */
    public static Bitmap renderBitmapCutoutRegionProcess(Bitmap bitmap, int region) {
        if (bitmap == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc bitmap is null.");
            return null;
        }
        return nativeRenderBitmapCutoutRegionProcess(bitmap, region);
    }

    public static int[] renderCutoutProc(NativeBitmap bitmap) {
        if (bitmap == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc bitmap is null.");
            return null;
        }
        return nativeRenderNativeBitmapCutout(bitmap.nativeInstance());
    }

    public static int[] renderCutoutProc(Bitmap bitmap) {
        if (bitmap == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc bitmap is null.");
            return null;
        }
        return nativeRenderBitmapCutout(bitmap);
    }

    /**
     * Returns false when bitmap or lutPath is null, and alpha is not range-checked here; the
     * timing covers only the native call, and the log reads the bitmap size after rendering.
     */
    public static boolean renderLutProc(NativeBitmap bitmap, String lutPath, float alpha) {
        if (bitmap != null && lutPath != null) {
            long t = System.currentTimeMillis();
            boolean ret = nativeRenderNativeBitmapLut(bitmap.nativeInstance(), lutPath, alpha);
            NDebug.i(NDebug.TAG, "effectcore FilterProcessor(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" + (System.currentTimeMillis() - t) + " ms");
            return ret;
        }
        NDebug.i(NDebug.TAG, "effectcore renderProc bitmap or lut is null.");
        return false;
    }

    public static boolean renderLutProc(Bitmap bitmap, String lutPath, float alpha) {
        if (bitmap != null && lutPath != null) {
            long t = System.currentTimeMillis();
            boolean ret = nativeRenderBitmapLut(bitmap, lutPath, alpha);
            NDebug.i(NDebug.TAG, "effectcore FilterProcessor(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" + (System.currentTimeMillis() - t) + " ms");
            return ret;
        }
        NDebug.i(NDebug.TAG, "effectcore renderProc bitmap or lut is null.");
        return false;
    }

    /**
     * Renders without face data by passing null, which the next overload turns into a 0 handle.
     */
    public static int renderProc_online(NativeBitmap bitmap, String filePath, boolean force, float alpha) {
        return renderProc_online(bitmap, null, filePath, force, alpha);
    }

    /**
     * Returns -1 without native work if bitmap or filePath is null; otherwise it calls the
     * eight-argument native form with 0 face points and no accessory images.
     */
    public static int renderProc_online(NativeBitmap bitmap, EffectFaceData faceData, String filePath, boolean force, float alpha) {
        if (bitmap == null || filePath == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc_online bitmap or file is null.");
            return -1;
        }
        long faceDataPointer;
        long t = System.currentTimeMillis();
        long nativeInstance = bitmap.nativeInstance();
        if (faceData == null) {
            faceDataPointer = 0;
        } else {
            faceDataPointer = faceData.nativeInstance();
        }
        // Only the eight-argument native overload has this arity, so the casts on null just make
        // the Bitmap parameter types explicit.
        int ret = nativeRenderNativeBitmap_online(nativeInstance, faceDataPointer, filePath, force, alpha, 0, (Bitmap) null, (Bitmap) null);
        NDebug.i(NDebug.TAG, "effectcore FilterProcessor(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" + (System.currentTimeMillis() - t) + " ms");
        return ret;
    }

    /**
     * Adds face points: faces supplies the points handle, or 0 when absent, and the two branches
     * differ only in that argument.
     */
    public static int renderProc_online(NativeBitmap bitmap, EffectFaceData faceData, InterPoint faces, String filePath, boolean force, float alpha) {
        if (bitmap == null || filePath == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc_online bitmap or file is null.");
            return -1;
        }
        int ret;
        long t = System.currentTimeMillis();
        long nativeInstance = bitmap.nativeInstance();
        long faceDataPointer = faceData == null ? 0 : faceData.nativeInstance();
        if (faces != null) {
            ret = nativeRenderNativeBitmap_online(nativeInstance, faceDataPointer, filePath, force, alpha, faces.nativeInstance(), (Bitmap) null, (Bitmap) null);
        } else {
            ret = nativeRenderNativeBitmap_online(nativeInstance, faceDataPointer, filePath, force, alpha, 0, null, null);
        }
        NDebug.i(NDebug.TAG, "effectcore FilterProcessor(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" + (System.currentTimeMillis() - t) + " ms");
        return ret;
    }

    /**
     * Accessory bitmaps are handed to native code as Bitmap objects, nulls included. Only faceData
     * and faces become handles.
     */
    public static int renderProc_online(NativeBitmap bitmap, EffectFaceData faceData, InterPoint faces, String filePath, boolean force, float alpha, Bitmap glassesImageBitmap, Bitmap noseRingImageBitmap) {
        if (bitmap == null || filePath == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc_online bitmap or file is null.");
            return -1;
        }
        boolean hasFaceData;
        long faceDataPointer;
        long faceDataPoints;
        long t = System.currentTimeMillis();
        long nativeInstance = bitmap.nativeInstance();
        if (faceData == null) {
            faceDataPointer = 0;
        } else {
            faceDataPointer = faceData.nativeInstance();
        }
        int ret;
        // hasFaceData reflects only whether faces is non-null; faceData has already been reduced
        // to its handle above.
        if (faces != null) {
            hasFaceData = true;
        } else {
            hasFaceData = false;
        }
        if (hasFaceData) {
            faceDataPoints = faces.nativeInstance();
            ret = nativeRenderNativeBitmap_online(nativeInstance, faceDataPointer, filePath, force, alpha, faceDataPoints, glassesImageBitmap, noseRingImageBitmap);
        } else {
            ret = nativeRenderNativeBitmap_online(nativeInstance, faceDataPointer, filePath, force, alpha, 0, glassesImageBitmap, noseRingImageBitmap);
        }
        NDebug.i(NDebug.TAG, "effectcore FilterProcessor(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" + (System.currentTimeMillis() - t) + " ms");
        return ret;
    }

    /**
     * Works like the previous overload, but the accessories are NativeBitmaps and become handles,
     * so it uses the nine-argument native form.
     */
    public static int renderProc_online(NativeBitmap bitmap, EffectFaceData faceData, InterPoint faces, String filePath, boolean force, float alpha, NativeBitmap glassesImageBitmap, NativeBitmap noseRingImageBitmap) {
        if (bitmap == null || filePath == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc_online bitmap or file is null.");
            return -1;
        }
        long faceDataPointer;
        long t = System.currentTimeMillis();
        long nativeInstance = bitmap.nativeInstance();
        if (faceData == null) {
            faceDataPointer = 0;
        } else {
            faceDataPointer = faceData.nativeInstance();
        }
        long faceDataPoints;
        if (faces == null) {
            faceDataPoints = 0;
        } else {
            faceDataPoints = faces.nativeInstance();
        }
        long accessoryPointer;
        if (glassesImageBitmap == null) {
            accessoryPointer = 0;
        } else {
            accessoryPointer = glassesImageBitmap.nativeInstance();
        }
        // The glasses handle must be copied out here, before the next branch overwrites
        // accessoryPointer with the nose-ring handle. Otherwise both slots would receive the
        // nose-ring handle.
        long glassesImageBitmapPointer = accessoryPointer;
        if (noseRingImageBitmap == null) {
            accessoryPointer = 0;
        } else {
            accessoryPointer = noseRingImageBitmap.nativeInstance();
        }
        // Argument order is target, face data, file, force, alpha, face points, glasses, nose ring
        // and lens, and the lens slot is always 0 in this overload.
        int ret = nativeRenderNativeBitmap_online(nativeInstance, faceDataPointer, filePath, force, alpha, faceDataPoints, glassesImageBitmapPointer, accessoryPointer, 0);
        NDebug.i(NDebug.TAG, "effectcore FilterProcessor(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" + (System.currentTimeMillis() - t) + " ms");
        return ret;
    }

    /**
     * Each of the five optional inputs maps to its handle, or to 0 when null; passing only
     * lensImageBitmap, for example, sends 0 for face data, points, glasses and nose ring.
     */
    public static int renderProc_online(NativeBitmap bitmap, EffectFaceData faceData, InterPoint faces, String filePath, boolean force, float alpha, NativeBitmap glassesImageBitmap, NativeBitmap noseRingImageBitmap, NativeBitmap lensImageBitmap) {
        if (bitmap == null || filePath == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc_online bitmap or file is null.");
            return -1;
        }
        long faceDataPointer;
        long faceDataPoints;
        long glassesImageBitmapPointer;
        long noseRingImageBitmapPointer;
        long lensImageBitmapPointer;
        long t = System.currentTimeMillis();
        long nativeInstance = bitmap.nativeInstance();
        if (faceData == null) {
            faceDataPointer = 0;
        } else {
            faceDataPointer = faceData.nativeInstance();
        }
        if (faces == null) {
            faceDataPoints = 0;
        } else {
            faceDataPoints = faces.nativeInstance();
        }
        if (glassesImageBitmap == null) {
            glassesImageBitmapPointer = 0;
        } else {
            glassesImageBitmapPointer = glassesImageBitmap.nativeInstance();
        }
        if (noseRingImageBitmap == null) {
            noseRingImageBitmapPointer = 0;
        } else {
            noseRingImageBitmapPointer = noseRingImageBitmap.nativeInstance();
        }
        if (lensImageBitmap == null) {
            lensImageBitmapPointer = 0;
        } else {
            lensImageBitmapPointer = lensImageBitmap.nativeInstance();
        }
        int ret = nativeRenderNativeBitmap_online(nativeInstance, faceDataPointer, filePath, force, alpha, faceDataPoints, glassesImageBitmapPointer, noseRingImageBitmapPointer, lensImageBitmapPointer);
        NDebug.i(NDebug.TAG, "effectcore FilterProcessor(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" + (System.currentTimeMillis() - t) + " ms");
        return ret;
    }

    /**
     * This group of overloads mirrors the NativeBitmap ones above: the target reaches native code
     * as the Bitmap object, while face data and points still become handles.
     */
    public static int renderProc_online(Bitmap bitmap, String filePath, boolean force, float alpha) {
        return renderProc_online(bitmap, null, filePath, force, alpha);
    }

    /**
     * Sends 0 face points and null for both accessory images.
     */
    public static int renderProc_online(Bitmap bitmap, EffectFaceData faceData, String filePath, boolean force, float alpha) {
        if (bitmap == null || filePath == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc_online bitmap or file is null.");
            return -1;
        }
        long faceDataPointer;
        long t = System.currentTimeMillis();
        if (faceData == null) {
            faceDataPointer = 0;
        } else {
            faceDataPointer = faceData.nativeInstance();
        }
        int ret = nativeRenderBitmap_online(bitmap, faceDataPointer, filePath, force, alpha, 0, null, null);
        NDebug.i(NDebug.TAG, "effectcore FilterProcessor(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" + (System.currentTimeMillis() - t) + " ms");
        return ret;
    }

    /**
     * Face data and points map to handles or 0; both accessory images are always null in this
     * overload.
     */
    public static int renderProc_online(Bitmap bitmap, EffectFaceData faceData, InterPoint faces, String filePath, boolean force, float alpha) {
        if (bitmap == null || filePath == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc_online bitmap or file is null.");
            return -1;
        }
        long faceDataPoints;
        long t = System.currentTimeMillis();
        long faceDataPointer = faceData == null ? 0 : faceData.nativeInstance();
        if (faces == null) {
            faceDataPoints = 0;
        } else {
            faceDataPoints = faces.nativeInstance();
        }
        int ret = nativeRenderBitmap_online(bitmap, faceDataPointer, filePath, force, alpha, faceDataPoints, null, null);
        NDebug.i(NDebug.TAG, "effectcore FilterProcessor(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" + (System.currentTimeMillis() - t) + " ms");
        return ret;
    }

    /**
     * Forwards both accessory Bitmaps to the native call unchanged, whether or not they are null.
     */
    public static int renderProc_online(Bitmap bitmap, EffectFaceData faceData, InterPoint faces, String filePath, boolean force, float alpha, Bitmap glassesImageBitmap, Bitmap noseRingImageBitmap) {
        if (bitmap == null || filePath == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc_online bitmap or file is null.");
            return -1;
        }
        long faceDataPointer;
        long faceDataPoints;
        long t = System.currentTimeMillis();
        if (faceData == null) {
            faceDataPointer = 0;
        } else {
            faceDataPointer = faceData.nativeInstance();
        }
        if (faces == null) {
            faceDataPoints = 0;
        } else {
            faceDataPoints = faces.nativeInstance();
        }
        int ret = nativeRenderBitmap_online(bitmap, faceDataPointer, filePath, force, alpha, faceDataPoints, glassesImageBitmap, noseRingImageBitmap);
        NDebug.i(NDebug.TAG, "effectcore FilterProcessor(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" + (System.currentTimeMillis() - t) + " ms");
        return ret;
    }
}
