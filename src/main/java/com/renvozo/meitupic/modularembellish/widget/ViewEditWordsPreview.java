/*
 * Draws a text sticker preview with dashed highlight boxes over each text piece, and reports which
 * piece a single tap lands on. Child 0 is an inner canvas view that draws the entity picked by
 * fromModel, read from a static field of one of several editing activities. Children 1 and up are
 * ImageViews laid over the piece rectangles. updateHighlights runs from onLayout, refresh and
 * setSelectedIndex, creates highlight views as needed, and relies on initView having placed the
 * canvas at index 0 first.
 */
package com.renvozo.meitupic.modularembellish.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.renvozo.meitupic.meltenor.core.sticker.StickerTextUtils;
import com.renvozo.meitupic.modularembellish.JalroTroTextEditActivity;
import com.renvozo.meitupic.modularembellish.IMGTextActivity;
import com.renvozo.meitupic.modularembellish.VideoTextEditActivity;
import com.renvozo.meitupic.modularembellish.logo.LogoEditActivity;
import com.renvozo.meitupic.modularembellish.pen.IMGObvaVikActivity;
import logging.Logger2;
import display.DensityUtils;

/**
 * 文字编辑界面负责选中倡的预览
 */
public class ViewEditWordsPreview extends ViewGroup {
    /**
     * Compared with the loop index in updateHighlights; the piece at this index gets the opaque
     * stroke and the blink, and a value matching no piece leaves every box dim.
     */
    private int selectedIndex = 0;
    /**
     * Chooses which activity's static entity is drawn, hit-tested and highlighted; "logoEdit" is
     * handled only in onDraw.
     */
    private String fromModel = "textEdit";

    public class EditWordsCanvas extends View {

