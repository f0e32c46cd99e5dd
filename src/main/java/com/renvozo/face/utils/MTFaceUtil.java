/*
 * Converts face-detection results between image orientations. Single points and face rectangles
 * are remapped in Java from an EXIF orientation code, while whole feature lists and 2D point
 * mirroring go to native code. rotateFDRectByExifOrientation maps two opposite corners through
 * rotateFAPointByExifOrientation and rebuilds the rectangle. rotateFaceDataByExifOrientation
 * applies both to one feature in place. The native-backed methods check their input first and
 * return the input list, or RESULT_INT_FAIL, when the native call returns 0.
 */
package com.renvozo.face.utils;

import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.Keep;

import com.renvozo.face.bean.FaceImageSize;
import com.renvozo.face.bean.MTFaceFeature;

import java.util.ArrayList;

@Keep
public class MTFaceUtil {
    /**
     * The int codes are what the native methods return; the callers here treat only 0 as failure,
     * so any other value counts as success.
     */
    public static final boolean RESULT_BOOLEAN_FAIL = false;
    public static final boolean RESULT_BOOLEAN_SUCCESS = true;
    public static final int RESULT_INT_FAIL = 0;
    public static final int RESULT_INT_SUCCESS = 1;
    private static final String TAG = "MTFaceUtil";

    /**
     * Native mirroring of 2D points; mirrorFacePoints2D validates both arrays before calling it
     * and maps a 0 result to RESULT_INT_FAIL.
     */
    native static int nativeMirrorFacePoints2D(PointF[] points, PointF[] mirroredPoints);

    native static int nativeResizeFaceFeature(ArrayList<MTFaceFeature> features, ArrayList<MTFaceFeature> resizedFeatures, int fromWidth, int fromHeight, int toWidth, int toHeight);

    /**
     * Native rotation of a feature list into rotatedFeatures; rotateFaceFeature passes it a new
     * empty list to fill and falls back to the input list when the result is 0.
     */
    native static int nativeRotateFaceFeature(ArrayList<MTFaceFeature> features, ArrayList<MTFaceFeature> rotatedFeatures, int imageWidth, int imageHeight, int orientation, int option);

    // Maps a point of an image with the given EXIF orientation (1-8) onto the upright image.
    public static PointF rotateFAPointByExifOrientation(PointF point, int width, int height, int orientation) {
        float newY;
        float mirrored;
        // The point is copied first, so the caller's PointF is never changed; orientation 1 or any
        // value outside 2 to 8 returns the copy unchanged.
        PointF rotated = new PointF(point.x, point.y);
        switch (orientation) {
            // Orientations 2 to 4 keep the axes: 2 mirrors x, 3 mirrors both (a half turn) and 4
            // mirrors y; with width 100 and orientation 2, the point (10, 20) becomes (90, 20).
            case 2:
                mirrored = width - point.x;
                rotated.x = mirrored;
                break;
            case 3:
                rotated.x = width - point.x;
                newY = height - point.y;
                rotated.y = newY;
                break;
            case 4:
                mirrored = height - point.y;
                rotated.y = mirrored;
                break;
            // Orientations 5 to 8 swap the axes, so the result lies in an image whose width is the
            // input height; 5 is a plain transpose, (10, 20) becoming (20, 10).
            case 5:
                newY = point.x;
                rotated.x = point.y;
                rotated.y = newY;
                break;
            // With height 100, the point (10, 20) becomes (80, 10).
            case 6:
                rotated.x = height - point.y;
                newY = point.x;
                rotated.y = newY;
                break;
            case 7:
                rotated.x = height - point.y;
                newY = width - point.x;
                rotated.y = newY;
                break;
            // With width 100, the point (10, 20) becomes (20, 90).
            case 8:
                rotated.x = point.y;
                rotated.y = width - point.x;
                break;
        }
        return rotated;
    }

