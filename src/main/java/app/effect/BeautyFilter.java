/*
 * Wraps up to three renderers: a LUT filter, a beauty renderer and a makeup filter. The
 * constructor flags decide which ones exist, and the newEngine flag decides whether beauty work
 * goes to BeautyRenderer or to MTBeautyRender. The useNewEngine flag is fixed at construction, and
 * applyBeauty, renderToTexture, setFaceData and setSkinAlpha all dispatch on it. The new engine's
 * init runs only from applyBeauty. release frees every renderer that was created.
 */
package app.effect;

import androidx.annotation.FloatRange;

import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.render.MTBeautyRender;

import filter.AlphaFilterRender;
import filter.SharpenFilterRender;

/**
 * 美颜滤镜，可选用 MTBeautyRender 或新版美颜引擎
 */
public class BeautyFilter {

    public AlphaFilterRender lutFilter = null;

    public MTBeautyRender beautyRender = null;

    public SharpenFilterRender makeupFilter = null;

    /**
     * Set once in the constructor and never changed, so a BeautyFilter stays on one beauty path
     * for its whole life.
     */
    private boolean useNewEngine;
    private BeautyRenderer engine;
    /**
     * Set after the first engine.init in applyBeauty and cleared by release, so init runs at most
     * once between releases.
     */
    private boolean engineInited = false;


    public BeautyFilter(boolean useLutRender,
                        boolean useBeautyRender,
                        boolean useMakeup,
                        boolean newEngine) {

        if (useLutRender) {
            lutFilter = new AlphaFilterRender();
        }

        useNewEngine = newEngine;

        // With newEngine only BeautyRenderer is created and beautyRender stays null, and the
        // reverse without it; with useBeautyRender false both stay null.
        if (useBeautyRender) {
            if (newEngine) {
                if (engine == null) {
                    engine = new BeautyRenderer();
                }
            } else {
                beautyRender = new MTBeautyRender();
            }
        }

        if (useMakeup) {
            makeupFilter = new SharpenFilterRender();
        }
    }

    public float getWhiteAlpha() {
        return beautyRender.getWhiteAlpha();
    }

    public void setBeautyType(MTBeautyRender.BeautyType type) {
        beautyRender.applyBeautyType(type);
    }

    public void applyBeauty(MTBeautyRender.BeautyType type) {
        if (useNewEngine) {
            if (engine != null) {
                // The engine is set up lazily on the first applyBeauty rather than in the
                // constructor.
                if (!engineInited) {
                    engine.init();
                    engineInited = true;
                }
                engine.setFaceColorEnabled(true);
            }
        } else {
            if (beautyRender != null) {
                beautyRender.applyBeautyType(type);
                beautyRender.setAlphaEnabled(true);
            }
        }
        // Makeup data is loaded on every applyBeauty call, whichever beauty path is in use.
        if (makeupFilter != null) {
            makeupFilter.loadFilterData();
        }
    }

    public void release() {
        if (engine != null) {
            engine.release();
            engineInited = false;
        }
        if (beautyRender != null) {
            beautyRender.releaseGL();
        }
        if (lutFilter != null) {
            lutFilter.releaseGL();
        }

        if (makeupFilter != null) {
            makeupFilter.releaseGL();
        }
    }


    public int renderToTexture(int texId, int srcGlWidth, int srcGlHeight, int dstGlWidth, int dstGlHeight, int flip) {
        if (useNewEngine) {
            if (engine != null) {
                return engine.renderFrame(texId, srcGlWidth, srcGlHeight, dstGlWidth, dstGlHeight, flip);
            }
        } else {
            if (beautyRender != null) {
                return beautyRender.renderToTexture(texId, srcGlWidth, srcGlHeight, dstGlWidth, dstGlHeight, flip);
            }
        }
        // Reached when the selected renderer was never created, for example with useBeautyRender
        // false; 0 comes back instead of a texture id.
        return 0;
    }

    public void setFaceData(MTFaceData faceData) {
        if (useNewEngine) {
            if (engine != null) {
                engine.updateFaceData(faceData);
            }
        } else {
            // The face data is converted to the filter GL form for the old renderer, and a null
            // argument is passed on as null.
            beautyRender.setFaceData(faceData != null ? FaceUtil.toFilterGLFaceData(faceData) : null);
        }
    }

    /**
     * The 0 to 1 value becomes the face colour alpha on the new engine and the skin alpha on the
     * old renderer.
     */
    void setSkinAlpha(@FloatRange(from = 0.0, to = 1.0) float skinAlpha) {
        if (useNewEngine) {
            if (engine != null) {
                engine.setFaceColorAlpha(skinAlpha);
            }
        } else {
            beautyRender.setSkinAlpha(skinAlpha);
        }
    }
}
