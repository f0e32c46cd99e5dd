/*
 * Renders spot-style defocus blur in ring, linear and portrait modes on top of an
 * ImageProcessProcedure. Each public apply method maps UI values into pixels using scale and, for
 * full-size runs, the procedure's original-to-preview ratio. It then loads them into a reused
 * PipelineCallback and hands that to adjustProcess or adjustProcessOnPreview, and the pipeline
 * calls its configure. The ring and linear callbacks render into previewDefocus and blend it into
 * the pipeline's current image, while the portrait callback renders into processedDefocus with a
 * face or body mask and replaces the pipeline image. Preview renders are written to per-level disk
 * caches so later preview passes can skip rendering; setProcedure must come before any apply call,
 * and release frees caches, masks, bitmaps and the blend processor.
 */
package com.renvozo.meitupic.modularembellish.zalvaria;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import app.bitmap.FaceDetector;
import app.file.FileUtils;
import app.prefs.PreferenceUtils;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.processor.BlurProcessor;
import com.renvozo.core.processor.MteWeakBlendProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.core.util.MixingUtil;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.image_process.types.CacheIndex;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.module.ModuleDownloadManager;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import constants.FileConstants;
import notch.ModelHacks;
import logging.Logger2;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds one procedure at a time plus the defocus bitmaps, masks and disk caches that its three
 * callbacks share.
 */
public class ZalvaRiaRenderer {

    private final static String TAG = "ZalvaRiaRenderer";

    /**
     * Defocus level read by every callback; level 1 picks the bundled asset path in defocusPath,
     * other values the external files path, and the level is also the key of both disk caches.
     */
    private int currentLevel;
    /**
     * Mask used by the ring blend; it is only assigned through setMaskBitmap and is neither
     * created nor recycled in this class.
     */
    public Bitmap maskBitmap;

    /**
     * Blur radii already multiplied by scale in setBlurRadius; a later setScale call does not
     * rescale these stored values.
     */
    private int radiusX;
    private int radiusY;
    /**
     * Factor from UI units to preview pixels; setScale ignores zero or negative values, so it
     * stays positive.
     */
    private float scale;
    private String cacheDir;
    /**
     * Returns the preview-processed image when preview processing is enabled, otherwise the full
     * processed image, and null when there is no procedure or the bitmap is invalid.
     */
    public Bitmap getPreviewBitmap() {
        if (procedure == null) {
            return null;
        }
        final NativeBitmap bitmap;
        if (FileConstants.previewProcessEnabled) {
            bitmap = procedure.getPreviewProcessedImage();
        } else {
            bitmap = procedure.getProcessedImage();
        }
        if (BitmapUtil.isBitmapValid(bitmap)) {
            return bitmap.getImage();
        } else {
            return null;
        }
    }

    /**
     * Created by setProcedure when missing and released by release; while it is null the ring and
     * linear callbacks still render defocus but skip blending it into the pipeline.
     */
    private MteWeakBlendProcessor blendProcessor = null;
    /**
     * Each callback is a single reused object: every apply call overwrites its fields through
     * setParams before passing it on, so only the latest parameters are seen by configure.
     */
    private final LinearBlurProcessor linearProcessor;
    private final RingBlurProcessor ringProcessor;
    private final PortraitBlurProcessor portraitProcessor;
    /**
     * Disk caches keyed by level: previewCache holds ring and linear renders, processedCache the
     * portrait ones.
     */
    private final SparseArray<CacheIndex> previewCache;
    private final SparseArray<CacheIndex> processedCache;

    private ImageProcessProcedure procedure;
    /**
     * Blurred copy of the whole image shared by the ring and linear callbacks; processedDefocus
     * plays the same role for portrait mode, and each is recycled before it is replaced.
     */
    private NativeBitmap previewDefocus;
    private NativeBitmap processedDefocus;

    /**
     * Portrait masks sized to the preview image and to the full processed image; prepareMasks
     * builds each once and they are kept until release.
     */
    private NativeBitmap previewMask;
    private NativeBitmap processedMask;