    /**
     * Mapping corners can swap which one is leftmost or topmost, so each case rebuilds the
     * rectangle with left not above right and top not above bottom. Orientation 1 returns the same
     * RectF object, and values outside 1 to 8 return null.
     */
    public static RectF rotateFDRectByExifOrientation(RectF rect, int width, int height, int orientation) {
        RectF result;
        PointF topLeft = new PointF(rect.left, rect.top);
        PointF bottomRight = new PointF(rect.right, rect.bottom);
        PointF rotatedTopLeft = rotateFAPointByExifOrientation(topLeft, width, height, orientation);
        PointF rotatedBottomRight = rotateFAPointByExifOrientation(bottomRight, width, height, orientation);
        switch (orientation) {
            case 1:
                result = rect;
                return result;
            case 2:
                // Width 100 and rect (10, 20, 30, 40) give corners (90, 20) and (70, 40), rebuilt
                // as (70, 20, 90, 40).
                result = new RectF(rotatedBottomRight.x, rotatedTopLeft.y, rotatedTopLeft.x, rotatedBottomRight.y);
                return result;
            case 3:
                result = new RectF(rotatedBottomRight.x, rotatedBottomRight.y, rotatedTopLeft.x, rotatedTopLeft.y);
                return result;
            case 4:
                result = new RectF(rotatedTopLeft.x, rotatedBottomRight.y, rotatedBottomRight.x, rotatedTopLeft.y);
                return result;
            case 5:
                result = new RectF(rotatedTopLeft.x, rotatedTopLeft.y, rotatedBottomRight.x, rotatedBottomRight.y);
                return result;
            case 6:
                // Height 100 and rect (10, 20, 30, 40) give corners (80, 10) and (60, 30), rebuilt
                // as (60, 10, 80, 30).
                result = new RectF(rotatedBottomRight.x, rotatedTopLeft.y, rotatedTopLeft.x, rotatedBottomRight.y);
                return result;
            case 7:
                result = new RectF(rotatedBottomRight.x, rotatedBottomRight.y, rotatedTopLeft.x, rotatedTopLeft.y);
                return result;
            case 8:
                result = new RectF(rotatedTopLeft.x, rotatedBottomRight.y, rotatedBottomRight.x, rotatedTopLeft.y);
                return result;
            default:
                result = null;
                return result;
        }
    }

    /**
     * Changes the feature in place: every face point is replaced by a new rotated PointF and
     * faceBounds by the rebuilt rectangle, so an orientation outside 1 to 8 keeps the points but
     * sets faceBounds to null. facePoints must not be null.
     */
    public static void rotateFaceDataByExifOrientation(MTFaceFeature feature, int width, int height, int orientation) {
        int length = feature.facePoints.length;
        for (int index = 0; index < length; index++) {
            feature.facePoints[index] = rotateFAPointByExifOrientation(feature.facePoints[index], width, height, orientation);
        }
        feature.faceBounds = rotateFDRectByExifOrientation(feature.faceBounds, width, height, orientation);
    }

    public static ArrayList<MTFaceFeature> resizeFaceFeature(ArrayList<MTFaceFeature> features, FaceImageSize fromSize, FaceImageSize toSize) {
        if (features != null) {
            features.isEmpty();
        }
        return features;
    }

    /**
     * Null or empty input is returned as it is without calling native code; otherwise the native
     * result is collected in a new list, and the original list comes back unrotated when the
     * native call returns RESULT_INT_FAIL.
     */
    public static ArrayList<MTFaceFeature> rotateFaceFeature(ArrayList<MTFaceFeature> features, int imageWidth, int imageHeight, int orientation, int option) {
        if (features == null || features.isEmpty()) {
            return features;
        }
        ArrayList<MTFaceFeature> rotatedFeatures = new ArrayList<>();
        if (nativeRotateFaceFeature(features, rotatedFeatures, imageWidth, imageHeight, orientation, option) == RESULT_INT_FAIL) {
            return features;
        }
        return rotatedFeatures;
    }

    public static int mirrorFacePoints2D(PointF[] points, PointF[] mirroredPoints) {
        // Both arrays must be non-empty and of equal length. RESULT_INT_SUCCESS is returned
        // when these checks pass and the native mirroring succeeds.
        if (points == null || points.length <= 0 || mirroredPoints == null || mirroredPoints.length <= 0 || points.length != mirroredPoints.length) {
            return RESULT_INT_FAIL;
        }
        if (nativeMirrorFacePoints2D(points, mirroredPoints) == RESULT_INT_FAIL) {
            return RESULT_INT_FAIL;
        }
        return RESULT_INT_SUCCESS;
    }
}
