/*
 * Wraps one native photo segmentation instance, whose handle is kept in mNativeInstance, and
 * offers static EGL and GL3 helpers beside it. Each native call is tried first; on
 * UnsatisfiedLinkError, loadSegmentLibrary loads the native libraries and the call is retried
 * once, and a second failure reaches the caller. A constructor obtains the handle, the Run, mask,
 * texture and crop/warp methods use it, and release frees it and resets it to 0. The static
 * mContext is shared by all instances and decides how the libraries are loaded.
 */
package com.renvozo.core.photosegment;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;

import loader.NativeLibraryLoader;

public class MTPhotoSegment {

    /**
     * Logger handed to NativeLibraryLoader for every library load in loadSegmentLibrary; it
     * forwards each message to logcat under the "relinker" tag.
     */
    public static NativeLibraryLoader.LastSceneSetting logger = new NativeLibraryLoader.LastSceneSetting() {

        @Override
        public void log(String message) {
            Log.d("relinker", message);
        }
    };

    /**
     * Native handle from nativeCreate; 0 means none was created or it has been released, and
     * release only frees a non-zero value.
     */
    public long mNativeInstance = 0;
    /**
     * Context used for loading libraries; it is set from a non-null appContext or, failing that,
     * from the current Application found by reflection, and it is kept for later loads.
     */
    protected static Context mContext = null;
    private static native long nativeCreate(String model_path, 
                                        int gpuModel,
                                        AssetManager am,
                                        int texid,
                                        String texwhdirect);

    private static native void nativeFinalizer(long mNativeInstance);
    private static native void nativeDeleteTextures(long mNativeInstance);
    private static native void nativeGenerateTextures(long mNativeInstance);
    private static native boolean nativeRun_GpuSp(long mNativeInstance,
                                        int width,
                                        int height,
                                        int threshold,
                                        int texid,
                                        float angle);
    private static native Bitmap nativeRun(long nativeInstance,Bitmap image, int maxFace, boolean bFilt,
            int max1st,boolean[] bTooDark);

    private static native boolean nativeEglInitDisplay();
    private static native void nativeEglTermDisplay();
    private static native boolean nativeGl3stubInit();
    private static native boolean nativeCheckGL3Support();
    private static native void nativeSetCropAndWarpParam(long mNativeInstance,float[] fCropParam,float[][] fWarpParam);
    private static native Bitmap nativeFiltFaceMask(long mNativeInstance,Bitmap maskImage, int OutWidth, int OutHeight);

    public static boolean checkGL3Support(){
        try {
            // Both checks must succeed; with &&, nativeCheckGL3Support is not called when the stub
            // init returns false.
            if(nativeGl3stubInit() && nativeCheckGL3Support())
                return true;
            else 
                return false;
        } catch (UnsatisfiedLinkError ex) {
            // Passing null reuses the stored mContext or looks one up, so a retry here needs no
            // context from the caller.
            loadSegmentLibrary(null);
            if(nativeGl3stubInit() && nativeCheckGL3Support())
                return true;
            else 
                return false;
        }
    }

    public static boolean EglInit(){
        try {
            return nativeEglInitDisplay();
        } catch (UnsatisfiedLinkError ex) {
            loadSegmentLibrary(null);
            return nativeEglInitDisplay();
        }
    }

    public static void EglUninit(){
        try {
            nativeEglTermDisplay();
        } catch (UnsatisfiedLinkError ex) {
            loadSegmentLibrary(null);
            nativeEglTermDisplay();
        }
    }

    public void SetCropAndWarpParam(float[] fCropParam,float[][] fWarpParam){
        try {
            nativeSetCropAndWarpParam(mNativeInstance,fCropParam,fWarpParam);
        } catch (UnsatisfiedLinkError ex) {
            loadSegmentLibrary(null);
            nativeSetCropAndWarpParam(mNativeInstance,fCropParam,fWarpParam);
        }
    }

    public Bitmap FiltFaceMask(Bitmap mask, int OutWidth, int OutHeight) {
        try {
            return nativeFiltFaceMask(mNativeInstance, mask, OutWidth, OutHeight);
        } catch (UnsatisfiedLinkError ex) {
            loadSegmentLibrary(null);
            return nativeFiltFaceMask(mNativeInstance, mask, OutWidth, OutHeight);
        }
    }

    public void DeleteTextures()
    {
        try {
            nativeDeleteTextures(mNativeInstance);
        } catch (UnsatisfiedLinkError ex) {
            loadSegmentLibrary(null);
            nativeDeleteTextures(mNativeInstance);
        }
    }

    public void GenerateTextures()
    {
        try {
            nativeGenerateTextures(mNativeInstance);
        } catch (UnsatisfiedLinkError ex) {
            loadSegmentLibrary(null);
            nativeGenerateTextures(mNativeInstance);
        }
    }

