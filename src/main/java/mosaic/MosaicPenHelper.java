/*
 * Maps a mosaic pen's type to the surface's mosaic mode, effect file path and pen texture, then
 * configures the surface with them. The texture path is checked before anything is sent. Once the
 * surface finishes its erase bitmap, the pen size is applied through a callback, so the size
 * follows the pen setup.
 */
package mosaic;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.core.obvavik.MtPenGLSurfaceView;
import com.renvozo.meitupic.meltenor.core.entities.MosaicPen;
import com.renvozo.meitupic.modularembellish.pen.view.MTXXGLSurfaceView;

import logging.Logger2;
import app.util3.FileUtils;

public class MosaicPenHelper {
    /**
     * Configures the surface for a mosaic pen. A null pen means the eraser, with eraseMask as both
     * texture and mask. The size is set only after the surface reports the erase bitmap ready:
     * eraserSize for the eraser, penSize for a pen.
     */
    public static void applyPen(MosaicPen mosaicPen, @NonNull MTXXGLSurfaceView surfaceView, final float eraserSize, final float penSize) {
        String penMaskUrl;
        String penTextureUrl;
        // Default effect file, used by the eraser, by types 0 and 2 and by the default case. Types
        // 3, 4 and 5 replace it, and type 1 replaces it only when a second source path is set.
        String mtpePath = "masco/default.mtpe";
        boolean isLocalPen;
        // The texture counts as local unless the pen's type and online flag say otherwise. Local
        // textures skip the file-exists check below.
        boolean isLocalPenTexture = true;
        MtPenGLSurfaceView.MosaicType mosaicType = MtPenGLSurfaceView.MosaicType.MOSAIC_ERASE;
        if (mosaicPen != null) {
            switch (mosaicPen.getMosaicType()) {
                case 0:
                    mosaicType = MtPenGLSurfaceView.MosaicType.MOSAIC_ALGORITHM;
                    penTextureUrl = "masco/penMask.png";
                    isLocalPen = true;
                    break;
                case 1:
                    // For an image pen the texture is local only when offline. The effect file
                    // becomes non-local only for an online pen with a second path: online with
                    // that path gives isLocalPen false and isLocalPenTexture false.
                    penTextureUrl = mosaicPen.getSourcePath();
                    isLocalPenTexture = !mosaicPen.isOnline();
                    isLocalPen = true;
                    if (mosaicPen.getSourceDiwenPath() != null) {
                        mtpePath = mosaicPen.getSourceDiwenPath();
                        if (mosaicPen.isOnline()) {
                            isLocalPen = false;
                        }
                    }
                    mosaicType = MtPenGLSurfaceView.MosaicType.MOSAIC_IMAGE;
                    break;
                case 2:
                    penTextureUrl = mosaicPen.getSourcePath();
                    isLocalPenTexture = !mosaicPen.isOnline();
                    mosaicType = MtPenGLSurfaceView.MosaicType.MOSAIC_TRANSPARENT_IMAGE;
                    isLocalPen = true;
                    break;
                case 3:
                    penTextureUrl = mosaicPen.getSourcePath();
                    mtpePath = mosaicPen.getSourceDiwenPath();
                    boolean online = mosaicPen.isOnline();
                    isLocalPen = !online;
                    mosaicType = MtPenGLSurfaceView.MosaicType.MOSAIC_VIVA;
                    isLocalPenTexture = !online;
                    break;
                case 4:
                    // Type 4 uses the algorithm mode like type 0, but with the pen's own texture
                    // and effect file, both local only for an offline pen.
                    mosaicType = MtPenGLSurfaceView.MosaicType.MOSAIC_ALGORITHM;
                    penTextureUrl = mosaicPen.getSourcePath();
                    mtpePath = mosaicPen.getSourceDiwenPath();
                    isLocalPen = !mosaicPen.isOnline();
                    isLocalPenTexture = isLocalPen;
                    break;
                case 5:
                    // isLocalPenTexture stays true here, so the built-in texture of type 5 is
                    // never checked on disk.
                    mosaicType = MtPenGLSurfaceView.MosaicType.MOSAIC_GRAY_COLOR;
                    mtpePath = mosaicPen.getSourceDiwenPath();
                    penTextureUrl = "masco/penMask.png";
                    isLocalPen = !mosaicPen.isOnline();
                    break;
                default:
                    penTextureUrl = "masco/penMask.png";
                    isLocalPen = true;
                    break;
            }
            // Every pen, whatever its type, uses the shared pen mask. Only the eraser uses its own
            // mask.
            penMaskUrl = "masco/penMask.png";
        } else {
            penTextureUrl = "masco/eraseMask.png";
            penMaskUrl = "masco/eraseMask.png";
            isLocalPen = true;
        }
        // Stops with only a log when the texture path is empty or a non-local texture file is
        // absent. For example, an online type 2 pen whose file is not on disk sets nothing on the
        // surface.
        if (TextUtils.isEmpty(penTextureUrl) || (!FileUtils.isFileExists(penTextureUrl) && !isLocalPenTexture)) {
            Logger2.e("rroe", "file is not exit = " + penTextureUrl);
            return;
        }
        surfaceView.setMosaicPen(mosaicType, mtpePath, isLocalPen, penTextureUrl, penMaskUrl, new MTXXGLSurfaceView.onEraseBitmapInitListener() {
            @Override
            public void eraseBitmapInitFinished() {
                applyPenSize(mosaicPen, surfaceView, eraserSize, penSize);
            }
        });
    }

    /**
     * A null pen means the eraser, which gets eraserSize.
     */
    private static void applyPenSize(MosaicPen mosaicPen, MTXXGLSurfaceView surfaceView, float eraserSize, float penSize) {
        if (mosaicPen == null) {
            surfaceView.setMtPenSize(eraserSize);
        } else {
            surfaceView.setMtPenSize(penSize);
        }
    }
}
