/*
 * Runs the photo effect pipeline off screen on the render thread of a PickerRender. Each public
 * entry point wraps its work in a Runnable for queueDraw, which posts it to pickerRender and
 * requests a render. The private methods then run there and read and write pickerRender's
 * DoubleBuffer. setPickerRender must be called first, since queueDraw drops work while
 * pickerRender is null. getProcessedBitmap reads texture A, where each pass queued by applyEffect
 * leaves its result, so it belongs after applyEffect in the queue.
 */
package app.zalvaria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import com.renvozo.album2.picker.PickerRender;
import com.renvozo.ar.ARKernelFilter;
import com.renvozo.core.MTFilterGLRender;
import com.renvozo.core.openglView.DoubleBuffer;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.core.processor.ImageEditProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.face.ext.MTFaceDataUtils;
import com.renvozo.library.camera.yuvutil.YuvUtils;
import com.renvozo.library.uxkit.util.codingUtil.AspectRatioUtil;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;

import app.camera.post.CameraDeviceUtils;
import app.bitmap.BitmapUtil;
import sc.GLRenderHost;
import logging.Logger2;

import java.nio.ByteBuffer;

public class OffScreenSurface extends PictureEffectProcessor {

    private PickerRender pickerRender;

    public OffScreenSurface(Context context,
                            boolean useBuffer,
                            boolean initRenderConfig,
                            boolean initFaceTracker,
                            boolean initARKernel) {
        super(context,
                useBuffer,
                initRenderConfig,
                initFaceTracker,
                initARKernel);
    }

    /**
     * Each pass renders from texture A into framebuffer B, then swapA_B makes that output texture
     * A, so passes chain in order. The order is makeup (only when brightFace is off and the
     * tracker is enabled), the render config, the face tracker's own render unless mirrored or
     * unsupported, the LUT filter, and last the AR kernel. Nothing is drawn until the double
     * buffer has a size and a valid texture A.
     */
    private void applyEffectOffScreen() {
        if (!isRenderReady2()) {
            return;
        }
        Logger2.debug("FilterOffScreenSurface", "applyEffectTextureOffScreen");
        DoubleBuffer doubleBuffer = pickerRender.getDoubleBuffer();
        if (doubleBuffer == null || !doubleBuffer.isTextureAValid()) {
            return;
        }
        if (this.hasFilterPipeline()) {
            if (this.renderConfig.makeupFilter != null && !this.brightFace) {
                if (this.faceTracker.isEnabled()) {
                    this.faceTracker.setLevel(30F);
                    doubleBuffer.swapA_B(this.renderConfig.makeupFilter.renderToTexture(doubleBuffer.getFBOA(), doubleBuffer.getTextureA(), doubleBuffer.getFBOB(), doubleBuffer.getTextureB(), doubleBuffer.getWidth(), doubleBuffer.getHeight()), true);
                }
            }
            if (this.faceTracker.isEnabled()) {
                doubleBuffer.swapA_B(this.renderConfig.renderToTexture(doubleBuffer.getFBOA(), doubleBuffer.getTextureA(), doubleBuffer.getFBOB(), doubleBuffer.getTextureB(), doubleBuffer.getWidth(), doubleBuffer.getHeight()), true);
            }

            if (!this.mirrored && CameraDeviceUtils.isDeviceSupported()) {
                this.faceTracker.render(doubleBuffer, true);
            }

            MTFilterGLRender lutRender = this.renderConfig.lutFilter;
            if (lutRender != null) {
                doubleBuffer.swapA_B(lutRender.renderToTexture(doubleBuffer.getFBOA(), doubleBuffer.getTextureA(), doubleBuffer.getFBOB(), doubleBuffer.getTextureB(), doubleBuffer.getWidth(), doubleBuffer.getHeight()), true);
            }
        }

        // The AR pass gets the whole buffer as its valid rect plus the gray plane built by
        // uploadBitmapOffScreen, whose row stride equals the source width because it holds one
        // byte per pixel.
        if (this.isArFilterReady()) {
            this.arKernelFilter.setValidRect(0, 0, doubleBuffer.getWidth(), doubleBuffer.getHeight(), doubleBuffer.getWidth(), doubleBuffer.getHeight());
            if (this.yuvBuffer != null) {
                this.arKernelFilter.setPreviewGrayBuffer(this.yuvBuffer, doubleBuffer.getSrcWidth(), doubleBuffer.getSrcHeight(), doubleBuffer.getSrcWidth(), 1);
            } else {
                this.arKernelFilter.setPreviewGrayBuffer(this.yuvBuffer, 0, 0, 0, 1);
            }

            this.arKernelFilter.applyFaceData(this.faceData);
            // Argument order here is both FBOs then both textures, unlike the renderToTexture
            // calls above.
            doubleBuffer.swapA_B(this.arKernelFilter.renderFrame(doubleBuffer.getFBOA(), doubleBuffer.getFBOB(), doubleBuffer.getTextureA(), doubleBuffer.getTextureB(), doubleBuffer.getWidth(), doubleBuffer.getHeight()), true);
        }
    }

