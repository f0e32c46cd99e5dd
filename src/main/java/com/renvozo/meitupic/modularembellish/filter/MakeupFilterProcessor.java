/*
 * Runs an AR filter configuration over an image taken from an ImageProcessProcedure on a GL render
 * host, then replaces the procedure's pipeline image with the result. setup must be called first,
 * because it supplies the procedure, sticker, config name and preview flag that configure reads.
 * configure queues three steps through setSourceBitmap, applyFilter and renderFrame: a texture
 * upload together with a grayscale copy of the image, the filter config, and a render whose
 * read-back bitmap a callback hands to the waiting thread through a latch. The calling thread, not
 * the GL thread, then puts that bitmap into the pipeline and moves the pipeline to the processed
 * or preview-processed state.
 */
package com.renvozo.meitupic.modularembellish.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.renvozo.ar.ARKernelFilter;
import com.renvozo.core.openglView.DoubleBuffer;
import com.renvozo.core.openglView.MTOpenGL;
import com.renvozo.core.processor.MteBaseEffectUtil;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.uxkit.util.codingUtil.AspectRatioUtil;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sc.GLRenderHost;
import ui.BitmapUtils;
import logging.Logger2;

/**
 * 美妆(AR滤镜)处理器
 */
public class MakeupFilterProcessor implements PipelineCallback {

    private ARKernelFilter arFilter;
    private MTOpenGL openGL;
    private DoubleBuffer doubleBuffer;
    private MakeupBitmapCallback callback;
    /**
     * Single-channel copy of the source, one byte per pixel. It is built in setSourceBitmap and
     * passed to the filter on every render, and is null when none could be built.
     */
    private ByteBuffer grayBuffer = null;
    private String contentPath;
    /**
     * Stored by setSourceBitmap on the calling thread and applied to the filter on every render.
     */
    private MTFaceData faceData;
    /**
     * Selects the preview-quality image and the PREVIEW_PROCESSED state in configure.
     */
    private boolean previewMode = false;
    private GLRenderHost glView;
    private ImageProcessProcedure procedure;
    private CameraSticker sticker;

    public MakeupFilterProcessor(Context context, GLRenderHost glView) {
        arFilter = new ARKernelFilter(context);
        this.glView = glView;
        openGL = new MTOpenGL();
        initGl();
    }

    /**
     * Requires the filter to have been initialized by initGl and texture A to be valid before a
     * render or a filter config is applied.
     */
    private boolean isReady() {
        return arFilter.isInitialized()
                && doubleBuffer != null && doubleBuffer.isTextureAValid();
    }

