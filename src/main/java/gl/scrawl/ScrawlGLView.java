/*
 * Turns touch gestures into brush strokes on a scrawl tune group, recording steps in an FboStack
 * and keeping upShowView and an optional magnifier in step with the finger. During the base
 * constructor, onInit sets up blur and scrawl effects from the config and syncLifecycle builds the
 * FboStack. The OperateCallback drives each stroke: down clears strokes, begin and drag feed
 * applyStroke and handleStroke, end switches to redraw, and release hides the preview. The begin,
 * drag, update and end handlers first check isBitmapLoaded, and canScrawl decides whether points
 * are applied.
 */
package gl.scrawl;

import android.content.Context;
import android.graphics.Bitmap;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.opengl.MTGLSurfaceView;
import com.renvozo.library.opengl.listener.OperateTouchListener;
import com.renvozo.library.opengl.stack.FboStack;
import com.renvozo.library.opengl.tune.AbsBaseScrawlGroup;
import com.renvozo.library.opengl.tune.BaseTuneGroup;
import com.renvozo.library.opengl.widget.MagnifierFrameView;
import com.renvozo.library.opengl.widget.UpShowView;

import scrawl.ScrawlListener;
import app.geometry.Transform;
import app.settings2.BeautyConfig;
import display.DensityUtils;

public abstract class ScrawlGLView<Tune extends AbsBaseScrawlGroup> extends BaseTuneView<Tune, OperateTouchListener> {
    protected UpShowView upShowView;
    /**
     * Assigned by initFbo while the base constructor runs; giving it an initializer would
     * overwrite that value, because field initializers run after super() returns.
     */
    protected FboStack fboStack;
    private ScrawlListener stateListener;
    /**
     * UNLOCK by default; applyStroke moves any other state to LOCK_ING, and undoLock sets
     * LOCK_UNDO.
     */
    private BaseTuneGroup.EffectLockState lockState = BaseTuneGroup.EffectLockState.UNLOCK;
    protected AbsBaseScrawlGroup.ScrawlMode scrawlMode = AbsBaseScrawlGroup.ScrawlMode.SCRAWL_SEVERE;
    /**
     * Only setBitmapWithRecycle sets this to true; its initializer runs after super(), so it is
     * false when construction ends.
     */
    protected boolean bitmapLoaded = false;
    private boolean blurAreaEnabled = false;
    private boolean scrawlEnabled = true;
    private MagnifierFrameView magnifier;
    /**
     * syncLifecycle sets this during super() when config.debugMode is on, and nothing here clears
     * it; having no initializer keeps that value. While true, each stroke begin re-sends the
     * renderer texture and projection to upShowView.
     */
    private boolean projectionPending;
    /**
     * When set, applyStroke hands step bookkeeping to this callback instead of recording into
     * fboStack.
     */
    private UndoCallback undoHandler;


    public ScrawlGLView(Context context, MTGLSurfaceView surfaceView, UpShowView upShowView, BeautyConfig config) {
        super(context, surfaceView, config);
        this.upShowView = upShowView;
        tuneGroup.loadCoverTexture(context);
        tuneGroup.setGlSurfaceView(surfaceView);
        // upShowView must be assigned before this call so touches are routed through it;
        // touchListener is ready here because field initializers ran after super().
        applyGestureListener();
    }

    /**
     * applyStroke calls onUndo and then onStrokeStart when it hands a stroke over, while undoLock
     * calls only onUndo.
     */
    public interface UndoCallback {
        void onUndo();

        void onStrokeStart();
    }

    public void unbindGestures() {
        if (listener != null) {
            listener.setOperateCallback(null);
        }
    }

    public void markProjectionPending() {
        projectionPending = true;
    }

    public void enableScrawling() {
        scrawlEnabled = true;
    }

    /**
     * Also syncs the stroke scale with the surface view's current scale; this reattaches what
     * unbindGestures removed.
     */
    public void bindTouchListener() {
        if (listener != null) {
            listener.setOperateCallback(touchListener);
        }
        tuneGroup.setStrokeScale(surfaceView.getScale());
    }