    /**
     * Frees the native instance if the caller never called release; super.finalize still runs if
     * release throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    public void release() {
        // Checking for 0 and zeroing afterwards makes a second release, or finalize after release,
        // do nothing. Methods called after release still pass the 0 handle to native code.
        if (mNativeInstance != 0) {
            try {
                nativeFinalizer(mNativeInstance);
            } catch (UnsatisfiedLinkError ex) {
                loadSegmentLibrary(null);
                nativeFinalizer(mNativeInstance);
            }
            mNativeInstance = 0;
        }
    }

    public static void loadSegmentLibrary(Context appContext) {
        // A non-null context always replaces the stored one; null leaves any stored context in
        // place.
        if (appContext != null)
            mContext = appContext;
        else if (mContext == null) {
            try {
                // Reflective lookup of the process Application through
                // ActivityThread.currentApplication; any Throwable is logged and leaves mContext
                // null, which selects the System.loadLibrary branch below.
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                Method method = activityThread.getMethod("currentApplication");
                mContext = (Application) method.invoke(null, new Object[]{});
            } catch (final Throwable e) {
                Log.e("mtphotosegment", String.format("getApplicationContext errors. %s",e.getMessage()));
            }
        }
        // Both branches load the same five libraries in the same order, with mtphotosegment last;
        // with a context they go through NativeLibraryLoader, otherwise through
        // System.loadLibrary.
        if (mContext != null) {
            //预先加载需要的so
            NativeLibraryLoader.withLogger(logger).loadLibrary(mContext, "Manis");
            NativeLibraryLoader.withLogger(logger).loadLibrary(mContext, "yuv");
            NativeLibraryLoader.withLogger(logger).loadLibrary(mContext, "mtimage");
            NativeLibraryLoader.withLogger(logger).loadLibrary(mContext, "mtcvlite");
            NativeLibraryLoader.withLogger(logger).loadLibrary(mContext, "mtphotosegment");
        } else {
            System.loadLibrary("Manis");
            System.loadLibrary("yuv");
            System.loadLibrary("mtimage");
            System.loadLibrary("mtcvlite");
            System.loadLibrary("mtphotosegment");
        }
    }

    /**
     * Texture-less form: calls nativeCreate with texid 0 and a null texwhdirect. The appContext is
     * used only if the first call fails to link.
     */
    public MTPhotoSegment(String model_path,int gpuModel,AssetManager am,Context appContext) {
        try {
            mNativeInstance = nativeCreate(model_path,gpuModel,am,0,null);
        } catch (UnsatisfiedLinkError ex) {
            loadSegmentLibrary(appContext);
            mNativeInstance = nativeCreate(model_path,gpuModel,am,0,null);
        }
    }

    /**
     * Texture form: texid and texwhdirect go to nativeCreate unchanged; appContext again matters
     * only for the retry.
     */
    public MTPhotoSegment(String model_path,int gpuModel,AssetManager am,int texid,String texwhdirect,Context appContext) {
        try {
            mNativeInstance = nativeCreate(model_path,gpuModel,am,texid,texwhdirect);
        } catch (UnsatisfiedLinkError ex) {
            loadSegmentLibrary(appContext);
            mNativeInstance = nativeCreate(model_path,gpuModel,am,texid,texwhdirect);
        }
    }

    /**
     * Texture-based run: passes the texture id, size, threshold and angle to native code and
     * returns only its success flag.
     */
    public boolean Run(int width, int height, int threshold, int texid, float angle){
        try {
            return nativeRun_GpuSp(mNativeInstance,width,height,threshold,texid,angle);
        } catch (UnsatisfiedLinkError ex) {
            loadSegmentLibrary(null);
            return nativeRun_GpuSp(mNativeInstance,width,height,threshold,texid,angle);
        }
    }
    /**
     * Bitmap run: returns the Bitmap produced natively; bTooDark is an output array that native
     * code may write into.
     */
    public Bitmap Run(Bitmap image, int maxFace, boolean bFilt ,int   max1st,boolean[] bTooDark) {
        try {
            return nativeRun(mNativeInstance,image, maxFace, bFilt,max1st,bTooDark);
        } catch (UnsatisfiedLinkError ex) {
            loadSegmentLibrary(null);
            return nativeRun(mNativeInstance,image, maxFace, bFilt,max1st,bTooDark);
        }
    }
    /**
     * Shorthand that passes max1st 0 and a fresh one-element bTooDark array, whose value is not
     * returned to the caller.
     */
    public Bitmap Run(Bitmap image, int maxFace, boolean bFilt) {
        boolean[] bTooDark=new boolean[1];
        try {
            return Run(image, maxFace, bFilt,0,bTooDark);
        } catch (UnsatisfiedLinkError ex) {
            loadSegmentLibrary(null);
            return Run(image, maxFace, bFilt,0,bTooDark);
        }
    }
    /**
     * Source-retention annotation type with no members, declared next to the two precision
     * constants; it is dropped from compiled classes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ShaderPrecisionType {
    }
    public static final int GL_SHADER_MEDIUM_PRECISION = 0;
    public static final int GL_SHADER_HIGH_PRECISION = 1;

    /**
     * Source-retention annotation type declared next to the CPU, GPU and GPU_SP values 0 to 2.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ComputeType {
    }

    public static final int CPU = 0;
    public static final int GPU = 1;
    public static final int GPU_SP = 2;

    /**
     * Source-retention annotation type declared next to the result-type values CommonResult to
     * FaceContourSkin, numbered 0 to 12.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ResultType {
    }

    public static final int CommonResult = 0;

    public static final int FaceBackground = 1;

    public static final int FaceFaceSkin = 2;

    public static final int FaceBrow = 3;

    public static final int FaceEye = 4;

    public static final int FaceNose = 5;

    public static final int FaceLip = 6;

    public static final int FaceTeeth = 7;

    public static final int FacePupilla = 8;

    public static final int FaceGlasses = 9;

    public static final int FaceBeard = 10;

    public static final int FaceContourBackgroud = 11;

    public static final int FaceContourSkin = 12;
}
