/*
 * Drives an ARMakeupFilter against a photo held in a DoubleBuffer of textures and hands rendered
 * results back as Bitmaps. Every operation that touches textures or the filter's loaded state is
 * wrapped in a Runnable, queued with glView.addDrawRun and followed by requestRender. The
 * constructor queues initGL's setup job first, so later jobs find the filter, buffer and MTOpenGL
 * created. Jobs guarded by isReady are dropped, not retried, until the filter is initialized and
 * loadPhoto has filled texture A. The light setters instead call the filter directly on the
 * caller's thread.
 */
package com.renvozo.meitupic.modularbeautify.makeup;

import android.content.Context;
import android.graphics.Bitmap;

import com.renvozo.ar.ARMakeupFilter;
import com.renvozo.core.openglView.DoubleBuffer;
import com.renvozo.core.openglView.MTOpenGL;
import com.renvozo.core.photosegment.MTPhotoSegment;
import com.renvozo.core.processor.MteHairDrawProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;

import app.bitmap.BitmapUtil;
import sc.GLRenderHost;

public class MakeupRenderer {
    private MTFaceData faceData;
    private DoubleBuffer doubleBuffer;
    private MTOpenGL openGL;
    /**
     * Volatile, and release nulls it inside a queued job; the direct setters copy it to a local
     * before the null check so the check and the call use one read.
     */
    private volatile ARMakeupFilter makeupFilter;
    private RenderCallback callback;
    private GLRenderHost glView;
    /**
     * Shared by applyMakeup and applyStyle, so a config loaded by one also suppresses the same
     * type and name in the other.
     */
    private int styleId = 0;
    private String styleName = null;
    private int colorIndex = 0;
    /**
     * Set to true by the first exportResult that reaches a callback and never reset afterwards.
     */
    private boolean resultReady = false;

    /**
     * Must not exceed the row count of palette, since matchHairColor indexes palette from 0 up to
     * paletteSize - 1.
     */
    public static int paletteSize = 5;
    /**
     * Rows hold four values each; matchHairColor weighs only the first three and returns the
     * chosen row array itself.
     */
    public static float[][] palette = {
            {0x71, 0x3c, 0x2d, 0xff},
            {0x00, 0x00, 0x00, 0xff},
            {0x97, 0x4e, 0x30, 0xff},
            {0x69, 0x1c, 0x19, 0xff},
            {0xb2, 0x77, 0x47, 0xff},

    };

    /**
     * The filter is created here, but its initialize call runs in the job initGL queues, so
     * guarded jobs do nothing until glView has run that job.
     */
    public MakeupRenderer(Context context) {
        makeupFilter = new ARMakeupFilter(context);
        glView = new GLRenderHost();
        initGL();
    }

    /**
     * True only after initGL's job has run, the filter reports initialized, and a photo has been
     * loaded so texture A is valid; every guarded job does nothing otherwise.
     */
    private boolean isReady() {
        return makeupFilter != null && makeupFilter.isInitialized() && doubleBuffer != null && doubleBuffer.isTextureAValid();
    }

    public void applyMakeup(final int type, final String name, final String tag, final ARMakeupFilter.MakeupTypeEnum makeupType, final ARMakeupFilter.AlphaCallback callback) {
        // The new type and name are stored only once the job has applied them, so a repeated
        // identical call is only dropped after the makeup has actually been loaded.
        if (styleId != type || name != styleName) {
            // Type and config are applied inside the draw job, so they take effect when glView
            // runs it rather than during this call.
            glView.addDrawRun(new Runnable() {
                @Override
                public void run() {
                    if (isReady()) {
                        makeupFilter.setMakeupType(makeupType);
                        makeupFilter.loadMakeupConfig(name, tag, callback);
                        styleName = name;
                        styleId = type;
                    }
                }
            });
            glView.requestRender();
        }
    }

    /**
     * Forwards the flag straight to the filter on the calling thread; does nothing once release
     * has nulled the filter.
     */
    public void setEffectEnabled(boolean enabled) {
        ARMakeupFilter filter = makeupFilter;
        if (filter != null) {
            filter.setApplyAllTypes(enabled);
        }
    }

    /**
     * A null argument is ignored and keeps the previous face data, which exportResult applies on
     * each render.
     */
    public void setFaceData(MTFaceData faceInfo) {
        if (faceInfo != null) {
            this.faceData = faceInfo;
        }
    }