    private OperateTouchListener.OperateCallback touchListener = new OperateTouchListener.OperateCallback() {
        @Override
        public void onOperateDown(Transform point) {
            if (stateListener != null) {
                stateListener.onScrawlCleared();
            }
            tuneGroup.resetStrokes();
            tuneGroup.onTouchPoint(point, surfaceView);
        }

        @Override
        public void onOperateEnd() {
            if (isBitmapLoaded()) {
                if (canScrawl()) {
                    tuneGroup.setShowMode(BaseTuneGroup.ShowMode.SHOW_REDRAW);
                    surfaceView.requestRender();
                    if (stateListener != null) {
                        stateListener.onScrawlFinished();
                    }
                }
            }
        }

        @Override
        public void onOperateDrag(Transform point) {
            if (isBitmapLoaded()) {
                if (canScrawl()) {
                    handleStroke(point);
                }
            }
        }

        @Override
        public void onOperateUpdate(Transform point) {
            if (isBitmapLoaded()) {
                if (upShowView != null) {
                    upShowView.moveTo(point.getOriginX(), point.getOriginY());
                }
                if (canScrawl()) {
                    if (magnifier != null) {
                        tuneGroup.onTouchMove(point, surfaceView);
                    }
                    surfaceView.requestRender();
                }
            }
        }

        @Override
        public void onOperateBegin(Transform point) {
            if (isBitmapLoaded()) {
                if (upShowView != null) {
                    if (projectionPending) {
                        upShowView.setTexture(renderer.getTexture(), surfaceView.getProjectionMatrix());
                    }
                    upShowView.moveTo(point.getOriginX(), point.getOriginY());
                }
                if (canScrawl()) {
                    applyStroke(point);
                }
            }
        }

        @Override
        public void onOperateOutside(Transform point) {
            tuneGroup.onTouchPoint(point, surfaceView);
        }

        @Override
        public void onQuickZoomStart() {
            if (stateListener != null) {
                stateListener.onZoomStarted();
            }
        }

        @Override
        public void onOperateRelease() {
            if (upShowView != null) {
                upShowView.hide();
            }

            if (magnifier != null) {
                tuneGroup.clearMagnifier(surfaceView);
            }

            if (stateListener != null) {
                stateListener.onScrawlUp();
            }
        }

        @Override
        public void onScaleChanged(float strokeScale) {
            tuneGroup.setStrokeScale(strokeScale);
        }
    };


    public AbsBaseScrawlGroup.ScrawlMode getScrawlMode() {
        return scrawlMode;
    }

    public FboStack getFboStack() {
        return fboStack;
    }

    public boolean isBitmapLoaded() {
        return bitmapLoaded;
    }

    /**
     * 初始化FBO池个数
     */
    public void initFbo(int smoothLevel, boolean enableBeauty) {
        if (enableBeauty) {
            tuneGroup.setEffectCount(smoothLevel);
        } else {
            tuneGroup.setEffectCount(smoothLevel + 1);
        }
        fboStack = new FboStack(smoothLevel, tuneGroup.getGroupType(), enableBeauty);
        tuneGroup.setFboStack(fboStack);
    }

    /**
     * Any mode other than ERASER may always draw, while ERASER needs scrawling enabled and a
     * process in fboStack. For example, SCRAWL_SEVERE after disableScrawl still returns true.
     */
    protected boolean canScrawl() {
        return (scrawlEnabled && fboStack.hasProcess()) || scrawlMode != AbsBaseScrawlGroup.ScrawlMode.ERASER;
    }

    @Override
    protected OperateTouchListener createListener() {
        return new OperateTouchListener(surfaceView);
    }

    /**
     * In a scrawl show mode the point just extends the stroke. Otherwise applyStroke starts one,
     * sets a scrawl show mode and calls back here, so the second pass takes the first branch and
     * recursion stops after one level.
     */
    protected void handleStroke(Transform point) {
        if (tuneGroup.getShowMode() == BaseTuneGroup.ShowMode.SHOW_SCRAWL ||
                tuneGroup.getShowMode() == BaseTuneGroup.ShowMode.SHOW_BLUR_AREA_AND_SCRAWL) {
            tuneGroup.onTouchPoint(point, surfaceView);
        } else {
            applyStroke(point);
        }
    }

