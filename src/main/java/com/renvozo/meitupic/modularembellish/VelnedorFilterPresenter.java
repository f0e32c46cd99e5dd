/*
 * Drives a chain of GPU image adjustments on a GL surface by writing named parameters into the
 * tune group inherited from BaseTuneView. Each setter scales its input where needed and stores it
 * under an effect name. requestRender asks for the effect named by pendingTag to be updated before
 * rendering. Texture-creating work, such as the structure histogram, the temporary data texture
 * and the tone separation masks, is queued onto the GL renderer thread. An instance initializer
 * sets every adjustment to zero, so a new presenter starts neutral.
 */
package com.renvozo.meitupic.modularembellish;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renvozo.core.parse.MteDict;
import com.renvozo.core.processor.StructureProcessor;
import com.renvozo.flymedia.glx.math.GridMath;
import com.renvozo.library.opengl.MTGLSurfaceView;
import com.renvozo.library.opengl.listener.MTGLBaseListener;

import java.io.IOException;

import app.bitmap.BitmapUtil;
import gl.scrawl.BaseTuneView;
import app.settings2.BeautyConfig;
import shader.TextureUtils;
import tune.ParamTextureTune;

public class VelnedorFilterPresenter extends BaseTuneView<EffectRenderer, MTGLBaseListener> {
    /**
     * Holds parameter names spelled the same way applyHsl passes them; the blue entry is blueShift
     * rather than a Hue_ name.
     */
    static final String[] hslTypeNames;

    static {
        hslTypeNames = new String[]{"Hue_Red", "blueShift", "Hue_Orange", "Hue_Yellow",
                "Hue_Green", "Hue_Purple", "Hue_Magenta"};
    }

    /**
     * Passed to requestEffectUpdate on every requestRender; it is null until setPendingTag is
     * called.
     */
    private String pendingTag;

    {
        // Runs right after the superclass constructor returns, so tuneGroup must already exist by
        // then. Smart fill level 0 also stores alpha 0.
        setSmartFill(0);//智能补光
        setBrightness(0);//亮度
        setTone(0);//色调
        setToneSeparationHighlight(0);//高光
        setToneSeparationShadow(0);//色调分离
        setStructure(0);//结构
        setContrast(0);//对比度
        setSaturation(0);//饱和度
        setShadowEnhance(0);//暗部改善
        setColorTemperature(0);//色温
        setSharpen(0);//锐化
        setHighlight(0);//高光调节
        setFade(0);//褪色
        setVignette(0);//暗角
        setDispersion(0);//色散
    }

    public VelnedorFilterPresenter(Context context, MteDict material, MTGLSurfaceView mtglSurfaceView) {
        // Without a BeautyConfig, the base view receives null for it.
        this(context, material, mtglSurfaceView, null);
    }

    public VelnedorFilterPresenter(Context context, MteDict material, MTGLSurfaceView mtglSurfaceView, BeautyConfig beautyConfig) {
        super(context, mtglSurfaceView, beautyConfig, material);
    }

    /**
     * 将bitmap作为mt_tempData3纹理设置给暗部改善和高光调节
     *
     * @param bitmap 临时数据
     */
    private void applyTempDataParams(Bitmap bitmap) {
        // Must run on the GL thread because it creates a texture; applyTempDataAsync queues it
        // there. The same texture is bound as mt_tempData3 to both the shadow enhancement and
        // highlight adjustment effects.
        int texture = TextureUtils.createTexture(bitmap, true);
        tuneGroup.setMaterialParam(new ParamTextureTune.TextureEntry(texture, "mt_tempData3"), "暗部改善", 0);
        tuneGroup.setMaterialParam(new ParamTextureTune.TextureEntry(texture, "mt_tempData3"), "高光调节", 0);
    }

    @Override
    protected MTGLBaseListener createListener() {
        return new MTGLBaseListener(surfaceView);
    }

    @Override
    protected EffectRenderer createTune() {
        return new EffectRenderer(context, dict);
    }

