/*
 * Wraps a handle to a native face-analysis result and turns its neck box and necklace points into
 * image coordinates. Each query passes mNativeInstance, the stored width and height, and the EXIF
 * orientation to a native method. It then hands the answer to MTFaceAnalysisUtils, which mirrors
 * or rotates it using the sizes from getOriginalWidth and getOriginalHeight, swapped for
 * orientations 5 to 8. recycle frees the native side and is guarded by mRecycle, and finalize
 * calls it too. The class also has instance copies of the rotation helpers that take their bounds
 * from the stored sizes rather than from parameters.
 */
package com.renvozo.mtfaceanalysis;

import android.graphics.PointF;
import android.graphics.RectF;

import com.renvozo.core.MteApplication;

import java.util.ArrayList;
import java.util.HashMap;

import loader.NativeLibraryLoader;

/**
 * 人脸分析算法的结果封装，持有 native 实例
 * 注意：
 * 既然《Effective Java》已经建议我们别使用 finalize，所以释放资源最好主动调用 recycle                         <br>
 */
public class MTFaceAnalysisDLResult {
    /**
     * Native handle passed as the first argument to every native method; recycle hands it to
     * nativeDestroy, and the field itself is never cleared.
     */
    private final long mNativeInstance;
    private final int mWidth;
    private final int mHeight;
    private final int mOrientation;

    /**
     * Once true, later recycle calls skip nativeDestroy, so recycle destroys the handle at most
     * once.
     */
    private boolean mRecycle;

    /**
     * Maps each result part to the key string the native lookups receive; getKey is
     * package-private, so only this package reads it.
     */
    public enum RESULT_ORGAN_KEY {
        RESULT_ORGAN_KEY_NECK_BOX("box"),
        RESULT_ORGAN_KEY_NECK_POINT("count_ptr");

        String keyStr;

        RESULT_ORGAN_KEY(String key) {
            keyStr = key;
        }

        String getKey() {
            return keyStr;
        }
    }

    static {
        // Runs at class initialization, before any native method here can be called; it calls
        // getContext() on MteApplication.getInstance(), so the application instance must exist
        // before this class is first used.
        NativeLibraryLoader.loadLibrary(MteApplication.getInstance()
                .getContext(), "MTFaceAnalysisJni");
    }

    /**
     * Width, height and orientation are kept as given and reused by every box and point query; the
     * handle is owned by this object from here on.
     */
    protected MTFaceAnalysisDLResult(final long nativeInstance,
                                     final int width,
                                     final int height,
                                     final int orientation) {
        mNativeInstance = nativeInstance;
        mWidth = width;
        mHeight = height;
        mOrientation = orientation;
        mRecycle = false;
    }

    private static native void nativeDestroy(long nativeInstance);

    private static native HashMap<String, Float> nativeGetScoreAndKeys(long nativeInstance);

    private static native float nativeGetScoreForKey(long nativeInstance, String key);

    private static native RectF nativeGetBoxForKey(long nativeInstance, String key,
                                                            final int image_width, final int image_height,
                                                            final int orientation, final boolean isNormalized);

    private static native ArrayList<PointF> nativeGetPointsForKey(long nativeInstance, String key,
                                                                           final int image_width, final int image_height,
                                                                           final int orientation, final boolean isNormalized);

    @Override
    protected void finalize() throws Throwable {
        // Because recycle is guarded, a finalizer running after an explicit recycle does not
        // destroy the handle a second time.
        recycle();
        super.finalize();
    }

    public long nativeInstance() {
        return mNativeInstance;
    }

    protected boolean isRecycle() {
        return mRecycle;
    }

    public void recycle() {
        // The first call destroys the native result; later calls only set the flag again.
        if (!isRecycle()) {
            nativeDestroy(mNativeInstance);
        }

        mRecycle = true;
    }


    /**
     * Calls into native on every use; nothing is cached on the Java side.
     */
    public HashMap<String, Float> getScoreAndKeys() {
        return nativeGetScoreAndKeys(mNativeInstance);
    }

    /**
     * Passes the key straight to the native lookup.
     */
    protected float getScoreForKey(String key) {
        return nativeGetScoreForKey(mNativeInstance, key);
    }

    /**
     * For orientations 5 to 8 returns mHeight, and getOriginalHeight returns mWidth, so the rotation
     * helpers get the dimensions swapped; otherwise the constructor's width and height are kept.
     */
    private int getOriginalWidth() {
        return (mOrientation >= 5 && mOrientation <= 8) ? mHeight : mWidth;
    }

    private int getOriginalHeight() {
        return (mOrientation >= 5 && mOrientation <= 8) ? mWidth : mHeight;
    }

    public RectF getBoundingBox(boolean isNormalized) {
        RectF resRect = nativeGetBoxForKey(mNativeInstance, RESULT_ORGAN_KEY.RESULT_ORGAN_KEY_NECK_BOX.getKey(),
                mWidth, mHeight, mOrientation, isNormalized); // 如果没有结果，返回值为 NULL，Java 处理需要判空
        // A null box from the native call comes back as null. Orientation 1 returns the native
        // rect object itself, and an orientation outside 1 to 8 yields null.
        return MTFaceAnalysisUtils.rotateRectByExifOrientation(resRect, getOriginalWidth(),
                getOriginalHeight(), mOrientation, isNormalized);
    }

    public ArrayList<PointF> getNecklacePoints(boolean isNormalized) {
        ArrayList<PointF> resPoints = nativeGetPointsForKey(mNativeInstance, RESULT_ORGAN_KEY.RESULT_ORGAN_KEY_NECK_POINT.getKey(),
                mWidth, mHeight, mOrientation, isNormalized);  // 如果没有结果，返回值为 NULL，Java 处理需要判空
        // The native list is changed in place. For orientations 2, 4, 5 and 7 a new list of 14
        // reordered points is returned, so the list must then hold at least 14 points. A null or
        // empty list gives null.
        return MTFaceAnalysisUtils.rotatePointsByExifOrientation(resPoints, getOriginalWidth(),
                getOriginalHeight(), mOrientation, isNormalized);
    }