        /**
         * Only single taps act; the other callbacks do nothing.
         */
        GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null) {
                    Logger2.debug("gwtest", "onSingleTapUp");
                    // Stays 0 when fromModel matches none of the sources below, so such a tap
                    // reports piece 0.
                    int touchedIndex = 0;
                    // "textEdit" and "obvaVik" match case-sensitively; the other source names
                    // ignore case.
                    if ("textEdit".equals(fromModel)) {
                        touchedIndex = StickerTextUtils.getInstance().hitTestPiece(IMGTextActivity.activeTextEntity, e, getWidth(), getHeight());
                    } else if ("obvaVik".equals(fromModel)) {
                        touchedIndex = StickerTextUtils.getInstance().hitTestPiece(IMGObvaVikActivity.textEntity, e, getWidth(), getHeight());
                    } else if ("face_q_text_edit".equalsIgnoreCase(fromModel)) {
                        touchedIndex = StickerTextUtils.getInstance().hitTestPiece(JalroTroTextEditActivity.textEntity, e, getWidth(), getHeight());
                    } else if ("MEIHUA_VIDEO_EDIT".equalsIgnoreCase(fromModel)) {
                        touchedIndex = StickerTextUtils.getInstance().hitTestPiece(VideoTextEditActivity.pendingTextEntity, e, getWidth(), getHeight());
                    }
                    // Negative results from hitTestPiece are not reported.
                    if (touchedIndex >= 0) {
                        listener.onWordSelected(touchedIndex);
                    }
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }
        });

        public EditWordsCanvas(Context context) {
            super(context);
        }


        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The static field is read on every draw, so the preview shows whatever entity the
            // activity holds when invalidate runs.
            if ("textEdit".equals(fromModel)) {
                StickerTextUtils.getInstance().draw(IMGTextActivity.activeTextEntity, canvas, getWidth(), getHeight());
            } else if ("obvaVik".equals(fromModel)) {
                StickerTextUtils.getInstance().draw(IMGObvaVikActivity.textEntity, canvas, getWidth(), getHeight());
            } else if ("face_q_text_edit".equalsIgnoreCase(fromModel)) {
                StickerTextUtils.getInstance().draw(JalroTroTextEditActivity.textEntity, canvas, getWidth(), getHeight());
            } else if ("logoEdit".equalsIgnoreCase(fromModel)) {
                StickerTextUtils.getInstance().draw(LogoEditActivity.editingEntity, canvas, getWidth(), getHeight());
            } else if ("MEIHUA_VIDEO_EDIT".equalsIgnoreCase(fromModel)) {
                StickerTextUtils.getInstance().draw(VideoTextEditActivity.pendingTextEntity, canvas, getWidth(), getHeight());
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning true consumes every event, so the detector sees each full gesture and
            // parents never get these touches.
            gestureDetector.onTouchEvent(event);
            return true;
        }

    }


    /**
     * When null, taps skip hit testing altogether.
     */
    private WordSelectListener listener = null;

    public ViewEditWordsPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public ViewEditWordsPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void updateHighlightsAnimated() {
        updateHighlights(true);
    }

    /**
     * Last rectangle that got the selected stroke; while the selected piece's rectangle stays
     * equal to it, restyling and restarting the blink are skipped.
     */
    private RectF selectedRect = null;

    @SuppressWarnings("deprecation")
    private void updateHighlights(boolean runAnimation) {
        // Rectangles use this view's own size, the same size given to draw, so boxes line up with
        // the canvas laid out at 0,0,width,height.
        RectF[] pieceRects = null;
        if ("textEdit".equals(fromModel)) {
            pieceRects = StickerTextUtils.getInstance().getPieceRects(IMGTextActivity.activeTextEntity, getWidth(), getHeight());
        } else if ("obvaVik".equals(fromModel)) {
            pieceRects = StickerTextUtils.getInstance().getPieceRects(IMGObvaVikActivity.textEntity, getWidth(), getHeight());
        } else if ("face_q_text_edit".equalsIgnoreCase(fromModel)) {
            pieceRects = StickerTextUtils.getInstance().getPieceRects(JalroTroTextEditActivity.textEntity, getWidth(), getHeight());
        } else if ("MEIHUA_VIDEO_EDIT".equalsIgnoreCase(fromModel)) {
            pieceRects = StickerTextUtils.getInstance().getPieceRects(VideoTextEditActivity.pendingTextEntity, getWidth(), getHeight());
        }

        // getPieceRects returns null when there are no pieces, which counts as zero pieces.
        int pieceCount = pieceRects == null ? 0 : pieceRects.length;
        // Also runs with zero pieces while highlight views remain, so leftover boxes get
        // collapsed.
        if (pieceCount > 0 || getChildCount() > 1) {
            int corner = DensityUtils.dip2px(getContext(), 0.5f);
            int boundWidth = DensityUtils.dip2px(getContext(), 2.0f);
            // Child 0 is the canvas, so highlight i is child i+1.
            int subViewCount = getChildCount() - 1;

            // Going to the larger count creates views for new pieces and collapses extra ones;
            // with 2 pieces and 4 highlight views, i=0,1 are placed and i=2,3 get a null rect and
            // zero size. Views are never removed.
            for (int i = 0, n = Math.max(pieceCount, subViewCount); i < n; ++i) {
                RectF rectF;
                if (i < pieceCount) {
                    rectF = pieceRects[i];
                } else {
                    rectF = null;
                }

                boolean needsAnimation = false;
                View child = getChildAt(i + 1);
                if (child == null) {
                    // Views are appended in loop order, so a child is missing only when i+1 equals
                    // the child count.
                    ImageView imageView = new ImageView(getContext());
                    // 添加背景以显示四个角.
                    GradientDrawable drawable = new GradientDrawable();
                    // The background must be a GradientDrawable, because the casts below call
                    // setStroke on it.
                    drawable.setColor(Color.TRANSPARENT);
                    imageView.setBackgroundDrawable(drawable);
                    imageView.setVisibility(View.INVISIBLE);
                    child = imageView;
                    addView(child, i + 1);
                    needsAnimation = true;
                }

                if (needsAnimation || runAnimation) { // 如果需要加载动画或者从新更新此Rect的动画。
                    // Fades 0 to 1 over 1200 ms, then repeats twice in reverse (1 to 0, 0 to 1):
                    // three passes, 3600 ms, ending opaque, and fillAfter keeps that final value.
                    AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setRepeatCount(2);
                    animation.setRepeatMode(Animation.REVERSE);
                    animation.setDuration(1200);
                    animation.setFillAfter(true);
                    child.setAnimation(animation);
                }

                if (rectF != null) {
                    // Float edges are truncated to int.
                    child.layout((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
                    if (selectedIndex == i) {
                        if (selectedRect == null || !selectedRect.equals(rectF)) {
                            selectedRect = rectF; //重置Rect

                            GradientDrawable drawable = (GradientDrawable) child.getBackground();
                            // Stroke is 0.5dp wide, opaque white, dashed with 2dp dashes and 2dp
                            // gaps.
                            drawable.setStroke(corner, 0xffffffff, boundWidth, boundWidth);

                            Animation animation = child.getAnimation();
                            if ((needsAnimation || runAnimation) && animation != null) { // 如果从新更新此Rect动画。
                                animation.reset();
                                animation.start();
                            }
                        }
                    } else {
                        GradientDrawable drawable = (GradientDrawable) child.getBackground();
                        // Unselected pieces use white at 0x99 alpha (153/255, about 60%), and any
                        // blink is stopped and reset.
                        drawable.setStroke(corner, 0x99ffffff, boundWidth, boundWidth);

                        Animation animation = child.getAnimation();
                        if (animation != null) {
                            animation.cancel();
                            animation.reset();
                        }
                    }
                } else {
                    Animation animation = child.getAnimation();
                    if (animation != null) {
                        animation.cancel();
                    }

                    // A zero-size layout hides a surplus view without removing it.
                    child.layout(0, 0, 0, 0);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    public void initView() {
        // 小米机型改用软件绘制
        if ("Xiaomi".equals(Build.BRAND)) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        // Index 0 is assumed for the canvas by every other method.
        addView(new EditWordsCanvas(getContext()), 0);
    }

    public void refresh() {
        if (getChildCount() >= 1) {
            View canvas = getChildAt(0);
            {
                canvas.invalidate();
            }
            // false leaves existing blinks alone; only newly created boxes get an animation.
            updateHighlights(false);
        }
    }

    public void setSelectedIndex(int index) {
        // Stored even with no children, so the next layout pass uses it.
        selectedIndex = index;
        if (getChildCount() >= 1) {
            // Gives every box a fresh animation; the selected box's blink is restarted only if its
            // rectangle differs from selectedRect.
            updateHighlightsAnimated();
        }

    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Logger2.debug("gwtest", "onLayout:" + getChildCount() + ",changed:" + changed);
        if (getChildCount() < 1) {
            return;
        }

        // Measured size is used instead of l, t, r, b, so the canvas fills the view in its own
        // coordinates.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        getChildAt(0).layout(0, 0, width, height);
        // Highlight boxes are recomputed on every layout pass.
        updateHighlights(false);
    }

    public void setFromModel(String fromModel) {
        this.fromModel = fromModel;
    }

    public void setOnEditWordsPreviewListener(WordSelectListener listener) {
        this.listener = listener;
    }

    public interface WordSelectListener {
        /**
         * Receives a non-negative index from hitTestPiece, or 0 when fromModel matched no tap
         * source.
         */
        void onWordSelected(int wordIndex);
    }

}