    /**
     * Reads texture A back into a Bitmap on the render thread; the callback still runs, with null,
     * when texture A is not valid, but does not run at all when isRenderReady2 fails.
     */
    private void getProcessedBitmapOffScreen(MTRenderer.SaveBitmapComplete complete) {
        if (!isRenderReady2()) {
            return;
        }
        Logger2.debug("FilterOffScreenSurface", "getProcessBitmapOffScreen");
        Bitmap bitmap = null;
        DoubleBuffer doubleBuffer = pickerRender.getDoubleBuffer();
        if (doubleBuffer != null && doubleBuffer.isTextureAValid()) {
            bitmap = pickerRender.getMTOpenGL().getBitmapFromTexture(doubleBuffer.getTextureA(), 0, 0, doubleBuffer.getWidth(), doubleBuffer.getHeight(), doubleBuffer.getFBOA());
        }
        if (complete != null) {
            complete.complete(bitmap);
        }
    }

    /**
     * Applies the stored beauty type and initializes the AR kernel, each only when present.
     */
    private void initRenderOffScreen() {
        Logger2.debug("FilterOffScreenSurface", "initRender");
        if (this.renderConfig != null) {
            this.renderConfig.applyBeauty(this.beautyType);
        }
        ARKernelFilter arKernelFilter = this.arKernelFilter;
        if (arKernelFilter != null) {
            arKernelFilter.initialize();
        }

    }

    /**
     * The AR config is skipped unless both the buffer and the AR filter are ready; the second
     * argument is the inverse of options.detailLayout.
     */
    private void loadOffScreenARConfig(String boundParam) {
        if (!this.isRenderReady2() || !this.isArFilterReady()) {
            return;
        }
        Logger2.debug("FilterOffScreenSurface", "loadOffScreenARConfig");
        this.arKernelFilter.applyFilterArConfig(boundParam, !options.detailLayout);
    }

    public boolean isRenderReady2() {
        return this.pickerRender != null && this.pickerRender.getDoubleBuffer() != null && this.pickerRender.getDoubleBuffer().getHeight() > 0 && this.pickerRender.getDoubleBuffer().getWidth() > 0;
    }

    /**
     * Builds two direct buffers from the bitmap: an RGBA copy of width*height*4 bytes handed to
     * setRgbaData, and a one-byte-per-pixel gray plane kept in yuvBuffer for the AR pass. For
     * 100x50 that is 20000 and 5000 bytes, with an RGBA row stride of 400. The old gray buffer is
     * dropped first, and if allocation throws, nothing is copied and yuvBuffer is left null.
     */
    private void uploadBitmapOffScreen(Bitmap bitmap) {
        if (this.yuvBuffer != null) {
            this.yuvBuffer.clear();
            this.yuvBuffer = null;
        }

        ByteBuffer buffer = null;
        try {
            this.yuvBuffer = ByteBuffer.allocateDirect(bitmap.getWidth() * bitmap.getHeight());
            buffer = ByteBuffer.allocateDirect(bitmap.getWidth() * bitmap.getHeight() * 4);
        } catch (Throwable e) {
            this.yuvBuffer = null;
        }

        if (buffer != null && this.yuvBuffer != null) {
            bitmap.copyPixelsToBuffer(buffer);
            YuvUtils.rgbaBufferToGray(buffer, bitmap.getWidth() * 4, this.yuvBuffer, bitmap.getWidth(), bitmap.getHeight());
            this.setRgbaData(buffer, bitmap.getWidth(), bitmap.getHeight());
            // clear only resets position and limit; it does not erase the bytes.
            buffer.clear();
        }
    }

