/*
 * Provides a full-size overlay patch that shows guide lines while one finger drags: a
 * rule-of-thirds grid painted once into a bitmap and used as the background, plus alignment lines
 * drawn by an inner drawable. setPatchView must run before the other calls, since onBitmapDraw and
 * setShowGuildLine both read the weak view reference. setShowGuildLine turns the touch stream into
 * the showGuildLine switch, onBitmapDraw turns given bounds into the mTipLineFlag bit set, and the
 * drawable's draw reads both; both methods post an invalidate on the view.
 */
package com.renvozo.meitupic.meltenor.core.frame.simple_frame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;

import app.system.android.ResourceUtils;
import com.renvozo.image_process.VideoPuzzleModel;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.BasePatchDrawable;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.ImagePatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PatchView;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.VisualPatch;
import logging.Logger2;
import display.DensityUtils;

import java.lang.ref.WeakReference;

public class GuildLinePatch extends ImagePatch {
    public static final String TAG = "GuildLinePatch";
    /**
     * Bit flags combined in mTipLineFlag, one per alignment line the inner drawable can draw;
     * several may be set at once.
     */
    private static final int TIP_LINE_NONE = 0;
    private static final int TIP_LINE_LEFT = 0x1;
    private static final int TIP_LINE_TOP = 0x1 << 1;
    private static final int TIP_LINE_RIGHT = 0x1 << 2;
    private static final int TIP_LINE_BOTTOM = 0x1 << 3;
    private static final int TIP_LINE_V_CENTER = 0x1 << 4;
    private static final int TIP_LINE_H_CENTER = 0x1 << 5;

    private int mTipLineFlag = TIP_LINE_NONE;
    private boolean showGuildLine = false;

    private int touchSlop = 0;
    /**
     * Held weakly so this patch does not keep the view alive; each get() result is checked for
     * null.
     */
    private WeakReference<PatchView> refPatchView;

    public GuildLinePatch(VisualPatch patch) {
        super(patch);
        init();
    }

