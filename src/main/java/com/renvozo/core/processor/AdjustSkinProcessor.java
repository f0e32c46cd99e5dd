/*
 * Static skin-tone helpers that each take either a NativeBitmap, passed to native code by its
 * native handle, or an Android Bitmap, passed directly. adjustSkin and skinWhitening call their
 * native methods, while wheatColorProc applies the wheat lookup-table image through
 * FilterProcessor.renderLutProc. Every method follows one pattern: a null image logs an error and
 * returns false; otherwise it runs the effect, logs the image size and elapsed milliseconds, and
 * returns the effect's boolean result.
 */
package com.renvozo.core.processor;

import android.graphics.Bitmap;

import com.renvozo.core.NativeBaseClass;
import com.renvozo.core.face.EffectFaceData;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

public class AdjustSkinProcessor  extends NativeBaseClass{
    /**
     * Asset path of the lookup table used by both wheatColorProc overloads.
     */
    private static final String lut_wheat="assets/style/wheatB.png";

    /**
     * Missing face data is sent as handle 0 rather than rejected, so native code receives the
     * image alone.
     */
    public static boolean adjustSkin(NativeBitmap image, EffectFaceData face, float whiteValue) {
        long startTime = System.currentTimeMillis();
        boolean ret = false;
        if (image != null) {
            ret = nativeAdjustSkin(image.nativeInstance(),face != null ? face.nativeInstance() : 0,whiteValue);
        } else {
            NDebug.e(NDebug.TAG, "ERROR:AdjustSkinProcessor adjustSkin,input image is null");
            // Returns before the timing log, which would otherwise dereference the null image.
            return ret;
        }
        long endTime = System.currentTimeMillis();
        // Wall-clock duration of the call; for example a start of 1000 and an end of 1045 give dt
        // 45 and a log such as "effectcore adjustSkin(640*480) use45 ms".
        long dt = endTime - startTime;
        NDebug.i(NDebug.TAG,"effectcore adjustSkin(" + image.getWidth() + "*" + image.getHeight() + ") use" + dt + " ms");
        return ret;
    }
    /**
     * Strength goes to native code unchanged; no range check is made here.
     */
    public static boolean skinWhitening(NativeBitmap image, float strength) {
        long startTime = System.currentTimeMillis();
        boolean ret = false;
        if (image != null) {
            ret = nativeSkinWhitening(image.nativeInstance(),strength);
        } else {
            NDebug.e(NDebug.TAG, "ERROR:AdjustSkinProcessor skinWhitening,input image is null");
            return ret;
        }
        long endTime = System.currentTimeMillis();
        long dt = endTime - startTime;
        NDebug.i(NDebug.TAG,"effectcore skinWhitening(" + image.getWidth() + "*" + image.getHeight() + ") use" + dt + " ms");
        return ret;
    }
    public static boolean wheatColorProc(NativeBitmap image, float whiteValue) {
        long startTime = System.currentTimeMillis();
        boolean ret = false;
        if (image != null) {
            // whiteValue is handed to renderLutProc as its third argument, and that call's result
            // is returned.
            ret = FilterProcessor.renderLutProc(image,lut_wheat,whiteValue);
        } else {
            NDebug.e(NDebug.TAG, "ERROR:AdjustSkinProcessor wheatColorProc,input image is null");
            return ret;
        }
        long endTime = System.currentTimeMillis();
        long dt = endTime - startTime;
        NDebug.i(NDebug.TAG,"effectcore wheatColorProc(" + image.getWidth() + "*" + image.getHeight() + ") use" + dt + " ms");
        return ret;
    }
    /**
     * Same flow as the NativeBitmap form, but the Bitmap object itself is passed to the native
     * method.
     */
    public static boolean adjustSkin(Bitmap image, EffectFaceData face, float whiteValue) {
        long startTime = System.currentTimeMillis();
        boolean ret = false;
        if (image != null) {
            ret = nativeAdjustSkin_bitmap(image,face != null ? face.nativeInstance() : 0,whiteValue);
        } else {
            NDebug.e(NDebug.TAG, "ERROR:AdjustSkinProcessor adjustSkin,input image is null");
            return ret;
        }
        long endTime = System.currentTimeMillis();
        long dt = endTime - startTime;
        NDebug.i(NDebug.TAG,"effectcore adjustSkin(" + image.getWidth() + "*" + image.getHeight() + ") use" + dt + " ms");
        return ret;
    }
    public static boolean skinWhitening(Bitmap image, float strength) {
        long startTime = System.currentTimeMillis();
        boolean ret = false;
        if (image != null) {
            ret = nativeSkinWhitening_bitmap(image,strength);
        } else {
            NDebug.e(NDebug.TAG, "ERROR:AdjustSkinProcessor skinWhitening,input image is null");
            return ret;
        }
        long endTime = System.currentTimeMillis();
        long dt = endTime - startTime;
        NDebug.i(NDebug.TAG,"effectcore skinWhitening(" + image.getWidth() + "*" + image.getHeight() + ") use" + dt + " ms");
        return ret;
    }
    /**
     * Uses the same lookup-table asset and whiteValue as the NativeBitmap overload, calling
     * renderLutProc with the Bitmap.
     */
    public static boolean wheatColorProc(Bitmap image, float whiteValue) {
        long startTime = System.currentTimeMillis();
        boolean ret = false;
        if (image != null) {
            ret = FilterProcessor.renderLutProc(image,lut_wheat,whiteValue);
        } else {
            NDebug.e(NDebug.TAG, "ERROR:AdjustSkinProcessor wheatColorProc,input image is null");
            return ret;
        }
        long endTime = System.currentTimeMillis();
        long dt = endTime - startTime;
        NDebug.i(NDebug.TAG,"effectcore wheatColorProc(" + image.getWidth() + "*" + image.getHeight() + ") use" + dt + " ms");
        return ret;
    }
    /**
     * Native entry points: NativeBitmap images arrive as long handles and Bitmaps as objects,
     * while face is a handle or 0.
     */
    private static native boolean nativeAdjustSkin(long image,long face,float whiteValue);
    private static native boolean nativeSkinWhitening(long image,float strength);
    private static native boolean nativeAdjustSkin_bitmap(Bitmap image,long face,float whiteValue);
    private static native boolean nativeSkinWhitening_bitmap(Bitmap image,float strength);

}