    public void updateStructure(Bitmap bitmap) {
        // Null, recycled and empty bitmaps are ignored. The bitmap is read later on the GL thread,
        // so the caller must keep it unrecycled until the queued task has run.
        if (bitmap != null
                && !bitmap.isRecycled()
                && (bitmap.getWidth() > 0)
                && (bitmap.getHeight() > 0)) {
            surfaceView.getGLRenderer().queueEvent(new Runnable() {
                @Override
                public void run() {
                    StructureProcessor structureProcessor = new StructureProcessor();
                    // The histogram call returns a texture id. The sharpened copy's pixels are
                    // then uploaded as a separate RGBA texture.
                    int structure = structureProcessor.LoadStructureHistogram(bitmap);
                    Bitmap bmp = structureProcessor.getSharpenBitmap(bitmap);
                    int temp = TextureUtils.createTextureFromBuffer(BitmapUtil.toByteArray(bmp),
                            bmp.getWidth(), bmp.getHeight(), GLES20.GL_RGBA);


                    //结构
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // The grid follows the longer side. That side divided by 25 goes through
                    // GridMath to give a grid size, and each side's tile count is its length
                    // divided by that size, rounded half up. If the grid size came out as 40, a
                    // 1000x500 bitmap gives 25 by 13 tiles (12.5 + 0.5 truncates to 13) and a
                    // histogram size of 1600 by 13.
                    int max = width >= height ? width : height;

                    int cellSize = 25;
                    float cellSizeFloat = (float)max/cellSize;
                    float gridSize = GridMath.toGridIndex(cellSizeFloat);
                    //xGrid \yGrid: 结构计算的网格数量
                    int xGrid = (int) (width / gridSize + 0.5F);
                    int yGrid = (int) (height / gridSize + 0.5F);

                    float[] structureCountTiles = {xGrid, yGrid};
                    setStructureCountTiles(structureCountTiles);
                    float[] structureHistogramTextureSize = {xGrid * 64, yGrid, 0};
                    setStructureHistogramTextureSize(structureHistogramTextureSize);
                    //结构图和直方图纹理
                    tuneGroup
                            .setMaterialParam(new ParamTextureTune.TextureEntry(temp, "mt_tempData1"), "结构", 0);
                    tuneGroup
                            .setMaterialParam(new ParamTextureTune.TextureEntry(structure, "mt_tempData2"), "结构", 0);
                }
            });
        }
    }

    public void setBrightness(float brightness) {
        tuneGroup.setFloatParam(new ParamTextureTune.FloatParam(brightness, "alpha"), "亮度", 0);
    }


    public void setColorTemperature(float colorTemperature) {
        tuneGroup.setFloatParam(new ParamTextureTune.FloatParam(colorTemperature, "alpha"), "色温", 0);
    }

    public void setContrast(float contrast) {
        tuneGroup.setFloatParam(new ParamTextureTune.FloatParam(contrast, "alpha"), "对比度", 0);
    }

    public void setPendingTag(String pendingTag) {
        this.pendingTag = pendingTag;
    }

    public void setVignette(float vignette) {
        // The input is scaled by 0.7 before storing, so 1.0 becomes alpha 0.7.
        tuneGroup.setFloatParam(new ParamTextureTune.FloatParam(0.7f * vignette, "alpha"), "暗角", 0);
    }

    public void setDispersion(float dispersion) {
        tuneGroup.setFloatParam(new ParamTextureTune.FloatParam(dispersion, "alpha"), "色散", 0);
        // Every call also sets prismR to a fixed 0.25, whatever the input.
        tuneGroup.setFloatParam(new ParamTextureTune.FloatParam(0.25f, "prismR"), "色散", 0);
    }

    public void setFade(float fadeRatio) {
        tuneGroup.setFloatParam(new ParamTextureTune.FloatParam(fadeRatio, "alpha"), "褪色", 0);
    }

