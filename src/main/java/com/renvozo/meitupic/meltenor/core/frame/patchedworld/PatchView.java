/*
 * Shows one VisualPatch as a layout and turns touches into changes of that patch. Pan, zoom and
 * rotate gestures on the content go through a GestureHandler tree into two MatrixControllers, one
 * for the patch's on-screen content matrix and one for its intrinsic content matrix. Dragging the
 * whole view goes through MovableTouchListener, which keeps BoundaryPatch views inside a computed
 * range and resizes the neighbours they govern. Touches outside the content can be forwarded to
 * another PatchView found by the PatchedWorldTouchHandler. onDraw draws the background and lays
 * out any video view, and dispatchDraw draws the children under the content matrix, then the other
 * drawables and a pause icon. bindPatch must run before refreshVideoView, since the video code
 * reads the bound patch.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.framework.R;
import com.renvozo.library.uxkit.util.codingUtil.GestureHandler;
import com.renvozo.library.uxkit.util.codingUtil.MatrixController;
import com.renvozo.library.uxkit.util.codingUtil.MatrixUtils;
import com.renvozo.library.uxkit.util.codingUtil.RotateGestureHandler;
import com.renvozo.library.uxkit.util.codingUtil.ScaleGestureHandler;
import com.renvozo.library.uxkit.util.codingUtil.TouchGestureDetector;
import com.renvozo.library.uxkit.util.codingUtil.TranslateTouchHandler;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.mtplayer.MediaInfo;
import com.renvozo.mtplayer.widget.MTVideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import display.DensityUtils;
import geometry.TouchPolygon;
import app.weather.LocationHelper;
import logging.Logger2;

/**
 * Display and handle touch events on a VisualPatch.
 *
 */
public class PatchView extends RelativeLayout {
    /**
     * Tag for the debug log lines written by limitBoundaryRange and the text editor callbacks.
     */
    private final static String logTag = PatchView.class.getSimpleName();
    /**
     * Rect in view coordinates that the video view is sized to, filled in onDraw from a drawable's
     * draw rect or clip bounds and applied by layoutVideoView.
     */
    private RectF layoutBound = new RectF();//record bound for video view.
    /**
     * videoHidden stays true until the player reports info code 2, or until pauseVideo or
     * refreshVideoView sets it again; while it is true, dispatchDraw draws the patch drawables in
     * full. videoPaused decides whether the pause icon is drawn.
     */
    private boolean videoHidden = true, videoPaused = false;
    /**
     * Set by showPausedState and cleared in onDraw once the video view reports a width and height
     * above zero.
     */
    private boolean videoLayoutPending;
    /**
     * Chooses where dispatchDraw centres the pause icon: on the mapped content rect when true, on
     * the view centre when false.
     */
    private boolean isFreeTab;
    /**
     * Parent-space area a drag may not leave, set by setLimitRect; empty until then, and reset to
     * empty when null is passed.
     */
    private Rect limitRect = new Rect(0, 0, 0, 0);
    /**
     * Scale handed to the patch with limitRect when bounds are mapped, and inverted (1 /
     * limitScale) when the on-screen transform is copied to the intrinsic one.
     */
    private float limitScale = 1;
    /**
     * When true, onDraw clips to visibleRect, and a drag invalidates the view whenever the view no
     * longer lies fully inside limitRect.
     */
    private boolean clipToBounds = true;
    /**
     * Scratch matrix for isFitted, reset on each call.
     */
    private Matrix fitMatrix = new Matrix();
    /**
     * visibleRect is the view-local part of the view that lies inside limitRect, and it is the
     * clip used by onDraw. onSizeChanged resets it to the whole view and isFitted recomputes it.
     * viewportRectF is the whole view from (0,0).
     */
    private RectF visibleRect = new RectF(), viewportRectF = new RectF();
    /**
     * Integer copy of the viewport; it is the bound that applyViewportTransform fits the content
     * to, and it stays empty until the first size change.
     */
    private Rect viewportRect = new Rect();
    /**
     * Reused rects that avoid allocation during touch and draw. The getters return these same
     * objects, so a caller must read the values before the next call overwrites them.
     */
    private final Rect visualBoundRect = new Rect(), scratchRect = new Rect(), boundScratch = new Rect();
    private final PointF scratchPoint = new PointF();
    /**
     * Shared result of getVisualBoundF, overwritten on each call.
     */
    private final RectF visualBoundRectF = new RectF();
    /**
     * Draw rect shared by computeDrawingCorners, onDraw (for video layout) and the free-tab pause
     * icon placement, so each of them sees what the last writer stored.
     */
    private final Rect drawingRect = new Rect();
    /**
     * Corners of drawingRect in clockwise order from the top-left, as x,y pairs; contentCorners
     * holds the same points after mapping by the on-screen content matrix.
     */
    private final float[] drawingCorners = new float[8];
    private final float[] contentCorners = new float[8];
    /**
     * True when the bound patch has at least one DrawablePatchRenderer, worked out in
     * bindPatchAndOutline; while it is false, isTouchOnContent returns false.
     */
    private boolean hasOverlay = false;
    /**
     * Quadrilateral hit area that isTouchOnPatch rebuilds on every call, so it follows the current
     * content matrix.
     */
    private TouchPolygon touchShape = null;