    /**
     * Reports the stroke start and picks SHOW_BLUR_AREA_AND_SCRAWL or SHOW_SCRAWL by
     * blurAreaEnabled. It then records the step and adds the point.
     */
    protected void applyStroke(final Transform point) {
        if (stateListener != null)
            stateListener.onScrawlStarted();

        if (blurAreaEnabled) {
            tuneGroup.setShowMode(BaseTuneGroup.ShowMode.SHOW_BLUR_AREA_AND_SCRAWL);
        } else {
            tuneGroup.setShowMode(BaseTuneGroup.ShowMode.SHOW_SCRAWL);
        }

        if (undoHandler != null) {
            // while locked, only the first stroke without pending process hands over to the callback
            if (lockState != BaseTuneGroup.EffectLockState.LOCK_ING || !fboStack.hasProcess()) {
                undoHandler.onUndo();
                undoHandler.onStrokeStart();
                // UNLOCK is left as it is, while LOCK_UNDO or LOCK_ING becomes LOCK_ING. After
                // that, strokes made while fboStack has a pending process skip the callback until
                // setLockState or undoLock changes the state.
                if (lockState != BaseTuneGroup.EffectLockState.UNLOCK) {
                    lockState = BaseTuneGroup.EffectLockState.LOCK_ING;
                }
            }
        } else {
            // Without an undo callback, the FBO state is applied with false and the step is pushed
            // under the current scrawl mode.
            tuneGroup.applyFboState(false);
            fboStack.addSteps(scrawlMode);
        }
        handleStroke(point);
    }

    public void setPaintOverlay(boolean paint) {
        tuneGroup.applyFboState(paint);
    }

    public void clearScrawl() {
        tuneGroup.redrawCurrentFbo();
    }

    public void redoScrawl() {
        tuneGroup.drawNextFbo();
    }

    public void setBrushTexture(String path) {
        tuneGroup.setBrushTexture(path);
    }

    public void setMaskTexture(String data) {
        tuneGroup.setMaskTexture(data);
    }

    public void setUndoCallback(UndoCallback undoCallback) {
        this.undoHandler = undoCallback;
    }

    public void setColor(int r, int g, int b) {
        tuneGroup.setColor(r, g, b);
    }

    public void setBrushAlpha(float alpha) {
        tuneGroup.setBrushAlpha(alpha);
    }

    public void useEraser() {
        // The view keeps its own copy of the mode because canScrawl and fboStack.addSteps read it,
        // so change it only through useEraser or useScrawl.
        scrawlMode = AbsBaseScrawlGroup.ScrawlMode.ERASER;
        tuneGroup.setScrawlMode(scrawlMode);
    }

    public void setBrushBitmap(Bitmap bitmap) {
        tuneGroup.setBrushBitmap(bitmap);
    }

    public void showLock() {
        if (lockState != BaseTuneGroup.EffectLockState.UNLOCK) {
            tuneGroup.setShowMode(BaseTuneGroup.ShowMode.SHOW_LOCK);
            surfaceView.requestRender();
        }
    }

    public void setLockState(BaseTuneGroup.EffectLockState state) {
        lockState = state;
        tuneGroup.onLockStateChanged(state);
    }

    public void undoLock() {
        // Expects setUndoCallback to have been called, since onUndo is invoked without a null
        // check whenever the state is not UNLOCK.
        if (lockState != BaseTuneGroup.EffectLockState.UNLOCK) {
            lockState = BaseTuneGroup.EffectLockState.LOCK_UNDO;
            undoHandler.onUndo();
        }
    }

    public void setEffect(String path) {
        tuneGroup.setEffect(path);
    }

    @Override
    protected void onInit() {
        super.onInit();

        if (config == null) {
            return;
        }

        if (config.isActive()) {
            tuneGroup.initBlurEffect();
        }
        if (config.isFinished()) {
            tuneGroup.initScrawlEffect();
        }
    }

