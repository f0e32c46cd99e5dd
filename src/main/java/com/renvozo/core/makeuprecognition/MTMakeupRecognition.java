/*
 * Wraps one native makeup-recognition handle held in mNativeInstance. The constructor creates it,
 * and if the native method is not yet bound it loads the libraries and tries once more. Run checks
 * the landmark array, calls the native detector and maps each returned code onto the public
 * constants. GetConfidence reads from the same handle. release frees the handle and zeroes it, so
 * later native calls receive 0.
 */
package com.renvozo.core.makeuprecognition;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import loader.NativeLibraryLoader;

public class MTMakeupRecognition {

    /**
     * Native handle shared by every native call in this class; 0 means none was created or it has
     * been released. It is public, so outside code can read or overwrite it.
     */
    public long mNativeInstance = 0L;

    /**
     * State codes that Run can place in its result; each equals the raw native value it is mapped
     * from.
     */
    public static final int kMakeup = 0;
    public static final int kNoMakeup = 1;
    public static final int kUnknow = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface State {

    }

    //6个部分
    public static final int kLeftBrow = 0;
    public static final int kRightBrow = 1;
    public static final int kLeftEye = 2;
    public static final int kRightEye = 3;
    public static final int kMouth = 4;
    public static final int kMouthColor = 5;
    /**
     * Equals the number of part indices above, 0 through 5.
     */
    public static final int kCount = 6;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Index {

    }

    //不同唇色
    public static final int kMcsRed = 10;
    /**
     * Lip-colour codes run from 10 to 16, so they never clash with state codes 0 to 2 in the same
     * result array.
     */
    public static final int kMcsOrange = 11;
    public static final int kMcsBeanpaste = 12;
    public static final int kMcsPink = 13;
    public static final int kMcsRaspberry = 14;
    public static final int kMcsBlack = 15;
    public static final int kMcsOther = 16;

    /**
     * Shared by every loadLibrary call in loadSegmentLibrary; it writes each loader message to
     * Log.d under the tag "relinker".
     */
    public static NativeLibraryLoader.Logger logger
            = new NativeLibraryLoader.Logger() {
        @Override
        public void log(String message) {
            Log.d("relinker", message);
        }
    };

    /**
     * The first nativeCreate assumes the libraries are already loaded. An UnsatisfiedLinkError
     * triggers loading and a single retry, and if the retry fails too, the error leaves the
     * constructor.
     */
    public MTMakeupRecognition(String param, String bin, String model, AssetManager assetManager, Context context) {
        try {
            mNativeInstance = nativeCreate(param, bin, model, assetManager);
        } catch (UnsatisfiedLinkError error) {
            loadSegmentLibrary(context);

            mNativeInstance = nativeCreate(param, bin, model, assetManager);
        }
    }

    /**
     * With a null context it fetches the current Application through reflection on ActivityThread.
     * If that fails, the error is logged, context stays null, and the plain System.loadLibrary
     * branch is used. Both branches load the four libraries in the same order.
     */
    private static void loadSegmentLibrary(Context context) {
        if (context == null) {
            try {
                context = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null, (Object[]) null);
            } catch (Throwable throwable) {
                Log.e("mtphotosegment", String.format("getApplicationContext errors. %s", new Object[]{throwable.getMessage()}));
            }
        }

