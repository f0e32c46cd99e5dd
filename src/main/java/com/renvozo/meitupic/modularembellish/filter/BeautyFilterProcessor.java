/*
 * Applies a skin-smoothing and whitening render to the pipeline's current image on a GL render
 * host and writes the result back into the pipeline. Every GL step is wrapped in a runnable queued
 * with addDrawRun and followed by requestRender, so initGl (called from the constructor),
 * setSourceBitmap and renderFrame all execute on the render thread. configure chains these steps
 * and blocks the calling thread on a CountDownLatch until the render callback has replaced the
 * pipeline image. The skin and white strengths are plain fields that the render runnable reads
 * when it runs, not when it is queued.
 */
package com.renvozo.meitupic.modularembellish.filter;

import com.renvozo.core.openglView.DoubleBuffer;
import com.renvozo.core.openglView.MTOpenGL;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.render.MTBeautyRender;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sc.GLRenderHost;
import logging.Logger2;

/**
 * 美颜处理器
 */

public class BeautyFilterProcessor implements PipelineCallback {

    /**
     * Holds the source texture and texture A, each paired with a framebuffer; texture A is where
     * the finished result is read back from.
     */
    private DoubleBuffer doubleBuffer;
    private BeautyBitmapCallback callback;
    private MTOpenGL openGL;
    private GLRenderHost glView;
    private MTBeautyRender beautyRender;
    /**
     * Each strength is its level divided by 100. whiteAlpha stays 0 unless setWhiteLevel is
     * called, because configure sets only the skin level.
     */
    private float whiteAlpha = 0,skinAlpha = 0;

    public BeautyFilterProcessor(GLRenderHost glView) {
        beautyRender = new MTBeautyRender();
        this.glView = glView;
        openGL = new MTOpenGL();
        initGl();
    }

    /**
     * Checked on the render thread before each render. A render that runs before a texture is
     * loaded, or after release has cleared beautyRender, does nothing and fires no callback.
     */
    private boolean isReady(){
        return beautyRender != null && doubleBuffer != null && doubleBuffer.isTextureAValid();
    }

    /**
     * Blocks the caller until one rendered frame arrives or 45 seconds pass, then returns either
     * way. The callback replaces the pipeline image on the render thread, keeps the pipeline's
     * face data and then releases the latch.
     */
    @Override
    public void configure(final ImageProcessPipeline imageProcessPipeline) {
        long startNanos = System.nanoTime();

        final CountDownLatch latch = new CountDownLatch(1);

        setCallback( new BeautyBitmapCallback(){
            @Override
            public void onBitmapReady(NativeBitmap nativeBitmap) {
                imageProcessPipeline.pipeline_replace(nativeBitmap,imageProcessPipeline.getFaceData());
                latch.countDown();
            }
        });
        // Source, level and render are queued in this order so the texture and face data are in
        // place before the render checks isReady.
        setSourceBitmap(imageProcessPipeline.current(),imageProcessPipeline.getFaceData());
        // Level 100 gives skinAlpha 1.0f, which is full strength.
        setSkinLevel(100);

        renderFrame();

        try {
            latch.await(45, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        long stopNanos = System.nanoTime();
        // Converts nanoseconds to milliseconds by integer division, so 1,234,567,890 ns is logged
        // as 1234ms.
        Logger2.log("BeautyProcess","GL render time: " + (stopNanos - startNanos) / 1000000 + "ms");
    }

    public void renderFrame(){

        if(glView != null){
            glView.addDrawRun(new Runnable() {
                @Override
                public void run() {
                    if(isReady()){
                        beautyRender.setSkinAlpha(skinAlpha);
                        beautyRender.setWhiteAlpha(whiteAlpha);

                        int textureID_render = beautyRender.renderToTexture(doubleBuffer.getFBOB(), doubleBuffer.getTextureSrc(),
                                doubleBuffer.getFBOA(), doubleBuffer.getTextureA(),
                                doubleBuffer.getWidth(), doubleBuffer.getHeight());

                        // The renderer returns the id of the texture holding its output. When that
                        // is the source texture, the texture and framebuffer pairs are swapped so
                        // texture A and FBO A name the newest result used by the read-back below;
                        // otherwise the output is taken to be in texture A already.
                        if (textureID_render == doubleBuffer.getTextureSrc()) {
                            int tempFBO = doubleBuffer.getFBOA();
                            doubleBuffer.setFBOA(doubleBuffer.getFBOB());
                            doubleBuffer.setFBOB(tempFBO);

                            int tempTex = doubleBuffer.getTextureA();
                            doubleBuffer.setTextureA(doubleBuffer.getTextureSrc());
                            doubleBuffer.setTextureSrc(tempTex);
                        }

                        if (callback!=null)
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
     * Creates the GL-side objects on the render thread. The constructor queues this first, because
     * every other runnable dereferences doubleBuffer.
     */
    public void initGl(){

        if(glView != null){
            glView.addDrawRun(new Runnable() {
                @Override
                public void run() {
                    beautyRender.applyBeautyType(MTBeautyRender.BeautyType.Beauty_Meiyan_Anatta);
                    openGL.init();
                    doubleBuffer = new DoubleBuffer();
                    doubleBuffer.setIsCreateTexture(false, false);
                }
            });
            glView.requestRender();
        }
    }

    /**
     * The bitmap is uploaded only if it passes isBitmapValid, and face data is replaced only when
     * non-null; otherwise the earlier texture or face data stays in effect.
     */
    public void setSourceBitmap(final NativeBitmap sourceBitmap, final MTFaceData faceData){

        if (glView != null) {
            glView.addDrawRun(new Runnable() {
                @Override
                public void run() {

                    if (BitmapUtil.isBitmapValid(sourceBitmap)) {
                        doubleBuffer.loadTexture(sourceBitmap, sourceBitmap.getWidth(), sourceBitmap.getHeight(), false);
                    }

                    if (faceData != null) {
                        beautyRender.setFaceData(FaceUtil.toFilterGLFaceData(faceData));
                    }
                }
            });

            glView.requestRender();
        }
    }

    /**
     * Queued like the other GL work. Clearing beautyRender makes isReady false for any render that
     * runs after this.
     */
    public void release(){

        if(glView != null){

            glView.addDrawRun(new Runnable() {
                @Override
                public void run() {
                    beautyRender.releaseGL();
                    beautyRender = null;
                    doubleBuffer.release();
                    openGL.release();
                }
            });
            glView.requestRender();
        }
    }

    /**
     * 根据美肤等级的值设置美肤濃度
     */
    public void setSkinLevel(int level) {
        // Integer level divided by 100, so 60 becomes 0.6f.
        skinAlpha = level / 100.0f;
    }

    public void setCallback(BeautyBitmapCallback callback) {
        // A null argument is ignored, so an existing callback cannot be cleared this way.
        if (callback != null) {
            this.callback = callback;
        }
    }
    /**
     * 根据美白等级的值设置美白濃度
     */
    public void setWhiteLevel(int level) {
        whiteAlpha = level / 100.0f;
    }

    /**
     * Called on the render thread with the read-back image.
     */
    public interface BeautyBitmapCallback {
        void onBitmapReady(NativeBitmap bitmap);
    }

}
