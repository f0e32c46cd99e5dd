/*
 * Drives a GL-backed cutout preview on an MTSurfaceView through a ColorFilterRender processor.
 * Public setters store parameters in volatile fields and queue work with mRenderer.addDrawRun.
 * scheduleRender then queues the render for the current mode: mode 2 blends the mask with the
 * original bitmap, and mode 1 tears the original using the body bitmap and tear points. When
 * ready, it adds a texture pass through the double buffer and requests a frame. Bitmap renders set
 * hasRestored, so the next setFilter first puts the original bitmap back. setRenderer must come
 * before the other setters, since they check isReady or use mRenderer.
 */
package app.sticker;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.renvozo.core.openglView.DoubleBuffer;
import com.renvozo.core.openglView.MTEffectBase;
import com.renvozo.core.openglView.MTOpenGLUtil;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.core.openglView.MTSurfaceView;
import com.renvozo.parse.FilterData;
import com.renvozo.parse.FilterDataHelper;
import com.renvozo.pug.core.PugLog;

import app.bitmap.BitmapUtil;
import filter.ColorFilterRender;

import java.io.File;

/**
 * 抠图特效
 */
public class CutoutRenderEffect extends MTEffectBase {
    private ColorFilterRender cutoutProcessor;

    // 身体纹理原图
    private volatile Bitmap originalBitmap;
    // 人体抠图
    private volatile Bitmap sourceBitmap;
    // 是否处理恢复状态
    private volatile boolean hasRestored = false;
    // 身体纹理ID
    private int bodyTexture = 0;
    // 效果强度
    private float strength = 0;
    // 滤镜ID
    private int filterId = 0;
    // 渲染模式 1表示扯裂 0表示抠图 2 表示抠图外面填充
    private volatile int mode = 0;
    /**
     * Set by setMaskBitmap and read by renderMaskBlend, so it must be set before a mode 2 render
     * runs.
     */
    private volatile Bitmap maskBitmap;
    /**
     * Kept so setFilter can record the points alongside the mode; renderTear reads them when it
     * runs.
     */
    private volatile float[] tearPoints;

    public CutoutRenderEffect(MTSurfaceView view) {
        if (view != null) {
            this.mSurfaceView = view;
            view.setViewType(this);
        }

        cutoutProcessor = new ColorFilterRender();
    }

    /**
     * 触发重绘
     *
     * @param waitRender 是否等待当前绘制完成后再重绘
     */
    private void scheduleRender(final boolean waitRender) {
        // The mode-specific bitmap render is queued before the readiness checks, so it is queued
        // even when the texture pass below is skipped.
        if (mode == 2 && BitmapUtil.isValid(originalBitmap)) {
            mRenderer.addDrawRun(this::renderMaskBlend);
        } else if (mode == 1 && BitmapUtil.isValid(originalBitmap)) {
            mRenderer.addDrawRun(this::renderTear);
        }

        if (!isReady()) {
            return;
        }

        // With waitRender, a frame already in progress makes this call skip the texture pass and
        // the render request.
        if (waitRender && mRenderer.getIsRunning()) {
            return;
        }

        mRenderer.addDrawRun(this::renderTexture);
        mSurfaceView.requestRender();
    }


    private boolean isReady() {
        // Ready means a renderer whose double buffer has positive width and height, plus a
        // processor.
        return mRenderer != null
                && mRenderer.getDoubleBuffer() != null
                && mRenderer.getDoubleBuffer().getHeight() > 0
                && mRenderer.getDoubleBuffer().getWidth() > 0
                && cutoutProcessor != null;
    }