        if (context != null) {
            NativeLibraryLoader.withLogger(logger).loadLibrary(context, "Manis");
            NativeLibraryLoader.withLogger(logger).loadLibrary(context, "yuv");
            NativeLibraryLoader.withLogger(logger).loadLibrary(context, "mtimage");
            NativeLibraryLoader.withLogger(logger).loadLibrary(context, "mtmakeuprecognition");
        } else {
            System.loadLibrary("Manis");
            System.loadLibrary("yuv");
            System.loadLibrary("mtimage");
            System.loadLibrary("mtmakeuprecognition");
        }
    }

    /**
     * 检测图片是否有经过美妆处理
     *
     * @param image_cut             输入图片(抠取人脸部分,非美妆处理后的图片)
     * @param detect_info_point_112 输入图片人脸部分的112点(抠取人脸部分的坐标,不是图像的坐标)
     * @return <code>int[] result = {{State},{State},{State},{State},{State},{MakeUpIndex}};</code>状态(有无美妆/未知)与部分(眉、眼、嘴)相对应
     * @see MakeUp {@link #kMakeup} 有美妆<br>{@link #kNoMakeup} 无美妆</br>{@link #kUnknow} 未知</br>
     * @see Index {@link #kLeftBrow} 左眉毛<br>{@link #kRightBrow} 右眉毛</br>{@link #kLeftEye} 左眼<br>{@link #kRightEye} 右眼</br> {@link #kMouth} 嘴巴<br>{@link #kMouthColor} 不同唇色{@link #kMcsRed}唇釉皓白 {@link #kMcsOrange}变身萝莉{@link #kMcsBeanpaste}细腻豆沙{@link #kMcsPink}温柔粉嫩<br>{@link #kMcsRaspberry}爱意浆果{@link #kMcsBlack}魅惑啤梨{@link #kMcsOther}<br>
     */
    public int[] Run(Bitmap image_cut, float[] detect_info_point_112) {
        // Any null landmark array, or one whose length is not exactly 236 floats, returns null
        // before native code is reached.
        if (null == detect_info_point_112)
            return null;

        if (detect_info_point_112.length != 236)
            return null;
        int[] result = nativeRun(mNativeInstance, image_cut, detect_info_point_112);
        // A null from native is passed on to the caller as null.
        if (null == result)
            return null;

        // Codes 0 to 2 and 10 to 16 pass through unchanged, and any other value becomes kUnknow.
        // For example, native {0,1,5,2,1,13} becomes {0,1,2,2,1,13}.
        int[] result1 = new int[result.length];
        for (int i = 0; i < result.length; ++i) {
            if (0 == result[i])
                result1[i] = MTMakeupRecognition.kMakeup;
            else if (1 == result[i])
                result1[i] = MTMakeupRecognition.kNoMakeup;
            else if (2 == result[i])
                result1[i] = MTMakeupRecognition.kUnknow;
            else if (10 == result[i])
                result1[i] = MTMakeupRecognition.kMcsRed;
            else if (11 == result[i])
                result1[i] = MTMakeupRecognition.kMcsOrange;
            else if (12 == result[i])
                result1[i] = MTMakeupRecognition.kMcsBeanpaste;
            else if (13 == result[i])
                result1[i] = MTMakeupRecognition.kMcsPink;
            else if (14 == result[i])
                result1[i] = MTMakeupRecognition.kMcsRaspberry;
            else if (15 == result[i])
                result1[i] = MTMakeupRecognition.kMcsBlack;
            else if (16 == result[i])
                //other
                result1[i] = MTMakeupRecognition.kMcsOther;
            else
                result1[i] = MTMakeupRecognition.kUnknow;
        }
        // The result has the same length as the native array; this method does not force it to
        // kCount.
        return result1;
    }


    /**
     * 图片美妆置信度
     *
     * @return float[] result = {左眉毛置信度,右眉毛置信度,左眼置信度,右眼置信度,嘴巴置信度}
     */
    public float[] GetConfidence() {
        // Returns the native array as is, with no null or length check and no remapping.
        return nativeGetConfidence(mNativeInstance);
    }

    /**
     * Because release zeroes the handle, calling release explicitly and then letting the finalizer
     * run frees the native object only once.
     */
    @Override
    protected void finalize() {
        try {
            release();
        } finally {
            try {
                super.finalize();
            } catch (Throwable throwable) {
                // rethrow lets a Throwable from super.finalize escape even though this override
                // declares no checked exceptions.
                throw rethrow(throwable);
            }
        }
    }

    public void release() {
        // The zero check makes repeated calls harmless, and zeroing afterwards stops a freed
        // handle from being passed on.
        if (0L != mNativeInstance) {
            nativeRelease(mNativeInstance);
            mNativeInstance = 0L;
        }
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // After erasure the cast does nothing, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }

    /**
     * Each native method below takes or returns the raw handle held in mNativeInstance.
     */
    private static native long nativeCreate(String param, String bin, String model, AssetManager assetManager);

    private static native void nativeRelease(long instance);

    private static native int[] nativeRun(long instance, Bitmap image, float[] points);

    private static native float[] nativeGetConfidence(long instance);
}