    public ZalvaRiaRenderer(String cacheDir) {
        linearProcessor = new LinearBlurProcessor();
        ringProcessor = new RingBlurProcessor();
        portraitProcessor = new PortraitBlurProcessor();
        this.previewCache = new SparseArray<>();
        this.processedCache = new SparseArray<>();

        // Level 1 and scale 1 are the starting state until setLevel and setScale are called.
        currentLevel = 1;
        previewDefocus = null;
        processedDefocus = null;

        scale = 1.0f;
        this.cacheDir = cacheDir;
    }

    /**
     * A hit needs the requested level to equal currentLevel and previewDefocus to still be valid
     * at the size a preview render produces.
     * Otherwise the level's disk cache is loaded, replacing and recycling the old bitmap. The
     * result is false when nothing is cached for the level or the load gives an invalid bitmap.
     */
    private boolean ensurePreviewLoaded(int level) {
        // The callbacks pass currentLevel itself, so for them the level test holds and reuse
        // depends on the bitmap being valid and sized like the current source.
        if (currentLevel == level && BitmapUtil.isBitmapValid(previewDefocus) && matchesPreviewSource(previewDefocus)) {
            return true;
        }
        final CacheIndex cacheIndex = previewCache.get(level);
        if (cacheIndex != null && cacheIndex.isCached()) {
            // The old bitmap is recycled before the loaded one replaces it, so after a failed load
            // previewDefocus is invalid and the caller renders again.
            if (BitmapUtil.isBitmapValid(previewDefocus)) {
                previewDefocus.recycle();
            }
            previewDefocus = cacheIndex.loadNativeBitmap();
            return BitmapUtil.isBitmapValid(previewDefocus);
        }
        return false;
    }

    /**
     * Compares against the same source renderDefocusPreview copies for a preview run: FIT_PREVIEW
     * with preview processing on, else the original image. A 1080x1440 render is rejected once the
     * preview is 720x960. Needs a non-null procedure.
     */
    private boolean matchesPreviewSource(NativeBitmap bitmap) {
        final NativeBitmap source = FileConstants.previewProcessEnabled ? procedure.mProcessPipeline.fetch(ImageState.FIT_PREVIEW) : procedure.getOriginalImage();
        return bitmap.getWidth() == source.getWidth() && bitmap.getHeight() == source.getHeight();
    }

    /**
     * Portrait counterpart of ensurePreviewLoaded; it checks only level and validity, not size, so
     * a hit returns processedDefocus at whatever size it was last rendered.
     */
    private boolean ensureProcessedLoaded(int level) {
        if (currentLevel == level && BitmapUtil.isBitmapValid(processedDefocus)) {
            return true;
        }
        final CacheIndex cacheIndex = processedCache.get(level);
        if (cacheIndex != null && cacheIndex.isCached()) {
            if (BitmapUtil.isBitmapValid(processedDefocus)) {
                processedDefocus.recycle();
            }
            processedDefocus = cacheIndex.loadNativeBitmap();
            return BitmapUtil.isBitmapValid(processedDefocus);
        }
        return false;
    }

    /**
     * Called only from release; between renders the masks persist, because prepareMasks rebuilds a
     * mask only when the current one is invalid.
     */
    private void recycleMasks() {
        if (BitmapUtil.isBitmapValid(previewMask)) {
            previewMask.recycle();
        }
        if (BitmapUtil.isBitmapValid(processedMask)) {
            processedMask.recycle();
        }
    }

    /**
     * Writes the bitmap under cacheDir/<level>, for example cacheDir/3 for level 3; returns null
     * for an invalid bitmap so the caller skips the put.
     */
    private CacheIndex createCache(NativeBitmap bitmap, int keys) {
        if (BitmapUtil.isBitmapValid(bitmap)) {
            final CacheIndex cacheIndex = CacheIndex.create(cacheDir + File.separator + keys);
            cacheIndex.cache(bitmap);
            return cacheIndex;
        } else {
            return null;
        }
    }

    /**
     * Same as createCache but under cacheDir/smart<level>, for example cacheDir/smart3, so
     * portrait renders never overwrite ring or linear renders of the same level.
     */
    private CacheIndex createSmartCache(NativeBitmap bitmap, int keys) {
        if (BitmapUtil.isBitmapValid(bitmap)) {
            final CacheIndex cacheIndex = CacheIndex.create(cacheDir + File.separator + "smart" + keys);
            cacheIndex.cache(bitmap);
            return cacheIndex;
        } else {
            return null;
        }
    }

