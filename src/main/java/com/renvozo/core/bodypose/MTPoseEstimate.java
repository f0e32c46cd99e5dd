/*
 * Wraps a native body-pose estimator through a long handle. A constructor creates the native
 * instance, Run_14Points sends it a bitmap and gets back an array of fourteen-point poses, and
 * release frees it. Creation and the two static EGL calls first try the native method directly. On
 * UnsatisfiedLinkError they load the native libraries and retry once, so loading happens on first
 * use.
 */
package com.renvozo.core.bodypose;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import loader.NativeLibraryLoader;

public class MTPoseEstimate {

    public static final int CPU = 0;
    public static final int GPU = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ComputeType{}

    public static NativeLibraryLoader.Logger logger = new NativeLibraryLoader.Logger() {
        @Override
        public void log(String message) {
            Log.d("relinker", message);
        }
    };

    /**
     * Native handle; 0 means there is none, either never created or already released.
     */
    public long mNativeInstance = 0;

    public MTPoseEstimate(String model_path, @ComputeType int compute_type, Context context) {
        try {
            mNativeInstance = nativeCreate(model_path, compute_type, null);
        }catch (UnsatisfiedLinkError e){
            // A link failure means the libraries are not loaded yet, so they are loaded with the
            // context and the call is retried once; a second failure propagates.
            loadSegmentLibrary(context);
            mNativeInstance = nativeCreate(model_path, compute_type, null);
        }
    }

    public MTPoseEstimate(String model_path, @ComputeType int compute_type, AssetManager assetManager, Context context) {
        try {
            mNativeInstance = nativeCreate(model_path,compute_type,assetManager);
        }catch (UnsatisfiedLinkError e){
            loadSegmentLibrary(context);
            mNativeInstance = nativeCreate(model_path, compute_type, assetManager);
        }
    }

    public static boolean EglInit(){
        try {
            return nativeEglInit();
        }catch (UnsatisfiedLinkError e){
            // A static call has no context, so loading falls back to System.loadLibrary.
            loadSegmentLibrary(null);
            return nativeEglInit();
        }
    }

    public static void EglUninit(){
        try {
            nativeEglUninit();
        }catch (UnsatisfiedLinkError e){
            loadSegmentLibrary(null);
            nativeEglUninit();
        }
    }

    /**
     * Loads Manis, yuv and mtphotobodypose in that order, through NativeLibraryLoader with the
     * logging logger when a context is given.
     */
    private static void loadSegmentLibrary(Context context) {
        if (context != null) {
            NativeLibraryLoader.with(logger).loadLibrary(context, "Manis");
            NativeLibraryLoader.with(logger).loadLibrary(context, "yuv");
            NativeLibraryLoader.with(logger).loadLibrary(context, "mtphotobodypose");
        } else {
            System.loadLibrary("Manis");
            System.loadLibrary("yuv");
            System.loadLibrary("mtphotobodypose");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    /**
     * Zeroing the handle after the free makes later calls, including the one from finalize, do
     * nothing.
     */
    public void release() {
        if(mNativeInstance != 0) {
            finalizer(mNativeInstance);
            mNativeInstance = 0;
        }
    }

    private static native long nativeCreate(String model_path, @ComputeType int compute_type, AssetManager assetManager);
    private static native void finalizer(long nativeInstance);

    private static native MT14PointsPose[] nativeRun(long nativeInstance,Bitmap bitmap);
    private static native boolean nativeEglInit();
    private static native void nativeEglUninit();


    /**
     * Needs a live handle from a constructor; unlike creation, it has no load-and-retry path.
     */
    public MT14PointsPose[] Run_14Points(Bitmap bitmap){
        return nativeRun(mNativeInstance,bitmap);
    }

}
