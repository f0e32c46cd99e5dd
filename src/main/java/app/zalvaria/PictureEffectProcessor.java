package app.zalvaria;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.renvozo.ar.ARKernelFilter;
import com.renvozo.core.MTFilterGLRender;
import com.renvozo.core.openglView.DoubleBuffer;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.core.openglView.MTSurfaceView;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import ui.BitmapUtils;

/**
 * Renders the picture effects of the camera's preview and edit screens; the filters of this
 * package load their lookup textures through it.
 * <p>
 * Stand-in for the effect engine (filters, beauty, blur, face shape, AR): a renderer is not
 * rebuilt. It keeps the image it is given and every effect value set on it, shows the image on the
 * surface view, and hands the image back when the preview is captured, so the screens run without
 * the engine.
 */
public class PictureEffectProcessor {

    /** Told by the effect engine about the AR sticker it draws. */
    public interface StickerCallback {
        void onStickerApplied(String configPath);
    }

    private final MTSurfaceView surfaceView;
    private final Map<String, Object> effectValues = new HashMap<>();
    private StickerCallback stickerCallback;
    private NativeBitmap image;
    private int outputWidth;
    private int outputHeight;
    private float outputScale = 1f;
    private boolean showOriginal;
    private boolean allowDraw = true;

    public PictureEffectProcessor(MTSurfaceView surfaceView, boolean withFilter, boolean withBeauty,
            boolean withoutSharpen, boolean withFaceShape, boolean withAr) {
        this.surfaceView = surfaceView;
        effectValues.put("sharpen", !withoutSharpen);
    }

    /**
     * The engine's parts an off-screen processor draws through: its filter set-up, face tracker and
     * AR filter, the gray copy of the input for the AR filter, the input's faces and flags.
     */
    protected RenderConfig renderConfig;
    protected FaceTracker faceTracker;
    protected ARKernelFilter arKernelFilter;
    protected ByteBuffer yuvBuffer;
    protected MTFaceData faceData;
    protected boolean mirrored;
    protected boolean brightFace;
    protected int beautyType;
    protected final Options options = new Options();

    /** An off-screen processor (no surface view) with the parts asked for. */
    public PictureEffectProcessor(Context context, boolean useBuffer, boolean initRenderConfig,
            boolean initFaceTracker, boolean initARKernel) {
        this.surfaceView = null;
        effectValues.put("useBuffer", useBuffer);
        if (initRenderConfig) {
            renderConfig = new RenderConfig();
        }
        if (initFaceTracker) {
            faceTracker = new FaceTracker();
        }
        if (initARKernel) {
            arKernelFilter = new ARKernelFilter(context);
        }
    }

    /** The filter set-up and the face tracker are both there. */
    protected boolean hasFilterPipeline() {
        return renderConfig != null && faceTracker != null;
    }

    protected boolean isArFilterReady() {
        return arKernelFilter != null && arKernelFilter.isInitialized();
    }

    /** Keeps the input's RGBA pixels for the effects that read them. */
    protected void setRgbaData(ByteBuffer rgba, int width, int height) {
        effectValues.put("rgba", rgba);
        effectValues.put("rgbaSize", new int[]{width, height});
    }

    /** Runs the draw work on the surface view's GL thread, or at once without a view. */
    public void queueDraw(Runnable runnable) {
        if (surfaceView != null) {
            surfaceView.queueEvent(runnable);
        } else {
            runnable.run();
        }
    }

    /** How the output is laid out. */
    public static class Options {
        public boolean detailLayout;
    }

    /**
     * The engine's filter set-up: the makeup and lookup-table filters and the beauty pass. The
     * stand-in draws nothing: each pass hands its input texture back.
     */
    public static class RenderConfig {
        public MTFilterGLRender makeupFilter;
        public MTFilterGLRender lutFilter;
        private int beautyType;

        public void applyBeauty(int beautyType) {
            this.beautyType = beautyType;
        }

        public int renderToTexture(int srcFramebuffer, int srcTexture, int dstFramebuffer, int dstTexture,
                int width, int height) {
            return srcTexture;
        }
    }

    /**
     * The engine's face tracker pass (face filters over the tracked faces). The stand-in keeps its
     * settings and draws nothing.
     */
    public static class FaceTracker {
        private final Map<String, Object> settings = new HashMap<>();

        public boolean isEnabled() {
            return settings.containsKey("faceData");
        }

        public void setLevel(float level) {
            settings.put("level", level);
        }

        public void render(DoubleBuffer buffer, boolean swap) {
        }

        public void setFilter(int filterType, String filterPath, String filterId, int width, int height) {
            settings.put("filter", new Object[]{filterType, filterPath, filterId, width, height});
        }

        public void setFaceData(MTFaceData faceData, int type) {
            if (faceData == null) {
                settings.remove("faceData");
            } else {
                settings.put("faceData", faceData);
            }
        }
    }

    /**
     * Loads an image of the assets into a new GL texture (on the GL thread).
     */
    public static int loadAssetTexture(String assetPath, AssetManager assets) throws IOException {
        return BitmapUtils.loadAssetTexture(assetPath, assets);
    }

    /** Takes the image to edit at the given output size and shows it; complete runs once it is in. */
    public void loadImage(NativeBitmap bitmap, int width, int height, MTFaceData faceData, int orientation,
            String iso, MTRenderer.Complete complete) {
        image = bitmap;
        allowDraw = true;
        outputWidth = width;
        outputHeight = height;
        setFaceData(faceData);
        effectValues.put("orientation", orientation);
        effectValues.put("iso", iso);
        if (surfaceView != null && bitmap != null) {
            surfaceView.setNativeBitmap(bitmap, width, height, null);
        }
        if (complete != null) {
            complete.complete();
        }
    }

