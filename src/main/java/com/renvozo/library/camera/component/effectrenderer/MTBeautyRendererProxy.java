/*
 * Wraps an MTBeautyRender skin-beautification renderer in the proxy lifecycle and hands it to the
 * effect engine through the inner BeautyRenderer callback. A BeautyBuilder fixes the beauty type
 * and the skin and fuse flags at construction. onDetectStart then creates the renderer and pushes
 * the stored type, enabled state and alpha levels into it, and onDetectEnd releases its GL
 * resources. Alpha changes made before onDetectStart are kept in fields, but textures passed in
 * before then are not stored, because every call into the renderer is guarded by a null check.
 */
package com.renvozo.library.camera.component.effectrenderer;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import renderframe.FrameBundle;

import com.renvozo.library.camera.CameraSettings;
import com.renvozo.library.renderarch.arch.input.camerainput.CameraRenderManager;
import com.renvozo.pug.core.PugLog;
import com.renvozo.render.MTBeautyRender;
import com.renvozo.util.StoragePaths;

import effect.EffectEngine.Renderer;

import java.io.File;

/**
 * 采用MTBeautyRender美颜渲染器，通过{@link BeautyRenderer}回调回去
 */
public class MTBeautyRendererProxy extends AbsRendererProxy {
    /**
     * Returned by getRenderCallback. It reads beautyRender on each call, so it follows whichever
     * renderer onDetectStart last created.
     */
    private final BeautyRenderer renderCallback = new BeautyRenderer();

    /**
     * Null until onDetectStart creates it, so every use checks for null first.
     */
    @Nullable
    private MTBeautyRender beautyRender;

    private BeautyBuilder config;

    private MTBeautyRendererProxy(@NonNull BeautyBuilder builder, CameraRenderManager cameraRenderManager) {
        // The builder's skin and fuse flags fill the first two base-class flags, and the third is
        // always false here. The builder is kept so that onDetectStart can read its beauty type.
        super(builder.skinEnabled, builder.fuseEnabled, false, cameraRenderManager);
        config = builder;
    }

    @Override
    public void onFaceDataUpdated(FrameBundle faces) {
    }

    @Override
    public boolean needsOutputInit() {
        return false;
    }

    @Override
    public void initOutput(int texture, int width, int height) {
        // The texture becomes the renderer's skin texture. If this runs before onDetectStart, the
        // texture is not kept anywhere and is lost.
        if (beautyRender != null) {
            beautyRender.setSkinTexture(texture);
        }
    }

    @WorkerThread
    @Override
    public void onDetectStart() {
        // A fresh renderer is built each time detection starts, and the current field values are
        // replayed into it.
        beautyRender = new MTBeautyRender();
        beautyRender.applyBeautyType(config.beautyType);
        beautyRender.setAlphaEnabled(getEnabled());
        // Stored levels run from 0 to 100 and the renderer takes 0 to 1, so the default skinAlpha
        // of 42 becomes 0.42.
        beautyRender.setSkinAlpha(skinAlpha / 100f);
        beautyRender.setWhiteAlpha(whiteAlpha / 100f);
        beautyRender.setFuseAlpha(fuseAlpha / 100f);
        PugLog.recordLevel2("MTBeautyRendererProxy", "effect_dev onGLResourceInit setSkinAlpha:" + skinAlpha);
    }

    @Override
    public void onCameraRecovered(CameraSettings cameraInfo, Bundle savedState) {
    }

    @Override
    public void initFlow(int texture, int width, int height) {
        // Same handling as initOutput: the texture reaches the renderer only if one already
        // exists.
        if (beautyRender != null) {
            beautyRender.setSkinTexture(texture);
        }
    }

    @Override
    public void onZoomChanged(int zoom) {

    }

    @Override
    @WorkerThread
    public void onDetectEnd() {
        if (beautyRender != null) {
            // Frees the GL resources of the renderer created in onDetectStart. The field keeps its
            // reference.
            beautyRender.releaseGL();
        }
    }

    public Renderer getRenderCallback() {
        return renderCallback;
    }

    /**
     * 资源包路径
     */
    public static final String modelPath =
            StoragePaths.getAppModelsDir()
                    + File.separator
                    + "rs1.0.1..16_2829.manis";

    //0~100
    private int skinAlpha = 42;
    /**
     * Unlike skinAlpha, these two have no setter here and reach the renderer only in
     * onDetectStart.
     */
    private int whiteAlpha = 60;
    private int fuseAlpha = 0;

    /**
     * 美肤
     */
    public void setSkinAlpha(@IntRange(from = 0, to = 100) int alpha) {
        // Stored first so that a later onDetectStart applies it, and pushed at once only when a
        // renderer exists. For example, 80 becomes 0.8.
        this.skinAlpha = alpha;
        if (beautyRender != null) {
            beautyRender.setSkinAlpha(skinAlpha / 100f);
        }
    }

    @Override
    public void setEnabled2(boolean enabled) {
        // The base class records the flag, and the live renderer gets it too. A renderer created
        // later picks it up through getEnabled in onDetectStart.
        super.setEnabled2(enabled);
        if (beautyRender != null) {
            beautyRender.setAlphaEnabled(enabled);
        }
    }

    public static class BeautyBuilder {
        /**
         * Defaults are the Anatta beauty type, skin disabled and fuse false.
         */
        private MTBeautyRender.BeautyType beautyType = MTBeautyRender.BeautyType.Beauty_Meiyan_Anatta;
        private boolean skinEnabled = false;
        private boolean fuseEnabled;

        public MTBeautyRendererProxy build(CameraRenderManager cameraRenderManager) {
            return new MTBeautyRendererProxy(this, cameraRenderManager);
        }

        public BeautyBuilder setBeautyType(MTBeautyRender.BeautyType beautyType) {
            this.beautyType = beautyType;
            return this;
        }

        public BeautyBuilder setSkinEnabled(boolean skinEnabled) {
            this.skinEnabled = skinEnabled;
            return this;
        }

        public BeautyBuilder setFuseEnabled(boolean fuseEnabled) {
            this.fuseEnabled = fuseEnabled;
            return this;
        }

    }

    public final class BeautyRenderer implements Renderer {

        @Override
        public String name() {
            return getName();
        }

        @Override
        public int render(int texId, int imgWidth, int imgHeight, int outputWidth, int outputHeight, int outputTextureId) {
            int result = 0;
            if (beautyRender != null) {
                // Returns 0 while no renderer exists; otherwise returns whatever renderToTexture
                // returns.
                result = beautyRender.renderToTexture(texId, imgWidth, imgHeight, outputWidth, outputHeight, outputTextureId);
            }
            return result;
        }

        @Override
        public boolean isEnabled() {
            // Mirrors the proxy's enabled state, which setEnabled2 also pushes into the renderer.
            return getEnabled();
        }

        public String getName() {
            return "MTBeautyRenderer";
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