    public void setScrawlParams(int spacing, int offset, int cornerRadius, int strokeWidth) {
        // All four values are converted from dp to pixels, and strokeWidth also sets the magnifier
        // frame width.
        if (magnifier != null) {
            magnifier.setFrameStrokeWidth(DensityUtils.dp2px(strokeWidth));
        }
        tuneGroup.setScrawlParams(DensityUtils.dp2px(spacing), DensityUtils.dp2px(offset), DensityUtils.dp2px(cornerRadius), DensityUtils.dp2px(strokeWidth));
    }

    public void setMagnifier(MagnifierFrameView magnifierFrameView) {
        this.magnifier = magnifierFrameView;
        tuneGroup.setMagnifierView(magnifierFrameView);
    }

    @Override
    public void onPause() {
        if (listener != null) {
            listener.disableDoubleTap();
        }
    }

    public void setBrushSize(float strength) {
        tuneGroup.setScrawlStrength(strength);
    }

    public void setPenSize(float size) {
        // The size goes unconverted to the preview, magnifier and tune group, unlike the dp values
        // of setScrawlParams.
        if (upShowView != null) {
            upShowView.setPenSize(size);
        }
        if (magnifier != null) {
            magnifier.setPenSize(size);
        }
        tuneGroup.setStrokeWidth(size);
    }

    @Override
    public void applyGestureListener() {
        // The base attaches the listener to the surface view; when a preview view exists it is
        // detached again so touches arrive only through upShowView.
        super.applyGestureListener();
        if (upShowView != null) {
            surfaceView.setGestureListener(null);
            upShowView.setOnTouchListener(listener);
        } else {
            surfaceView.setGestureListener(listener);
        }
        bindTouchListener();
    }

    public void setBitmap2(NativeBitmap bitmap) {
        setBitmapWithRecycle(bitmap, false);
    }

    /**
     * Null or recycled bitmaps are ignored and leave bitmapLoaded unchanged. The image is uploaded
     * into the tune group before the optional recycle, and unlike the inherited setBitmap, this
     * marks the bitmap as loaded.
     */
    public void setBitmapWithRecycle(NativeBitmap bitmap, boolean recycle) {
        if (bitmap != null && !bitmap.isRecycled()) {
            tuneGroup.loadBitmapTexture(bitmap.getImage(), true);
            bitmapLoaded = true;
            if (recycle) {
                bitmap.recycle();
            }
        }
    }

    @Override
    protected void syncLifecycle() {
        // Runs inside the base constructor after onInit; a null config builds the stack with
        // smoothLevel 5 and beauty on.
        super.syncLifecycle();

        if (config == null) {
            initFbo(5, true);
        } else {
            // 初始化FboStack
            initFbo(config.smoothLevel, config.enableSkin);

            if (config.debugMode) {
                markProjectionPending();
            }
        }
    }

    public void setFeatherSize(float size) {
        tuneGroup.setBlurIntensity(size);
    }

    public void setBlendMode(int mode) {
        tuneGroup.setBlendMode(mode);
    }

    public void setOpacity(float opacity) {
        tuneGroup.setOpacity(opacity);
    }

    @Override
    public void updateProjection() {
        super.updateProjection();
        tuneGroup.setStrokeScale(surfaceView.getScale());
    }

    public void useScrawl() {
        scrawlMode = AbsBaseScrawlGroup.ScrawlMode.SCRAWL_SEVERE;
        tuneGroup.setScrawlMode(scrawlMode);
    }

    public void setRotation(double v) {
        tuneGroup.setRotation(v);
    }

    /** Records the stroke that starts now as one step of the current scrawl mode. */
    public void pushScrawlStep() {
        fboStack.addSteps(scrawlMode);
    }

    /** The strength level's alpha: the most a stroke's mask may reach, for groups that cap it. */
    public void setLevelAlpha(float alpha) {
        // A frame is requested only when updateStrength returns true.
        if (tuneGroup.updateStrength(alpha)) {
            surfaceView.requestRender();
        }
    }

    public void setStateListener(ScrawlListener listener) {
        this.stateListener = listener;
    }

    /**
     * Under canScrawl this stops only erasing; enableScrawling turns it back on.
     */
    public void disableScrawl() {
        scrawlEnabled = false;
    }
}
