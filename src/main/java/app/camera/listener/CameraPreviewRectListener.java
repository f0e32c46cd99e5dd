package app.camera.listener;

import android.graphics.RectF;

import androidx.annotation.RestrictTo;

/**
 * 回调预览区域矩阵
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface CameraPreviewRectListener extends CameraRectsListener {

    /**
     * @param rect 预览Rect
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    void onPreviewRectChanged(RectF rect);
}