    @Override
    public void configure(ImageProcessPipeline imageProcessPipeline) {
        long startNanos = System.nanoTime();

        // One-element array so the anonymous callback can hand the bitmap from the render thread
        // back to this method.
        final NativeBitmap[] destBitmap = new NativeBitmap[]{null};
        final CountDownLatch latch = new CountDownLatch(1);

        setCallback(new MakeupBitmapCallback() {

            @Override
            public void onBitmapReady(NativeBitmap nativeBitmap) {
                destBitmap[0] = nativeBitmap;
                latch.countDown();
            }
        });

        // procedure and sticker come from setup and are dereferenced here, so setup has to run
        // before configure.
        if (previewMode) {
            setSourceBitmap(procedure.getPreviewProcessedImage(), procedure.mProcessPipeline.getFaceData());
        } else {
            setSourceBitmap(procedure.getProcessedImage(), procedure.mProcessPipeline.getFaceData());
        }
        // The config path is the sticker's content directory and the config name joined by plain
        // concatenation, with no separator added. The alpha is a 0 to 100 level that applyFilter
        // converts.
        applyFilter(sticker.getContentDir() + contentPath, sticker.getFilterAlpha());
        renderFrame();

        try {
            latch.await(45, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // On interruption the interrupt flag is restored and the method returns without
            // touching the pipeline.
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return;
        }

        long glRenderFinishTime = System.nanoTime();
        Logger2.log("MakeUpProcess", "GL render time: " + (glRenderFinishTime - startNanos) / 1000000 + "ms");

        long startGetNativeBitmap = System.nanoTime();
        Logger2.log("MakeUpProcess", "get bitmap from GL: " + (startGetNativeBitmap - glRenderFinishTime) / 1000000 + "ms");

        // destBitmap[0] is still null if the wait ended before the callback fired. Only a bitmap
        // that passes isBitmapValid replaces the pipeline image.
        if (BitmapUtil.isBitmapValid(destBitmap[0])) {
            procedure.mProcessPipeline.pipeline_replace(destBitmap[0], procedure.mProcessPipeline.getFaceData());
            // Moves the pipeline to the state that matches the image that was read in, either
            // preview or full quality.
            if (previewMode) {
                procedure.mProcessPipeline.pipeline_to_state__fast(ImageState.PREVIEW_PROCESSED);
            } else {
                procedure.mProcessPipeline.pipeline_to_state__fast(ImageState.PROCESSED);
            }
            long cNativeBitmapFrame = System.nanoTime();
            Logger2.log("MakeUpProcess", "create and replace NativeBitmap: " + (cNativeBitmapFrame - startGetNativeBitmap) / 1000000 + "ms");
        }

    }

    public void renderFrame() {
        if (glView != null) {
            glView.addDrawRun(new Runnable() {
                @Override
                public void run() {
                    if (isReady()) {
                        // 设置ar_filter滤镜渲染的区域的大小
                        arFilter.setValidRect(0, 0, doubleBuffer.getWidth(), doubleBuffer.getHeight(), doubleBuffer.getWidth(), doubleBuffer.getHeight());

                        if (grayBuffer != null) {
                            // The row stride equals the width because the gray buffer holds one
                            // byte per pixel; a 1000 by 800 image passes 1000, 800 and 1000.
                            arFilter.setPreviewGrayBuffer(grayBuffer, doubleBuffer.getWidth(), doubleBuffer.getHeight(), doubleBuffer.getWidth(), 1);
                        } else {
                            // 没有灰度数据时传入空缓冲
                            arFilter.setPreviewGrayBuffer(grayBuffer, 0, 0, 0, 1);
                        }

                        // 将面部数据交给ArFilter
                        arFilter.applyFaceData(faceData);

                        // The argument order differs from the beauty renderer's. The returned id
                        // tells which texture received the output.
                        int tex = arFilter.renderFrame(doubleBuffer.getFBOA(), doubleBuffer.getFBOB(),
                                doubleBuffer.getTextureA(), doubleBuffer.getTextureSrc(),
                                doubleBuffer.getWidth(), doubleBuffer.getHeight());

                        // 结果落在源纹理时交换前后缓冲
                        if (tex == doubleBuffer.getTextureSrc()) {
                            // After the swap, texture A and FBO A hold the newest result, and the
                            // read-back below uses them.
                            int tempFBO = doubleBuffer.getFBOA();
                            doubleBuffer.setFBOA(doubleBuffer.getFBOB());
                            doubleBuffer.setFBOB(tempFBO);

                            int tempTex = doubleBuffer.getTextureA();
                            doubleBuffer.setTextureA(doubleBuffer.getTextureSrc());
                            doubleBuffer.setTextureSrc(tempTex);
                        }

                        // Read-back happens on the render thread. In configure this callback is
                        // what releases the latch.
                        if (callback != null)
                            callback.onBitmapReady(openGL.getNativeBitmapFromTexture(
                                    doubleBuffer.getTextureA(),
                                    0, 0,
                                    doubleBuffer.getWidth(),
                                    doubleBuffer.getHeight(),
                                    doubleBuffer.getFBOA()));
                    }
                }
            });
            glView.requestRender();
        }
    }

    /**
     * Initializes the AR filter and the GL helpers on the render thread. The constructor queues
     * this first, and isReady stays false until it has run.
     */
    public void initGl() {

        if (glView != null) {
            glView.addDrawRun(new Runnable() {
                @Override
                public void run() {
                    arFilter.initialize();
                    openGL.init();
                    doubleBuffer = new DoubleBuffer();
                    doubleBuffer.setIsCreateTexture(false, false);
                }
            });
            glView.requestRender();
        }
    }

    /**
     * Does nothing unless the host exists and the bitmap is valid. faceData is stored at once on
     * the calling thread, while the texture work is queued.
     */
    public void setSourceBitmap(final NativeBitmap sourceBitmap, final MTFaceData faceData) {

        if (glView != null && BitmapUtil.isBitmapValid(sourceBitmap)) {
            this.faceData = faceData;
            glView.addDrawRun(new Runnable() {
                @Override
                public void run() {
                    Bitmap srcBitmap = sourceBitmap.getImage();
                    if (BitmapUtils.isUsable(srcBitmap)) {
                        // Drops the gray buffer left from an earlier source before one is made for
                        // the new size.
                        if (grayBuffer != null) {
                            grayBuffer.clear();
                            grayBuffer = null;
                        }

                        ByteBuffer tempBuffer = null;
                        try {
                            // Allocates direct buffers of width*height bytes for gray and four
                            // times that for RGBA; a 1000 by 800 image gives 800,000 and 3,200,000
                            // bytes.
                            grayBuffer = ByteBuffer.allocateDirect(sourceBitmap.getWidth() * sourceBitmap.getHeight());
                            tempBuffer = ByteBuffer.allocateDirect(sourceBitmap.getWidth() * sourceBitmap.getHeight() * 4);
                        } catch (Throwable e) {
                            grayBuffer = null;
                        }

                        if (tempBuffer != null && grayBuffer != null) {
                            sourceBitmap.copyPixelsToBuffer(tempBuffer);
                            // The input stride is width*4 bytes for RGBA8888, and the output
                            // stride is width bytes.
                            MteBaseEffectUtil.rgba8888ToGray(tempBuffer, sourceBitmap.getWidth() * 4, grayBuffer, sourceBitmap.getWidth(), sourceBitmap.getHeight());
                            tempBuffer.clear();
                        }

                        doubleBuffer.loadTexture(srcBitmap, sourceBitmap.getWidth(), sourceBitmap.getHeight(), true);
                        // Copies the uploaded source into texture A through FBO A, so texture A
                        // starts out holding the unfiltered image.
                        openGL.copyTexture(doubleBuffer.getTextureSrc(), doubleBuffer.getWidth(), doubleBuffer.getHeight(), doubleBuffer.getTextureA(), doubleBuffer.getFBOA());
                    }
                }
            });

            glView.requestRender();
            // These filter settings are applied right away on the calling thread, not in the
            // queued runnable.
            arFilter.setDeviceFrontCamera(true);
            arFilter.setDeviceOrientation(1);
            // getStandardRatio can return null, in which case the preview resolution is left as it
            // was.
            int[] standardRatio = AspectRatioUtil.getStandardRatio(sourceBitmap.getWidth(), sourceBitmap.getHeight());
            if (standardRatio != null) {
                arFilter.setPreviewResolution(standardRatio[0], standardRatio[1]);
            }
        }
    }

    /**
     * Runs on the calling thread rather than being queued on the render host. Because it clears
     * arFilter, the processor cannot be used afterwards.
     */
    public void release() {

        arFilter.release();
        arFilter = null;
        doubleBuffer.release();
        openGL.release();

        if (grayBuffer != null) {
            grayBuffer.clear();
            grayBuffer = null;
        }
    }

    /**
     * 应用滤镜
     *
     * @param path  AR滤镜配置文件的路径
     * @param alpha 滤镜alpha值
     */
    public void applyFilter(final String path, final int alpha) {

        if (glView != null) {
            glView.addDrawRun(new Runnable() {
                @Override
                public void run() {
                    if (isReady()) {
                        // The 0 to 100 alpha becomes a 0 to 1 slider value, so 70 gives 0.7f. The
                        // config is skipped if the processor is not ready when the runnable runs.
                        arFilter.setSliderOverride(alpha / 100f);
                        arFilter.applyFilterArConfig(path, false);
                    }
                }
            });
            glView.requestRender();
        }
    }


    public void setCallback(MakeupBitmapCallback callback) {
        // A null argument is ignored, so an existing callback is kept.
        if (callback != null) {
            this.callback = callback;
        }
    }

    public interface MakeupBitmapCallback {
        void onBitmapReady(NativeBitmap bitmap);
    }

    /**
     * @param procedure   处理流程对象
     * @param sticker     素材对象
     * @param arConfig    AR滤镜素材文件的路径(非包含路径)
     * @param previewMode true使用Preview质量进行渲染
     * @return 当前对象
     */
    public MakeupFilterProcessor setup(ImageProcessProcedure procedure, CameraSticker sticker, String arConfig, boolean previewMode) {
        // Stores the inputs that configure reads and returns this for chaining. arConfig is a name
        // relative to the sticker's content directory.
        this.procedure = procedure;
        this.sticker = sticker;
        this.contentPath = arConfig;
        this.previewMode = previewMode;
        return this;
    }
}
