package app.camera.listener;

import android.graphics.Rect;
import android.graphics.RectF;

import app.callback.AnalyticsWrapper;

/**
 * 相机计算区域变化
 */
public interface CameraRectsListener extends AnalyticsWrapper {

    /**
     * 矩阵发生改变
     *
     * @param cleanRect  clean view
     * @param cleanDirty clean view 大小发生改变
     * @param waterRect  watermark view
     * @param wateDirty  watermark view 大小发生改变
     * @param previewRect preview Rect;
     */
    void onRectsChanged(RectF cleanRect, boolean cleanDirty, Rect waterRect, boolean wateDirty, Rect previewRect);
}