    public void exportResult() {
        glView.addDrawRun(new Runnable() {
            @Override
            public void run() {
                if (isReady()) {
                    // Both work textures are reset from the source texture, so each export renders
                    // the current makeup onto the original photo instead of onto a previous
                    // result.
                    openGL.copyTexture(doubleBuffer.getTextureSrc(), doubleBuffer.getWidth(), doubleBuffer.getHeight(), doubleBuffer.getTextureA(), doubleBuffer.getFBOA());
                    openGL.copyTexture(doubleBuffer.getTextureSrc(), doubleBuffer.getWidth(), doubleBuffer.getHeight(), doubleBuffer.getTextureB(), doubleBuffer.getFBOB());
                    // The config is reloaded and the current face data applied before renderFrame,
                    // which draws between the two FBOs and returns the texture holding the output.
                    makeupFilter.reloadMakeup(false);
                    makeupFilter.applyFaceData(faceData);
                    int outputTexture = makeupFilter.renderFrame(doubleBuffer.getFBOA(), doubleBuffer.getFBOB(), doubleBuffer.getTextureA(), doubleBuffer.getTextureB(), doubleBuffer.getWidth(), doubleBuffer.getHeight());
                    // The output texture is swapped into slot A, which is the slot read back into
                    // the Bitmap below.
                    doubleBuffer.swapA_B(outputTexture, true);
                    // Without a callback the render still happens, but no Bitmap is read back and
                    // resultReady stays unchanged.
                    if (callback != null) {
                        resultReady = true;
                        Bitmap bitmap = openGL.getBitmapFromTexture(doubleBuffer.getTextureA(), 0, 0, doubleBuffer.getWidth(), doubleBuffer.getHeight(), doubleBuffer.getFBOA());
                        callback.onResult2(bitmap);
                    }
                }
            }
        });

        glView.requestRender();
    }

    /**
     * Queues clearAllMakeup; like the other guarded jobs it is skipped if no photo has been loaded
     * yet.
     */
    public void clearMakeup() {
        glView.addDrawRun(new Runnable() {
            @Override
            public void run() {
                if (isReady()) {
                    makeupFilter.clearAllMakeup();
                }
            }
        });

        glView.requestRender();
    }

    /**
     * Queues a job that calls clearMakeup on the filter for the given type only.
     */
    public void setMakeupType(final ARMakeupFilter.MakeupTypeEnum type) {
        glView.addDrawRun(new Runnable() {
            @Override
            public void run() {
                if (isReady()) {
                    makeupFilter.clearMakeup(type);
                }
            }
        });

        glView.requestRender();
    }

    /**
     * Picks the palette row whose weighted sum of the first three values (0.3, 0.6, 0.1) is
     * closest to that of the average hair color under the mask. For example an average of 200,
     * 100, 50 gives 60 + 60 + 5 = 125, and the row whose own sum lies nearest 125 wins. Returns
     * null, leaving colorIndex untouched, when either bitmap is null or no average comes back.
     */
    public float[] matchHairColor(NativeBitmap mask, NativeBitmap original) {
        if (mask != null && original != null) {
            float[] average = MteHairDrawProcessor.avgHairColor(mask, original);
            if (average != null) {
                float standard = average[0] * 0.3f ;
                standard += average[1] * 0.6f;
                standard += average[2] * 0.1f;
                // Starting at 255 with index 0 makes row 0 the fallback; a row replaces the pick
                // only when strictly closer, so ties keep the lower index.
                float delta = 255;
                colorIndex = 0;
                for (int i = 0; i < paletteSize; i++) {
                    float[] color = palette[i];
                    float current = color[0] * 0.3f ;
                    current += color[1] * 0.6f;
                    current += color[2] * 0.1f;
                    float temp = Math.abs(current - standard);
                    if (delta > temp) {
                        delta = temp;
                        colorIndex = i;
                    }
                }
                return palette[colorIndex];
            }
        }
        return null;
    }

    public boolean isResultReady() {
        return resultReady;
    }

    /**
     * Index chosen by the last successful matchHairColor, or 0 before any.
     */
    public int getColorIndex() {
        return colorIndex;
    }

    /**
     * Queues the GL setup unguarded, because isReady cannot be true before this job has run.
     */
    public void initGL() {
        glView.addDrawRun(new Runnable() {
            @Override
            public void run() {
                makeupFilter.initialize();
                doubleBuffer = new DoubleBuffer();
                doubleBuffer.setIsCreateTexture(true, false);
                openGL = new MTOpenGL();
                openGL.init();
            }
        });
        glView.requestRender();
    }