    /**
     * Changes the point in place. With isNormalized the bounds are 1.0, otherwise the original
     * dimensions. Orientations outside 2 to 8 leave the point as it is.
     */
    private void rotateFAPointByOrientation(PointF point, int exif_orientation, boolean isNormalized) {
        if(point == null)
            return;

        // Normalized coordinates run from 0 to 1, so mirroring uses 1 - x; pixel coordinates use
        // the original-frame sizes instead.
        float full_width = 1.0f, full_height = 1.0f;
        if(!isNormalized) {
            full_width = getOriginalWidth();
            full_height = getOriginalHeight();
        }

        // Both coordinates are saved first because cases 5 to 8 swap x and y and would otherwise
        // read a value already overwritten.
        float oldX = point.x;
        float oldY = point.y;
        switch (exif_orientation) {
            case 2: // 水平镜像
                point.x = full_width - oldX;
                break;
            case 3: // 180
                point.x = full_width - oldX;
                point.y = full_height - oldY;
                break;
            case 4: // 垂直镜像
                point.y = full_height - oldY;
                break;
            case 5: // 沿主对角线镜像
                point.x = oldY;
                point.y = oldX;
                break;
            case 6: // 顺时针90
                // With an original height of 200, the point (10, 20) becomes (180, 10).
                point.x = full_height - oldY;
                point.y = oldX;
                break;
            case 7: // 沿副对角线镜像
                point.x = full_height - oldY;
                point.y = full_width - oldX;
                break;
            case 8: //顺时针270
                point.x = oldY;
                point.y = full_width - oldX;
                break;
            default :
                break;
        }
    }

    private void rotateFAPointByOrientation(ArrayList<PointF> pointArr, int exif_orientation, boolean isNormalized) {
        if(pointArr == null || pointArr.size() <= 0)
            return;

        for (PointF point : pointArr) {
            rotateFAPointByOrientation(point, exif_orientation, isNormalized);
        }
    }

    /**
     * Rotates the two corners and rebuilds the rect from whichever corner lands top-left, keeping
     * width and height but swapping them for 5 to 8.
     */
    private RectF rotateFDRectByExifOrientation(RectF rect, int exif_orientation, boolean isNormalized) {
        if(rect == null)
            return null;

        PointF tl_point = new PointF(rect.left, rect.top);
        float width = rect.width();
        float height = rect.height();
        PointF br_point = new PointF(tl_point.x + width, tl_point.y + height);

        rotateFAPointByOrientation(tl_point, exif_orientation, isNormalized);
        rotateFAPointByOrientation(br_point, exif_orientation, isNormalized);

        switch (exif_orientation) {
            case 1: // 原方向，不做处理
                break;
            case 2: // 水平镜像
                rect = new RectF(br_point.x, tl_point.y, br_point.x + width, tl_point.y + height);
                break;
            case 3: // 180
                rect = new RectF(br_point.x, br_point.y, br_point.x + width, br_point.y + height);
                break;
            case 4: // 垂直镜像
                rect = new RectF(tl_point.x, br_point.y, tl_point.x + width, br_point.y + height);
                break;
            case 5: // 沿主对角线镜像
                rect = new RectF(tl_point.x, tl_point.y, tl_point.x + height, tl_point.y + width);
                break;
            case 6: // 顺时针90
                rect = new RectF(br_point.x, tl_point.y, br_point.x + height, tl_point.y + width);
                break;
            case 7: // 沿副对角线镜像
                rect = new RectF(br_point.x, br_point.y, br_point.x + height, br_point.y + width);
                break;
            case 8: //顺时针270
                rect = new RectF(tl_point.x, br_point.y, tl_point.x + height, br_point.y + width);
                break;
            default :
                rect = null;
                break;
        }
        return rect;
    }

    /**
     * Same as MTFaceAnalysisUtils.rotateRectByExifOrientation, but the bounds come from the stored
     * sizes through the private helpers.
     */
    public RectF rotateRectByExifOrientation(RectF rect, int exif_orientation, boolean isNormalized) {
        if(rect != null) {
            return  rotateFDRectByExifOrientation(rect, exif_orientation, isNormalized);
        } else
            return rect;
    }

    /**
     * Same as the utility version; the bounds again come from the stored sizes, and the input
     * points are modified in place.
     */
    public ArrayList<PointF> rotatePointsByExifOrientation(ArrayList<PointF> pointArr, int exif_orientation, boolean isNormalized) {
        if(pointArr != null && pointArr.size() > 0) {
            rotateFAPointByOrientation(pointArr, exif_orientation, isNormalized);

            // 由于 EXIF 使原有逆时针排序打乱，需要在矫正正确后，恢复成逆时针排序
            if (exif_orientation == 2 || exif_orientation == 4 || exif_orientation == 5 || exif_orientation == 7) {
                ArrayList<PointF> srcPointArr = pointArr;
                pointArr = new ArrayList<>();
                pointArr.clear();

                // Reverses the first five points and the next seven, and swaps the last two,
                // restoring the order mirroring reversed; points past index 13 are dropped.
                int index[] = {4, 3, 2, 1, 0, 11, 10, 9, 8, 7, 6, 5, 13, 12};
                for (int i = 0; i < index.length; i++) {
                    pointArr.add(srcPointArr.get(index[i]));
                }
            }
            return pointArr;
        } else
            return null;
    }

}