    /**
     * 绘制抠图外面填充
     */
    private void renderMaskBlend() {
        // Marks that the surface now shows a derived bitmap, so setFilter restores the original
        // before applying new settings.
        hasRestored = true;
        final float maxST = 14F;
        // Worked example: strength 10 gives 14 * 10 / 20 = 7; a 540 px longer side scales that by
        // 540 / 1080 to 3.5; then 3.5 * 39 / 20 + 1 = 7.825. Strength 0 always yields 1.
        float strength = (maxST * this.strength) / 20F;
        int biggerSide = Math.max(maskBitmap.getWidth(), maskBitmap.getHeight());
        // Masks smaller than 320 px on the longer side are treated as 320, so the scale factor
        // never falls below 320 / 1080.
        biggerSide = Math.max(biggerSide, 320);
        final float maxSize = 1080F;
        //fix size of image
        strength = (strength * (biggerSide / maxSize));
        final float maxDelta = 39F;
        strength = strength * maxDelta / 20F + 1F;
        final Bitmap resultBitmap = cutoutProcessor.renderCutoutBlendMaskProcessBitmap(maskBitmap, originalBitmap, strength);

        if (BitmapUtil.isValid(resultBitmap)) {
            // The result bitmap is recycled only after setBitmap reports completion.
            MTRenderer.Complete complete = new MTRenderer.Complete() {
                @Override
                public void complete() {
                    final boolean valid = BitmapUtil.isValid(resultBitmap);
                    if (valid && !resultBitmap.isRecycled()) {
                        resultBitmap.recycle();
                    }
                }
            };

            mSurfaceView.setBitmap(resultBitmap, complete);
        } else {
            PugLog.recordLevel3("StickerSurface", "render outside bitmap failed! the reuslt bitmap is invalid!");
        }
    }

    /**
     * 绘制扯裂效果
     */
    private void renderTear() {
        hasRestored = true;
        // Works on a mutable copy so originalBitmap stays untouched for later restores; the copy
        // is recycled once setBitmap completes.
        final Bitmap resultBitmap = originalBitmap.copy(originalBitmap.getConfig(), true);
        // Needs sourceBitmap, which only the draw run queued by setBodyBitmap assigns.
        cutoutProcessor.renderCutOutTearFilterProcessToBitmap(resultBitmap, sourceBitmap, 2, tearPoints);
        MTRenderer.Complete complete = new MTRenderer.Complete() {
            @Override
            public void complete() {
                if (BitmapUtil.isValid(resultBitmap)) {
                    resultBitmap.recycle();
                }
            }
        };
        mSurfaceView.setBitmap(resultBitmap, complete);
    }

    /**
     * 渲染texture
     */
    private void renderTexture() {
        DoubleBuffer doubleBuffer = mRenderer.getDoubleBuffer();
        if (null != doubleBuffer && doubleBuffer.isTextureAValid()) {
            // Copies the source texture into texture A. The processor then renders from A into B,
            // and its result is handed to swapA_B.
            mRenderer.getMTOpenGL().copyTexture(doubleBuffer.getTextureSrc(),
                    doubleBuffer.getWidth(), doubleBuffer.getHeight(), doubleBuffer.getTextureA(), doubleBuffer.getFBOA());
            doubleBuffer.swapA_B(cutoutProcessor.renderToTexture(
                    doubleBuffer.getFBOA(), doubleBuffer.getTextureA(),
                    doubleBuffer.getFBOB(), doubleBuffer.getTextureB(),
                    doubleBuffer.getWidth(), doubleBuffer.getHeight()), true);
        }
    }

    /**
     * 应用滤镜
     */
    private void applyFilter(String path, float[] tearPoints, float strength) {
        FilterData filterData = null;
        // A null or empty path leaves the filter data null; otherwise the XML is parsed with its
        // parent folder as the base directory.
        if (!TextUtils.isEmpty(path)) {
            File xmlFile = new File(path);
            filterData = FilterDataHelper.parserFilterData(xmlFile.getParent(), path);
        }
        cutoutProcessor.setFilterData(filterData);
        // Tear points are passed on only when non-empty, so a null or empty array keeps whatever
        // the processor already holds.
        if (tearPoints != null && tearPoints.length > 0) {
            cutoutProcessor.setColor(tearPoints);
        }
        cutoutProcessor.setSize(strength);
        filterId = cutoutProcessor.getFilterID();
    }

    /**
     * 加载身体纹理
     */
    private void loadBodyTexture(Bitmap bitmap) {
        sourceBitmap = bitmap;
        // Uploads a mutable copy to GL, passing the previous texture id (0 before the first
        // upload). It then renders the mask blur into sourceBitmap itself.
        Bitmap temp = sourceBitmap.copy(sourceBitmap.getConfig(), true);
        if (BitmapUtil.isValid(temp)) {
            bodyTexture = MTOpenGLUtil.loadTexture(temp, bodyTexture, true);
            cutoutProcessor.setBodyTexture(bodyTexture);
            cutoutProcessor.renderCutOutMaskBlurProcessToBitmap(sourceBitmap, 1);
        }

    }