    /**
     * Discards the backing file of every entry in both caches; null entries are skipped.
     */
    private void discardCaches() {
        for (int i = 0; i < previewCache.size(); ++i) {
            final CacheIndex cacheIndex = previewCache.valueAt(i);
            if (cacheIndex != null) {
                cacheIndex.discard();
            }
        }
        for (int i = 0; i < processedCache.size(); ++i) {
            final CacheIndex cacheIndex = processedCache.valueAt(i);
            if (cacheIndex != null) {
                cacheIndex.discard();
            }
        }
    }

    /**
     * With a detected face, the body mask is extracted from the preview or full processed image;
     * without one, the bundled defocus.jpg is loaded and scaled to that image's size. The argument
     * chooses the preview side or the full side.
     */
    private void prepareMasks(final boolean isPreview) {
        if (FaceDetector.getInstance().hasFace()) {
            if (isPreview) {
                if (!BitmapUtil.isBitmapValid(previewMask)) {
                    previewMask = ModuleDownloadManager.extractMask(procedure.mProcessPipeline.fetch(ImageState.FIT_PREVIEW), ModuleEnum.MODULE_BODY);
                }
            } else {
                if (!BitmapUtil.isBitmapValid(processedMask)) {
                    processedMask = ModuleDownloadManager.extractMask(procedure.mProcessPipeline.processed(), ModuleEnum.MODULE_BODY);
                }
            }
        } else {
            if (isPreview) {
                if (!BitmapUtil.isBitmapValid(previewMask)) {
                    NativeBitmap temp = procedure.mProcessPipeline.fetch(ImageState.FIT_PREVIEW);
                    previewMask = MteImageLoader.loadImageFromFileToNativeBitmap("assets/style/defocus.jpg", -1);
                    // Scaling yields a separate bitmap, so the unscaled load is recycled at once
                    // and only the sized mask is kept.
                    final NativeBitmap scaledMask = previewMask.scale(temp.getWidth(), temp.getHeight());
                    previewMask.recycle();
                    previewMask = scaledMask;
                }
            } else {
                if (!BitmapUtil.isBitmapValid(processedMask)) {
                    NativeBitmap temp = procedure.mProcessPipeline.processed();
                    processedMask = MteImageLoader.loadImageFromFileToNativeBitmap("assets/style/defocus.jpg", -1);
                    final NativeBitmap scaledMask = processedMask.scale(temp.getWidth(), temp.getHeight());
                    processedMask.recycle();
                    processedMask = scaledMask;
                }
            }
        }
    }