    // Expanded touch area (padded)
    private final Rect paddedRect = new Rect();
    /**
     * paddedCorners and paddedContentCorners work like drawingCorners and contentCorners, but for
     * the padded overlay rect.
     */
    private final float[] paddedCorners = new float[8];
    private final float[] paddedContentCorners = new float[8];
    private TouchPolygon paddedTouchShape = null;
    /**
     * touchStarted records whether the down landed inside the patch shape. touchHandled is decided
     * on ACTION_DOWN and kept for the rest of the gesture. interacting is true while events are
     * being forwarded to the gesture translator.
     */
    private boolean touchStarted = false, touchHandled = true, interacting = false;
    /**
     * Pointer that a pointer lock is bound to; -1 accepts any pointer.
     */
    private int pointerId = -1;
    /**
     * Set by another PatchView that forwards a gesture here; while it is set, content gestures and
     * the tap detector are skipped, and the down can only be handled for the locked pointer.
     */
    private boolean singlePointerLock = false;
    /**
     * True from the first forwarded event to the up while this view forwards a gesture to
     * delegateTarget; isDelegatingTouch exposes it.
     */
    private boolean ignoreTouch = false;
    /**
     * View that receives this gesture's events; it is looked up once per gesture and cleared on
     * each down and after the up is forwarded.
     */
    private PatchView delegateTarget = null;
    /**
     * True once the tracked touch state reports a long move; read through isHandlingTouch.
     */
    private boolean handlingTouch = false;
    /**
     * Set from outside through setTouchInteractingIntentionAware and cleared when the current
     * touch state has no long move; while it is set, the select-on-up under a pointer lock is
     * skipped.
     */
    private boolean touchInteractingIntention = false;
    /**
     * Chosen on ACTION_DOWN; it enables the gesture handlers and picks which pointer the detector
     * tracks.
     */
    private boolean touchOnContent = false;
    /**
     * Drag permission decided on ACTION_DOWN by MovableTouchListener and kept until the next down.
     */
    private boolean moveAllowed = true;
    /**
     * True from the first allowed drag event until ACTION_UP or ACTION_CANCEL; a down arriving
     * while it is still true is allowed without asking the manager.
     */
    private boolean draggingNow = false;
    private boolean dragging;
    /**
     * Local checked state, synced from the patch in bindPatchAndOutline and changed only through
     * setCheckedInternal.
     */
    private boolean selected;
    /**
     * Guards against nested listener calls while setCheckedInternal is notifying.
     */
    private boolean notifying;
    private CheckedChangeListener checkedChangeListener;
    private CheckedChangeListener checkedChangeWidgetListener;
    /**
     * Non-null once setOnClickListener has run; bindPatchAndOutline reads it so an empty wrapper
     * is installed only when no listener was set.
     */
    private WrappedClickListener clickWrapper = null;
    /**
     * Patch centre stored just before updateBound on each drag move; extendNeighbors subtracts it
     * from the new centre to get how far the boundary moved, and the align filters compare
     * neighbours against it.
     */
    private Point centerPoint = new Point();
    /**
     * Boundary movement from the last extendNeighbors call, as {dx, 0} for a horizontal boundary
     * or {0, dy} for a vertical one.
     */
    private int[] offset = new int[2];
    /**
     * Range the boundary is allowed to occupy, written by limitBoundaryRange and handed to the
     * patch.
     */
    private Rect limitedBound = new Rect();
    /**
     * Views chosen by the paired filters; limitBoundaryRange fills them and clears them before and
     * after its work, so no views are held between drags.
     */
    private List<PatchView> negativePairedPatches = new ArrayList<>();
    private List<PatchView> positivePairedPatches = new ArrayList<>();
    /**
     * Accepts another BoundaryPatch whose index is in this boundary's negative paired list; it
     * accepts nothing when this patch is not a BoundaryPatch or the list is empty.
     */
    private VisualPatchFilter negativePairedFilter = new VisualPatchFilter() {
        @Override
        public boolean accept(@Nullable VisualPatch visualPatch) {
            if (PatchView.this.visualPatch instanceof BoundaryPatch && visualPatch instanceof BoundaryPatch) {
                List<Integer> indexes = ((BoundaryPatch) PatchView.this.visualPatch).getAddressesOfPatchesPairedNegative();
                if (visualPatch != PatchView.this.visualPatch && indexes.size() > 0) {
                    if (indexes.contains(visualPatch.getPatchIndex())) {
                        return true;
                    }
                }
            }
            return false;
        }
    };
    /**
     * Same test as negativePairedFilter, but against this boundary's positive paired list.
     */
    private VisualPatchFilter positivePairedFilter = new VisualPatchFilter() {
        @Override
        public boolean accept(@Nullable VisualPatch visualPatch) {
            if (PatchView.this.visualPatch instanceof BoundaryPatch && visualPatch instanceof BoundaryPatch) {
                List<Integer> indexes = ((BoundaryPatch) PatchView.this.visualPatch).getAddressesOfPatchesPairedPositive();
                if (visualPatch != PatchView.this.visualPatch && indexes.size() > 0) {
                    if (indexes.contains(visualPatch.getPatchIndex())) {
                        return true;
                    }
                }
            }
            return false;
        }
    };
    /**
     * Work lists for extendNeighbors, cleared before and after each use.
     */
    private List<PatchView> endNeighbors = new ArrayList<>(), startNeighbors = new ArrayList<>(), movedNeighbors = new ArrayList<>();
    /**
     * Accepts any other non-null patch whose index is in this boundary's governed list; when this
     * patch is not a BoundaryPatch it accepts nothing.
     */
    private VisualPatchFilter governedFilter = new VisualPatchFilter() {
        @Override
        public boolean accept(@Nullable VisualPatch visualPatch) {
            if (PatchView.this.visualPatch instanceof BoundaryPatch) {
                BoundaryPatch boundaryPatch = (BoundaryPatch) PatchView.this.visualPatch;
                if (visualPatch != null && visualPatch != PatchView.this.visualPatch) {
                    List<Integer> governed = boundaryPatch.getAddressOfPatchesGoverned();
                    if (governed.contains(visualPatch.getPatchIndex())) {
                        return true;
                    }
                }
            }
            return false;
        }
    };
    /**
     * Accepts a patch whose right edge is no further right than this patch's stored centre plus
     * half its intrinsic width plus 2 px. For example, with centre x 300 and width 20, a right
     * edge of 312 passes and 313 fails. The width is halved with integer division.
     */
    private VisualPatchFilter endAlignFilter = new VisualPatchFilter() {
        @Override
        public boolean accept(@Nullable VisualPatch visualPatch) {
            if (PatchView.this.visualPatch != null && visualPatch != null && visualPatch != PatchView.this.visualPatch) {
                Rect b = visualPatch.getIntrinsicBound();
                if (b.right - PatchView.this.visualPatch.getIntrinsicWidth() / 2 - 2 <= PatchView.this.centerPoint.x) {
                    return true;
                }
            }
            return false;
        }
    };
    /**
     * Mirror of endAlignFilter: accepts a patch whose left edge is at least centre x minus half
     * the intrinsic width minus 2 px, for example at least 288 for centre 300 and width 20.
     */
    private VisualPatchFilter startAlignFilter = new VisualPatchFilter() {
        @Override
        public boolean accept(@Nullable VisualPatch visualPatch) {
            if (PatchView.this.visualPatch != null && visualPatch != null && visualPatch != PatchView.this.visualPatch) {
                Rect b = visualPatch.getIntrinsicBound();
                if (b.left + PatchView.this.visualPatch.getIntrinsicWidth() / 2 + 2 >= PatchView.this.centerPoint.x) {
                    return true;
                }
            }
            return false;
        }
    };
    /**
     * Vertical form of endAlignFilter, using bottom edges, intrinsic height and the stored centre
     * y.
     */
    private VisualPatchFilter bottomAlignFilter = new VisualPatchFilter() {
        @Override
        public boolean accept(@Nullable VisualPatch visualPatch) {
            if (PatchView.this.visualPatch != null && visualPatch != null && visualPatch != PatchView.this.visualPatch) {
                Rect b = visualPatch.getIntrinsicBound();
                if (b.bottom - PatchView.this.visualPatch.getIntrinsicHeight() / 2 - 2 <= PatchView.this.centerPoint.y) {
                    return true;
                }
            }
            return false;
        }
    };
    /**
     * Vertical form of startAlignFilter, using top edges, intrinsic height and the stored centre
     * y.
     */
    private VisualPatchFilter topAlignFilter = new VisualPatchFilter() {
        @Override
        public boolean accept(@Nullable VisualPatch visualPatch) {
            if (PatchView.this.visualPatch != null && visualPatch != null && visualPatch != PatchView.this.visualPatch) {
                Rect b = visualPatch.getIntrinsicBound();
                if (b.top + PatchView.this.visualPatch.getIntrinsicHeight() / 2 + 2 >= PatchView.this.centerPoint.y) {
                    return true;
                }
            }
            return false;
        }
    };
    /**
     * Coordinator for selection, hit lookup and neighbour search; it may be null, and every use
     * except the boundary drag code checks for null first.
     */
    private PatchedWorldTouchHandler patchGroupManager;
    /**
     * Patch being shown; set by bindPatchAndOutline and expected to be non-null by the drawing and
     * video methods.
     */
    private VisualPatch visualPatch;
    /**
     * Both stay null unless the patch's content can be transformed; the gesture translator drives
     * both of them at once.
     */
    private MatrixController intrinsicTransform = null, onScreenTransform = null;
    private float dragOffsetX;
    private float dragOffsetY;
    private PatchViewListener viewListener;
    /**
     * Root of the gesture handler tree built in bindPatchAndOutline, with touchHelper supplying
     * the pointer tracking state it consumes.
     */
    private GestureHandler touchEventToMatrixTranslator;
    private TouchGestureDetector touchHelper;
    /**
     * Created only for PosterPhotoPatch views; a single tap toggles the checked state.
     */
    private GestureDetector gestureDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // With a patch bound, the tap is consumed and flips selection, which also notifies the
            // listeners.
            if (visualPatch != null) {
                toggleChecked();
                return true;
            }