    private void applyTearPoints(float[] tearPoints) {
        cutoutProcessor.setColor(tearPoints);
    }

    private void applyStrength(float strength) {
        cutoutProcessor.setSize(strength);
    }

    /**
     * 刷新特效
     */
    public void refresh() {
        scheduleRender(true);
    }

    @Override
    public void init() {
        mRenderer.getDoubleBuffer().setIsCreateTexture(true, false);
    }

    /**
     * 设置滤镜
     */
    public void setFilter(final String path,
                          final float strength, final float[] tearPoints, final int mode) {
        // Ignored entirely until the renderer is ready; the new mode, points and strength are not
        // stored either.
        if (isReady()) {
            this.mode = mode;
            this.tearPoints = tearPoints;
            this.strength = strength;
            // After a bitmap render, the original is shown first and the filter update waits for
            // that to finish. It passes waitRender false so the texture pass is not skipped.
            if (hasRestored) {
                hasRestored = false;
                MTRenderer.Complete complete = new MTRenderer.Complete() {
                    @Override
                    public void complete() {
                        updateFilter(path, strength, tearPoints, false);
                    }
                };
                mSurfaceView.setBitmap(originalBitmap, complete);
            } else {
                updateFilter(path, strength, tearPoints, true);
            }
        }
    }

    public void updateFilter(String path,
                             float strength, float[] tearPoints, boolean waitRender) {
        // The filter settings are queued before the renders that scheduleRender adds.
        mRenderer.addDrawRun(() -> applyFilter(path, tearPoints, strength));
        scheduleRender(waitRender);
    }

    @Override
    public void release() {
        if (cutoutProcessor != null) {
            cutoutProcessor.releaseGL();
        }
    }

    @Override
    public void setRenderer(MTRenderer renderer) {
        if (renderer != null) {
            // Clears to fully transparent black.
            renderer.setBackgroundColor(0, 0, 0, 0);
            this.mRenderer = renderer;
            this.mRenderer.setEffect(this);
        }
    }

    // 设置身体纹理原图
    public void setOriginalBitmap(final Bitmap bitmap,
                                  MTRenderer.Complete complete) {
        // Invalid or empty bitmaps are ignored. Otherwise originalBitmap is kept from
        // Bitmap.createBitmap for later restores and tear copies, and the renderer is sized to the
        // bitmap before it is displayed.
        if (mSurfaceView != null
                && bitmap != null
                && bitmap.getWidth() > 0
                && bitmap.getHeight() > 0
                && BitmapUtil.isValid(bitmap)) {
            originalBitmap = Bitmap.createBitmap(bitmap);
            mRenderer.onSurfaceChanged(null, bitmap.getWidth(), bitmap.getHeight());
            mSurfaceView.setBitmap(bitmap, complete);
        }
    }

    // 设置身体纹理
    public void setBodyBitmap(final Bitmap bitmap) {
        if (isReady()) {
            // The texture upload is queued on the renderer's draw queue; nothing happens if not
            // ready.
            mRenderer.addDrawRun(() -> loadBodyTexture(bitmap));
        }
    }

    // 设置人体轮廓
    public void setMaskBitmap(final Bitmap bitmap) {
        this.maskBitmap = bitmap;
    }

    public void setTearPoints(final float[] tearPoints) {
        // A null array or an unready renderer leaves everything unchanged.
        if (!isReady()|| tearPoints == null) {
            return;
        }

        this.tearPoints = tearPoints;
        mRenderer.addDrawRun(() -> applyTearPoints(tearPoints));
        refresh();
    }

    public void setStrength(final float strength) {
        // Negative strength is rejected; zero is allowed and gives a blend value of 1 in
        // renderMaskBlend.
        if (!isReady() || strength < 0f) {
            return;
        }

        this.strength = strength;
        mRenderer.addDrawRun(() -> applyStrength(strength));
        refresh();
    }
}
