/*
 * Shows a PatchedWorld inside a ScrollView by turning each visual patch into a PatchView, placing
 * all of them in one FrameLayout container and drawing the world itself behind them. reloadWorld
 * computes fitScale and worldBounds, and rebuild then creates the views. buildWorldViews places
 * each view with layoutPatchView, which records its pixel rect in patchBounds. Those rects, not
 * the views' own positions, drive hit testing and the swapping of poster photos by drag.
 * dispatchTouchEvent tracks the touch in container coordinates and moves a translucent drag
 * preview. In vertical-scroll mode, a long press shrinks the world to half scale, and onTouchEvent
 * with a Handler runnable then auto-scrolls while the preview is dragged. patchViews, patchBounds
 * and anchorIndexMap share index positions, so they are cleared and rebuilt together.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.framework.R;
import com.renvozo.image_process.VideoPuzzleModel;
import com.renvozo.library.uxkit.util.codingUtil.TranslateTouchHandler;
import com.renvozo.meitupic.meltenor.core.frame.simple_frame.GuildLinePatch;
import com.renvozo.util.AudioFocusHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import logging.Logger2;

public class PatchedWorldView extends ScrollView implements PatchedWorldTouchHandler {

    /**
     * Pixel rect that the root patch covers inside this view once fitted; computeFitScale fills
     * it, and layoutPatchView and the mask view place content relative to it.
     */
    protected final Rect worldBounds = new Rect();
    /**
     * Keyed by layer position: the root patch is at key 0 when it has a view, and layered patches
     * follow. Patches without a view leave gaps in the keys, so most code walks index positions
     * with valueAt, and patchBounds uses the same keys so positions match.
     */
    private final SparseArray<PatchView> patchViews = new SparseArray<>();
    /**
     * 贴纸的bound
     */
    private SparseArray<RectF> patchBounds = new SparseArray<>();
    // ========================================================
    // 和拖动有关的
    // ========================================================
    private final PointF dragCenter = new PointF();
    private PatchedWorldListener listener;
    private FrameLayout worldContainer;
    /**
     * View id of the checked poster, or -1 for none; for poster views the id is the patch index
     * assigned in buildWorldViews.
     */
    private int checkedId = -1;
    /**
     * 滑动的手势
     */
    private GestureDetector gestureDetector;
    /**
     * 普通模式下的缩放
     */
    private float zoomScale = 1.0f;
    /**
     * 贴纸所处的画布
     */
    protected PatchedWorldDrawable drawable;
    /**
     * 画布
     */
    protected PatchedWorld patchedWorld;
    /**
     * Factor from world units to view pixels, set by computeFitScale before every rebuild.
     */
    protected float fitScale;
    /**
     * Re-entrancy guard: unchecking the previous view can call back into CheckedListener, and the
     * guard makes that nested call return at once.
     */
    private boolean updatingChecked = false;
    /**
     * Restored state whose checked id is applied again on every reloadWorld.
     */
    private SavedState savedState;
    private TextPatch.TextPatchPredicate textEditClickListener;
    /**
     * View granted the touch by handleTouch; cleared on up or cancel, and forwarded to the
     * listener while it is handling touch.
     */
    private PatchView touchOwner = null;
    /**
     * Receives the next single tap in vertical-scroll mode once, then is cleared.
     */
    private PatchView originalOwner = null;
    /**
     * Dashed frames added over editable text patches; clearViews empties the list on every
     * rebuild.
     */
    public final List<ImageView> editableIcons = new ArrayList<>();
    private boolean useWorldMask = false;
    protected WorldMaskView worldMaskView = null;

    private boolean supportSwap = true;
    /**
     * Half-transparent copy of the dragged photo, added to worldContainer only for the length of a
     * drag.
     */
    private ImageView dragPreview;
    /**
     * Top-left of the drag preview in container units; it starts at the source's bounds and moves
     * by each touch delta.
     */
    private float dragX;
    private float dragY;
    /**
     * For each view position, the anchor address reported by its patch; animateSwap rewrites
     * entries when the posters they anchor to trade places.
     */
    private int[] anchorIndexMap;
    /**
     * Touch position in container units. On down it is (screenY + scrollY) / zoomScale, and after
     * that it only accumulates deltas; for example, y 300 with scroll 200 at scale 0.5 gives 1000.
     */
    private float worldTouchX;
    private float worldTouchY;
    /**
     * Screen Y where the finger rose in zoom mode; endDragWithZoom uses it to choose the scroll
     * offset.
     */
    private float zoomTouchY;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Position of the poster being dragged, or -1 when the touch did not start on one.
     */
    private int sourceIndex;
    private int hoverIndex;
    private PatchView dragSource;
    private PatchView hoverTarget;
    /**
     * True from enterZoomMode until exitZoom; while set, onInterceptTouchEvent always intercepts
     * and onTouchEvent drives the drag.
     */
    private boolean inZoomMode;
    private int expressionAmount = -1;
    private boolean scaleAnimating;
    /**
     * Screen-Y thresholds for auto scroll, set in enterZoomMode. For a height of 1500 they are
     * midTop 500, midBottom 1000, farTop 300 and farBottom 1200.
     */
    private int bandMidBottom;
    private int bandFarBottom;
    private int bandMidTop;
    private int bandFarTop;
    /**
     * -1 means unset; more than 1 enables long-press swapping, and exactly 1 only makes poster
     * views clickable.
     */
    private int photoAmount = -1;
    private boolean verticalScroll = false;
    private AnimatorSet zoomOutSet;
    private AnimatorSet zoomInSet;
    private boolean photoPatchConfined = true;
    /**
     * Lists of view positions grouped by the anchor address each patch reports; animateSwap looks
     * groups up by poster position and trades them when posters swap.
     */
    private final SparseArray<List<Integer>> anchorGroups = new SparseArray<>();
    private GuildLinePatch guildLinePatch;
    private AudioFocusHelper audioFocus = null;
    private PatchView.CheckedChangeListener checkedListener;
    private OnCheckedChangeListener checkedChangeListener;

    // =========================================================
    // auto scroll while drag patch
    // =========================================================
    private boolean allowScrollUp = true;
    private boolean allowScrollDown = true;
    /**
     * Created with the constructing thread's looper, so the runnable runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run picks a scroll step from the band that currentTouchY falls in and scrolls by it. It
     * also moves the touch point and preview by the same amount so they stay under the finger,
     * then calls onDragMove, which posts the runnable again after 15 ms in vertical-scroll mode.
     */
    private final Runnable autoScrollRunnable = new Runnable() {
        int slowStep = 10;
        int fastStep = 40;
        int step = 0;

        @Override
        public void run() {
            // Drops any queued copy so that only one run is pending once onDragMove posts again.
            handler.removeCallbacks(autoScrollRunnable);
            // Once the touch passes the top or bottom of the content, scrolling that way is
            // blocked until scrolling goes the other way or the touch ends.
            if (worldTouchY < 0) {
                allowScrollUp = false;
            } else if (worldTouchY > contentHeight) {
                allowScrollDown = false;
            }
            // With the example bands, a touch at y 250 is above farTop 300 and gives step -40,
            // while y 400 is only above midTop and gives -10. A step of 0 scrolls nothing.
            if (currentTouchY < bandMidTop && worldTouchY > 0 && allowScrollUp && getScrollY() > 0) {
                allowScrollDown = true;
                step = -(currentTouchY < bandFarTop ? fastStep : slowStep);
            } else if (currentTouchY > bandMidBottom && worldTouchY < contentHeight && allowScrollDown
                    && getScrollY() < maxScrollY) {
                allowScrollUp = true;
                step = currentTouchY > bandFarBottom ? fastStep : slowStep;
            } else {
                step = 0;
                handler.removeCallbacks(autoScrollRunnable);
            }
            // The scroll step is converted to container units; a 40-pixel step at scale 0.5 moves
            // the touch and the preview by 80.
            worldTouchY += step / zoomScale;
            dragY += step / zoomScale;
            smoothScrollBy(0, step);
            onDragMove();
        }
    };
    private float currentTouchY;
    private int maxScrollY;
    private float contentHeight = -1f;
    /**
     * Acts only when more than one photo exists and a drag source was found on down. At half scale
     * it enters zoom mode directly; otherwise zoomOut enters it when the animation starts. It
     * returns true, which consumes the press, except when the source is missing.
     */
    private final OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override public boolean onLongClick(View v) {
            if (photoAmount > 1) {
                if (dragSource == null) return false;
                if (zoomScale == .5f) {
                    enterZoomMode();
                } else {
                    zoomOut(true);
                }
            }
            return true;
        }
    };
    /**
     * Attached by configureAbsorb only to patches with absorb enabled; it forwards their touches
     * and draw passes to the guide-line patch.
     */
    private PatchView.PatchViewListener patchViewListener = new PatchView.PatchViewListener() {
        @Override public void onPatchTouched(PatchView patchView, MotionEvent event) {
            if (guildLinePatch != null) {
                guildLinePatch.setShowGuildLine(event);
            }
        }

        /***
         * draw GuildLine
         */
        @Override public void onPatchDraw(Canvas canvas, RectF bounds) {
            if (bounds != null && guildLinePatch != null) {
                guildLinePatch.onBitmapDraw(canvas, bounds);
            }
        }
    };

    /**
     * Returning false lets the framework apply alpha to this view without an offscreen layer.
     */
    @Override public boolean hasOverlappingRendering() {
        return false;
    }

    private class CheckedListener implements PatchView.CheckedChangeListener {
        /**
         * Unchecks the previously checked view under the guard, then records this view's id, or -1
         * when it became unchecked, and notifies the listener.
         */
        @Override public void onCheckedChanged(PatchView patchView, boolean isChecked) {
            if (updatingChecked) return;
            updatingChecked = true;
            if (checkedId != -1) {
                setPatchChecked(checkedId, false);
            }
            updatingChecked = false;
            final int checkId = patchView.getId();
            setCheckedId(isChecked ? checkId : -1);

            invalidateOverlay();
        }
    }

    /**
     * Handles taps that reach the ScrollView itself.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override public boolean onSingleTapUp(MotionEvent e) {
            // In vertical-scroll mode, a pending originalOwner gets the tap instead; otherwise the
            // tap clears the checked poster.
            if (verticalScroll) {
                if (originalOwner != null) {
                    originalOwner.performSingleTap(e);
                    originalOwner = null;
                } else {
                    checkIndex(-1);
                }
            } else {
                checkIndex(-1);
            }
            return super.onSingleTapUp(e);
        }
    };

    /**
     * Both constructors only set up drawing and gesture detection; views are built later by
     * reloadWorld.
     */
    public PatchedWorldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PatchedWorldView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Zoom-mode drag step. It keeps the last hovered poster when the touch is between posters and
     * swaps slots once the touch crosses the size-adjusted boundary.
     */
    private void updateDragTarget() {
        final int hoverPosterIndexAt = findPosterIndexAt(worldTouchX, worldTouchY);
        if (hoverPosterIndexAt != -1) {
            hoverIndex = hoverPosterIndexAt;
        }
        if (hoverIndex != sourceIndex && sourceIndex != -1 && hoverIndex != -1) {
            PatchView hoverView = patchViewAt(hoverIndex);
            final int srcIdx = sourceIndex;
            final int hoverIdx = hoverIndex;
            RectF srcRect = patchBounds.valueAt(srcIdx);
            RectF tarRect = patchBounds.valueAt(hoverIdx);
            if (srcRect == null || tarRect == null) return;
            final int direction = srcRect.top < tarRect.top ? 1 : 0;
            // Example: the source spans 0–400 and the target 400–700 (height 300), so the
            // direction is 1 and the swap waits until worldTouchY reaches 0 + 300. After the swap
            // the target sits at 0–300 and the source at 300–700, so the finger is already on the
            // new boundary.
            if (direction == 1 && worldTouchY < srcRect.top + tarRect.height()) return;
            if (direction == 0 && worldTouchY > tarRect.top + srcRect.height()) return;
            // The rects are swapped first so that the anchored patches and both posters animate
            // towards the new slots; sourceIndex still names the dragged poster, whose rect has
            // moved.
            swapRects(srcIdx, hoverIdx, direction);
            animateSwap(srcIdx, hoverIdx, direction);
            if (hoverView != null) {
                hoverView.animate().x(patchBounds.valueAt(hoverIdx).left).y(patchBounds.valueAt(hoverIdx).top)
                        .setDuration(400);
                hoverTarget = patchViewAt(hoverIndex);
            }
            if (dragSource != null) {
                dragSource.animate().x(patchBounds.valueAt(srcIdx).left).y(patchBounds.valueAt(srcIdx).top)
                        .setDuration(400L);
            }
        }
    }

    /**
     * Ends a drag from dispatchTouchEvent, snapping the source view back to its bounds.
     */
    private void endDragSession() {
        clearDragState();
    }

    /**
     * Clears drag tracking and returns to full scale before a reload, so that no stale index
     * points into the rebuilt arrays.
     */
    private void resetState() {
        hoverTarget = null;
        dragSource = null;
        hoverIndex = -1;
        sourceIndex = -1;
        worldTouchY = 0;
        lastTouchY = 0;
        worldTouchX = 0;
        lastTouchX = 0;
        scaleAnimating = false;
        zoomScale = 1.0f;
    }

    /**
     * Maps the patch's world bounds into view pixels with mapBoundInOtherWorld, worldBounds and
     * fitScale, stores that rect in patchBounds, and builds margin layout params from it. The view
     * must already sit in patchViews, with a bounds entry at the same position. It returns null
     * when the view has no patch.
     */
    @Nullable private MarginLayoutParams layoutPatchView(@NonNull PatchView patchView) {
        VisualPatch patch = patchView.getPatch();
        if (patch != null) {
            final Rect r = new Rect();
            patch.mapBoundInOtherWorld(worldBounds, fitScale, r);
            final int width = r.width();
            final int height = r.height();

            MarginLayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.leftMargin = r.left;
            lp.topMargin = r.top;
            int patchViewIdx = patchViews.indexOfValue(patchView);
            RectF rect = patchBounds.valueAt(patchViewIdx);
            // patchBounds holds container pixel coordinates; hit tests and swaps read these rects,
            // not the view's current x or y.
            rect.set(lp.leftMargin, lp.topMargin, lp.leftMargin + lp.width, lp.topMargin + lp.height);
            if (patch instanceof PosterPhotoPatch) {
                lp.bottomMargin = patch.getMarginBottom();
            } else {
                // Non-poster patches join the group of the patch they anchor to; the contains
                // check keeps entries single, since adjustIndent and deselect lay out views again.
                int anchorPatchId = patch.getAnchorPatchAddress();
                anchorIndexMap[patchViewIdx] = anchorPatchId;
                List<Integer> anchors = anchorGroups.get(anchorPatchId);
                if (anchors == null) {
                    anchors = new ArrayList<>();
                    anchorGroups.put(anchorPatchId, anchors);
                }
                if (!anchors.contains(patchViewIdx)) {
                    anchors.add(patchViewIdx);
                }
            }
            if (patch instanceof TextPatch && ((TextPatch) patch).isEditable()) {
                TextPatch textPatch = (TextPatch) patch;
                // -1 is MATCH_PARENT; a vertical text patch gets a frame of full height, and a
                // horizontal one gets half the patch height.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        -1, textPatch.isVertical() ? -1 : r.height() / 2);

                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                // The tag keeps a single dashed frame per text patch across relayouts; an existing
                // frame is only resized.
                View existingFrame = patchView.findViewWithTag("textEditable");
                if (existingFrame == null) {
                    ImageView iv = new ImageView(getContext());
                    iv.setOnClickListener(v -> {
                        onEditableClick(textPatch, v);
                            }
                    );

                    iv.setBackgroundResource(R.drawable.dash_rect);
                    Animation anim_in = AnimationUtils.loadAnimation(getContext(), R.anim.anim_in);
                    anim_in.setFillAfter(true);
                    iv.setAnimation(anim_in);
                    editableIcons.add(iv);
                    patchView.addView(iv, layoutParams);
                    iv.setTag("textEditable");
                } else {
                    existingFrame.setLayoutParams(layoutParams);
                }
            }
            patchView.setLimitRect(fitScale, worldBounds);
            patchView.setLayoutParams(lp);
            return lp;
        }
        return null;
    }

    /**
     * Any size change rebuilds the world at full scale; it scrolls to the top only on the first
     * layout, when the old size was 0 by 0.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            reloadFitted(oldw == 0 && oldh == 0 ? true : false);
        }
    }

    /**
     * @param checkId {@link View#NO_ID} means cleared.
     * @param bd      whether event will be trigger.
     */
    private void setCheckedIndex(int checkId, boolean bd) {
        // Stores the id without touching any view; the caller is responsible for the views'
        // checked flags.
        checkedId = checkId;
        if (bd && checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(this, checkId);
        }
    }

    /**
     * manual set check attr to a patch view
     *
     * @param checkId checked
     */
    private void setPatchChecked(final int checkId, final boolean checked) {
        // Looks the id up in this view's hierarchy, so for posters it finds the view whose id is
        // that patch index; an unknown id does nothing.
        View check = findViewById(checkId);
        if (check != null && check instanceof PatchView) {
            ((PatchView) check).setChecked(checked);
        }
    }

    /**
     * Exchanges the slots of two rects while each keeps its own size; direction picks which edges
     * line up. For example, with case 0, a source at 400–700 and a target at 0–400 become 0–300
     * and 300–700.
     */
    private void swapRects(int curIdx, int tarIdx,
                           @IntRange(from = 0, to = 3) int direction) {
        RectF curRect = patchBounds.valueAt(curIdx);
        RectF tarRect = patchBounds.valueAt(tarIdx);
        // Every edge is copied first, because curRect is overwritten before tarRect is computed
        // from the old source edges.
        float src_left = curRect.left;
        float src_top = curRect.top;
        float src_right = curRect.right;
        float src_bottom = curRect.bottom;
        float tar_left = tarRect.left;
        float tar_top = tarRect.top;
        float tar_right = tarRect.right;
        float tar_bottom = tarRect.bottom;
        switch (direction) {
            case 0:
                curRect.set(tar_left, tar_top, tar_left + curRect.width(),
                        tar_top + curRect.height());

                tarRect.set(src_left, src_bottom - tarRect.height(), src_left + tarRect.width(),
                        src_bottom);
                break;
            case 1:
                curRect.set(tar_left, tar_bottom - curRect.height(), tar_left + curRect.width(),
                        tar_bottom);
                tarRect.set(src_left, src_top, src_left + tarRect.width(), src_top + tarRect.height());
                break;
            case 2:
                curRect.set(tar_left, tar_top, tar_left + curRect.width(), tar_top + curRect.height());
                tarRect.set(src_right - tarRect.width(), src_top, src_right,
                        src_top + tarRect.height());
                break;
            case 3:
                curRect.set(tar_right - curRect.width(), tar_top, tar_right, tar_top + curRect.height());
                tarRect.set(src_left, src_top, src_left + tarRect.width(), src_top + tarRect.height());
                break;
        }
    }

    /**
     * Drag step used when not zoomed. Once the touch leaves the source poster, it shows the
     * preview, hides the source and marks the hovered poster, moving the mark off the previous
     * one. It needs dragSource and dragPreview set, which ACTION_MOVE ensures before calling it.
     */
    private void updateHoverTarget() {
        PatchView oldHover = hoverTarget;
        hoverIndex = findPosterIndexAt(worldTouchX, worldTouchY);
        if (hoverIndex != sourceIndex) {
            dragPreview.setVisibility(View.VISIBLE);
            dragSource.setVisibility(View.INVISIBLE);
            dragSource.setDragging(true);
            hoverTarget = patchViewAt(hoverIndex);
            if (hoverTarget != null) {
                hoverTarget.setInvadedIndicator(true);
            }
            if (oldHover != hoverTarget && oldHover != null) {
                oldHover.setInvadedIndicator(false);
            }
            if (worldMaskView != null) worldMaskView.invalidate();
        } else {
            if (oldHover != null) {
                oldHover.setInvadedIndicator(false);
                if (worldMaskView != null) worldMaskView.invalidate();
            }
        }
    }

    /**
     * Moves the preview to the tracked drag position and refreshes its centre; half sizes use
     * integer division.
     */
    private void updateDragPreviewPosition() {
        if (dragPreview != null) {
            dragPreview.setX(dragX);
            dragPreview.setY(dragY);
            dragCenter.set(dragPreview.getX() + dragPreview.getWidth() / 2,
                    dragPreview.getY() + dragPreview.getHeight() / 2);
        }
    }

    /**
     * Moves the patches anchored to two posters whose rects were just swapped. Patches anchored to
     * either poster switch anchor addresses, and the size differences give the offsets. With move
     * 1, heights 400 and 300 give a smallOffset of -100, so the target's anchored patches shift up
     * 100 while the source's move only sideways by gapOffset. Finally the two groups trade keys.
     */
    private void animateSwap(int curIdx, int tarIdx, @IntRange(from = 0, to = 3) int move) {
        RectF curRect = patchBounds.valueAt(curIdx);
        RectF tarRect = patchBounds.valueAt(tarIdx);
        float srcHeight = curRect.height();
        float tarHeight = tarRect.height();
        float srcWidth = curRect.width();
        float tarWidth = tarRect.width();
        float smallOffset = srcHeight - tarHeight;
        float gapOffset = srcWidth - tarWidth;
        List<Integer> srcAnchors = anchorGroups.get(curIdx);
        List<Integer> tarAnchors = anchorGroups.get(tarIdx);
        if (srcAnchors != null) {
            for (Integer pIdx : srcAnchors) {
                anchorIndexMap[pIdx] = tarIdx;
            }
        }
        if (tarAnchors != null) {
            for (Integer pIdx : tarAnchors) {
                anchorIndexMap[pIdx] = curIdx;
            }
        }
        // anchors moved on both axes, and anchors moved only horizontally
        List<Integer> shiftedAnchors = srcAnchors;
        List<Integer> sideAnchors = tarAnchors;
        if (move == 1) {
            smallOffset = -smallOffset;
            gapOffset = -gapOffset;
            shiftedAnchors = tarAnchors;
            sideAnchors = srcAnchors;
        }
        if (shiftedAnchors != null) {
            for (Integer pIdx : shiftedAnchors) {
                PatchView p = patchViews.valueAt(pIdx);
                VisualPatch patch = p.getPatch();
                // Head and footing images stay where they are during swaps.
                if (patch instanceof ImagePatch && ((ImagePatch) patch).isHeadOrFooting()) {
                    continue;
                }
                int type = patch.getAnchorType();
                // Only anchor types 1 and 3 follow the width difference; the others keep their x.
                boolean marginRight = type == 1 || type == 3;
                RectF bound = patchBounds.valueAt(pIdx);
                bound.offset(marginRight ? gapOffset : 0, smallOffset);
                p.animate().x(bound.left).y(bound.top).setDuration(400);
            }
        }
        if (sideAnchors != null) {
            for (Integer pIdx : sideAnchors) {
                PatchView p = patchViews.valueAt(pIdx);
                VisualPatch patch = p.getPatch();
                if (patch instanceof ImagePatch && ((ImagePatch) patch).isHeadOrFooting()) {
                    continue;
                }
                int type = patch.getAnchorType();
                boolean marginRight = type == 1 || type == 3;
                RectF bound = patchBounds.valueAt(pIdx);
                bound.offset(marginRight ? gapOffset : 0, 0);
                p.animate().x(bound.left).y(bound.top).setDuration(400);
            }
        }
        anchorGroups.put(curIdx, tarAnchors);
        anchorGroups.put(tarIdx, srcAnchors);
    }

    /**
     * Re-checking the current id does nothing, and -1 clears. It unchecks the old view, checks the
     * new one, stores the id, notifies the listener only when bound is true, and redraws the
     * overlay.
     */
    private void applyChecked(int check, boolean bound) {
        if (check != -1 && check == checkedId) return;
        final int old = checkedId;
        if (old != -1) {
            setPatchChecked(old, false);
        }
        if (check != -1) {
            setPatchChecked(check, true);
        }
        setCheckedIndex(check, bound);
        invalidateOverlay();
    }

    /**
     * Ends a drag on release outside zoom mode; unlike clearDragState, it leaves the source view's
     * position unchanged.
     */
    private void endDragging() {
        if (dragSource != null) {
            dragSource.setVisibility(View.VISIBLE);
            dragSource.setDragging(false);
        }
        worldContainer.removeView(dragPreview);
        dragPreview = null;
        dragSource = null;
        hoverTarget = null;
    }

    /**
     * Creates the preview once per drag, sized like the source, and sets its visibility only then;
     * later calls refresh the image, alpha and position. The source patch is cast to ImagePatch,
     * so it must hold one.
     */
    private void showDragPreview(boolean show) {
        if (dragPreview == null) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(dragSource.getWidth(), dragSource.getHeight());
            dragPreview = new ImageView(getContext());
            worldContainer.addView(dragPreview, lp);
            dragPreview.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        dragPreview.setAlpha(0.5f);
        dragPreview.setImageBitmap(((ImagePatch) dragSource.getPatch()).getImage());
        dragPreview.setX(dragX);
        dragPreview.setY(dragY);
        dragCenter.set(dragPreview.getX() + dragPreview.getWidth() / 2,
                dragPreview.getY() + dragPreview.getHeight() / 2);
    }

    /**
     * On release, places the preview for the last time, then trades photo content if it is over
     * another poster.
     */
    private void updateDragging() {
        updateDragPreviewPosition();
        swapDragged();
    }

    /**
     * Shared by zoom-mode moves and auto scroll; in vertical-scroll mode each call schedules the
     * auto-scroll runnable again.
     */
    private void onDragMove() {
        updateDragPreviewPosition();
        updateDragTarget();
        if (verticalScroll) {
            handler.postDelayed(autoScrollRunnable, 15);
        }
    }

    /**
     * Animates the world to half scale around the touch point. If it is already at 0.5 and idle,
     * it only enters zoom mode when upScroll is set. The animator set is built once per container,
     * so its listener keeps the upScroll value of the call that built it.
     */
    private void zoomOut(boolean upScroll) {
        if (zoomScale == .5f && !scaleAnimating) {
            if (upScroll) {
                enterZoomMode();
            }
            return;
        }
        worldContainer.setPivotX(getWidth() / 2);
        worldContainer.setPivotY(worldTouchY);
        if (!upScroll) {
            // Without upScroll, the view first scrolls down a quarter of its height.
            scrollTo(0, getHeight() / 4);
        }

        if (zoomOutSet == null) {
            zoomOutSet = new AnimatorSet();
            // Over 500 ms this view's scaleX and the container's scaleY both go to 0.5.
            ObjectAnimator oa1 = ObjectAnimator.ofFloat(this, "scaleX", .5f).setDuration(500);
            ObjectAnimator oa2 = ObjectAnimator.ofFloat(worldContainer, "scaleY", .5f).setDuration(500);
            zoomOutSet.addListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {
                    if (upScroll) {
                        enterZoomMode();
                    }
                    scaleAnimating = true;
                }

                @Override public void onAnimationEnd(Animator animation) {
                    // zoomScale changes only at the end, so touches during the animation still
                    // convert with the old scale.
                    zoomScale = .5f;
                    scaleAnimating = false;
                }

                @Override public void onAnimationCancel(Animator animation) {

                }

                @Override public void onAnimationRepeat(Animator animation) {

                }
            });
            zoomOutSet.playTogether(oa1, oa2);
        }
        zoomOutSet.start();
        if (listener != null) {
            listener.onWorldViewDetached(this);
        }
    }

    /**
     * Needs a drag source. It sets the auto-scroll bands from the current height and swaps the
     * source view for the visible preview.
     */
    private void enterZoomMode() {
        if (dragSource != null) {
            inZoomMode = true;
            int saveHeight = getHeight();
            bandMidTop = saveHeight / 3;
            bandMidBottom = bandMidTop * 2;
            bandFarTop = saveHeight / 5;
            bandFarBottom = bandFarTop * 4;
            dragSource.setVisibility(View.INVISIBLE);
            showDragPreview(true);
        }
    }

    /**
     * Snaps the source view back to its rect in patchBounds, which after swaps is its new slot,
     * then removes the preview.
     */
    private void clearDragState() {
        if (dragSource != null) {
            dragSource.setVisibility(View.VISIBLE);
            dragSource.setDragging(false);
            if (sourceIndex != -1) {
                dragSource.setX(patchBounds.valueAt(sourceIndex).left);
                dragSource.setY(patchBounds.valueAt(sourceIndex).top);
            }
        }
        worldContainer.removeView(dragPreview);
        dragPreview = null;
        dragSource = null;
        hoverTarget = null;
        if (worldMaskView != null) worldMaskView.invalidate();
    }

    /**
     * Like clearDragState, but also refreshes the source view's bound and restores the scroll
     * position after zoom mode.
     */
    private void endDragWithZoom() {
        if (dragSource != null) {
            dragSource.setVisibility(View.VISIBLE);
            dragSource.setDragging(false);
            if (sourceIndex != -1) {
                dragSource.setX(patchBounds.valueAt(sourceIndex).left);
                dragSource.setY(patchBounds.valueAt(sourceIndex).top);
                dragSource.updateBound();
            }
        }
        worldContainer.removeView(dragPreview);
        dragPreview = null;
        dragSource = null;
        hoverTarget = null;
        if (inZoomMode) {
            worldContainer.setPivotX(getWidth() / 2);
            worldContainer.setPivotY(worldTouchY);
            // Keeps the released world point under the finger at full scale; for example, world Y
            // 1200 released at screen Y 300 scrolls to 900.
            scrollTo(0, (int) (worldTouchY - zoomTouchY));
        }
    }

    /**
     * Builds a new guide-line patch sized to the world on each call and stores it in the field; it
     * returns null when there is no world or a dimension is not positive.
     */
    private GuildLinePatch getGuildLinePatch() {
        PatchedWorld world = drawable == null ? null : drawable.world;
        if (world != null) {
            if (world.getWorldWidth() > 0 && world.getWorldHeight() > 0) {
                GuildLinePatch guildLinePatch = GuildLinePatch.create(world.getWorldWidth(), world.getWorldHeight());
                this.guildLinePatch = guildLinePatch;
                return guildLinePatch;
            }
        }
        return null;
    }

    /**
     * Returns the first view reporting an active touch, in position order.
     */
    @Nullable private PatchView getPatchViewConsumingTouch() {
        for (int i = 0; i < patchViews.size(); i++) {
            PatchView pt = patchViews.valueAt(i);
            if (pt.isActiveTouch()) {
                return pt;
            }
        }
        return null;
    }

    /**
     * Returns the first view whose touch effect for this event is a translate handler.
     */
    @Nullable private PatchView findTouchedPatchView(MotionEvent e) {
        for (int i = 0; i < patchViews.size(); i++) {
            PatchView pt = patchViews.valueAt(i);
            if (pt != null && pt.hasTouchEffect(e, TranslateTouchHandler.class)) {
                return pt;
            }
        }
        return null;
    }

    /**
     * Returns the position of the topmost poster, by child order in the container, that contains
     * the point. In vertical-scroll mode only Y is tested, so each poster spans the full width.
     * The bounds are strict, so a point on an edge misses, and it returns -1 when nothing matches.
     */
    private int findPosterIndexAt(float x, float y) {
        if (worldContainer == null || patchViews.size() == 0) return -1;
        int index = -1;
        int order = -1;
        for (int i = 0; i < patchViews.size(); i++) {
            VisualPatch patch = patchViews.valueAt(i).getPatch();
            if (patch instanceof PosterPhotoPatch) {
                RectF rf = patchBounds.valueAt(i);
                boolean find = verticalScroll && y > rf.top && y < rf.bottom ||
                        !verticalScroll && x > rf.left && x < rf.right && y > rf.top && y < rf.bottom;
                if (find) {
                    int childIndex = worldContainer.indexOfChild(patchViews.valueAt(i));
                    if (index == -1 || order < childIndex) {
                        order = childIndex;
                        index = i;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Only absorb-enabled patches report touches and draws to the guide line.
     */
    private void configureAbsorb(PatchView patchView) {
        if (patchView.getPatch().isAbsorbEnable()) {
            patchView.setPatchViewListener(patchViewListener);
        }
    }

    private void init() {
        // A ViewGroup skips onDraw by default; the world is painted in onDraw, so drawing must be
        // enabled.
        setWillNotDraw(false);
        checkedListener = new CheckedListener();
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    /**
     * Clears every view and the anchor tables, then creates views under the lock of the world's
     * layer list: the root at key 0 when it has a view, then each layered patch. Afterwards it
     * builds the container, posts a layout pass and, in vertical-scroll mode, schedules zoomIn 50
     * ms later.
     */
    private void rebuild(float zoomScale) {
        clearViews();
        worldMaskView = null;
        this.zoomScale = zoomScale;
        int anchorPatchIdx = 0;
        final PatchedWorld world = patchedWorld;
        if (world != null) {
            // Holding the list's monitor keeps other code that locks the same list from changing
            // it during iteration.
            synchronized (world.getLayeredPatches()) {
                LinkedList<VisualPatch> layeredPatches = world.getLayeredPatches();
                // The guide line is appended before iteration so that it also gets a view.
                addGuildLine(layeredPatches);
                if (world.getRootPatch().representWithViewWhenVisualize()) {
                    PatchView rootPatch = createPatchView(world.getRootPatch(),
                            world.getWorldExtendMode() == 3);
                    rootPatch.setIsRootPatch(true);
                    configureAbsorb(rootPatch);
                    patchViews.put(anchorPatchIdx, rootPatch);
                    patchBounds.put(anchorPatchIdx, new RectF());
                    anchorPatchIdx++;
                }
                // Keys are offset past the root; with a root view and three layered patches, the
                // keys are 1, 2 and 3.
                for (int k = anchorPatchIdx; k < layeredPatches.size() + anchorPatchIdx; k++) {
                    VisualPatch patch = layeredPatches.get(k - anchorPatchIdx);
                    boolean represent = patch.representWithViewWhenVisualize();
                    if (represent) {
                        final PatchView patchView = createPatchView(patch,
                                world.getWorldExtendMode() == 3);
                        configureAbsorb(patchView);
                        patchViews.put(k, patchView);
                        patchBounds.put(k, new RectF());
                    }
                }
            }
            buildWorldViews(zoomScale);
            post(this::requestLayout);
            if (verticalScroll) {
                postDelayed(this::zoomIn, 50);
            }
        }
    }

    /**
     * Builds a fresh container at the given scale and adds each view at the rect from
     * layoutPatchView. Poster views get their id, checked listener and drag handlers here. The
     * mask view, when enabled, is added last so that it lies above every patch view across
     * worldBounds.
     */
    private void buildWorldViews(float scale) {
        worldContainer = new FrameLayout(getContext());
        worldContainer.setPivotX(getWidth() / 2);
        worldContainer.setPivotY(dragCenter.y);
        worldContainer.setScaleX(scale);
        worldContainer.setScaleY(scale);
        addView(worldContainer);
        // Sized to the view count and indexed by position, matching the positions that
        // layoutPatchView writes.
        anchorIndexMap = new int[patchViews.size()];
        for (int index = 0; index < patchViews.size(); ++index) {
            final PatchView patchView = patchViews.valueAt(index);
            if (patchView != null) {
                if (patchView.getPatch() instanceof PosterPhotoPatch && verticalScroll) {
                    if (photoAmount > 1) {
                        patchView.setOnLongClickListener(longClickListener);
                    } else if (photoAmount == 1) {
                        patchView.setClickable(true);
                    }
                }
                ViewGroup.MarginLayoutParams lp = layoutPatchView(patchView);
                if (lp != null) {
                    worldContainer.addView(patchView, lp);
                } else {
                    worldContainer.addView(patchView);
                }
                if (patchView.getPatch() instanceof PosterPhotoPatch) {
                    if (patchView.getId() == View.NO_ID) {
                        // checkedId, setPatchChecked and getCheckedPatchView all find posters by
                        // this id.
                        patchView.setId(patchView.getPatch().getPatchIndex());
                    }
                    patchView.setOnCheckedChangeWidgetListener(checkedListener);
                }

                attachAwareComponent(patchView);
            }
        }
        if (useWorldMask) {
            worldMaskView = new WorldMaskView(getContext());
            worldMaskView.setPatchedWorld(patchedWorld);
            worldMaskView.setPatchedWorldMaskDrawable(new PatchedWorldDrawable2(patchedWorld));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(worldBounds.width(), worldBounds.height());
            lp.leftMargin = worldBounds.left;
            lp.topMargin = worldBounds.top;
            worldContainer.addView(worldMaskView, lp);
        }
    }

    /**
     * Enables absorbing on the first transformable poster and appends a guide-line patch to the
     * world's own list unless one is already there.
     */
    private void addGuildLine(LinkedList<VisualPatch> pastedPatches) {
        boolean result = false;
        VisualPatch photoPatch = null;
        for (int k = 0; k < pastedPatches.size(); k++) {
            VisualPatch patch = pastedPatches.get(k);
            if (photoPatch == null && patch instanceof PosterPhotoPatch && patch.isContentTransformable()) {
                photoPatch = patch;
            }
            if (patch instanceof GuildLinePatch) result = true;
        }
        if (photoPatch != null) photoPatch.setAbsorbEnable(true);
        // getGuildLinePatch also assigns the field, so the appended patch is the one the listeners
        // use.
        if (!result && getGuildLinePatch() != null) {
            pastedPatches.add(guildLinePatch);
        }
    }

    private void setCheckedId(int checkId) {
        setCheckedIndex(checkId, true);
    }

    /**
     * A matching predicate takes the click; otherwise the PatchView holding the frame starts text
     * editing.
     */
    private void onEditableClick(TextPatch txtPatch, View v) {
        if (textEditClickListener != null && textEditClickListener.matches(txtPatch)) return;
        ViewParent parent = v.getParent();
        if (parent instanceof PatchView) ((PatchView) parent).editText();
    }

    /**
     * Returns early only when already at full scale and idle. The set is built once per container;
     * its listener records the container's hash at start and sets scale 1.0 only if the same
     * container still exists at the end, so a rebuild during the animation is not overwritten.
     */
    private void zoomIn() {
        if (zoomScale == 1.0f && !scaleAnimating) return;
        if (zoomInSet == null) {
            zoomInSet = new AnimatorSet();
            ObjectAnimator oa1 = ObjectAnimator.ofFloat(this, "scaleX", 1.0f).setDuration(500);
            ObjectAnimator oa2 = ObjectAnimator.ofFloat(worldContainer, "scaleY", 1.0f).setDuration(500);
            zoomInSet.playTogether(oa1, oa2);
            zoomInSet.addListener(new Animator.AnimatorListener() {
                int startHash = -1;

                @Override public void onAnimationStart(Animator animation) {
                    scaleAnimating = true;
                    startHash = worldContainer.hashCode();
                }

                @Override public void onAnimationEnd(Animator animation) {
                    if (worldContainer != null && worldContainer.hashCode() == startHash) {
                        zoomScale = 1.0f;
                    }
                    scaleAnimating = false;
                }

                @Override public void onAnimationCancel(Animator animation) {

                }

                @Override public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        zoomInSet.start();
        if (listener != null) {
            listener.onWorldViewAttached(this);
        }
    }

    /**
     * Resets the scroll flags and stops auto scroll before ending the drag; inZoomMode is cleared
     * last because endDragWithZoom reads it.
     */
    private void exitZoom() {
        allowScrollUp = true;
        allowScrollDown = true;
        handler.removeCallbacks(autoScrollRunnable);
        endDragWithZoom();
        inZoomMode = false;
    }

    /**
     * On release over another poster, trades the two patches' exchangeable content, not their
     * slots, resets both view transforms and clears the checked poster; otherwise it removes the
     * hover mark.
     */
    private void swapDragged() {
        hoverIndex = findPosterIndexAt(worldTouchX, worldTouchY);
        if (hoverIndex != sourceIndex && sourceIndex != -1 && hoverIndex != -1 && dragSource != null) {
            PatchView hoverView = patchViewAt(hoverIndex);
            if (hoverView != null) {
                final PosterPhotoPatch curPatch = (PosterPhotoPatch) dragSource.getPatch();
                final PosterPhotoPatch tarPatch = (PosterPhotoPatch) hoverView.getPatch();
                curPatch.swapExchangeable(tarPatch);
                dragSource.resetTransform();
                hoverView.resetTransform();
                clearChecked();
                invalidate();
            }
        } else {
            PatchView hoverView = patchViewAt(hoverIndex);
            if (hoverView != null) {
                hoverView.setInvadedIndicator(false);
                hoverView.invalidate();
            }
        }
    }

    /**
     * Posters and boundary patches ask this view for touch arbitration and hit testing.
     */
    protected void attachAwareComponent(@NonNull PatchView patchView) {
        VisualPatch patch = patchView.getPatch();
        if (patch instanceof PosterPhotoPatch || patch instanceof BoundaryPatch) {
            patchView.setPatchAwareComponent(this);
        }
    }

    /**
     * start reload world and rebuild views.
     */
    public void reloadWorld(float zoom, boolean needScrollTop) {
        // Needs a measured size; onSizeChanged calls it again once the size is known.
        if (getWidth() == 0 || getHeight() == 0) return;
        resetState();
        // computeFitScale must run before rebuild, because layoutPatchView reads fitScale and
        // worldBounds.
        computeFitScale();
        rebuild(zoom);
        if (zoom == 1.0f && needScrollTop) {
            scrollTo(0, 0);
        }
        // Re-applies the checked poster from the restored state, which also notifies the listener.
        if (savedState != null && savedState.mCheckedId >= 0) {
            checkIndex(savedState.mCheckedId);
        }
    }

    public void reloadFitted(boolean needScrollTop) {
        reloadWorld(1.0f, needScrollTop);
    }

    /**
     * swap a new world and return the old one, or null if the world is unchanged.
     *
     * @param world new world
     */
    public PatchedWorld swapWorld(PatchedWorld world) {
        PatchedWorld old = null;
        // A new world has its bitmaps loaded and a new drawable, and the checked id is cleared
        // without an event; views are not rebuilt until the next reload.
        if (patchedWorld != world) {
            old = patchedWorld;
            patchedWorld = world;
            if (patchedWorld != null) {
                patchedWorld.loadAndChildPatchManagedBitmapAndDrawables(getContext());
            }
            setPatchedWorldDrawable(patchedWorld != null ? new PatchedWorldDrawable(world) : null);
            setCheckedIndex(-1, false);
        }
        return old;
    }

    /**
     * Replays the entry animation on every dashed frame.
     */
    public void animateEditableIcons() {
        for (ImageView imageView : editableIcons) {
            Animation anim_in = AnimationUtils.loadAnimation(getContext(), R.anim.anim_in);
            anim_in.setFillAfter(true);
            imageView.startAnimation(anim_in);
        }
    }

    /**
     * adjust entire world's indent if possible.
     */
    public void adjustIndent(float percent, @Nullable VisualPatchFilter filter) {
        if (patchedWorld == null) return;
        final float sinceWidth = patchedWorld.getWorldWidth();
        // The indent is a fraction of the world width; for example, width 1000 and percent 0.02
        // give 20, applied to both insets before the view is laid out again.
        final int indent = (int) (sinceWidth * percent);
        for (int i = 0; i < patchViews.size(); ++i) {
            final PatchView patchView = patchViews.valueAt(i);
            if (patchView != null) {
                final VisualPatch patch = patchView.getPatch();
                boolean allowed = filter == null || filter.accept(patch);
                if (allowed && patch != null && patch.hasIndent()) {
                    patch.recuperativeInset(indent, indent);
                    layoutPatchView(patchView);
                }
            }
        }
    }

    /**
     * Checks a poster by view id, or clears with -1, and notifies the listener.
     */
    public void checkIndex(int idx) {
        applyChecked(idx, true);
    }

    public void clearChecked() {
        checkIndex(-1);
    }

    /**
     * The animator sets are dropped because they target the container being discarded.
     */
    protected final void clearViews() {
        removeAllViewsInLayout();
        worldContainer = null;
        zoomOutSet = null;
        zoomInSet = null;
        editableIcons.clear();
        patchViews.clear();
        patchBounds.clear();
        anchorGroups.clear();
    }

    @Override public void clearSelection() {
        // Clearing the selection only requests audio focus.
        if (audioFocus != null) audioFocus.requestFocus(true);
    }

    /**
     * Grants the touch to holder unless another view is actively consuming one, and remembers the
     * holder as touchOwner.
     */
    @Override public synchronized boolean handleTouch(PatchView holder, MotionEvent e) {
        final PatchView consumer = getPatchViewConsumingTouch();
        if (consumer == null || consumer == holder) {
            touchOwner = holder;
            return true;
        }
        return false;
    }

    public Bitmap renderScaledWorld(float scale) {
        return drawable != null ? drawable.renderScaled(scale) : null;
    }

    /**
     * Appends every view that passes all the filters; no filters accepts all. The list is not
     * cleared first.
     */
    @Override public boolean selectPatches(@NonNull List<PatchView> patches, @NonNull VisualPatchFilter... filters) {
        boolean found = false;
        for (int i = 0; i < patchViews.size(); i++) {
            PatchView patchView = patchViews.valueAt(i);
            VisualPatch patch = patchView.getPatch();
            boolean accept = true;
            for (VisualPatchFilter filter : filters) {
                if (!filter.accept(patch)) {
                    accept = false;
                    break;
                }
            }
            if (accept) {
                patches.add(patchView);
                found = true;
            }
        }
        return found;
    }

    public Bitmap renderToBitmap(int width, int height) {
        return drawable != null ? drawable.renderToBitmap(width, height) : null;
    }

    /**
     * Returns the first other poster under the touch that is not delegating its own touch.
     */
    @Override public synchronized PatchView findPatchAt(PatchView origin, MotionEvent e) {
        for (int i = 0; i < patchViews.size(); i++) {
            final PatchView patchView = patchViews.valueAt(i);
            if (patchView.getPatch() instanceof PosterPhotoPatch && patchView != origin && !patchView.isDelegatingTouch()
                    && patchView.isTouchOnPatch(e)) {
                return patchView;
            }
        }
        return null;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // Before the first build there is nothing to drag, so events go straight to the
        // ScrollView.
        if (worldContainer == null) return super.dispatchTouchEvent(ev);
        boolean downEvent = ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        boolean upEvent = ev.getActionMasked() == MotionEvent.ACTION_CANCEL ||
                ev.getActionMasked() == MotionEvent.ACTION_UP;
        // On release in vertical-scroll mode, zoom returns to full scale and zoom mode ends 50 ms
        // later.
        if (upEvent) {
            touchOwner = null;
            if (verticalScroll) {
                allowScrollUp = true;
                allowScrollDown = true;
                zoomIn();
                postDelayed(this::exitZoom, 50);
            }
        }
        // Down events are always tracked, all events are tracked in vertical-scroll mode, and
        // otherwise only events over a view with a translate handler when swapping is allowed.
        boolean intercepted = downEvent || verticalScroll || (supportSwap && findTouchedPatchView(ev) != null);
        if (intercepted) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (worldContainer.getChildCount() == 0) break;
                    lastTouchX = ev.getX();
                    lastTouchY = ev.getY();
                    worldTouchX = lastTouchX;
                    // Converts the screen point to container units; for example, y 300 with scroll
                    // 200 at scale 0.5 gives 1000.
                    worldTouchY = (lastTouchY + getScrollY()) / zoomScale;
                    contentHeight = worldContainer.getHeight();
                    maxScrollY = (int) (contentHeight - getHeight());
                    // A drag source is only chosen when photos stay confined to their slots.
                    if (photoPatchConfined) {
                        sourceIndex = findPosterIndexAt(worldTouchX, worldTouchY);
                        if (sourceIndex != -1) {
                            dragSource = patchViewAt(sourceIndex);
                            RectF rect = patchBounds.valueAt(sourceIndex);
                            if (rect != null) {
                                dragX = rect.left;
                                dragY = rect.top;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = ev.getX();
                    float y = ev.getY();
                    currentTouchY = y;
                    float offsetX = x - lastTouchX;
                    float offsetY = y - lastTouchY;
                    lastTouchX = x;
                    lastTouchY = y;
                    worldTouchX += offsetX;
                    worldTouchY += offsetY / zoomScale;
                    dragX += offsetX;
                    dragY += offsetY / zoomScale;
                    // In vertical-scroll mode the drag is driven from onTouchEvent and the
                    // runnable instead.
                    if (verticalScroll) break;
                    if (!photoPatchConfined || dragSource == null) break;
                    showDragPreview(false);
                    updateDragPreviewPosition();
                    updateHoverTarget();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // A release during the zoom-out animation cancels it and restores full scale
                    // at once.
                    if (zoomOutSet != null && zoomOutSet.isRunning()) {
                        zoomOutSet.cancel();
                        zoomIn();
                        exitZoom();
                    }
                    if (verticalScroll || !photoPatchConfined) break;
                    updateDragging();
                    if (hoverTarget != null) {
                        hoverTarget.setInvadedIndicator(false);
                    }
                    // Falls through to default, which only breaks.
                    endDragSession();
                default:
                    break;
            }
        } else {
            // Events not tracked end any drag still in progress.
            if (hoverTarget != null) {
                hoverTarget.setInvadedIndicator(false);
            }
            if (dragPreview != null) {
                endDragSession();
            }
        }
        if (listener != null && touchOwner != null && touchOwner.isHandlingTouch()) {
            listener.onPatchTouched(touchOwner, ev);
        }
        // Children and the ScrollView still receive every event after this bookkeeping.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Brings the patch to the front of the world's layer list; the container's view order is not
     * changed here.
     */
    @Override public void select(PatchView patchView) {
        PatchedWorld world = patchedWorld;
        if (world != null) {
            world.bringLayeredPatchToFront(patchView.getPatch());
        }
    }

    /**
     * Lays each view out again from its patch's current bounds.
     */
    @Override public void deselect(PatchView... patchView) {
        if (patchView != null) {
            for (PatchView patch : patchView) layoutPatchView(patch);
        }
        invalidate();
    }

    public int getCheckedId() {
        return checkedId;
    }

    public PatchView getCheckedPatchView() {
        if (checkedId != -1) {
            // Works because poster ids were set to their patch indices.
            View v = findViewById(checkedId);
            if (v instanceof PatchView) {
                return (PatchView) v;
            }
        }
        return null;
    }

    public int getExpressionAmount() {
        return expressionAmount;
    }

    /**
     * Returns the live array that the view positions index into.
     */
    public SparseArray<PatchView> getPatchViews() {
        return patchViews;
    }

    public PatchedWorld getPatchedWorld() {
        return patchedWorld;
    }

    public PatchedWorldDrawable getPatchedWorldDrawable() {
        return drawable;
    }

    public int getPhotoAmount() {
        return photoAmount;
    }

    public VideoPuzzleModel buildVideoModel(float width) {
        return drawable == null ? null : drawable.buildVideoPuzzleModel(width);
    }

    /**
     * Turns a position into its key; -1 gives null.
     */
    public PatchView patchViewAt(int index) {
        if (index == -1) return null;
        int indexKey = patchViews.keyAt(index);
        return patchViews.get(indexKey);
    }

    /**
     * Redraws the mask together with the world.
     */
    @Override public void invalidate() {
        super.invalidate();
        if (worldMaskView != null) worldMaskView.invalidate();
    }

    @Nullable public PatchView findPosterPatchView(int patchIndex) {
        for (int i = 0; i < patchViews.size(); i++) {
            PatchView view = patchViews.valueAt(i);
            VisualPatch patch = view.getPatch();
            if (patch instanceof PosterPhotoPatch && ((PosterPhotoPatch) patch).getPatchIndex() == patchIndex) {
                return view;
            }
        }
        return null;
    }

    public boolean hasPosterSelected() {
        for (int i = 0; i < patchViews.size(); i++) {
            PatchView pv = patchViews.valueAt(i);
            if (pv != null && pv.getPatch() instanceof PosterPhotoPatch && pv.isSelected()) return true;
        }
        return false;
    }

    /**
     * The world is painted here, beneath the child patch views, which are drawn after onDraw.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable != null) {
            drawable.drawWorld(canvas, false);
        }
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts while a poster is selected or outside vertical-scroll mode; in zoom
        // mode it always intercepts, so drag moves reach onTouchEvent.
        return !hasPosterSelected() && verticalScroll && (inZoomMode || super.onInterceptTouchEvent(ev));
    }

    @Override protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // At reduced scale, scrolling beyond half the container height is ignored.
        if (zoomScale != 1.0f
                && (worldContainer != null && scrollY > worldContainer.getHeight() / 2)) return;
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override protected void onRestoreInstanceState(Parcelable state) {
        // The state is kept until the next reloadWorld applies its checked id.
        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        this.savedState = savedState;
    }

    @Override protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.mCheckedId = checkedId;
        return ss;
    }

    /**
     * The gesture detector sees every event first. In zoom mode, moves drag the preview and a
     * release records its Y and leaves zoom mode, with every event consumed. Otherwise a release
     * ends any drag and the ScrollView handles the rest; a Throwable there is logged and the event
     * counted as consumed.
     */
    @Override public boolean onTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        if (inZoomMode) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (inZoomMode) {
                        onDragMove();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    zoomTouchY = ev.getY();
                    exitZoom();
                default:
                    break;
            }
            return true;
        } else {
            if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL || ev.getActionMasked() == MotionEvent.ACTION_UP) {
                endDragging();
            }
            try {
                return super.onTouchEvent(ev);
            } catch (Throwable e) {
                e.printStackTrace();
                Logger2.e("PatchedWorldView", "internal error occur when processing PatchedWorldView #onTouchEvent, return manually");
                return true;
            }
        }
    }

    /**
     * A guide-line patch gets a reference back to its view.
     */
    protected PatchView createPatchView(@NonNull VisualPatch patch, boolean isBottom) {
        PatchView view = new PatchView(getContext(), patch, isBottom);
        if (patch instanceof GuildLinePatch) {
            ((GuildLinePatch) patch).setPatchView(view);
        }
        return view;
    }

    public void setAudioFocus(AudioFocusHelper audioFocus) {
        this.audioFocus = audioFocus;
    }

    public void setExpressionAmount(int value) {
        expressionAmount = value;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    public void setPatchedWorldDrawable(PatchedWorldDrawable drawable) {
        if (this.drawable != drawable) {
            this.drawable = drawable;
        }
    }

    public void setPhotoAmount(int photoAmount) {
        this.photoAmount = photoAmount;
    }

    public void setPhotoPatchConfined(boolean confined) {
        this.photoPatchConfined = confined;
    }

    public void setSupportSwapPatchPhoto(boolean support) {
        supportSwap = support;
    }

    public void setTextEditOnClickListener(TextPatch.TextPatchPredicate textEditOnClickListener) {
        textEditClickListener = textEditOnClickListener;
    }

    public void setTouchOriginalOwner(PatchView patchView) {
        // Only direct children of the current container are accepted.
        if (worldContainer != null && worldContainer.indexOfChild(patchView) != -1) {
            originalOwner = patchView;
        }
    }

    public void setUseWorldMaskView(boolean use) {
        useWorldMask = use;
    }

    public void setWorldAwareComponent(PatchedWorldListener component) {
        this.listener = component;
    }

    public void setWorldScrollableOnYAxis(boolean scrollable) {
        verticalScroll = scrollable;
    }

    public boolean isVerticalScroll() {
        return verticalScroll;
    }

    /**
     * Modes 0 and 1 centre the root patch to fit this view; mode 3 scales it to match the width
     * using the bottom patch. Any other mode leaves fitScale and worldBounds unchanged.
     */
    public void computeFitScale() {
        if (patchedWorld == null) return;
        VisualPatch rootPatch = patchedWorld.getRootPatch();
        switch (patchedWorld.getWorldExtendMode()) {
            case 0:
            case 1:
                fitScale = rootPatch.centeredMatchInTargetWorld(getWidth(), getHeight(), worldBounds);
                break;
            case 3:
                fitScale = PatchedWorld.calculateAndScaleRectToMatchWidthInRect(rootPatch.getIntrinsicWidth(),
                        getWidth(), patchedWorld.getWorldBottomPatch(), worldBounds);
                break;
        }
    }

    protected void invalidateOverlay() {
        if (worldMaskView != null) {
            // postInvalidate may be called off the UI thread.
            worldMaskView.postInvalidate();
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(@NonNull PatchedWorldView patchedWorldView, int checkedId);
    }

    /**
     * Saves the checked id after the superclass state and reads it back in the same order.
     */
    private static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[ size ];
            }
        };
        int mCheckedId;

        SavedState(Parcel source) {
            super(source);
            mCheckedId = source.readInt();
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(mCheckedId);
        }
    }
}