    public void setSmartFill(int smartIndex) {
        // The level is clamped to 0..3. Level 0 disables the effect with alpha 0. Levels 1 to 3
        // enable it and are stored zero-based, so 5 clamps to 3 and stores index 2, and -1 clamps
        // to 0 and stores index 0 with alpha 0.
        smartIndex = Math.max(0, Math.min(smartIndex, 3));
        if (smartIndex == 0) {
            //0阶不参与计算
            tuneGroup.setIntArrayParam(new int[]{smartIndex}, "智能补光", 0);
            tuneGroup.setFloatParam(new ParamTextureTune.FloatParam(0, "alpha"), "智能补光", 0);
        } else {
            tuneGroup.setFloatParam(new ParamTextureTune.FloatParam(1, "alpha"), "智能补光", 0);
            tuneGroup.setIntArrayParam(new int[]{smartIndex - 1}, "智能补光", 0);

        }
    }

    public void setHighlight(float highlight) {
        tuneGroup.setFloatParam(new ParamTextureTune.FloatParam(highlight, "alpha"), "高光调节", 0);
    }

    public void applyHsl(ColorType typeString, float[] typeHsl) {
        // Scales typeHsl in place, so the caller's array is changed. typeString must not be null,
        // because a switch on a null enum throws NullPointerException.
        switch (typeString) {
            case RED: {
                // Red scales the first value by 0.47 and the other two by 0.65, so 100, 100, 100
                // becomes 47, 65, 65.
                float contract = 0.47f;
                float strength = 0.65f;
                typeHsl[0] = contract * typeHsl[0];
                typeHsl[1] = strength * typeHsl[1];
                typeHsl[2] = strength * typeHsl[2];
                tuneGroup.setFloatArrayParam(
                        new ParamTextureTune.FloatArrayParam(typeHsl, "Hue_Red")
                        , "hsl", 0);
                break;
            }
            case BLUE: {
                // Blue has its own offset mapping and uses slot 1 of the hsl effect. For example,
                // 100, 50, -50 becomes 0.05, 1.3, 0.86.
                typeHsl[0] = 0.0005f * typeHsl[0];
                typeHsl[1] = 1.0f + 0.006f * typeHsl[1];
                typeHsl[2] = 1.0f + 0.0028f * typeHsl[2];
                tuneGroup.setFloatArrayParam(
                        new ParamTextureTune.FloatArrayParam(typeHsl, "blueShift")
                        , "hsl", 1);
                break;
            }
            case ORANGE: {
                float contract = 0.52f;
                float strength = 0.65f;
                typeHsl[0] = contract * typeHsl[0];
                typeHsl[1] = strength * typeHsl[1];
                typeHsl[2] = strength * typeHsl[2];
                tuneGroup.setFloatArrayParam(
                        new ParamTextureTune.FloatArrayParam(typeHsl, "Hue_Orange")
                        , "hsl", 0);
                break;
            }
            case YELLOW: {
                float contract = 0.65f;
                float strength = 0.47f;
                // Yellow applies 0.65 to the first two values and 0.47 to the third.
                typeHsl[0] = contract * typeHsl[0];
                typeHsl[1] = contract * typeHsl[1];
                typeHsl[2] = strength * typeHsl[2];
                tuneGroup.setFloatArrayParam(
                        new ParamTextureTune.FloatArrayParam(typeHsl, "Hue_Yellow")
                        , "hsl", 0);
                break;
            }
            case GREEN: {

                // Green, purple and magenta are stored unscaled.
                tuneGroup.setFloatArrayParam(
                        new ParamTextureTune.FloatArrayParam(typeHsl, "Hue_Green")
                        , "hsl", 0);
                break;
            }
            case PURPLE: {

                tuneGroup.setFloatArrayParam(
                        new ParamTextureTune.FloatArrayParam(typeHsl, "Hue_Purple")
                        , "hsl", 0);
                break;
            }
            case DULL_RED: {

                tuneGroup.setFloatArrayParam(
                        new ParamTextureTune.FloatArrayParam(typeHsl, "Hue_Magenta")
                        , "hsl", 0);
                break;
            }
        }

    }

