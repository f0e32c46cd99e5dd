/*
 * Mirrors or rotates points and rectangles by an EXIF orientation code from 1 to 8, within bounds
 * given by the caller. Points are changed in place by one switch, and rectangles are rebuilt from
 * their two rotated corners. Point lists are changed in place and, for the four mirroring
 * orientations, copied into a new list in a fixed order. Normalized input uses a bound of 1 in
 * place of the given width and height.
 */
package com.renvozo.mtfaceanalysis;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * 按 EXIF 方向旋转 / 镜像人脸分析结果中的点和矩形                               <br>
 */
public class MTFaceAnalysisUtils {

    private static void rotateFAPointByOrientation(PointF point, int full_width, int full_height, int exif_orientation, boolean isNormalized) {
        if(point == null)
            return;

        // With isNormalized the sizes become 1, so a normalized x of 0.2 mirrors to 0.8 under
        // orientation 2.
        full_width = isNormalized ? 1 : full_width;
        full_height = isNormalized ? 1 : full_height;

        // The old values are kept because cases 5 to 8 swap x and y and would otherwise read an
        // overwritten coordinate.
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
                // full_height is the height before rotation and bounds the new x: with full_height
                // 200, (10, 20) maps to (180, 10).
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

    // Java 无法修改实参本身（不含引用类）的情况下，这里先遍历修改，再需要时返回实参
    private static void rotateFAPointByOrientation(ArrayList<PointF> pointArr, int full_width, int full_height, int exif_orientation, boolean isNormalized) {
        if(pointArr == null || pointArr.size() <= 0)
            return;

        for (PointF point : pointArr) {
            rotateFAPointByOrientation(point, full_width, full_height, exif_orientation, isNormalized);
        }
    }

    /**
     * Example, orientation 2 with full_width 100: rect (10, 20, 40, 60) has corners mapping to
     * (90, 20) and (60, 60), so the result is (60, 20, 90, 60), keeping the width of 30.
     */
    private static RectF rotateFDRectByExifOrientation(RectF rect, int full_width, int full_height, int exif_orientation, boolean isNormalized) {
        if(rect == null)
            return null;

        PointF tl_point = new PointF(rect.left, rect.top);
        float width = rect.width();
        float height = rect.height();
        PointF br_point = new PointF(tl_point.x + width, tl_point.y + height);

        rotateFAPointByOrientation(tl_point, full_width, full_height, exif_orientation, isNormalized);
        rotateFAPointByOrientation(br_point, full_width, full_height, exif_orientation, isNormalized);

        // Case 1 returns the same rect object, and any code outside 1 to 8 gives null, while
        // points for such codes are left unchanged.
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
     * A null rect returns null without entering the rotation.
     */
    public static RectF rotateRectByExifOrientation(RectF rect, int full_width, int full_height, int exif_orientation, boolean isNormalized) {
        if(rect != null) {
            return  rotateFDRectByExifOrientation(rect, full_width, full_height, exif_orientation, isNormalized);
        } else
            return rect;
    }

    /**
     * A null or empty list returns null. Otherwise the caller's points are modified in place, even
     * when a new list is returned.
     */
    public static ArrayList<PointF> rotatePointsByExifOrientation(ArrayList<PointF> pointArr, int full_width, int full_height, int exif_orientation, boolean isNormalized) {
        if(pointArr != null && pointArr.size() > 0) {
            rotateFAPointByOrientation(pointArr, full_width, full_height, exif_orientation, isNormalized);

            // 由于 EXIF 使原有逆时针排序打乱，需要在矫正正确后，恢复成逆时针排序
            if (exif_orientation == 2 || exif_orientation == 4 || exif_orientation == 5 || exif_orientation == 7) {
                ArrayList<PointF> srcPointArr = pointArr;
                pointArr = new ArrayList<>();
                pointArr.clear();

                // Reverses indices 0 to 4 and 5 to 11 and swaps 12 and 13; a list shorter than 14
                // makes get throw IndexOutOfBoundsException, and points past 13 are dropped.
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
