/*
 * Drives a brush-based beauty edit over an OpenGL scrawl view. Its undo stack mixes two kinds of
 * steps: OpenGL brush strokes and whole native bitmaps. Subclasses supply the view and the effect.
 * Calls must come in order: initView builds glController, setSourceBitmap sets originalBitmap, and
 * startMode builds the stack, because most other methods use these without null checks. In adjust
 * mode, preview snapshots the current result into cacheBitmap and shows the effect. commit or save
 * then ends the adjustment, and save records the captured result as a native step when the
 * intensity was non-zero.
 */
package app.edit;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.async.BackgroundExecutor;
import app.settings2.BeautyConfig;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ImageCacheManager;
import com.renvozo.library.opengl.MTGLSurfaceView;
import com.renvozo.library.opengl.listener.MTGLBaseListener;
import com.renvozo.library.opengl.tune.AbsBaseScrawlGroup;
import com.renvozo.library.opengl.widget.MagnifierFrameView;
import com.renvozo.library.opengl.widget.UpShowView;
import com.renvozo.meitupic.modularbeautify.OperateMode;
import com.renvozo.meitupic.modularbeautify.buffing.stack.MixImageStack;

import display.DensityUtils;
import scrawl.ScrawlListener;
import gl.scrawl.ScrawlGLView;
import logging.Logger2;
import render.GLRenderer;

public abstract class AbsHandController {

    protected BeautyConfig settings;
    /**
     * Set by applyIntensity when the intensity is non-zero and cleared by reset. save uses it to
     * decide whether to record a native step.
     */
    private boolean hasAdjustment = false;
    protected NativeBitmap originalBitmap;
    /**
     * Base image taken by preview and pushed by save. Each preview and each reset recycles the
     * previous one.
     */
    protected NativeBitmap cacheBitmap;
    /**
     * True when preview took its base from the GL view because a stroke was on top. commit and
     * save then redraw from cacheBitmap instead of the stack.
     */
    protected boolean fromOpenGL = false;
    /**
     * True while an intensity preview is showing, and false after commit, save or a MANUAL start.
     * While true, restoreNative does not rebuild from the stack.
     */
    private volatile boolean pendingUpdate = true;
    protected MixImageStack stack;

    protected ScrawlGLView glController;

    /**
     * customization point
     * @param bitmap native bitmap
     */
    protected abstract void applyEffect(NativeBitmap bitmap);

    /**
     * customization point
     * @param bitmap native bitmap
     * @param intensity intensity
     */
    protected abstract void applyEffectWithIntensity(NativeBitmap bitmap, float intensity);

    protected abstract ScrawlGLView createController(Context context, MTGLSurfaceView glSurfaceView, UpShowView upShowView);

    /**
     * Keeps the stack and the view in step. Each stroke start records an OpenGL step in the
     * current mode and pushes a scrawl snapshot. Each undo enables the paint overlay only when the
     * new top step is not a stroke.
     */
    private ScrawlGLView.UndoCallback autoHandListener = new ScrawlGLView.UndoCallback() {
        @Override
        public void onStrokeStart() {
            Logger2.debug("AbsOpenGLAutoHandController", "addSteps");
            stack.addOpenGLStep(glController.getScrawlMode());
            glController.pushScrawlStep();
        }

        @Override
        public void onUndo() {
            Logger2.debug("AbsOpenGLAutoHandController", "prepareNextFbo");
            glController.setPaintOverlay(!stack.isLastStepOpenGL());
        }
    };

    /**
     * Captures the view and queues it to the cache. undoWithCallback runs this on
     * BackgroundExecutor because capturing is a worker-thread call.
     */
    private void refreshTarget(ImageCacheManager cacheManager) {
        cacheManager.queueCache(getRenderedBitmap(), true);
    }