    private void setOffScreenFilter(int filterType, String filterPath, String filterId, int width, int height) {
        if (!this.isRenderReady2() || !this.hasFilterPipeline()) {
            return;
        }
        Logger2.debug("FilterOffScreenSurface", "setOffScreenFilter");
        this.faceTracker.setFilter(filterType, filterPath, filterId, width, height);
    }

    public void applyEffect() {
        this.queueDraw(() -> this.applyEffectOffScreen());
    }


    public void getProcessedBitmap(MTRenderer.SaveBitmapComplete complete) {
        this.queueDraw(() -> this.getProcessedBitmapOffScreen(complete));
    }

    public void initRender() {
        this.queueDraw(() -> this.initRenderOffScreen());
    }

    public void loadARConfig(String filterARConfig) {
        this.queueDraw(() -> this.loadOffScreenARConfig(filterARConfig));
    }

    /**
     * Does nothing while pickerRender is null or the bitmap is empty. Texture and AR setup also
     * need BitmapUtil.isValid, but face data is updated for any non-empty bitmap. Only the upload
     * is queued to the render thread; the face data and tracker state below are set on the calling
     * thread.
     */
    public void setInputBitmap(Bitmap input, int orientation, int faceCount, MTFaceData faceData, int type, String filterId, @Nullable MTRenderer.Complete renderComplete) {
        if (this.pickerRender == null) {
            return;
        } else {
            if (input != null && input.getWidth() > 0 && input.getHeight() > 0) {
                if (BitmapUtil.isValid(input)) {
                    this.queueDraw(() -> uploadBitmapOffScreen(input));
                    if (this.pickerRender.getDoubleBuffer() != null) {
                        this.pickerRender.getDoubleBuffer().setIsCreateTexture(true, false);
                    }
                    this.pickerRender.loadTexture(input, orientation, faceCount, true, renderComplete);
                    this.arKernelFilter.setDeviceFrontCamera(true);
                    int orientationFlag;
                    // Maps rotation in degrees to the AR kernel's orientation flag: 90 gives 4,
                    // 180 gives 3, 270 gives 2, and any other value, 0 included, gives 1.
                    if (type == 90) {
                        orientationFlag = 4;
                    } else if (type == 180) {
                        orientationFlag = 3;
                    } else if (type == 270) {
                        orientationFlag = 2;
                    } else {
                        orientationFlag = 1;
                    }

                    this.arKernelFilter.setDeviceOrientation(orientationFlag);
                    // The preview resolution is set only when getStandardRatio returns a pair for
                    // these dimensions.
                    int[] validRect = AspectRatioUtil.getStandardRatio(input.getWidth(), input.getHeight());
                    if (validRect != null) {
                        this.arKernelFilter.setPreviewResolution(validRect[0], validRect[1]);
                    }
                }

                // A null faceData clears any earlier faces, so faces from a previous bitmap never
                // carry over.
                if (faceData != null) {
                    this.faceData = faceData;
                } else if (this.faceData != null) {
                    this.faceData = null;
                }

                if (this.hasFilterPipeline()) {
                    this.faceTracker.setFaceData(this.faceData, type);
                }

                if (filterId != null) {

                    try {
                        Integer.parseInt(filterId);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    public void setFilter(int filterType, String filterPath, String filterId, int width, int height) {
        Logger2.debug("FilterOffScreenSurface", "setOffScreenFilter start");
        this.queueDraw(() -> this.setOffScreenFilter(filterType, filterPath, filterId, width, height));
    }

    public void setPickerRender(PickerRender pickerRender) {
        this.pickerRender = pickerRender;
    }

    /**
     * Work posted while pickerRender is null is dropped without notice, and every post also
     * requests a render so the queue gets run.
     */
    @Override
    public void queueDraw(Runnable runnable) {
        GLRenderHost glRenderHost = this.pickerRender;
        if (glRenderHost != null) {
            glRenderHost.addDrawRun(runnable);
            this.pickerRender.requestRender();
        }
    }

    /**
     * Crops movie-filter photos to 16:9 in place. A bitmap wider than 16:9 (height/width under
     * 0.5625) keeps its full height and is cut to a width of height*16/9; otherwise it keeps its
     * full width and is cut to a height of width*9/16. With a face, the crop centers on the first
     * face and is clamped to the nearer edge; without one it is centered. For 2000x1000,
     * targetWidth is 1777; a face centered at x 300 lies within 888 of the left edge, giving left
     * 0 and right 1777, while with no face left is 111 and right 1888.
     */
    public void cutMovieFilterBitmap(CameraSticker cameraFilter, NativeBitmap bitmap, MTFaceData faceData) {
        if (cameraFilter.isMovieFilter(cameraFilter.getInnerARIndex())) {
            int originWidth = bitmap.getWidth();
            int originHeight = bitmap.getHeight();
            boolean isWide = originHeight * 1.0F / originWidth < 0.5625F;
            Rect roi = new Rect();
            boolean validFace = faceData != null && faceData.getFaceCounts() > 0;
            this.faceData = faceData;
            if (validFace) {
                RectF facialRectF = new RectF();
                // Face rect coordinates are multiplied by the bitmap size to get pixels; the
                // chosen crop is divided back down before cutFaceData.
                facialRectF.set(this.faceData.getFaceRectFirst().left * 1.0F * originWidth, this.faceData.getFaceRectFirst().top * 1.0F * originHeight, this.faceData.getFaceRectFirst().right * 1.0F * originWidth, this.faceData.getFaceRectFirst().bottom * 1.0F * originHeight);
                if (isWide) {
                    int targetWidth = (int) ((float) originHeight / 9.0F * 16.0F);
                    int centerX = (int) facialRectF.centerX();
                    boolean isNearLeftEdge = centerX <= targetWidth / 2;
                    boolean isNearRightEdge = originWidth - centerX <= targetWidth / 2;
                    roi.top = 0;
                    roi.bottom = originHeight;
                    if (isNearLeftEdge) {
                        roi.left = 0;
                        roi.right = targetWidth;
                    } else if (isNearRightEdge) {
                        roi.left = originWidth - targetWidth;
                        roi.right = originWidth;
                    } else {
                        roi.left = centerX - targetWidth / 2;
                        roi.right = centerX + targetWidth / 2;
                    }
                } else {
                    // For 1000x1000 the target height is 562 (562.5 truncated); with a face
                    // centered at y 500 neither edge test holds, so top is 219 and bottom 781.
                    int targetHeight = (int) ((float) originWidth / 16.0F * 9.0F);
                    int centerY = (int) facialRectF.centerY();
                    boolean isNearTopEdge = centerY <= targetHeight / 2;
                    boolean isNearBottomEdge = originHeight - centerY <= targetHeight / 2;
                    roi.left = 0;
                    roi.right = originWidth;
                    if (isNearTopEdge) {
                        roi.top = 0;
                        roi.bottom = targetHeight;
                    } else if (isNearBottomEdge) {
                        roi.top = originHeight - targetHeight;
                        roi.bottom = originHeight;
                    } else {
                        roi.top = centerY - targetHeight / 2;
                        roi.bottom = centerY + targetHeight / 2;
                    }
                }
                // Puts the crop in the same units as the face rects read above, so cutFaceData can
                // relate the two.
                RectF rectF = new RectF(roi.left / 1.0F / originWidth, roi.top / 1.0F / originHeight, roi.right / 1.0F / originWidth, roi.bottom / 1.0F / originHeight);
                MTFaceDataUtils.cutFaceData(this.faceData, rectF);
            } else {
                if (isWide) {
                    int targetWidth = (int) ((float) originHeight / 9.0F * 16.0F);
                    roi.left = (originWidth - targetWidth) / 2;
                    roi.top = 0;
                    roi.right = roi.left + targetWidth;
                    roi.bottom = originHeight;
                } else {
                    int targetHeight = (int) ((float) originWidth / 16.0F * 9.0F);
                    roi.left = 0;
                    roi.top = (originHeight - targetHeight) / 2;
                    roi.right = originWidth;
                    roi.bottom = roi.top + targetHeight;
                }
            }

            // The cut happens only here, after the ROI is chosen; bitmaps without a movie filter
            // are left untouched.
            ImageEditProcessor.cut(bitmap, roi);
        }
    }
}