            return super.onSingleTapUp(e);
        }
    };
    /**
     * Square the pause bitmap is drawn into, recomputed on each paused draw.
     */
    private RectF videoPauseBounds = new RectF();
    /**
     * Decoded on the first draw that needs it and kept afterwards.
     */
    private Bitmap videoPauseIcon;
    /**
     * Half the side of the pause icon, so the icon is 50 dp square.
     */
    private float pauseIconRadius = DensityUtils.dp2px(25.0f);
    private boolean rootPatch = false;//是否是根背景

    /**
     * Convenience constructor that keeps clipping to bounds on.
     */
    public PatchView(Context context, VisualPatch patch, boolean hardware) {
        this(context, patch, true, hardware);
    }

    /**
     * bindPatch runs first because refreshVideoView reads the patch; refreshVideoView may then
     * switch the layer type to hardware for video patches.
     */
    public PatchView(Context context, @NonNull VisualPatch patch, boolean clipToBounds, boolean hardware) {
        super(context);
        bindPatch(patch);
        this.clipToBounds = clipToBounds;
        setLayerType(hardware ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
        refreshVideoView();
    }

    /**
     * Rect of this view's size placed at the given top-left, truncated to ints, in the shared
     * scratchRect; the drag code uses it to test a candidate position before moving.
     */
    private Rect rectAtPoint(float left, float top) {
        scratchRect.set((int) left, (int) top, (int) left + getWidth(), (int) top + getHeight());
        return scratchRect;
    }

    /**
     * Content touches track pointer index 0 from the anchor; other touches track the detector's
     * focus pointer. The gesture flags follow touchOnContent, so only touches on the content pan,
     * zoom or rotate. The listener is told about each event and the view redraws.
     */
    private void dispatchToTranslator(@NonNull MotionEvent event) {
        TouchGestureDetector.TouchState touchState =
                touchHelper.trackPointerEvent(event, touchOnContent ? 0 : touchHelper.getState().getFocusPointerId());
        if (touchEventToMatrixTranslator != null && touchState != null) {
            handlingTouch = touchState.hasLongMove();
            if (!handlingTouch) {
                touchInteractingIntention = false;
            }

            touchEventToMatrixTranslator.setGestureEnabled(touchOnContent, touchOnContent);
            touchEventToMatrixTranslator.handleTouch(event, touchState);

            if (viewListener != null) {
                viewListener.onPatchTouched(this, event);
            }
            invalidate();
        }
    }

    /**
     * The info code 2 reveals the video frame in place of the static drawables; returning false
     * leaves the player's own handling untouched.
     */
    private boolean onVideoInfo(MediaInfo mediaInfo, int what, int extra) {
        if (what == 2) {
            videoHidden = false;
            postInvalidate();
        }
        return false;
    }

    /**
     * Posted 500 ms after a poster video view is created, so the pause icon shows until playback
     * starts.
     */
    private void showPausedState() {
        videoPaused = true;
        videoLayoutPending = true;
    }

    /**
     * Refits the content to bound from scratch. The patch's initial transform is applied when it
     * has one: translation biases are fractions of the bound, so a bias of 0.1 on a 400 px width
     * moves 40 px, followed by scale and then rotation. Otherwise the old scale and rotation are
     * restored on request, or the content is zoomed to 1.01. keepScale and keepRotation are
     * ignored when an initial transform exists.
     */
    private void applyContentTransform(@NonNull Rect bound, boolean keepScale, boolean keepRotation) {
        if (visualPatch != null && onScreenTransform != null) {
            Matrix onScreenMatrix = visualPatch.getContentMatrixOnScreen();
            Matrix intrinsicMatrix = visualPatch.getIntrinsicContentMatrix();

            // Both matrices are reset before refitting, so the previous scale and rotation are
            // read first.
            float s1 = MatrixUtils.getScale(onScreenMatrix);
            float s2 = MatrixUtils.getScale(intrinsicMatrix);
            float a1 = MatrixUtils.getRotation(onScreenMatrix);
            float a2 = MatrixUtils.getRotation(intrinsicMatrix);

            onScreenMatrix.reset();
            intrinsicMatrix.reset();

            // Centring the on-screen state on the bound before fitting makes every later
            // translate, scale or rotate relative to the middle of the bound.
            onScreenTransform.state.setPosition(bound.centerX(), bound.centerY());
            fitContentToRect(bound);

            if (visualPatch.hasInitialContentTransform()) {
                float initScale = visualPatch.getInitialContentScale();
                float transX = visualPatch.getInitialContentTranslationBiasX() * bound.width();
                float transY = visualPatch.getInitialContentTranslationBiasY() * bound.height();
                int rotate = visualPatch.getInitialContentRotate();

                if (transX != 0 || transY != 0) {
                    translateContent(transX, transY);
                }

                if (initScale != 1) {
                    scaleContent(initScale, initScale);
                }

                if (rotate != 0) {
                    rotateContent(rotate, rotate);
                }
            } else {
                if (keepScale) {
                    scaleContent(s1, s2);
                } else {
                    scaleContent(1.01f, 1.01f);
                }

                if (keepRotation) {
                    rotateContent(a1, a2);
                }
            }
        }
    }

    /**
     * The on-screen and intrinsic controllers get separate angles, and a null controller is
     * skipped.
     */
    private void rotateContent(float a1, float a2) {
        if (onScreenTransform != null) {
            onScreenTransform.rotate(a1);
        }

        if (intrinsicTransform != null) {
            intrinsicTransform.rotate(a2);
        }
    }

    /**
     * Each factor multiplies the current zoom of its own controller.
     */
    private void scaleContent(float s1, float s2) {
        if (onScreenTransform != null) {
            onScreenTransform.zoomBy(s1);
        }

        if (intrinsicTransform != null) {
            intrinsicTransform.zoomBy(s2);
        }

    }

    /**
     * The on-screen controller moves by the raw offset, and the intrinsic one by that offset times
     * its own scale.
     */
    private void translateContent(float dx, float dy) {
        if (onScreenTransform != null) {
            onScreenTransform.translateBy(dx, dy);
        }

        if (intrinsicTransform != null) {
            //When translate the content map by dx,dy, the bitmap will be translated accordingly,
            //when the bitmap is scaled, the actual translation length should scaled also.
            intrinsicTransform.translateBy(dx * intrinsicTransform.state.getScale(),
                    dy * intrinsicTransform.state.getScale());
        }
    }

    /**
     * Maps the part of this view that lies inside limitRect into view-local coordinates, stores it
     * in visibleRect for clipping, and reports whether that part is the whole view. Example: a
     * view at (100,100,300,300) with limit (0,0,200,400) overlaps at (100,100,200,300), which maps
     * to (0,0,100,200), so the result is false.
     */
    private boolean isFitted() {
        fitMatrix.reset();
        RectF bound = getVisualBoundF();
        RectF boundRect = new RectF();
        boundRect.setIntersect(bound, new RectF(limitRect));

        fitMatrix.setRectToRect(bound, viewportRectF, Matrix.ScaleToFit.FILL);
        fitMatrix.mapRect(visibleRect, boundRect);
        return viewportRectF.equals(visibleRect);
    }

    /**
     * The polygon follows pan, zoom and rotation because the draw rect corners go through the
     * on-screen content matrix; when that matrix is null, the corners from the previous mapping
     * are used.
     */
    private TouchPolygon buildTouchShape() {
        computeDrawingCorners();
        if (visualPatch != null) {
            Matrix matrix = visualPatch.getContentMatrixOnScreen();
            if (matrix != null) {
                matrix.mapPoints(contentCorners, drawingCorners);
            }
        }
        touchShape = new TouchPolygon.Builder()
                .addPoint(new PointF(contentCorners[0], contentCorners[1]))
                .addPoint(new PointF(contentCorners[2], contentCorners[3]))
                .addPoint(new PointF(contentCorners[4], contentCorners[5]))
                .addPoint(new PointF(contentCorners[6], contentCorners[7])).close().build();
        return touchShape;
    }

    // Corners of the image renderer's draw rect, or of the view's drawing rect if there is none.
    private float[] computeDrawingCorners() {
        // The first ImagePatchRenderer that returns a rect supplies it, with the drawable list
        // locked while iterating; any other patch, or one with no such rect, uses the view's own
        // drawing rect. The corners are stored clockwise from the top-left, the order the polygon
        // builders expect.
        boolean computedDrawingRect = false;
        if (visualPatch instanceof ImagePatch) {
            List<BasePatchDrawable> listDrawable = visualPatch.getNonBackgroundPatchDrawables();
            if (listDrawable.size() >= 1) {
                synchronized (visualPatch.getNonBackgroundPatchDrawables()) {
                    for (BasePatchDrawable drawable : listDrawable) {
                        if ((drawable instanceof ImagePatchRenderer)) {
                            Rect r = drawable.computeDrawRect(getWidth(), getHeight());
                            if (r != null) {
                                drawingRect.set(r);
                                computedDrawingRect = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (!computedDrawingRect) {
                getDrawingRect(drawingRect);
            }
        } else {
            getDrawingRect(drawingRect);
        }
        drawingCorners[0] = drawingRect.left;
        drawingCorners[1] = drawingRect.top;
        drawingCorners[2] = drawingRect.right;
        drawingCorners[3] = drawingRect.top;
        drawingCorners[4] = drawingRect.right;
        drawingCorners[5] = drawingRect.bottom;
        drawingCorners[6] = drawingRect.left;
        drawingCorners[7] = drawingRect.bottom;

        return drawingCorners;
    }

    @Nullable
    private PatchedWorld getPatchedWorld() {
        if (getParent().getParent() instanceof PatchedWorldView) {
            return ((PatchedWorldView) getParent().getParent()).patchedWorld;
        } else {
            return null;
        }
    }

    /**
     * Uses getX and getY, which include translation, so the rect follows a drag; it is the shared
     * visualBoundRect.
     */
    private Rect getVisualBound() {
        visualBoundRect.set((int) getX(), (int) getY(), (int) getX() + getWidth(), (int) getY() + getHeight());
        return visualBoundRect;
    }

    /**
     * Float form of getVisualBound, returned in the shared visualBoundRectF.
     */
    private RectF getVisualBoundF() {
        visualBoundRectF.set(getX(), getY(), getX() + getWidth(), getY() + getHeight());
        return visualBoundRectF;
    }

    // Corners of the overlay renderer's draw rect, expanded on each side
    private float[] computePaddedCorners() {
        List<BasePatchDrawable> listDrawable = visualPatch.getNonBackgroundPatchDrawables();
        if (listDrawable.size() >= 1) {
            for (BasePatchDrawable drawable : listDrawable) {
                if ((drawable instanceof DrawablePatchRenderer)) {
                    Rect r = drawable.computeDrawRect(getWidth(), getHeight());
                    if (r != null) {
                        paddedRect.set(r);
                        int padding = 50; // padding in pixels
                        paddedRect.inset(-padding, -padding);
                        break;
                    }
                }
            }
        }

        paddedCorners[0] = paddedRect.left;
        paddedCorners[1] = paddedRect.top;
        paddedCorners[2] = paddedRect.right;
        paddedCorners[3] = paddedRect.top;
        paddedCorners[4] = paddedRect.right;
        paddedCorners[5] = paddedRect.bottom;
        paddedCorners[6] = paddedRect.left;
        paddedCorners[7] = paddedRect.bottom;

        return paddedCorners;
    }

    /**
     * Maps the padded corners through the on-screen content matrix, so the enlarged touch area
     * turns and scales with the content.
     */
    private TouchPolygon buildPaddedTouchShape() {
        computePaddedCorners();
        if (visualPatch != null) {
            Matrix matrix = visualPatch.getContentMatrixOnScreen();
            if (matrix != null) {
                matrix.mapPoints(paddedContentCorners, paddedCorners);
            }
        }
        paddedTouchShape = new TouchPolygon.Builder()
                .addPoint(new PointF(paddedContentCorners[0], paddedContentCorners[1]))
                .addPoint(new PointF(paddedContentCorners[2], paddedContentCorners[3]))
                .addPoint(new PointF(paddedContentCorners[4], paddedContentCorners[5]))
                .addPoint(new PointF(paddedContentCorners[6], paddedContentCorners[7])).close().build();
        return paddedTouchShape;
    }

    /**
     * Computes how far a boundary may be dragged: each side of its intrinsic bound grows by the
     * distance to the nearest paired patch, or to the world edge when there is none, minus one
     * sixth of the world size. Example: world width 600 gives a minimum of 100; intrinsic left 290
     * with 250 free gives l = 140, and right 310 with 120 free gives r = 330. Needs
     * patchGroupManager to be set.
     */
    private void limitBoundaryRange() {
        if (!(visualPatch instanceof BoundaryPatch)) return;
        clearPairedPatches();
        BoundaryPatch boundaryPatch = (BoundaryPatch) visualPatch;
        Rect intrinsic = boundaryPatch.getIntrinsicBound();
        boolean horizontal = boundaryPatch.isTranslateHorizontal();
        if (horizontal) {
            // One sixth of the world width is the least room kept between the boundary and its
            // neighbour or the world edge.
            int minimum = (int) (visualPatch.getWorldWidth() * (1.0f / 6.0f));
            int distanceNegative = Integer.MAX_VALUE, distancePositive = Integer.MAX_VALUE;
            boolean paired1 = patchGroupManager.selectPatches(negativePairedPatches, negativePairedFilter);
            boolean paired2 = patchGroupManager.selectPatches(positivePairedPatches, positivePairedFilter);
            if (paired1) {
                for (PatchView view : negativePairedPatches) {
                    int end = visualPatch.distanceX(view.getPatch());
                    if (end < distanceNegative) {
                        distanceNegative = end;
                    }
                }
            } else {
                // With no paired patch on this side, the world edge is the limit.
                distanceNegative = visualPatch.distanceToWorldLeft();
            }

            if (paired2) {
                for (PatchView view : positivePairedPatches) {
                    int end = visualPatch.distanceX(view.getPatch());
                    if (end < distancePositive) {
                        distancePositive = end;
                    }
                }
            } else {
                distancePositive = visualPatch.distanceToWorldRight();
            }

            // A free distance smaller than the minimum makes the subtracted term negative, which
            // pulls the range inside the intrinsic bound.
            int l = intrinsic.left - (distanceNegative - minimum);
            int r = intrinsic.right + (distancePositive - minimum);
            Logger2.debug(logTag, "## Left-Right range before:  l: " + intrinsic.left + " top: " + intrinsic.top + " r: " + intrinsic.right + " b: " + intrinsic.bottom +
                    " distance to world left: " + visualPatch.distanceToWorldLeft() + " distance to world right: " + visualPatch.distanceToWorldRight()
                    + " remain left: " + distanceNegative + " remain right: " + distancePositive + " mini: " + minimum + "\n" +
                    " limited left: " + l + " limited right: " + r);
            limitedBound.set(l, intrinsic.top, r, intrinsic.bottom);
            Logger2.debug(logTag, "## Left-Right range after: " + l + " t: " + intrinsic.top + " r: " + r + " b: " + intrinsic.bottom);
        } else {
            // Vertical form of the same computation, using world height, distanceY and the top and
            // bottom edges.
            int minimum = (int) (visualPatch.getWorldHeight() * (1.0f / 6.0f));
            int distanceNegative = Integer.MAX_VALUE, distancePositive = Integer.MAX_VALUE;
            boolean paired1 = patchGroupManager.selectPatches(negativePairedPatches, negativePairedFilter);
            boolean paired2 = patchGroupManager.selectPatches(positivePairedPatches, positivePairedFilter);
            if (paired1) {
                for (PatchView view : negativePairedPatches) {
                    int end = visualPatch.distanceY(view.getPatch());
                    if (end < distanceNegative) {
                        distanceNegative = end;
                    }
                }
            } else {
                distanceNegative = visualPatch.distanceToWorldTop();
            }

            if (paired2) {
                for (PatchView view : positivePairedPatches) {
                    int end = visualPatch.distanceY(view.getPatch());
                    if (end < distancePositive) {
                        distancePositive = end;
                    }
                }
            } else {
                distancePositive = visualPatch.distanceToWorldBottom();
            }

            int t = intrinsic.top - (distanceNegative - minimum);
            int b = intrinsic.bottom + (distancePositive - minimum);
            Logger2.debug(logTag, "## Top-Bottom range before:  l: " + intrinsic.left + " top: " + intrinsic.top + " r: " + intrinsic.right + " b: " + intrinsic.bottom +
                    " distance to world top: " + visualPatch.distanceToWorldTop() + " distance to world bottom: " + visualPatch.distanceToWorldBottom()
                    + " remain top: " + distanceNegative + " remain bottom: " + distancePositive + " mini: " + minimum + "\n" +
                    " limited top: " + t + " limited bottom: " + b);
            limitedBound.set(intrinsic.left, t, intrinsic.right, b);
            Logger2.debug(logTag, "## Top-Bottom range after:  l: " + intrinsic.left + " top: " + t + " r: " + intrinsic.right + " b: " + b);
        }
        // Hands the range to the patch, which the drag code then checks candidate bounds against.
        visualPatch.limitBoundaryInRange(limitedBound);
        clearPairedPatches();
    }

    /**
     * After a drag step, moves the shared edges of governed neighbours by the movement of the
     * boundary's centre. Neighbours on the end side get the offset on their end edge, and those on
     * the start side get the negated offset on their start edge. Each changed neighbour is then
     * deselected through the manager. Needs patchGroupManager to be set.
     */
    private void extendNeighbors() {
        if (!(visualPatch instanceof BoundaryPatch)) return;
        BoundaryPatch boundaryPatch = (BoundaryPatch) visualPatch;
        boolean horizontal = boundaryPatch.isTranslateHorizontal();
        clearMovedNeighbors();
        if (horizontal) {
            // Offset is the new centre minus the centre stored before updateBound, i.e. this
            // step's movement along the drag axis.
            offset[0] = visualPatch.getCenterPoint().x - centerPoint.x;
            offset[1] = 0;
            // Neighbours must pass both the alignment filter and governedFilter.
            boolean endExtended = patchGroupManager.selectPatches(endNeighbors, endAlignFilter, governedFilter);
            boolean startExtended = patchGroupManager.selectPatches(startNeighbors, startAlignFilter, governedFilter);
            if (endExtended) {
                for (PatchView patchView : endNeighbors) {
                    VisualPatch patch = patchView.getPatch();
                    if (patch != null) {
                        patch.extendOrCutOnEnd(offset[0], 0);
                        movedNeighbors.add(patchView);
                    }
                }
            }

            if (startExtended) {
                for (PatchView patchView : startNeighbors) {
                    VisualPatch patch = patchView.getPatch();
                    if (patch != null) {
                        patch.extendOrCutOnStart(-offset[0], 0);
                        movedNeighbors.add(patchView);
                    }
                }
            }
        } else {
            offset[0] = 0;
            offset[1] = visualPatch.getCenterPoint().y - centerPoint.y;
            boolean endExtended = patchGroupManager.selectPatches(endNeighbors, bottomAlignFilter, governedFilter);
            boolean startExtended = patchGroupManager.selectPatches(startNeighbors, topAlignFilter, governedFilter);

            if (endExtended) {
                for (PatchView patchView : endNeighbors) {
                    VisualPatch patch = patchView.getPatch();
                    if (patch != null) {
                        patch.extendOrCutOnEnd(0, offset[1]);
                        movedNeighbors.add(patchView);
                    }
                }
            }

            if (startExtended) {
                for (PatchView patchView : startNeighbors) {
                    VisualPatch patch = patchView.getPatch();
                    if (patch != null) {
                        patch.extendOrCutOnStart(0, -offset[1]);
                        movedNeighbors.add(patchView);
                    }
                }
            }
        }

        // Deselection goes through the manager in a single call, with all moved views passed as an
        // array.
        if (!movedNeighbors.isEmpty()) {
            patchGroupManager.deselect(movedNeighbors.toArray(new PatchView[movedNeighbors.size()]));
        }

        clearMovedNeighbors();
    }

    private void clearMovedNeighbors() {
        movedNeighbors.clear();
        endNeighbors.clear();
        startNeighbors.clear();
    }

    private void clearPairedPatches() {
        negativePairedPatches.clear();
        positivePairedPatches.clear();
    }

    public boolean isHandlingTouch() {
        return handlingTouch;
    }

    /**
     * Marks the patch as invaded or clear and redraws so the marker shows at once.
     */
    public void setInvadedIndicator(boolean invaded) {
        visualPatch.indicateInvadedOrNot(invaded);
        invalidate();
    }

    /**
     * Stops and drops any existing video view and removes all children. A video patch then gets a
     * new view at index 0 that stays invisible until onDraw reveals it, with videoHidden kept true
     * until the player reports code 2. Poster patches also schedule the pause state. Non-video
     * patches clear the patch's video view.
     */
    public void refreshVideoView() {
        if (visualPatch.getVideoView() != null) {
            visualPatch.getVideoView().stopPlayback();
            visualPatch.setVideoView(null);
        }
        removeAllViews();
        if (visualPatch.isVideoPatch()) {
            videoHidden = true;
            MTVideoView videoView = visualPatch.initVideoView(getContext());
            int index = 0;
            addView(videoView, index, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            visualPatch.getVideoView().setVisibility(View.INVISIBLE);
            visualPatch.getVideoView().setOnInfoListener((mediaInfo, what, extra) -> this.onVideoInfo(mediaInfo, what, extra));
            if (visualPatch instanceof PosterPhotoPatch) {
                postDelayed(() -> showPausedState(), 500);
            }
        } else {
            visualPatch.setVideoView(null);
        }
        postInvalidate();
    }

    public boolean isActiveTouch() {
        return interacting || draggingNow;
    }

    /**
     * With no handler class, reports whether a gesture is being forwarded. With a class, it asks
     * the translator whether this event goes to a handler of that class, which is possible only
     * while interacting.
     */
    public boolean hasTouchEffect(@NonNull MotionEvent motionEvent, @Nullable Class<? extends GestureHandler> clazz) {
        if (clazz == null) {
            return interacting;
        } else if (interacting) {
            return touchEventToMatrixTranslator != null && touchHelper != null
                    && touchEventToMatrixTranslator.dispatchToHandler(motionEvent, touchHelper.getState(), clazz);
        }

        return false;
    }

    /**
     * all touch events will be delegate to the other patch view specified.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isDelegatingTouch() {
        // True from the first forwarded event until the up of a gesture this view passes on.
        return ignoreTouch;
    }

    public boolean isRootPatch() {
        return rootPatch;
    }

    /**
     * Runs the tap logic directly, even on patches that have no gesture detector.
     */
    public void performSingleTap(MotionEvent event) {
        gestureListener.onSingleTapUp(event);
    }

    /**
     * The paused flag is set even when the video was not playing, so the pause icon appears for
     * any poster video.
     */
    public void pauseVideoIfPlaying() {
        if (visualPatch instanceof PosterPhotoPatch) {
            PosterPhotoPatch photoPatch = (PosterPhotoPatch) visualPatch;
            if (photoPatch.isVideoPatch()) {
                if (photoPatch.isVideoPlay()) {
                    photoPatch.getVideoView().pause();
                }
                videoPaused = true;
                postInvalidate();
            }
        }
    }

    /**
     * Unlike pauseVideo, this also clears the patch's video view and video info, so playing again
     * needs refreshVideoView.
     */
    public void releaseVideo() {
        if (visualPatch.getVideoView() != null) {
            visualPatch.getVideoView().stopPlayback();
            visualPatch.setVideoView(null);
            visualPatch.setVideoInfo(null);
        }
    }

    public void seekVideoToStart() {
        if (visualPatch instanceof PosterPhotoPatch) {
            PosterPhotoPatch photoPatch = (PosterPhotoPatch) visualPatch;
            if (photoPatch.isVideoPatch()) {
                photoPatch.refreshVideoSeekToStart();
            }
        }
    }

    /**
     * Refits the content to the viewport, dropping the current scale and rotation, then rebuilds
     * the video view.
     */
    public void resetTransform() {
        applyViewportTransform(false, false);
        refreshVideoView();
    }

    /**
     * Uses viewportRect, which is empty until onSizeChanged has seen a non-zero size.
     */
    public void applyViewportTransform(boolean keppScale, boolean keepRotation) {
        applyContentTransform(viewportRect, keppScale, keepRotation);
    }

    /**
     * No-op when the state does not change. Checking starts the video and unchecking pauses it
     * before the patch and listeners hear of the change. A nested call made from a listener
     * updates the state but returns before notifying or invalidating; the outer call then
     * invalidates.
     */
    public void setCheckedInternal(boolean checked, boolean notifyListeners) {
        if (selected != checked) {
            selected = checked;
            if (checked) {
                playVideo();
            } else {
                pauseVideoIfPlaying();
            }
            if (visualPatch != null) {
                visualPatch.setSelected(selected);
            }
            refreshDrawableState();
            // Avoid re-entrant notifications from the listeners.
            if (notifying) {
                return;
            }
            notifying = true;
            if (notifyListeners) {
                if (checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(this, selected);
                }
                if (checkedChangeWidgetListener != null) {
                    checkedChangeWidgetListener.onCheckedChanged(this, selected);
                }
            }
            notifying = false;
            invalidate();
        }
    }

    /**
     * @param ignoreNext       ignore the following events if true.
     * @param lockedPointerId  the pointer this lock is for, -1 for any pointer.
     */
    public void setPointerLock(boolean ignoreNext, int lockedPointerId) {
        // A delegating view locks this view to one pointer before each forwarded event and
        // releases the lock (false, -1) after the up.
        this.singlePointerLock = ignoreNext;
        pointerId = lockedPointerId;
    }

    /**
     * @param scale                      scale function for @param rect.
     * @param rect                       range where the patch should not be moved outside of it.
     */
    public void setLimitRect(float scale, Rect rect) {
        // A null rect becomes an empty rect rather than keeping the previous limit.
        this.limitScale = scale;
        if (rect != null) {
            this.limitRect.set(rect);
        } else {
            this.limitRect.set(0, 0, 0, 0);
        }
    }

    /**
     * Only text patches can be edited; the dialog attaches to the parent, which must be a
     * FrameLayout.
     */
    public void editText() {
        if (!(visualPatch instanceof TextPatch)) {
            return;
        }
        final TextPatch textPatch = (TextPatch) visualPatch;
        final String textShown = textPatch.getText();
        final TextEditorDialog textEditorDialog = new TextEditorDialog(getContext(), textShown, textPatch.getTextMaxCount());
        textEditorDialog.setParentContainer((FrameLayout) getParent());
        // When the current text is empty, the dialog is filled with text built from location info
        // when the patch allows it, and otherwise, or when that text is empty, with the original
        // text.
        if (TextUtils.isEmpty(textShown)) {
            if (textPatch.isTextMayContainsLocationInfo()) {
                String locationText = textPatch.parseLocationInfoToText(getContext(), new LocationHelper().getWeather(getContext()));
                if (!TextUtils.isEmpty(locationText)) {
                    textEditorDialog.setText(textPatch.getCaseStringIfNeed(locationText));
                } else {
                    textEditorDialog.setText(textPatch.getOriginalText());
                }
            } else {
                textEditorDialog.setText(textPatch.getOriginalText());
            }
        }
        textEditorDialog.show(new TextEditorDialog.editorCallback() {
            @Override
            public void onTextEdited(String text) {
                Logger2.debug(logTag, "onTextChange");
            }

            @Override
            public void onEditFinished(String text) {
                Logger2.debug(logTag, "onFinish");
                // The patch is marked edited only for non-empty text, though any text, empty
                // included, is stored.
                textPatch.setText(text);
                setBackgroundColor(Color.TRANSPARENT);
                if (!TextUtils.isEmpty(text)) {
                    textPatch.setHasEdit(true);
                }
                postInvalidate();
            }

            @Override
            public void onCancel() {
                Logger2.debug(logTag, "onCancel");
                setBackgroundColor(Color.TRANSPARENT);
                // Cancel empties the dialog's own text and leaves the patch unchanged.
                textEditorDialog.setText("");
                postInvalidate();
            }

            @Override
            public void onDismiss() {
                Logger2.debug(logTag, "onDismiss");
                setBackgroundColor(Color.TRANSPARENT);
                // Dismissal writes the dialog's initial text back into the patch.
                textPatch.setText(textEditorDialog.getInitialText());
                postInvalidate();
            }
        });
    }

    /**
     * Runs only for poster video patches that are not already playing. It clears the manager's
     * selection, switches the render view type to 1 when it differs, and rewinds clipped videos
     * that have reached their end. Example: start 2000, duration 5000, position 7100 gives end
     * 7000, so playback seeks to 2000. It then starts playback, lays out the view, reports an
     * analytics event and hides the pause icon.
     */
    public void playVideo() {
        if (visualPatch instanceof PosterPhotoPatch) {
            PosterPhotoPatch photoPatch = (PosterPhotoPatch) visualPatch;
            if (photoPatch.isVideoPatch()) {
                PuzzleVideoView videoView = photoPatch.getVideoView();
                if (!videoView.isPlaying()) {
                    if (patchGroupManager != null) {
                        patchGroupManager.clearSelection();
                    }
                    if (videoView.getRenderViewType() != 1) {
                        videoView.setRenderViewType(videoView.getContext(), 1);
                    }

                    if (!visualPatch.getVideoInfo().isFullLength()) {
                        float position = visualPatch.getVideoView().getCurrentPosition();
                        long begin = visualPatch.getVideoInfo().getStartTime();
                        float end = begin + visualPatch.getVideoInfo().getDuration();
                        if (position >= end) {
                            videoView.seekTo(begin);
                        }
                    }

                    videoView.start();
                    layoutVideoView(videoView);
                    EventReporter.onEvent("pt_videopreview_click");
                    videoPaused = false;
                }
            }
        }
    }

    /**
     * Stops playback completely and hides the video, so dispatchDraw goes back to drawing the
     * static drawables with the pause icon on top.
     */
    public void pauseVideo() {
        if (visualPatch instanceof PosterPhotoPatch) {
            PosterPhotoPatch photoPatch = (PosterPhotoPatch) visualPatch;
            if (photoPatch.isVideoPatch()) {
                photoPatch.getVideoView().stopPlayback();
                videoHidden = true;
                videoPaused = true;
                postInvalidate();
            }
        }
    }

    /**
     * Listeners are notified, unlike calls to setCheckedInternal with notifyListeners false.
     */
    public void toggleChecked() {
        setChecked(!selected);
    }

    @Override
    public ViewPropertyAnimator animate() {
        // Each call installs a listener that pushes the final position into the patch when the
        // animation ends; a listener set later on the returned animator replaces it.
        ViewPropertyAnimator animator = super.animate();
        animator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                updateBound();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

        });
        return animator;
    }

    /**
     * Event coordinates must be local to this view; the polygon is rebuilt so the current content
     * matrix is used.
     */
    public boolean isTouchOnPatch(@NonNull MotionEvent event) {
        if (visualPatch == null) {
            return false;
        }

        buildTouchShape();
        PointF pointF = new PointF(event.getX(), event.getY());

        return touchShape.contains(pointF);
    }

    @Override
    public void bringToFront() {
        // Also selects this view through the manager when one is set.
        super.bringToFront();
        if (patchGroupManager != null) {
            patchGroupManager.select(this);
        }
    }

    /**
     * Uses the overlay rect padded by 50 px, so a touch just outside the overlay still counts;
     * patches without an overlay never match.
     */
    public boolean isTouchOnContent(@NonNull MotionEvent event) {
        if (visualPatch == null || !hasOverlay) {
            return false;
        }

        // Compute and use padded touch shape for expanded touch area
        buildPaddedTouchShape();
        PointF pointF = new PointF(event.getX(), event.getY());
        return paddedTouchShape.contains(pointF);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children, which means the video view, are drawn under the on-screen content matrix, so
        // the video pans and zooms with the content; setMatrix replaces the canvas matrix rather
        // than adding to it.
        canvas.save();
        Matrix matrix = visualPatch.getContentMatrixOnScreen();
        canvas.setMatrix(matrix);
        super.dispatchDraw(canvas);
        canvas.restore();
        PuzzleVideoView videoView = visualPatch.getVideoView();
        // While no video frame is shown, each non-background drawable is drawn, with overlay
        // renderers drawn only when selected, and its bounds are passed to the listener.
        if (videoView == null || videoHidden) {
            synchronized (visualPatch.getNonBackgroundPatchDrawables()) {
                for (BasePatchDrawable drawable : visualPatch.getNonBackgroundPatchDrawables()) {
                    canvas.save();
                    if (drawable instanceof DrawablePatchRenderer) {
                        if (selected) {
                            drawable.draw(canvas);
                        }
                    } else {
                        drawable.draw(canvas);
                    }
                    RectF bound = drawable.getBoundsF();
                    if (viewListener != null) {
                        viewListener.onPatchDraw(canvas, bound);
                    }
                    canvas.restore();
                }
            }
        } else {
            // While the video is showing, non-overlay drawables get only onAfterDraw so they do
            // not paint over the frame, and this loop runs without the list lock.
            for (BasePatchDrawable drawable : visualPatch.getNonBackgroundPatchDrawables()) {
                if (drawable instanceof DrawablePatchRenderer) {
                    if (selected) {
                        drawable.draw(canvas);
                    }
                } else {
                    drawable.onAfterDraw(canvas);
                }
            }
        }
        if (videoPaused && videoView != null) {
            canvas.save();
            if (videoPauseIcon == null) {
                videoPauseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.meitu_puzzle__video_pause_icon);
            }
            // On the free tab the icon is centred on drawingRect mapped through the content
            // matrix, so it follows the moved content; otherwise it is centred on the view.
            if (isFreeTab) {
                videoPauseBounds.set(drawingRect);
                visualPatch.getContentMatrixOnScreen().mapRect(videoPauseBounds);
                float centerX = videoPauseBounds.centerX();
                float centerY = videoPauseBounds.centerY();
                videoPauseBounds.set(centerX - pauseIconRadius, centerY - pauseIconRadius,
                        centerX + pauseIconRadius, centerY + pauseIconRadius);
            } else {
                videoPauseBounds.set(getWidth() / 2 - pauseIconRadius, getHeight() / 2 - pauseIconRadius,
                        getWidth() / 2 + pauseIconRadius, getHeight() / 2 + pauseIconRadius);
            }
            canvas.drawBitmap(videoPauseIcon, null, videoPauseBounds, null);
            canvas.restore();
        }
    }

    /**
     * Null when the context does not implement CentralController.
     */
    public CentralController getContextAsCentralController() {
        Context ctx = getContext();
        if (ctx instanceof CentralController) {
            return (CentralController) ctx;
        }
        return null;
    }

    public String getName() {
        // Poster patches get a formatted label with their patch index, and other patches get the
        // hash code as text.
        if (visualPatch instanceof PosterPhotoPatch) {
            return String.format(Locale.getDefault(), "索引 %d", visualPatch.getPatchIndex());
        }
        return "" + hashCode();
    }

    public VisualPatch getPatch() {
        return visualPatch;
    }

    /**
     * Null unless the patch content can be transformed.
     */
    public MatrixController getPatchIntrinsicContentTransform() {
        return intrinsicTransform;
    }

    /**
     * Null unless the patch content can be transformed.
     */
    public MatrixController getPatchOnScreenContentTransform() {
        return onScreenTransform;
    }

    /**
     * Null unless the patch content can be transformed.
     */
    public GestureHandler getTouchEventToMatrixTranslator() {
        return touchEventToMatrixTranslator;
    }

    @Override
    public boolean isSelected() {
        // Reads the patch's flag instead of the local selected field, so it follows selection
        // changes made on the patch directly.
        return visualPatch != null && visualPatch.isSelected();
    }

    public void updateBound() {
        // Maps the view's current parent-space rect back into the patch through limitRect and
        // limitScale.
        if (visualPatch != null) {
            visualPatch.updateBoundByMappedBoundInOtherWorld(getVisualBound(), limitRect, limitScale);
        }
    }

    /**
     * Fit the content to viewport's bound.
     */
    public void fitContentToRect(@NonNull Rect bound) {
        // Requires both controllers, so the patch must be content-transformable. When the viewport
        // must stay filled, the content is scaled to cover the bound, with s = max(bw/w, bh/h),
        // and the minimum zoom is set to 1.01. Example: a 1000x500 image in a 300x300 bound gives
        // s = 0.6 and content of 600x300.
        RectF boundF = new RectF(bound);
        onScreenTransform.state.setLimitRect(boundF);
        if (visualPatch.shouldKeepViewportFilled()) {
            onScreenTransform.state.setMinScale(1.01f);
            intrinsicTransform.state.setMinScale(1.01f);
            float w = visualPatch instanceof ImagePatch ? ((ImagePatch) visualPatch).getImageWidth() : visualPatch.getIntrinsicWidth();
            float h = visualPatch instanceof ImagePatch ? ((ImagePatch) visualPatch).getImageHeight() : visualPatch.getIntrinsicHeight();
            float s = Math.max(bound.width() / w, bound.height() / h);
            float contentWidth = w * s, contentHeight = h * s;
            boundF.inset(-contentWidth / 2, -contentHeight / 2);
            onScreenTransform.setSavedBounds(new MatrixController.RoundedRectBounds(bound.width(), bound.height(), contentWidth, contentHeight, 1.01f));
            onScreenTransform.updateContentRect(1.01f);
        }
        // The intrinsic controller always ends with the on-screen state scaled by 1 / limitScale.
        onScreenTransform.transferTo(intrinsicTransform, 1 / limitScale);
    }

    /**
     * Returns early when the video already has a size and its params match layoutBound. Otherwise
     * the margins are set so the video fills layoutBound. Example: a 400 px wide view with
     * layoutBound left 50 and width 300 gets a right margin of 50.
     */
    public void layoutVideoView(MTVideoView videoView) {
        if (videoView == null) {
            return;
        }

        RelativeLayout.LayoutParams lp = (LayoutParams) videoView.getLayoutParams();

        if (videoView.getVideoWith() > 0 && videoView.getVideoHeight() > 0 && lp.leftMargin == layoutBound.left
                && lp.topMargin == layoutBound.top && lp.width == layoutBound.width() && lp.height == layoutBound.height()) {
            return;
        }
        lp.leftMargin = (int) layoutBound.left;
        lp.topMargin = (int) layoutBound.top;
        lp.bottomMargin = (int) (getHeight() - layoutBound.height() - layoutBound.top);
        float left = getWidth() - layoutBound.width();
        lp.rightMargin = (int) (left - layoutBound.left);
        lp.width = (int) layoutBound.width();
        lp.height = (int) layoutBound.height();
        videoView.setLayoutSize(lp.width, lp.height);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Runs only when willNotDraw is false, which bindPatchAndOutline sets for every patch
        // except BoundaryPatch.
        super.onDraw(canvas);
        canvas.save();
        // visibleRect trims the part of the view that lies outside limitRect, as last computed by
        // isFitted.
        if (clipToBounds && visibleRect != null) {
            canvas.clipRect(visibleRect);
        }

        if (visualPatch != null) {
            visualPatch.getBackgroundPatchDrawable().draw(canvas);
            PuzzleVideoView videoView = visualPatch.getVideoView();

            if (videoView != null) {
                // The flip state is refreshed only once the player knows the frame size.
                if (videoView.getVideoWith() > 0 && videoView.getVideoHeight() > 0) {
                    if (visualPatch instanceof PosterPhotoPatch) {
                        ((PosterPhotoPatch) visualPatch).refreshVideoFlipState();
                    }
                    videoLayoutPending = false;
                }

                // Non-poster video patches size the video to the background drawable's draw rect.
                if (!(visualPatch instanceof PosterPhotoPatch)) {
                    Rect layoutBounds = visualPatch.getBackgroundPatchDrawable().computeDrawRect(getWidth(), getHeight());
                    if (layoutBounds != null) {
                        drawingRect.set(layoutBounds);
                        layoutBound.set(drawingRect);
                        layoutVideoView(visualPatch.getVideoView());
                    }
                }

                // The first ImagePatchRenderer wins: its clip bounds, when present, become the
                // video layout rect, and its substrate is drawn with its own draw matrix.
                for (BasePatchDrawable drawable : visualPatch.getNonBackgroundPatchDrawables()) {
                    if ((drawable instanceof ImagePatchRenderer)) {
                        Matrix matrix = drawable.getDrawMatrix(canvas);
                        Rect clip = ((ImagePatchRenderer) drawable).clipBounds;
                        if (clip != null) {
                            drawingRect.set(clip);
                            layoutBound.set(drawingRect);
                        }
                        layoutVideoView(videoView);
                        canvas.save();
                        ((ImagePatchRenderer) drawable).drawSubstrate(canvas, matrix);
                        canvas.restore();
                        break;
                    }
                }

                // The video view stays invisible until the first draw after it has been laid out.
                if (videoView.getVisibility() == View.INVISIBLE) {
                    videoView.setVisibility(View.VISIBLE);
                }
            }
        }

        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width or height is ignored, so the rects always describe a real view.
        if (w != oldw || h != oldh) {
            if (w == 0 || h == 0) return;
            viewportRectF.set(0, 0, w, h);
            viewportRect.set(0, 0, w, h);
            visibleRect.set(0, 0, w, h);

            // Initial layout only.
            if (visualPatch.isContentTransformable() && oldh == 0 && oldw == 0) {
                applyContentTransform(viewportRect, false, false);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Content gestures run only for transformable patches, and only while selected when the
        // patch asks for that.
        if (visualPatch != null && visualPatch.isContentTransformable() && (!visualPatch.isContentTransformableOnlyWhenSelected() || visualPatch.isSelected())) {
            boolean down = event.getActionMasked() == MotionEvent.ACTION_DOWN;
            boolean up = event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL;
            boolean delegateTouch = visualPatch.isTouchEventOutsideContentDelegated();
            boolean delegate = true;
            if (down) {
                // Hardware layer for the gesture; after the up, non-video patches return to a
                // software layer.
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
                delegateTarget = null;
                touchStarted = isTouchOnPatch(event);

                // The content is grabbed only when the touch hits the padded overlay, the view is
                // selected and no pointer lock is active.
                touchOnContent = !singlePointerLock && isTouchOnContent(event) && selected;
                if (touchOnContent) {
                    // The detector anchors to the content's current position, so movement is
                    // measured from where the content is.
                    touchHelper.setAnchor(onScreenTransform.state.getPosX(), onScreenTransform.state.getPosY());
                }

                if (patchGroupManager != null) {
                    // Without a manager the down is always allowed.
                    delegate = patchGroupManager.handleTouch(this, event);
                }
                // Handled when already interacting, or when allowed and the touch hits the patch
                // or its content, or when this patch does not pass outside touches on. Example: a
                // miss on a patch that delegates is not handled.
                touchHandled = interacting || (delegate && (touchStarted || touchOnContent || !delegateTouch));

                if (singlePointerLock) {
                    // Under a lock, only the locked pointer, or any pointer when the id is
                    // negative, can start the gesture.
                    touchHandled = touchHandled && (this.pointerId < 0 || this.pointerId == event.getPointerId(0));
                }

            } else if ((up) && !visualPatch.isVideoPatch()) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            ignoreTouch = false;
            if (touchHandled) {
                // Under a pointer lock, the up of a touch that began on the patch, with no
                // interacting intention, selects this view.
                if (!touchInteractingIntention && touchStarted && singlePointerLock && up) {
                    setChecked(true);
                }

                if (gestureDetector != null && !singlePointerLock) {
                    gestureDetector.onTouchEvent(event);
                }
                interacting = true;
                // interacting is set before dispatch and cleared after the up, so hasTouchEffect
                // sees the gesture while its events are handled.
                dispatchToTranslator(event);

                if (up) {
                    interacting = false;
                }

                return true;
            } else {
                interacting = false;
                patchGroupManager:
                {
                    if (!singlePointerLock && patchGroupManager != null && delegate && delegateTouch) {
                        // Delegate the touch events to the patch view found for this event.
                        if (delegateTarget == null) {
                            // The target is looked up once per gesture and brought to front, which
                            // also selects it in the manager.
                            delegateTarget = patchGroupManager.findPatchAt(this, event);

                            if (delegateTarget != null) {
                                delegateTarget.bringToFront();
                            }
                        }

                        boolean mightDelegateOutside = delegateTarget != null;

                        if (mightDelegateOutside) {
                            // ignoreTouch stays true until the up is forwarded.
                            ignoreTouch = !up;

                            if (up) {
                                // The up is passed on first, then the lock is released and the
                                // target forgotten.
                                delegateTarget.dispatchTouchEvent(event);
                                delegateTarget.setPointerLock(false, -1);
                                delegateTarget = null;
                            } else {
                                // The target is locked to this pointer before each forwarded
                                // event, so it skips its own content and tap handling.
                                delegateTarget.setPointerLock(true, event.getPointerId(0));
                                delegateTarget.dispatchTouchEvent(event);
                            }

                            return true;
                        }
                    }
                }

                if (down) {
                    // A down that is neither handled nor forwarded deselects this view.
                    setChecked(false);
                }

                return false;
            }
        } else {
            // Non-transformable patches still get tap detection; in a vertically scrolling world
            // with no poster selected, touch ownership passes to the world and the event is left
            // unconsumed.
            if (gestureDetector != null) gestureDetector.onTouchEvent(event);
            if (getParent().getParent() instanceof PatchedWorldView) {
                if (((PatchedWorldView) getParent().getParent()).isVerticalScroll() && !((PatchedWorldView) getParent().getParent()).hasPosterSelected()) {
                    ((PatchedWorldView) getParent().getParent()).setTouchOriginalOwner(this);
                    return false;
                }
            }

            return super.onTouchEvent(event);
        }
    }

    public void setChecked(boolean check) {
        setCheckedInternal(check, true);
    }

    /**
     * Starting a drag pauses a playing poster video and redraws.
     */
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
        if (visualPatch != null) {
            visualPatch.setDragging(dragging);
        }
        if (dragging && visualPatch instanceof PosterPhotoPatch) {
            PosterPhotoPatch photoPatch = (PosterPhotoPatch) visualPatch;
            if (photoPatch.isVideoPatch() && photoPatch.isVideoPlay()) {
                photoPatch.getVideoView().pause();
                postInvalidate();
            }
        }
    }

    public void setIsFreeTab(boolean isFreeTab) {
        this.isFreeTab = isFreeTab;
    }

    public void setIsRootPatch(boolean isRoot) {
        this.rootPatch = isRoot;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // Clearing translation makes the new params the only source of position, replacing offsets
        // left by setX and setY during a drag.
        super.setLayoutParams(layoutParams);
        setTranslationX(0);
        setTranslationY(0);
    }

    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    void setOnCheckedChangeWidgetListener(CheckedChangeListener listener) {
        this.checkedChangeWidgetListener = listener;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Every listener is wrapped, and the wrapper is remembered for bindPatchAndOutline.
        super.setOnClickListener(clickWrapper = new WrappedClickListener(listener));
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        // Every listener, null included, is wrapped in the drag handler, so a touch listener
        // always handles dragging for movable patches.
        super.setOnTouchListener(new MovableTouchListener(listener));
    }

    /**
     * Needed for selection, hit lookup and the boundary range and neighbour code.
     */
    public void setPatchAwareComponent(PatchedWorldTouchHandler manager) {
        this.patchGroupManager = manager;
    }

    public void setPatchViewListener(PatchViewListener listener) {
        viewListener = listener;
    }

    public void setTouchInteractingIntentionAware(boolean awareDelaying) {
        touchInteractingIntention = awareDelaying;
    }

    public void bindPatch(VisualPatch patch) {
        bindPatchAndOutline(patch, null);
    }

    /**
     * Boundary patches skip onDraw. Selection and overlay presence are read from the patch.
     * Transformable patches get an intrinsic controller without translation and an on-screen one
     * with it. The gesture tree has translate at the root with scale and rotate children, or scale
     * with a rotate child, or rotate alone; only the translate tree uses the 4 degree snap
     * threshold. Movable patches get the drag listener, and poster patches without an initial
     * transform get hidden outline and invaded borders.
     */
    public void bindPatchAndOutline(@NonNull VisualPatch patch, @Nullable BorderDrawable outline) {
        visualPatch = patch;

        if (visualPatch instanceof BoundaryPatch) {
            setWillNotDraw(true);
        } else {
            setWillNotDraw(false);
        }

        selected = visualPatch.isSelected();
        hasOverlay = false;

        // The list is locked while it is scanned for an overlay renderer.
        synchronized (visualPatch.getNonBackgroundPatchDrawables()) {
            for (BasePatchDrawable drawable : visualPatch.getNonBackgroundPatchDrawables()) {
                if ((drawable instanceof DrawablePatchRenderer)) {
                    hasOverlay = true;
                }
            }
        }

        if (visualPatch instanceof PosterPhotoPatch) {
            gestureDetector = new GestureDetector(getContext(), gestureListener);
        }

        if (visualPatch.isContentTransformable()) {
            if (clickWrapper == null) {
                setOnClickListener(new WrappedClickListener(null));
            }
            intrinsicTransform = new MatrixController(new MatrixController.ZoomState().setTranslateEnabled(false).setBounceEnabled(visualPatch.shouldKeepViewportFilled()),
                    visualPatch.getIntrinsicContentMatrix(), "Intrinsic");
            onScreenTransform = new MatrixController(new MatrixController.ZoomState().setTranslateEnabled(true).setBounceEnabled(visualPatch.shouldKeepViewportFilled()),
                    visualPatch.getContentMatrixOnScreen(), "OnScreen");
            if (visualPatch.isContentTranslatable()) {
                touchEventToMatrixTranslator = new TranslateTouchHandler(this);
                if (visualPatch.isContentScalable()) {
                    touchEventToMatrixTranslator.addChild(new ScaleGestureHandler(0.005f));
                }
                if (visualPatch.isContentRotatable()) {
                    touchEventToMatrixTranslator.addChild(new RotateGestureHandler().setSnapToAngle(true).setAngleThreshold(4.0f));
                }
            } else {
                if (visualPatch.isContentScalable()) {
                    touchEventToMatrixTranslator = new ScaleGestureHandler(this);
                    if (visualPatch.isContentRotatable()) {
                        touchEventToMatrixTranslator.addChild(new RotateGestureHandler().setSnapToAngle(true));
                    }
                } else {
                    touchEventToMatrixTranslator = new RotateGestureHandler(this).setSnapToAngle(true);
                }
            }
            // Both controllers receive every gesture, so the on-screen and intrinsic matrices stay
            // in step.
            touchEventToMatrixTranslator.addTarget(onScreenTransform).addTarget(intrinsicTransform);
            touchHelper = new TouchGestureDetector(true, 4);
        }

        if (visualPatch.isMovable()) {
            setOnTouchListener(null);
        }

        if (outline != null) {
            // A passed outline starts hidden; otherwise poster patches without an initial
            // transform get a hidden default border.
            outline.setVisible(false, true);
            patch.setPatchOutlineDrawable(outline);
        } else {
            if (visualPatch instanceof PosterPhotoPatch) {
                if (!visualPatch.hasInitialContentTransform()) {
                    BorderDrawable borderDrawable1 = new BorderDrawable();
                    borderDrawable1.setVisible(false, true);
                    patch.setPatchOutlineDrawable(borderDrawable1);
                }
            }
        }

        if (visualPatch instanceof PosterPhotoPatch) {
            if (!visualPatch.hasInitialContentTransform()) {
                BorderDrawable invadedDrawable;
                invadedDrawable = new BorderDrawable();
                invadedDrawable.setVisible(false, true);
                visualPatch.setPatchInvadedDrawable(invadedDrawable);
            }
        }

    }

    /**
     * onPatchTouched fires after each event forwarded to the gesture translator, and onPatchDraw
     * fires for each non-background drawable while no video frame is shown.
     */
    public interface PatchViewListener {
        void onPatchTouched(PatchView view, MotionEvent event);

        void onPatchDraw(Canvas canvas, RectF bound);
    }

    /**
     * Called from setCheckedInternal after the state and the patch have changed.
     */
    public interface CheckedChangeListener {
        void onCheckedChanged(PatchView patchView, boolean checked);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private class MovableTouchListener implements OnTouchListener {
        OnTouchListener delegate;

        MovableTouchListener(OnTouchListener listener) {
            delegate = listener;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Non-movable patches leave the event to onTouchEvent.
            if (visualPatch == null || !visualPatch.isMovable()) {
                return false;
            }

            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (patchGroupManager == null) {
                    moveAllowed = true;
                } else {
                    // An ongoing drag keeps its permission; otherwise the manager decides.
                    moveAllowed = draggingNow || patchGroupManager.handleTouch(PatchView.this, event);
                }
            }

            if (!moveAllowed) {
                return false;
            }

            draggingNow = true;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragOffsetX = view.getX() - event.getRawX();
                    dragOffsetY = view.getY() - event.getRawY();
                    if (visualPatch instanceof BoundaryPatch) {
                        // The boundary's allowed range is computed once per drag, at the down.
                        limitBoundaryRange();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    boolean translateHorizontal;
                    float x = event.getRawX() + dragOffsetX;
                    float y = event.getRawY() + dragOffsetY;
                    if (getParent().getParent() instanceof PatchedWorldView) {
                        PatchedWorld world = ((PatchedWorldView) getParent().getParent()).patchedWorld;
                        if (world != null && !world.allowPatchMoveOutsideRootPatchBound()) {
                            // Clamps the top-left so the whole view stays inside the limit.
                            // Example: limit 0 to 1000 and width 200 turn x = 900 into 800.
                            x = Math.min(Math.max(x, limitRect.left), limitRect.right - view.getWidth());
                            y = Math.min(Math.max(y, limitRect.top), limitRect.bottom - view.getHeight());
                        }

                        if (getPatch() != null && getPatch().isAutoMagnetizePatchToSuggestedPosition()) {
                            // If both axes are within 10 px of the laid-out position, both axes
                            // snap back to it.
                            final float deviation = 10f;
                            // Example: a layout left of 100 and top of 50 with x = 106 and y = 45
                            // snap to (100, 50).
                            if (Math.abs(x - view.getLeft()) <= deviation
                                    && Math.abs(y - view.getTop()) <= deviation) {
                                x = view.getLeft();
                                y = view.getTop();
                            }
                        }
                    }

                    boolean moveHorizontal = false, moveVertical = false;
                    if (visualPatch instanceof BoundaryPatch) {
                        // For a horizontal boundary, Y is locked from the start, and the candidate
                        // bound uses the new x with the current y. X is locked as well when that
                        // bound, shrunk by 2 px, falls outside the limited range; with both axes
                        // locked the event is consumed and the view does not move. Vertical
                        // boundaries work the same way with the axes swapped.
                        translateHorizontal = ((BoundaryPatch) visualPatch).isTranslateHorizontal();
                        moveHorizontal = !translateHorizontal;
                        moveVertical = translateHorizontal;
                        visualPatch.getBoundByMappedBoundInOtherWorld(rectAtPoint(moveHorizontal ? getX() : x, moveVertical ? getY() : y),
                                limitRect, limitScale, boundScratch);
                        boundScratch.inset(2, 2);
                        if (moveVertical) {
                            moveHorizontal = !visualPatch.checkIfBoundInsideLimitedRange(boundScratch);
                        } else {
                            moveVertical = !visualPatch.checkIfBoundInsideLimitedRange(boundScratch);
                        }

                    }
                    if (!moveHorizontal && !moveVertical) {
                        view.setX(x);
                        view.setY(y);
                    } else {
                        if (moveHorizontal && moveVertical) {
                            return true;
                        }

                        if (!moveHorizontal) {
                            view.setX(x);
                        } else {
                            view.setY(y);
                        }
                    }

                    if (clipToBounds) {
                        // isFitted also refreshes visibleRect, so the clip follows the drag.
                        if (!isFitted()) view.invalidate();
                    }

                    if (visualPatch != null) {
                        // The centre is stored before updateBound so extendNeighbors can measure
                        // how far the boundary moved.
                        centerPoint.set(visualPatch.getCenterPoint().x, visualPatch.getCenterPoint().y);
                        updateBound();
                        if (visualPatch instanceof BoundaryPatch && patchGroupManager != null) {
                            extendNeighbors();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    draggingNow = false;
                    break;
            }
            return true;
        }
    }

    /**
     * Forwards clicks to the wrapped listener, if any.
     */
    private class WrappedClickListener implements OnClickListener {
        OnClickListener delegate;

        WrappedClickListener(OnClickListener v) {
            delegate = v;
        }

        @Override
        public void onClick(View v) {
            // A wrapper with no delegate, as bindPatchAndOutline installs, still makes the view
            // clickable but does nothing on click.
            if (delegate != null) {
                delegate.onClick(v);
            }
        }
    }
}