    private void recycleBitmap(NativeBitmap bitmap) {
        if (bitmap != null
                && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Redraws from the top native bitmap with the full effect and passes it with the recycle flag
     * set. Strokes are then cleared if a stroke is on top, or replayed otherwise.
     */
    private void renderLastStep() {
        NativeBitmap lastResult = stack.getLastNativeBitmap();
        applyEffect(lastResult);
        glController.setBitmapWithRecycle(lastResult, true);
        // APPLY
        if (stack.isLastStepOpenGL()) {
            glController.clearScrawl();
        } else {
            glController.redoScrawl();
        }
        // update texture
        glController.requestRender();
    }

    /**
     * Same redraw, but from cacheBitmap, following the order of applyBitmap: set the base, reset,
     * apply the effect in place, then setBitmap2.
     */
    private void renderLastStepWithCache() {
        NativeBitmap result = cacheBitmap;
        glController.setBitmap(result);
        glController.reset();
        applyEffect(result);
        glController.setBitmap2(result);
        if (stack.isLastStepOpenGL()) {
            glController.clearScrawl();
        } else {
            glController.redoScrawl();
        }
        glController.requestRender();
    }

    @WorkerThread
    public NativeBitmap getRenderedBitmap() {
        return glController.captureBitmap();
    }

    public void flushRender() {
        glController.useEraser();
    }

    public void setMaxSteps(int steps) {
        stack.setMaxSteps(steps);
    }

    public void setListener(MTGLBaseListener.LongClickListener headLongClickListener) {
        if (glController != null) {
            glController.dispatchEvent(headLongClickListener);
        }
    }

    public void setIntensity(float intensity) {
        if (glController != null) {
            glController.setPenSize(intensity);
        }
    }

    public void resetView() {
        glController.useScrawl();
    }

    /**
     * Uploads originalBitmap only when the view may show something else, meaning a native step
     * exists or the base came from a GL snapshot.
     */
    public void restoreOriginal() {
        if (!stack.isNativeStackOri()
                || fromOpenGL) {
            glController.setBitmap(originalBitmap);
        }
        glController.showOriginal();
    }

    public void restoreNative() {
        // Undoes restoreOriginal. With no native steps or an active preview, cacheBitmap is
        // re-uploaded only if it came from GL. Otherwise the top native bitmap is uploaded and
        // then recycled.
        if (stack.isNativeStackOri()
                || pendingUpdate) {
            if (fromOpenGL) {
                glController.setBitmap(cacheBitmap);
            }
        } else {
            NativeBitmap adjustBitmap = stack.getLastNativeBitmap();
            glController.setBitmap(adjustBitmap);
            recycleBitmap(adjustBitmap);
        }
        glController.showRedraw();
    }

    public void undo() {
        undoWithCallback(null);
    }

    /**
     * undo
     * @param cacheManager cacheManager
     */
    public void undoWithCallback(@Nullable final ImageCacheManager cacheManager) {
        // A stroke on top is undone in the GL stack. If another stroke remains, the view is locked
        // and cleared; otherwise strokes are replayed over the native base.
        if (stack.isLastStepOpenGL()) {
            stack.openGLUndo();
            if (stack.isLastStepOpenGL()) {
                glController.undoLock();
                glController.clearScrawl();
            } else {
                glController.redoScrawl();
            }
            glController.requestRender();
            if (cacheManager != null) {
                BackgroundExecutor.execute(() -> refreshTarget(cacheManager));
            }
        } else {
            // A native step is popped into a fresh bitmap. If nativeUndo reports failure, a copy
            // of the original is used, so the view still gets a base.
            NativeBitmap newResult = NativeBitmap.createBitmap();
            if (!stack.nativeUndo(newResult)) {
                recycleBitmap(newResult);
                newResult = originalBitmap.copy();
            }
            applyBitmap(newResult);
            // NEXT OPENGL
            if (stack.isLastStepOpenGL()) {
                glController.clearScrawl();
            }
            glController.requestRender();
            // The cache manager takes newResult when one is given. Otherwise newResult is recycled
            // here, after applyBitmap has used it.
            if (cacheManager != null) {
                cacheManager.queueCache(newResult, true);
            } else {
                BitmapUtil.recycleBitmap(newResult);
            }
        }
    }

    /**
     * Shows newResult as the base, resets the view, applies the full effect to newResult in place,
     * and passes the result to setBitmap2.
     */
    protected void applyBitmap(NativeBitmap newResult) {
        glController.setBitmap(newResult);
        glController.reset();
        applyEffect(newResult);
        glController.setBitmap2(newResult);
    }

    public void commit(@Nullable Callback2 callback) {
        // END ADJUST
        glController.bindTouchListener();
        if (fromOpenGL) {
            renderLastStepWithCache();
        } else {
            renderLastStep();
        }
        reset();
        pendingUpdate = false;
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void save(@Nullable Callback2 callback) {
        // END ADJUST
        glController.bindTouchListener();
        // A non-zero intensity captures the adjusted view and pushes it as a native step, which
        // also becomes cacheBitmap. A zero intensity behaves like commit.
        if (hasAdjustment) {
            // THEN COMMIT
            recycleBitmap(cacheBitmap);
            cacheBitmap = glController.captureBitmap();
            stack.addNativeStep(cacheBitmap);
            // REPAINT, TO INIT SCRAWL
            glController.disableScrawl();
            applyBitmap(cacheBitmap);
            glController.requestRender();
        } else {
            if (fromOpenGL) {
                renderLastStepWithCache();
            } else {
                renderLastStep();
            }
        }
        reset();
        pendingUpdate = false;
        if (callback != null) {
            callback.onFinish();
        }
    }

    public boolean canUndo() {
        return stack.canUndo();
    }

    /**
     * render next  from last bitmap
     * @param intensity intensity
     * @param callback callback
     */
    public void preview(float intensity, @Nullable Callback2 callback) {
        // Gestures stay unbound until commit or save rebinds touch. With a stroke on top, the base
        // is captured from the view and fromOpenGL is set; otherwise the base is the top native
        // bitmap.
        glController.unbindGestures();
        recycleBitmap(cacheBitmap);
        if (stack.isLastStepOpenGL()) {
            cacheBitmap = glController.captureBitmap();
            glController.setBitmap(cacheBitmap);
            glController.reset();
            fromOpenGL = true;
        } else {
            cacheBitmap = stack.getLastNativeBitmap();
        }
        // The effect runs at full strength on a copy, so cacheBitmap keeps the base without the
        // effect. applyIntensity then sets the brush size.
        NativeBitmap b = cacheBitmap.copy();
        applyEffectWithIntensity(b, 1.0f);
        glController.setBitmapWithRecycle(b, true);
        applyIntensity(intensity);
        pendingUpdate = true;
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * reset all
     */
    public void reset() {
        // Recycles cacheBitmap and clears both adjustment flags. Callers set pendingUpdate
        // themselves.
        recycleBitmap(cacheBitmap);
        hasAdjustment = false;
        fromOpenGL = false;
    }

    public MTGLBaseListener getListener() {
        return glController == null ? null : glController.getListener();
    }

    public ScrawlGLView getController() {
        return glController;
    }

    public AbsBaseScrawlGroup.ScrawlMode getScrawlMode() {
        return glController.getScrawlMode();
    }

    public void resetNativeStack() {
        if (!stack.isNativeStackOri()) {
            glController.setBitmap(originalBitmap);
            glController.reset();
        }
    }

    @WorkerThread
    public NativeBitmap getCurrentBitmap() {
        return glController.captureBitmap();
    }

    public boolean isRendering() {
        return glController.isBitmapLoaded();
    }

    public boolean isEdited() {
        return !stack.isCurrentStepOri();
    }

    public boolean isAdjusted() {
        return hasAdjustment;
    }

    /**
     * start mode
     */
    public void startMode(OperateMode mode, float intensity) {
        // Each call builds a new stack from originalBitmap, linked to the view's FBO stack, so
        // earlier history is dropped. MANUAL applies the full effect and leaves gestures bound.
        // Any other mode unbinds gestures and starts an intensity preview.
        stack = new MixImageStack(originalBitmap);
        stack.setOpenGLStack(glController.getFboStack());
        NativeBitmap result = originalBitmap.copy();
        if (mode == OperateMode.MANUAL) {
            applyEffect(result);
            pendingUpdate = false;
        } else {
            glController.unbindGestures();
            applyEffectWithIntensity(result, 1.0f);
            applyIntensity(intensity);
            pendingUpdate = true;
        }
        glController.setBitmapWithRecycle(result, true);
        glController.requestRender();
    }

    public void initView(Context context, MTGLSurfaceView glSurfaceView, UpShowView upShowView,
                         MagnifierFrameView magnifierView, ScrawlListener stateListener) {
        // Settings are filled in before createController because the subclass may pass them to its
        // view, as SkinBeautyController does.
        settings = new BeautyConfig();
        settings.smoothLevel = 5;
        settings.enableSkin = false;
        settings.debugMode = true;
        settings.finish();
        glController = createController(context, glSurfaceView, upShowView);
        glController.setUndoCallback(autoHandListener);
        glController.bindTouchListener();
        // bind magnifier
        glController.setMagnifier(magnifierView);
        glController.setScrawlParams(120, 0, 45, 2);
        glController.setPenSize(DensityUtils.dpToPx(15.0f));
        glController.setStateListener(stateListener);
    }

    public void setSourceBitmap(NativeBitmap bitmap, GLRenderer.RenderListener callback) {
        // originalBitmap backs restoreOriginal, undo fallbacks and startMode, so it must be set
        // before startMode.
        originalBitmap = bitmap;
        glController.setBitmapTexture(bitmap);
        glController.requestRender();
        glController.setRenderListener(callback);
    }

    public interface Callback2 {
        void onFinish();
    }

    /**
     * for preview start or adjusting
     */
    public void applyIntensity(float intensity) {
        glController.setBrushSize(intensity);
        glController.requestRender();
        // Any non-zero value, including a negative one, marks an adjustment. 0.0f clears it, so
        // save at zero records no step.
        hasAdjustment = (intensity != 0.0f);
    }
}