    /**
     * Renders spot defocus into previewDefocus for ring and linear modes. A preview run with
     * preview processing on blurs a copy of FIT_PREVIEW; any other run blurs a copy of the
     * original image, so a full-size run leaves a full-size bitmap in this field.
     */
    private void renderDefocusPreview(float strength, int level, boolean isPreview) {
        if (procedure == null) {
            return;
        }

        long start = System.currentTimeMillis();
        if (BitmapUtil.isBitmapValid(previewDefocus)) {
            previewDefocus.recycle();
        }

        previewDefocus = isPreview && FileConstants.previewProcessEnabled ? procedure.mProcessPipeline.fetch(ImageState.FIT_PREVIEW).copy() : procedure.getOriginalImage().copy();
        // Both effect values scale with strength: with defaults 0.2 and 8, strength 0.5 gives 0.1
        // and (int)(7*0.5+1)=4, strength 0 gives 0 and 1, and strength 1 gives 0.2 and 8.
        float degree = PreferenceUtils.getFloat2(BaseApplication.getApplication(), "sp_key_defocus_degree", 0.2f);
        int alpha = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), "sp_key_defocus_alpha", 8);
        BlurProcessor.defocus(
                previewDefocus,
                defocusPath(level),
                "assets/style/defocus",
                level,
                strength * degree,
                (int) ((alpha - 1) * strength + 1)
        );

        Logger2.debug(TAG, "### 光斑虚化耗时: " + (System.currentTimeMillis() - start) + " on size w: " + previewDefocus.getWidth() + " h: " + previewDefocus.getHeight());

        // Only preview renders are cached, and not on device models listed in
        // ModelHacks.ignoredModels; full-size renders and those models get no disk copy to fall
        // back on.
        if (isPreview && FileConstants.previewProcessEnabled && !ModelHacks.ignoredModels.contains(Build.MODEL)) {
            final CacheIndex cache = createCache(previewDefocus, level);
            if (cache != null) {
                previewCache.put(level, cache);
            }
        }
    }

    /**
     * Level 1 reads its resources from the bundled asset path; every other level reads from the
     * app's external files directory.
     */
    private String defocusPath(int level) {
        if (level == 1) {
            return "assets/style/defocus";
        } else {
            return FileUtils.getExternalFilesPath(BaseApplication.getApplication());
        }
    }

    /**
     * Returns null when prepareMasks has not yet built the mask for that side.
     */
    @Nullable
    private NativeBitmap selectMask(boolean isPreview) {
        return isPreview ? previewMask : processedMask;
    }

    /**
     * Extends four parallel blur lines to the preview's edges. Each line passes through a point
     * offset from the center along (sin a, cos a) by -width, -height, +height or +width. Line i
     * gets its two edge points in entries 2i and 2i+1 of xList and yList, which must hold at least
     * eight values. Every path returns true, including after a caught exception.
     */
    public static boolean computeLinePoints(float[] xList, float[] yList, float centerXInPreview, float centerYInPreview,
                                            float angleInRadian, float heightInPreview, float widthInPreview,
                                            int previewWidth, int previewHeight) {
        try {
            float[] preXList = new float[4];
            float[] preYList = new float[4];

            preXList[0] = centerXInPreview - (float) (widthInPreview * Math.sin(angleInRadian));
            preYList[0] = centerYInPreview - (float) (widthInPreview * Math.cos(angleInRadian));
            preXList[1] = centerXInPreview - (float) (heightInPreview * Math.sin(angleInRadian));
            preYList[1] = centerYInPreview - (float) (heightInPreview * Math.cos(angleInRadian));
            preXList[2] = centerXInPreview + (float) (heightInPreview * Math.sin(angleInRadian));
            preYList[2] = centerYInPreview + (float) (heightInPreview * Math.cos(angleInRadian));
            preXList[3] = centerXInPreview + (float) (widthInPreview * Math.sin(angleInRadian));
            preYList[3] = centerYInPreview + (float) (widthInPreview * Math.cos(angleInRadian));

            // Folds the angle into [0, π], since lines at a and a+π are the same, so the branch
            // tests below cover only a half turn.
            while (angleInRadian < 0) {
                angleInRadian += Math.PI;
            }

            while (angleInRadian > Math.PI) {
                angleInRadian -= Math.PI;
            }

            // 水平线
            if (angleInRadian == 0) {
                for (int i = 0; i < 4; i++) {
                    xList[2 * i] = 0;
                    yList[2 * i] = preYList[i];
                    xList[2 * i + 1] = previewWidth;
                    yList[2 * i + 1] = preYList[i];
                }
                return true;
            }

            //一象限
            if (angleInRadian > 0 && angleInRadian < Math.PI / 2) {
                double sl = Math.tan(angleInRadian);
                for (int i = 0; i < 4; i++) {
                    if (preXList[i] * sl <= previewHeight - preYList[i]) {
                        xList[2 * i] = 0;
                        yList[2 * i] = (float) (preYList[i] + preXList[i] * sl);


                    } else {
                        xList[2 * i] = (float) (preXList[i] - (previewHeight - preYList[i]) / sl);
                        yList[2 * i] = previewHeight;
                    }
                    if ((previewWidth - preXList[i]) * sl <= preYList[i]) {
                        xList[2 * i + 1] = previewWidth;
                        yList[2 * i + 1] = (float) (preYList[i] - (previewWidth - preXList[i]) * sl);
                    } else {
                        xList[2 * i + 1] = (float) (preXList[i] + preYList[i] / sl);
                        yList[2 * i + 1] = 0;
                    }
                }
                return true;
            }

            // 竖直线
            if (-0.01f < angleInRadian - Math.PI / 2 && angleInRadian - Math.PI / 2 < 0.01f) {
                for (int i = 0; i < 4; i++) {
                    xList[2 * i] = preXList[i];
                    yList[2 * i] = previewHeight;
                    xList[2 * i + 1] = preXList[i];
                    yList[2 * i + 1] = 0;
                }
                return true;
            }

            //二象限
            if (angleInRadian > Math.PI / 2 && angleInRadian < Math.PI) {
                double sl = -1 * Math.tan(angleInRadian);


                for (int i = 0; i < 4; i++) {
                    if (preXList[i] * sl <= preYList[i]) {
                        xList[2 * (3 - i)] = 0;
                        yList[2 * (3 - i)] = (float) (preYList[i] - (preXList[i] * sl));
                    } else {
                        xList[2 * (3 - i)] = (float) (preXList[i] - preYList[i] / sl);
                        yList[2 * (3 - i)] = 0;
                    }

                    if ((previewWidth - preXList[i]) * sl <= previewHeight - preYList[i]) {
                        xList[2 * (4 - i) - 1] = previewWidth;
                        yList[2 * (4 - i) - 1] = (float) (preYList[i] + (previewWidth - preXList[i]) * sl);
                    } else {
                        xList[2 * (4 - i) - 1] = (float) (preXList[i] + (previewHeight - preYList[i]) / sl);
                        yList[2 * (4 - i) - 1] = previewHeight;
                    }

                }
                return true;
            }

            // 水平线（方向相反）
            if (angleInRadian - Math.PI > -0.01f && angleInRadian - Math.PI < 0.01f) {
                for (int i = 0; i < 4; i++) {
                    xList[2 * i] = previewWidth;
                    yList[2 * i] = preYList[i];
                    xList[2 * i + 1] = 0;
                    yList[2 * i + 1] = preYList[i];
                }
            }

            return true;
        } catch (Exception e) {
            Logger2.e(TAG, "Catch exception when trying to get linear blur key points.");
        }

        return true;
    }

    /**
     * Portrait counterpart of renderDefocusPreview. It renders into processedDefocus, adds face
     * data and a mask from prepareMasks, and caches preview renders under the smart key in
     * processedCache.
     */
    private void renderPortraitDefocus(float strength, int level, boolean isPreview) {
        if (procedure == null) {
            return;
        }

        long start = System.currentTimeMillis();

        if (BitmapUtil.isBitmapValid(processedDefocus)) {
            processedDefocus.recycle();
        }

        processedDefocus = isPreview && FileConstants.previewProcessEnabled ? procedure.mProcessPipeline.fetch(ImageState.FIT_PREVIEW).copy() : procedure.getOriginalImage().copy();
        float degree = PreferenceUtils.getFloat2(BaseApplication.getApplication(), "sp_key_defocus_degree", 0.2f);
        int alpha = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), "sp_key_defocus_alpha", 8);

        // The same flag picks the mask side and the image source, so a preview render with preview
        // processing on gets the preview-sized mask; every other render gets the full-image mask.
        prepareMasks(isPreview && FileConstants.previewProcessEnabled);
        BlurProcessor.defocus(
                processedDefocus,
                FaceUtil.toEffectFaceData(FaceDetector.getInstance().getFaceData()),
                selectMask(isPreview && FileConstants.previewProcessEnabled),
                defocusPath(level),
                "assets/style/defocus",
                level,
                strength * degree,
                (int) ((alpha - 1) * strength + 1)
        );

        Logger2.debug(TAG, "### 光斑虚化耗时: " + (System.currentTimeMillis() - start) + " on size w: " + processedDefocus.getWidth() + " h: " + processedDefocus.getHeight());

        if (isPreview && FileConstants.previewProcessEnabled && !ModelHacks.ignoredModels.contains(Build.MODEL)) {
            final CacheIndex cache = createSmartCache(processedDefocus, level);
            if (cache != null) {
                processedCache.put(level, cache);
            }
        }
    }


    /**
     * After this, the validity check fails, so the next preview callback reloads the level's disk
     * cache or renders again.
     */
    public void recyclePreviewDefocus() {
        if (BitmapUtil.isBitmapValid(previewDefocus))
            previewDefocus.recycle();
    }

    public void recycleProcessedDefocus() {
        if (BitmapUtil.isBitmapValid(processedDefocus)) {
            processedDefocus.recycle();
        }
    }

    /**
     * 将传入的两个实数经过缩放之后赋值给径向模糊半径。
     *
     * @param radiusX 内半径。UI 上的大小，即缩放前的大小。
     * @param radiusY 外半径。UI 上的大小，即缩放前的大小。
     * @return true for success and false for failure
     */
    public boolean setBlurRadius(float radiusX, float radiusY) {
        // Values are truncated to int: radiusX 50 with scale 2.5 stores 125, and 50.9 stores 127.
        try {
            this.radiusX = ((int) (radiusX * scale));
            this.radiusY = ((int) (radiusY * scale));
            return true;
        } catch (Exception e) {
            Logger2.e(TAG, "Catch exception when set blur radius in native interface.");
            return false;
        }
    }

    /**
     * Maps the UI center to pixels: scale takes it to preview pixels, and for full-size runs the
     * original-to-preview ratio takes it further. Center x 100, scale 2 and ratio 3 give 200 on
     * preview and 600 full size; the radii already include scale, so only the ratio is applied to
     * them.
     */
    public void applyRingBlur(final float centerX, final float centerY, final float strength, final boolean force, final boolean previewOnly) {
        if (procedure == null) {
            return;
        }
        final int centerX_ = (int) (centerX * scale * (previewOnly ? 1 : procedure.getScaleBetweenOriginalAndPreview()));
        final int centerY_ = (int) (centerY * scale * (previewOnly ? 1 : procedure.getScaleBetweenOriginalAndPreview()));
        final int radiusX_ = (int) (radiusX * (previewOnly ? 1 : procedure.getScaleBetweenOriginalAndPreview()));
        final int radiusY_ = (int) (radiusY * (previewOnly ? 1 : procedure.getScaleBetweenOriginalAndPreview()));

        if (procedure != null) {

            final long start = System.currentTimeMillis();
            // previewOnly routes the callback through adjustProcessOnPreview; otherwise it goes
            // through adjustProcess, and configure then renders from the original image.
            if (previewOnly) {
                procedure.adjustProcessOnPreview(ringProcessor.setParams(centerX_, centerY_, radiusX_, radiusY_, strength, force, true), false);
            } else {
                procedure.adjustProcess(ringProcessor.setParams(centerX_, centerY_, radiusX_, radiusY_, strength, force, false), false);
            }

            Logger2.debug(TAG, "## 圆形虚化耗时: " + (System.currentTimeMillis() - start) +
                    " 真实图与预览图缩放比： " + procedure.getScaleBetweenOriginalAndPreview());
        }
    }

    /**
     * Read by each callback when it renders defocus or looks up a cached render.
     */
    public void setLevel(int level) {
        currentLevel = level;
    }

    public void setMaskBitmap(Bitmap bitmap) {
        maskBitmap = bitmap;
    }

    public void setScale(float scale) {
        if (scale > 0) {
            this.scale = scale;
        }
    }

    public int getLevel() {
        return currentLevel;
    }

    /**
     * Marks the renderer released and frees the disk caches, blend processor, masks and both
     * defocus bitmaps. setProcedure clears the flag and creates a new blend processor, so the
     * renderer can be used again.
     */
    public void release() {
        released.set(true);
        discardCaches();
        if (blendProcessor != null) {
            blendProcessor.release();
            blendProcessor = null;
        }
        recycleMasks();
        recyclePreviewDefocus();
        recycleProcessedDefocus();
    }

    /**
     * Ring-mode callback; setParams loads it and the pipeline calls configure with its working
     * image.
     */
    private class RingBlurProcessor implements PipelineCallback {

        int centerX;
        int centerY;
        int radiusX;
        int radiusY;
        float strength;
        boolean force = true;
        boolean preview;

        RingBlurProcessor setParams(final int centerX, final int centerY, final int radiusX, final int radiusY, final float strength, boolean force, boolean preview) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radiusX = radiusX;
            this.radiusY = radiusY;
            this.strength = strength;
            this.force = force;
            this.preview = preview;

            return this;
        }

        @Override
        public void configure(ImageProcessPipeline pipeline) {
            if (pipeline == null || !BitmapUtil.isBitmapValid(pipeline.current())) {
                return;
            }

            long start = System.currentTimeMillis();
            // Preview runs reuse the last render or the level's disk cache unless force is set;
            // full-size runs always render again from the original image.
            if (preview) {
                if (force || !ensurePreviewLoaded(currentLevel)) {
                    renderDefocusPreview(strength, currentLevel, true);
                }
            } else {
                renderDefocusPreview(strength, currentLevel, false);
            }

            if (blendProcessor != null) {
                Logger2.debug(TAG, "### RingBlurProcess process : "
                        + "inner: " + ZalvaRiaRenderer.this.radiusX
                        + " outer: " + ZalvaRiaRenderer.this.radiusY
                        + " center x: " + centerX
                        + " center y: "
                        + " scale: " + scale);

                long st = System.currentTimeMillis();
                try {
                    // Mixes previewDefocus into the pipeline's current image through maskBitmap; a
                    // failure is printed and configure goes on to the timing log.
                    MixingUtil.mixingWidthMask(previewDefocus, pipeline.current(), maskBitmap, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger2.debug(TAG, "round blend duration: " + (System.currentTimeMillis() - st) + "ms");
            }

            Logger2.debug(TAG, "### 圆形虚化耗时: " + (System.currentTimeMillis() - start) + " on size w: " + pipeline.current().getWidth() + " h: " + pipeline.current().getHeight());
        }
    }

    /**
     * Linear-mode callback; like the ring callback, but it blends along the edge points and angle
     * from applyLinearBlur using blendWithLine.
     */
    private class LinearBlurProcessor implements PipelineCallback {

        int[] xs, ys;
        int radiusX;
        int radiusY;
        float angle;
        float strength;
        boolean force = true;
        boolean preview;

        LinearBlurProcessor setParams(int[] xs, int[] ys, int radiusX, int radiusY, float angle, float strength, boolean force, boolean preview) {
            this.xs = xs;
            this.ys = ys;
            this.radiusX = radiusX;
            this.radiusY = radiusY;
            this.angle = angle;
            this.strength = strength;
            this.force = force;
            this.preview = preview;

            return this;
        }

        @Override
        public void configure(ImageProcessPipeline pipeline) {
            if (pipeline == null || !BitmapUtil.isBitmapValid(pipeline.current())) {
                return;
            }
            long start = System.currentTimeMillis();
            if (preview) {
                if (force || !ensurePreviewLoaded(currentLevel)) {
                    renderDefocusPreview(strength, currentLevel, true);
                }
            } else {
                renderDefocusPreview(strength, currentLevel, false);
            }

            if (blendProcessor != null) {
                long st = System.currentTimeMillis();
                blendProcessor.blendWithLine(pipeline.current(), previewDefocus, xs, ys, angle, radiusX, radiusY);
                Logger2.debug(TAG, "linear blend duration: " + (System.currentTimeMillis() - st) + "ms");
            }
            Logger2.debug(TAG, "### 线型虚化耗时: " + (System.currentTimeMillis() - start) + " on size w: " + pipeline.current().getWidth() + " h: " + pipeline.current().getHeight());
        }
    }

    /**
     * 将设置好的参数传递给底层。
     *
     * @param xList 线型径向模糊起点和终点坐标的 x 分量。需要在 UI 上的大小，即缩放前的大小。
     * @param yList 线型径向模糊起点和终点坐标的 y 分量。需要在 UI 上的大小，即缩放前的大小。
     * @param angle 线型径向模糊的角度，弧度制。
     */
    public void applyLinearBlur(final float[] xList, final float[] yList, final float angle, final float strength, final boolean force, final boolean previewOnly) {
        final int[] xList_ = new int[8];
        final int[] yList_ = new int[8];
        if (procedure == null) {
            return;
        }
        // Scales all eight edge points from computeLinePoints the same way applyRingBlur scales
        // its center; input arrays shorter than eight throw here.
        for (int i = 0; i < 8; ++i) {
            xList_[i] = (int) (xList[i] * scale * (previewOnly ? 1 : procedure.getScaleBetweenOriginalAndPreview()));
            yList_[i] = (int) (yList[i] * scale * (previewOnly ? 1 : procedure.getScaleBetweenOriginalAndPreview()));
        }
        final int radiusX_ = (int) (radiusX * (previewOnly ? 1 : procedure.getScaleBetweenOriginalAndPreview()));
        final int radiusY_ = (int) (radiusY * (previewOnly ? 1 : procedure.getScaleBetweenOriginalAndPreview()));
        // Folds angles past π/2 back into [0, π/2]: 2π/3 becomes π/3.
        final float angle_ = angle > Math.PI / 2 ? (float) (Math.PI - angle) : angle;

        if (procedure != null) {
            long start = System.currentTimeMillis();
            if (previewOnly) {
                procedure.adjustProcessOnPreview(linearProcessor.setParams(xList_, yList_, radiusX_, radiusY_, angle_, strength, force, true), false);
            } else {
                procedure.adjustProcess(linearProcessor.setParams(xList_, yList_, radiusX_, radiusY_, angle_, strength, force, false), false);
            }

            Logger2.debug(TAG, "## 线性虚化耗时: " + (System.currentTimeMillis() - start) +
                    " 真实图与预览图缩放比： " + procedure.getScaleBetweenOriginalAndPreview());
        }

    }

    /**
     * Must run before any apply method does work. It creates the blend processor if missing and
     * clears the released flag.
     */
    public void setProcedure(ImageProcessProcedure procedure) {
        this.procedure = procedure;
        if (blendProcessor == null) {
            blendProcessor = new MteWeakBlendProcessor();
        }
        released.set(false);
    }

    /**
     * Portrait mode has no coordinates, so nothing is scaled here; the face data and mask are
     * fetched inside the callback.
     */
    public void applyPortraitBlur(final float strength, final boolean force, final boolean previewOnly) {
        if (procedure != null) {


            final long start = System.currentTimeMillis();
            if (previewOnly) {
                procedure.adjustProcessOnPreview(portraitProcessor.setParams(strength, force, true), false);
            } else {
                procedure.adjustProcess(portraitProcessor.setParams(strength, force, false), false);
            }

            Logger2.debug(TAG, "## 人形虚化耗时: " + (System.currentTimeMillis() - start) +
                    " 真实图与预览图缩放比： " + procedure.getScaleBetweenOriginalAndPreview());
        }
    }

    /**
     * Portrait-mode callback; unlike the others it replaces the pipeline image instead of blending
     * into it.
     */
    private class PortraitBlurProcessor implements PipelineCallback {

        boolean force = true;
        boolean preview;
        float strength;

        PortraitBlurProcessor setParams(float strength, boolean force, boolean preview) {
            this.strength = strength;
            this.preview = preview;
            this.force = force;
            return this;
        }

        @Override
        public void configure(ImageProcessPipeline pipeline) {
            if (pipeline == null || !BitmapUtil.isBitmapValid(pipeline.current())) {
                return;
            }
            long start = System.currentTimeMillis();
            if (preview) {
                // Preview runs reuse processedDefocus or the level's smart disk cache unless force
                // is set; full-size runs always render again.
                if (force || !ensureProcessedLoaded(currentLevel)) {
                    renderPortraitDefocus(strength, currentLevel, true);
                }
            } else {
                renderPortraitDefocus(strength, currentLevel, false);
            }

            // The pipeline receives the result of copy() rather than the field, so
            // processedDefocus stays available for later cache checks and for
            // recycleProcessedDefocus.
            pipeline.pipeline_replace(processedDefocus.copy(), null);

            Logger2.debug(TAG, "### 人形虚化耗时: " + (System.currentTimeMillis() - start) + " on size w: " + pipeline.current().getWidth() + " h: " + pipeline.current().getHeight());
        }
    }

    /**
     * Starts true; setProcedure sets it to false and release sets it back to true.
     */
    private AtomicBoolean released = new AtomicBoolean(true);
}