    /**
     * Runs the teardown through releaseGL; nulling makeupFilter makes isReady false and turns the
     * direct setters into no-ops for any later call.
     */
    public void release() {
        glView.releaseGL(new Runnable() {
            @Override
            public void run() {
                makeupFilter.release();
                makeupFilter = null;
                doubleBuffer.release();
                openGL.release();
            }
        });
    }

    /**
     * Passes the value unchanged to the filter's setFaceIndex on the caller's thread.
     */
    public void setIntensity(final int value) {
        ARMakeupFilter filter = makeupFilter;
        if (filter != null) {
            filter.setFaceIndex(value);
        }
    }

    /**
     * Unlike applyMakeup, this sets the type on the filter directly and loads no config.
     */
    public void applyMakeupType(final ARMakeupFilter.MakeupTypeEnum type) {
        ARMakeupFilter filter = makeupFilter;
        if (filter != null) {
            filter.setMakeupType(type);
        }
    }

    /**
     * Nothing happens unless the photo and face data are non-null and BitmapUtil.isValid accepts
     * the photo. Face data is stored at once, while the texture upload and filter setup wait for
     * the queued job.
     */
    public void loadPhoto(final Bitmap photo, MTFaceData faceInfo) {
        if (photo != null && faceInfo != null && BitmapUtil.isValid(photo)) {
            this.faceData = faceInfo;
            glView.addDrawRun(new Runnable() {
                @Override
                public void run() {
                    // The texture is loaded before the isReady check, since that check needs
                    // texture A to be valid.
                    doubleBuffer.loadTexture(photo, photo.getWidth(), photo.getHeight(), false);
                    // onImageLoaded fires after the upload whether or not the filter setup below
                    // runs.
                    if (callback != null) {
                        callback.onImageLoaded();
                    }
                    if (isReady()) {
                        MTPhotoSegment splitStr = null;
                        // The segmentation pass runs only when the skin-detect module reports
                        // usable; its result goes to initOnImageLoadedWithBuffers, otherwise the
                        // filter is set up from the photo and face data alone.
                        if (ModuleEnum.MODULE_SKIN_DETECT.isUsable()) {
                            splitStr = new MTPhotoSegment(ModuleEnum.MODULE_SKIN_DETECT.getModulePath(), 0, BaseApplication.getApplication().getAssets(), BaseApplication.getApplication().getBaseContext());
                        }
                        if (splitStr != null) {
                            Bitmap split = splitStr.Run(photo, 0, true);
                            makeupFilter.initOnImageLoadedWithBuffers(photo, split, faceData);
                        } else {
                            makeupFilter.initOnImageLoaded(photo, faceData);
                        }
                    }
                }
            });

            glView.requestRender();
        }

    }

    /**
     * Divides by 100 before handing it to the filter, so 75 becomes 0.75.
     */
    public void setStrength(final int value) {
        ARMakeupFilter filter = makeupFilter;
        if (filter != null) {
            filter.setSliderOverride(value / 100f);
        }
    }

    /**
     * Same repeat check and deferred load as applyMakeup, but the makeup type already set on the
     * filter is kept.
     */
    public void applyStyle(final int type, final String name, final String target, final ARMakeupFilter.AlphaCallback gonnaShowBody) {
        if (styleId != type || name != styleName) {
            glView.addDrawRun(new Runnable() {
                @Override
                public void run() {
                    if (isReady()) {
                        makeupFilter.loadMakeupConfig(name, target, gonnaShowBody);
                        styleName = name;
                        styleId = type;
                    }
                }
            });
            glView.requestRender();
        }
    }

    /**
     * A null array is ignored; otherwise it goes straight to the filter's setEyebrowColor.
     */
    public void setColorTint(final float[] value) {
        ARMakeupFilter filter = makeupFilter;
        if (filter != null && value != null) {
            filter.setEyebrowColor(value);
        }
    }

    /**
     * Null is ignored, so once set the callback cannot be cleared through this method.
     */
    public void setCallback(RenderCallback callback) {
        if (callback != null) {
            this.callback = callback;
        }
    }

    /**
     * onResult2 receives the Bitmap read back by exportResult; onImageLoaded fires from
     * loadPhoto's job after the texture upload.
     */
    public interface RenderCallback {
        void onResult2(Bitmap bitmap2);

        void onImageLoaded();
    }
}