    /** Hands the current image (scaled by the output scale) to the callback. */
    public void capturePreview(MTRenderer.SaveBitmapComplete complete) {
        Bitmap bitmap = null;
        if (image != null && image.getWidth() > 0) {
            int w = Math.max(1, Math.round(outputWidth * outputScale));
            int h = Math.max(1, Math.round(outputHeight * outputScale));
            bitmap = image.getImage(w, h);
        }
        complete.complete(bitmap);
    }

    public boolean isReady() {
        return image != null;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public void setOutputScale(float scale) {
        outputScale = scale;
    }

    public void prepareOutput() {
        requestRender();
    }

    public void requestRender() {
        if (surfaceView != null && allowDraw) {
            surfaceView.requestRender();
        }
    }

    public void render(boolean showOriginal) {
        this.showOriginal = showOriginal;
        requestRender();
    }

    public void refresh(boolean withEffects, boolean withBlur) {
        effectValues.put("effects", withEffects);
        effectValues.put("blur", withBlur);
        requestRender();
    }

    public void refreshWithBlur(boolean withEffects, boolean withBlur, boolean showOriginal) {
        this.showOriginal = showOriginal;
        refresh(withEffects, withBlur);
    }

    public void applyChanges() {
        requestRender();
    }

    /** Lets go of the image and the effect values; the processor shows nothing after it. */
    public void release() {
        image = null;
        effectValues.clear();
    }

    public void reset() {
        effectValues.clear();
        showOriginal = false;
    }

    public void resetEffects() {
        for (String key : new String[]{"light", "contrast", "saturation", "temperature", "highlight",
                "shadows", "fade", "vignette", "sharpness", "dispersion"}) {
            effectValues.remove(key);
        }
        requestRender();
    }

    public void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
    }

    public void setStickerCallback(StickerCallback callback) {
        stickerCallback = callback;
    }

    public void setArConfigPath(String configPath) {
        effectValues.put("arConfig", configPath);
        if (stickerCallback != null && configPath != null) {
            stickerCallback.onStickerApplied(configPath);
        }
    }

    public void setStickerSource(boolean stickerSource) {
        effectValues.put("stickerSource", stickerSource);
    }

    public void applyFilter(int filterIndex, String configPath, String contentDir, int alpha, int beautyLevel) {
        effectValues.put("filter", filterIndex);
        effectValues.put("filterConfig", configPath);
        effectValues.put("filterAlpha", alpha);
        effectValues.put("beauty", beautyLevel);
    }

    public void setFilterBeautyEnabled(boolean enabled) {
        effectValues.put("filterBeauty", enabled);
    }

    public void setAlpha(int alpha) {
        effectValues.put("alpha", alpha);
    }

    public void setBeautyLevel(int level) {
        effectValues.put("beauty", level);
    }

    public void setPreviewEffectLevel(int level) {
        effectValues.put("previewEffectLevel", level);
    }

    public void setProgress(int progress) {
        effectValues.put("progress", progress);
    }

    public void setSoftenLevel(int level) {
        effectValues.put("soften", level);
    }

    public void setSkinSmoothLevel(int level) {
        effectValues.put("skinSmooth", level);
    }

    public void setFaceData(MTFaceData faceData) {
        effectValues.put("faceData", faceData);
    }

    /** Takes the face material (a FaceEntity) to apply, or null to remove it. */
    public void applyFaceEntity(Object faceEntity) {
        effectValues.put("faceEntity", faceEntity);
    }

    /** Drawing off until the next image comes in (loadImage turns it on again). */
    public void setAllowDraw(boolean allowDraw) {
        this.allowDraw = allowDraw;
    }

    /** The face shape values for the face material applied last (applyFaceEntity). */
    public void applyArParams(float... strengths) {
        effectValues.put("faceShape", strengths);
    }

    public void applyFaceShape(String configPath, float... strengths) {
        effectValues.put("faceShapeConfig", configPath);
        effectValues.put("faceShape", strengths);
    }

    public void setBlurType(int blurType) {
        effectValues.put("blurType", blurType);
    }

    public void setBlurParams(int blurType, float centerX, float centerY, float angle, float innerRadius,
            float outerRadius, int width, int height) {
        effectValues.put("blurType", blurType);
        effectValues.put("blurParams", new float[]{centerX, centerY, angle, innerRadius, outerRadius, width, height});
    }

    public void setScale(float scaleX, float scaleY) {
        effectValues.put("scale", new float[]{scaleX, scaleY});
    }

    public void setCropRect(RectF crop, int top, int left) {
        effectValues.put("crop", new RectF(crop));
        effectValues.put("cropOffset", new int[]{top, left});
    }

    public void setCorrectParams(float[] params) {
        effectValues.put("correct", params.clone());
    }

    public void setBackgroundColor(int r, int g, int b, int a) {
        if (surfaceView != null) {
            surfaceView.setBackgroundColor(r, g, b, a);
        }
    }

    public void setLight(float value) {
        effectValues.put("light", value);
    }

    public void setContrast(float value) {
        effectValues.put("contrast", value);
    }

    public void setSaturation(float value) {
        effectValues.put("saturation", value);
    }

    public void setTemperature(float value) {
        effectValues.put("temperature", value);
    }

    public void setHighlight(float value) {
        effectValues.put("highlight", value);
    }

    public void setShadows(float value) {
        effectValues.put("shadows", value);
    }

    public void setFade(float value) {
        effectValues.put("fade", value);
    }

    public void setVignette(float value) {
        effectValues.put("vignette", value);
    }

    public void setSharpness(float value) {
        effectValues.put("sharpness", value);
    }

    public void setDispersion(float value) {
        effectValues.put("dispersion", value);
    }
}
