package com.renvozo.library.camera.basecamera;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.util.CameraLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 针对相机对焦或者测光区域的计算
 */
public class FocusMeteringAreaCalculator {

    /**
     * 根据相机前后置状态和屏幕当前方向反向变换矩阵
     *
     * @param mirror      是否需要镜像
     * @param orientation 相机显示方向
     * @param viewWidth   预览画面宽度
     * @param viewHeight  预览画面高度
     * @return 逆变换矩阵
     */
    private static Matrix createInverseMatrix(boolean mirror, int orientation, int viewWidth, int viewHeight) {
        // The forward matrix maps driver coordinates to view pixels. It mirrors for the front
        // camera, rotates by the display orientation, scales 2000 units to the view size, then
        // moves the origin to the view center. Its inverse maps a tap back to driver space. With a
        // 1080x1920 view and orientation 0, the center tap (540, 960) maps to (0, 0).
        Matrix matrix = new Matrix();
        Matrix invertMatrix = new Matrix();
        matrix.setScale(mirror ? -1f : 1f, 1f);
        // This is the value for android.hardware.Camera.setDisplayOrientation.
        matrix.postRotate(orientation);
        // Camera driver coordinates range from (-1000, -1000) to (1000, 1000).
        // UI coordinates range from (0, 0) to (width, height).
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
        matrix.invert(invertMatrix);
        return invertMatrix;
    }

    private static final String TAG = "FocusMeteringAreasCalculator";

    /**
     * 计算对焦区域
     *
     * @param localX           屏幕点击位置中心坐标 x 值
     * @param localY           屏幕点击位置中心坐标 y 值
     * @param viewRect         屏幕view大小
     * @param width            区域宽度的一半
     * @param height           区域高度的一半
     * @param priority         对焦或测光区域权重
     * @param cameraInfoConfig 相机参数
     * @return 对焦区域
     */
    public static List<MTCamera.FocusArea> calculateFocusAreas(int localX, int localY, Rect viewRect, int width, int height, int priority, MTCamera.CameraConfig cameraInfoConfig) {
        // Returns null rather than an empty list when no config is given.
        if (cameraInfoConfig == null) {
            CameraLog.log(TAG, "calculateFocusAreas cameraInfo is null!");
            return null;
        }
        RectF targetRect = new RectF();
        //屏幕点击位置中心坐标作为重心，设置对焦区域
        targetRect.left = localX - width;
        targetRect.top = localY - height;
        targetRect.right = localX + width;
        targetRect.bottom = localY + height;

        Rect finalRect = new Rect();


        Matrix invertMatrix = createInverseMatrix("FRONT_FACING".equals(cameraInfoConfig.getFacing()), cameraInfoConfig.getDisplayOrientation(), viewRect.width(), viewRect.height());
        //通过逆矩阵映射获取对焦区域
        invertMatrix.mapRect(targetRect);
        targetRect.round(finalRect);
        // The box is shifted back inside rather than cropped, so its size is kept. For example,
        // left -1100 and right -900 give an offset of +100, moving the box to -1000 through -800.
        // A box wider than 2000 units stays out of bounds on the far side.
        Rect canvasBound = new Rect(-1000, -1000, 1000, 1000);
        int rectOffsetX = 0, rectOffsetY = 0;
        //如果超出对焦区域的左边界，则算出移动的距离
        if (finalRect.left < canvasBound.left) {
            rectOffsetX = canvasBound.left - finalRect.left;
        }
        //如果超出对焦区域的右边界，则算出移动的距离
        else if (finalRect.right > canvasBound.right) {
            rectOffsetX = canvasBound.right - finalRect.right;
        }

        //如果超出对焦区域的上边界，则算出移动的距离
        if (finalRect.top < canvasBound.top) {
            rectOffsetY = canvasBound.top - finalRect.top;
        }
        //如果超出对焦区域的底边界，则算出移动的距离
        else if (finalRect.bottom > canvasBound.bottom) {
            rectOffsetY = canvasBound.bottom - finalRect.bottom;
        }

        finalRect.offset(rectOffsetX, rectOffsetY);
        List<MTCamera.FocusArea> focusAreaList = new ArrayList<>();
        MTCamera.FocusArea focusArea = new MTCamera.FocusArea(priority, finalRect);
        focusAreaList.add(focusArea);
        return focusAreaList;
    }

}