    public void setGrain(float intensity, int glTextureWidth, int glTextureHeight) {

        // The per-pixel step in texture coordinates, for example 1/1080 by 1/1920 for a 1080x1920
        // texture. Zero sizes give infinite steps rather than an exception.
        float[] pixelSize = {1.0f / glTextureWidth, 1.0f / glTextureHeight};
        float[] sourceSize = {glTextureWidth, glTextureHeight};

        // alpha gets 0.7 times the intensity, while setGrainIntensity below receives the raw
        // value.
        tuneGroup.setFloatParam(new ParamTextureTune.FloatParam(0.7f * intensity, "alpha"), "颗粒", 0);
        tuneGroup.setFloatArrayParam(new ParamTextureTune.FloatArrayParam(pixelSize, "pixelSize"), "颗粒", 0);
        tuneGroup.setFloatArrayParam(new ParamTextureTune.FloatArrayParam(sourceSize, "sourceSize"), "颗粒", 0);

        tuneGroup.setGrainIntensity(intensity, "颗粒", 0);
    }

    public void setSaturation(float saturation) {
        tuneGroup.setFloatParam(new ParamTextureTune.FloatParam(saturation, "alpha"), "饱和度", 0);

    }

    /**
     * 在GL线程中设置临时数据纹理
     *
     * @param bitmap 临时数据
     */
    public void applyTempDataAsync(final Bitmap bitmap) {
        // Queued so the texture is created on the GL thread; the bitmap must stay valid until the
        // task runs.
        surfaceView.getGLRenderer().queueEvent(() -> applyTempDataParams(bitmap));
    }

    public void setShadowEnhance(float shadowEnhance) {
        tuneGroup.setFloatParam(new ParamTextureTune.FloatParam(shadowEnhance, "alpha"), "暗部改善", 0);
    }

    public void setSharpen(float sharpen) {
        tuneGroup.setFloatParam(new ParamTextureTune.FloatParam(sharpen, "alpha"), "锐化", 0);

    }

    public void setStructureCountTiles(float[] params) {
        tuneGroup.setFloatArrayParam(new ParamTextureTune.FloatArrayParam(params, "structureCountTiles"), "结构", 0);

    }

    public void setStructureHistogramTextureSize(float[] params) {
        tuneGroup.setFloatArrayParam(new ParamTextureTune.FloatArrayParam(params, "structureHistogramTextureSize"), "结构", 0);
    }

    public void setStructure(float Structure) {
        // Stored as 0.65 times the input.
        tuneGroup.setFloatParam(new ParamTextureTune.FloatParam(0.65f*Structure, "alpha"), "结构", 0);
    }

    public void setTone(float tone) {
        tuneGroup.setFloatParam(new ParamTextureTune.FloatParam(tone, "alpha"), "色调", 0);
    }

    public void setToneSeparationHighlight(float toneSeparationHighlight) {
        // Uses the same effect name as loadHighlightMask, so the strength and the mask are set on
        // one effect.
        tuneGroup.setFloatParam(new ParamTextureTune.FloatParam(toneSeparationHighlight, "alpha"), "色调分离高光", 0);

    }

    public void setToneSeparationShadow(float toneSeparationShadow) {
        tuneGroup.setFloatParam(new ParamTextureTune.FloatParam(toneSeparationShadow, "alpha"), "色调分离阴影", 0);

    }

    /* Highlight & Shadow mask texture in Tone Separation*/
    public void loadHighlightMask(String path) {
        // Loading is deferred to the GL thread. If the asset cannot be read, the stack trace is
        // printed and no parameter is set.
        surfaceView.getGLRenderer().queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    int texture = TextureUtils.loadAssetTexture(path, context.getAssets());
                    tuneGroup.setMaterialParam(new ParamTextureTune.TextureEntry(texture, "inputImageTexture2"), "色调分离高光", 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void loadShadowMask(String path) {

        surfaceView.getGLRenderer().queueEvent(new Runnable() {
            @Override
            public void run() {
                try {

                    int texture = TextureUtils.loadAssetTexture(path, context.getAssets());
                    tuneGroup.setMaterialParam(new ParamTextureTune.TextureEntry(texture, "inputImageTexture2"), "色调分离阴影", 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void requestRender() {
        // The pending tag's effect update is requested first, then the base render.
        tuneGroup.requestEffectUpdate(pendingTag);
        super.requestRender();
    }

}