    /**
     * Returns null when the bitmap cannot be allocated, so callers must handle a missing patch.
     */
    public static GuildLinePatch create(int width, int height) {
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            Logger2.e(TAG, "GuildLinePatch create bitmap null");
            return null;
        }
        if (null == bitmap) {
            return null;
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        paint.setColor(Color.parseColor("#FAFAFA"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setShadowLayer(3, 5, -5, Color.parseColor("#22000000"));
        paint.setStrokeWidth(DensityUtils.dp2px(.5f));
        Path path = new Path();

        // Integer division: for a 100 by 100 patch the lines fall at 33 and 66, leaving a 34 pixel
        // last band.
        final int heightThird = height / 3;
        final int widthThird = width / 3;

        path.moveTo(0, heightThird);
        path.lineTo(width, heightThird);

        path.moveTo(0, heightThird * 2);
        path.lineTo(width, heightThird * 2);

        path.moveTo(widthThird, 0);
        path.lineTo(widthThird, height);

        path.moveTo(widthThird * 2, 0);
        path.lineTo(widthThird * 2, height);
        canvas.drawPath(path, paint);

        // The grid bitmap becomes the background drawable, which getBackgroundBitmapDrawable
        // exposes only while guide lines are on.
        VisualPatch visualPatch = new ImagePatchBuilder(width, height, width, height)
            .setImageType(ImageType.COMMON)
            .withRepresentWithViewWhenVisualize(true)
            .withBackgroundBitmapDrawable(new BitmapDrawable(ResourceUtils.getResources(), bitmap))
            .build();

        return new GuildLinePatch(visualPatch);
    }

    /**
     * Every constructor calls this, so each instance, including one rebuilt from a Parcel, gets
     * its alignment-line drawable.
     */
    private void init() {
        addNonBackgroundPatchDrawable(new GuildLineDrawable(this));
    }

    @Override
    public BitmapDrawable getBackgroundBitmapDrawable() {
        return showGuildLine ? super.getBackgroundBitmapDrawable() : null;
    }

    private class GuildLineDrawable extends BasePatchDrawable<GuildLinePatch> {
        private final float lineWidth = DensityUtils.dp2px(.5f);
        private Paint linePaint;

        public GuildLineDrawable(@NonNull GuildLinePatch patch) {
            super(patch);

            linePaint = new Paint();
            linePaint.setColor(Color.parseColor("#b3fd4965"));
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(lineWidth);
        }

        @Override
        public Rect computeDrawRect(int viewWidth, int viewHeight) {
            return new Rect(0, 0, viewWidth, viewHeight);
        }

        @Override
        public void fillPuzzleItems(Canvas canvas, VideoPuzzleModel.PuzzleItem puzzleItem, VideoPuzzleModel.PuzzleItem puzzleItem1, VideoPuzzleModel.PuzzleItem puzzleItem2) {

        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // The same switch gates both the thirds grid and these alignment lines.
            if (!showGuildLine) {
                return;
            }
            if ((mTipLineFlag & TIP_LINE_LEFT) > 0) {
                Path path = new Path();
                // Insetting by half the stroke width keeps the whole stroke inside the clip; the
                // right and bottom lines do the same from the far side.
                path.moveTo(lineWidth / 2, 0);
                path.lineTo(lineWidth / 2, canvas.getClipBounds().height());

                canvas.drawPath(path, linePaint);
            }
            if ((mTipLineFlag & TIP_LINE_TOP) > 0) {
                canvas.drawLine(0, lineWidth / 2, canvas.getClipBounds().width(), lineWidth / 2, linePaint);
            }
            if ((mTipLineFlag & TIP_LINE_RIGHT) > 0) {
                float x = canvas.getClipBounds().width() - lineWidth / 2;
                canvas.drawLine(x, 0, x, canvas.getClipBounds().height(), linePaint);
            }
            if ((mTipLineFlag & TIP_LINE_BOTTOM) > 0) {
                float y = canvas.getClipBounds().height() - lineWidth / 2;
                canvas.drawLine(0, y, canvas.getClipBounds().width(), y, linePaint);
            }
            // H_CENTER draws the vertical line through centerX because it marks a horizontal
            // center match; V_CENTER draws the horizontal one.
            if ((mTipLineFlag & TIP_LINE_H_CENTER) > 0) {
                float x = canvas.getClipBounds().centerX();
                canvas.drawLine(x, canvas.getClipBounds().top, x, canvas.getClipBounds().bottom, linePaint);
            }

            if ((mTipLineFlag & TIP_LINE_V_CENTER) > 0) {
                int y = canvas.getClipBounds().centerY();
                canvas.drawLine(canvas.getClipBounds().left, y, canvas.getClipBounds().right, y, linePaint);
            }

        }
    }

    /**
     * 是否显示对齐线
     */
    private boolean leftAlign = true;

    private boolean topAlign = true;        //顶部

    private boolean rightAlign = true;      //右侧

    private boolean bottomAlign = true;     //底部

    /**
     * Rebuilds the flag set from scratch on each call, so a line shows only while its condition
     * still holds. Edges match only on exact equality with 0 or the view size, while centers match
     * within 10: in a 1080 wide view, bounds centered at 545 differ from 540 by 5 and set
     * H_CENTER.
     */
    public void onBitmapDraw(Canvas canvas, RectF bounds) {
        PatchView patchView = refPatchView.get();
        if (null == patchView) {
            return;
        }

        mTipLineFlag = TIP_LINE_NONE;

        if (leftAlign && bounds.left == 0) {
            mTipLineFlag |= TIP_LINE_LEFT;
        }
        if (rightAlign && bounds.right == patchView.getWidth()) {
            mTipLineFlag |= TIP_LINE_RIGHT;
        }
        if (topAlign && bounds.top == 0) {
            mTipLineFlag |= TIP_LINE_TOP;
        }
        if (bottomAlign && bounds.bottom == patchView.getHeight()) {
            mTipLineFlag |= TIP_LINE_BOTTOM;
        }

        if (Math.abs(bounds.centerX() - (patchView.getWidth() / 2)) <= 10) {
            mTipLineFlag |= TIP_LINE_H_CENTER;
        }

        if (Math.abs(bounds.centerY() - (patchView.getHeight() / 2)) <= 10) {
            mTipLineFlag |= TIP_LINE_V_CENTER;
        }
        // postInvalidate may be called off the UI thread.
        patchView.postInvalidate();
    }

    /**
     * Only switches the edge checks in onBitmapDraw; the center checks always run.
     */
    public void setAlign(boolean leftAlign,
                         boolean topAlign,
                         boolean rightAlign,
                         boolean bottomAlign) {
        this.leftAlign = leftAlign;
        this.rightAlign = rightAlign;
        this.topAlign = topAlign;
        this.bottomAlign = bottomAlign;
    }

    public void setPatchView(PatchView patchView) {
        refPatchView = new WeakReference<>(patchView);
        ViewConfiguration viewConfiguration = ViewConfiguration.get(patchView.getContext());
        // Cached for setShowGuildLine, which does not count a single-finger move shorter than this
        // distance as a drag.
        touchSlop = viewConfiguration.getScaledTouchSlop();
    }

    private Point mDownTouchPoint;


    /**
     * Latches true once the current gesture passes the slop, until the next down, up or
     * second-pointer event.
     */
    private boolean slopOnTouchLifecycle = false;
    /**
     * Set when a second pointer goes down and cleared only on ACTION_UP, so after a pinch the
     * remaining finger's moves never show the lines for the rest of that gesture.
     */
    private boolean ignoreTouchLifecycle = false;

    public void setShowGuildLine(MotionEvent event) {
        // Starts hidden, so every event other than a qualifying single-pointer move hides the
        // lines.
        boolean isShowGuildLine = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            slopOnTouchLifecycle = false;
            mDownTouchPoint = new Point((int) event.getX(), (int) event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !ignoreTouchLifecycle) {
            if (!slopOnTouchLifecycle) {
                int dx = (int) (event.getX() - mDownTouchPoint.x);
                int dy = (int) (event.getY() - mDownTouchPoint.y);
                // Distance is truncated before comparing: with a slop of 16, dx 10 and dy 12 give
                // about 15.6, cut to 15, so the drag has not started yet.
                slopOnTouchLifecycle = (int)Math.sqrt(dx*dx + dy*dy) >= touchSlop;
            }
            // guide lines only show while a single finger has moved past the touch slop
            isShowGuildLine = slopOnTouchLifecycle;
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            ignoreTouchLifecycle = true;
            slopOnTouchLifecycle = false;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            slopOnTouchLifecycle = false;
            ignoreTouchLifecycle = false;
        }

        boolean refresh = false;
        // Invalidating only on a visibility change avoids a redraw for every move event.
        if (showGuildLine != isShowGuildLine) {
            refresh = true;
        }
        showGuildLine = isShowGuildLine;
        if (refresh) {
            PatchView patchView = refPatchView.get();
            if (null != patchView) {
                patchView.postInvalidate();
            }
        }

    }

    public GuildLinePatch(ImagePatchBuilder builder) {
        super(builder);
        init();
    }

    protected GuildLinePatch(Parcel in) {
        super(in);
        init();
    }
}
