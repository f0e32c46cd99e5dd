/*
 * Draws freehand strokes into an offscreen ARGB bitmap, processBitmap, which onDraw copies to the
 * screen along with a circular size cursor. In draw mode each touch move becomes width-varying
 * segments from BrushStroke.buildSegments, drawn with the current colour; in eraser mode a
 * smoothed path is drawn with DST_OUT so it removes pixels. Each finished gesture is pushed onto
 * history, and undo or a colour change rebuilds the bitmap through redrawAll: it clears the
 * bitmap, draws any background image tinted with the current colour, and replays the strokes.
 * Size, colour and mode arrive through the TextPaintFragment.PaintListener methods, while
 * StrokeListener and GestureCallback report taps, drawing start and end, and finished strokes.
 */
package com.renvozo.meitupic.modularembellish.logo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ui.BitmapUtils;
import app.brush.BrushStroke;
import display.DensityUtils;
import app.textsticker.logo.TextPaintFragment;

public class HandWrittenView extends View implements TextPaintFragment.PaintListener {

    /**
     * Full-size brush width at 100 percent; initPaint starts at half of it, which matches the
     * default sizePercent of 50.
     */
    private static final int BASE_STROKE_WIDTH = DensityUtils.dp2px(10.0F);
    /**
     * The eraser uses this fixed width whatever size percent is chosen.
     */
    private static final int ERASER_WIDTH = DensityUtils.dp2px(10.0F);

    private Paint paint;
    private Path currentPath;

    /**
     * Created together with processBitmap on the first touch or in setProcessBitmap; redrawAll
     * does nothing while it is null.
     */
    private Canvas canvas;
    private Bitmap processBitmap;
    /**
     * Centre of the cursor: the view centre after a size change, and the latest touch point during
     * a gesture.
     */
    private float centerX;
    private float centerY;
    private boolean cursorVisible;
    private boolean isDrawing;
    private float strokeWidth;
    private int halfStroke;

    /**
     * A draw stroke keeps its segment list in points and an eraser stroke keeps its path; type
     * holds MODE_DRAW or MODE_ERASER and tells redrawAll which field to use. size records
     * baseStroke, but replay uses the segment widths or ERASER_WIDTH.
     */
    class Stroke {

        List<BrushStroke.StrokeSegment> points;
        Path path;
        int type;
        float size;

        Stroke(Path path, int type, float size) {
            this.path = path;
            this.type = type;
            this.size = size;
        }

        Stroke(List<BrushStroke.StrokeSegment> points, int type, float size) {
            this.points = points;
            this.type = type;
            this.size = size;

        }
    }

    /**
     * Finished gestures in drawing order; undo pops from the end and setProcessBitmap clears the
     * whole list.
     */
    private ArrayList<Stroke> history = new ArrayList<>();
    /**
     * Set by any touch move and by a colour change to a different value.
     */
    public boolean dirty = false;
    private int mode = 0;
    private int color = Color.WHITE;
    public boolean hasBackground = false;
    private final RectF rect = new RectF();
    private Paint cursorStrokePaint;
    private Paint cursorFillPaint;
    private Bitmap backgroundBitmap;
    private Matrix bitmapMatrix;


    /**
     * onDown returns false, so onTouchEvent returns true on ACTION_DOWN and keeps receiving the
     * gesture; only onSingleTapUp returns true, after notifying the listener.
     */
    GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (listener != null) {
                listener.onSingleTap();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    });

    public HandWrittenView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public HandWrittenView(Context context, @Nullable AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * Segments of the draw gesture in progress: a new list on ACTION_DOWN, moved into history and
     * set to null on ACTION_UP.
     */
    private List<BrushStroke.StrokeSegment> currentStrokes;

    /**
     * Each segment is drawn as its own path at its own width, and each segment starts from the end
     * of the one before it, so the segments join. With mightInterpolate, the first segment also
     * starts from the last point already in currentStrokes. For example, if that point is (40,60)
     * and the new segment runs (45,62)->(50,64), the path goes (40,60)->(45,62)->(50,64). A
     * previous x of 0 or less counts as no previous point.
     */
    private void drawStrokes(Canvas canvas, List<BrushStroke.StrokeSegment> arr, boolean mightInterpolate) {
        float lastX = -1F;
        float lastY = -1F;
        // continue from the last point of the current stroke
        if (mightInterpolate && this.currentStrokes.size() > 0) {
            List<BrushStroke.StrokeSegment> list = this.currentStrokes;
            List<PointF> points = list.get(list.size() - 1).points;
            if (points != null && points.size() > 0) {
                lastX = points.get(points.size() - 1).x;
                lastY = points.get(points.size() - 1).y;
            }
        }

        for (BrushStroke.StrokeSegment seg : arr) {
            float w = seg.width;
            paint.setStrokeWidth(w);
            // Keeps the cursor size in line with the latest segment width.
            strokeWidth = w;
            // Drawing needs a non-null currentPath; redrawAll and ACTION_DOWN supply one, and it
            // is reset and reused for every segment.
            if (currentPath != null) {
                currentPath.reset();
                int i = 0;
                for (PointF point : seg.points) {
                    if (i++ == 0) {
                        if (lastX > 0F) {
                            currentPath.moveTo(lastX, lastY);
                        } else {
                            currentPath.moveTo(point.x, point.y);
                        }
                    }
                    currentPath.lineTo(point.x, point.y);
                    lastX = point.x;
                    lastY = point.y;
                }
                canvas.drawPath(currentPath, paint);
            }
        }
    }




    private void initPaint() {
        baseStroke = BASE_STROKE_WIDTH / 2;
        halfStroke = baseStroke / 2;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setFilterBitmap(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(baseStroke);
    }

    /**
     * Rebuilds processBitmap from the background and history, then resets the paint for the
     * current mode, because replay leaves the last stroke's xfermode and width on it.
     */
    private void redrawAll() {
        if (canvas == null) {
            return;
        }
        currentPath = new Path();

        // SRC with transparent wipes every pixel, alpha included.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        if (backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, bitmapMatrix, null);
            // SRC_IN repaints every non-transparent background pixel in the current colour and
            // keeps its alpha, so the image works as a tinted mask.
            canvas.drawColor(color, PorterDuff.Mode.SRC_IN);
        }

        for (Stroke stroke : history) {
            int type = stroke.type;
            switch (type) {
                case 0:
                    paint.setXfermode(null);
                    paint.setColor(this.color);
                    drawStrokes(canvas, stroke.points, false);
                    break;
                case 1:
                    if (stroke.path != null) {
                        paint.setStrokeWidth(ERASER_WIDTH);
                        // DST_OUT clears the pixels under the eraser path, including pixels from
                        // the background and earlier strokes.
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                        canvas.drawPath(stroke.path, paint);
                    }
                    break;
            }
        }

        if (this.mode == MODE_ERASER) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            paint.setStrokeWidth(ERASER_WIDTH);
        } else if (this.mode == MODE_DRAW) {
            paint.setXfermode(null);
            paint.setStrokeWidth(baseStroke);
        }

        paint.setColor(this.color);

        currentPath = null;
        postInvalidate();
    }

    /**
     * Converts a percentage into baseStroke with float maths and then truncates. For example, with
     * BASE_STROKE_WIDTH at 30 px, 50 gives (int)(0.5*30)=15 and 33 gives (int)(9.9)=9. The cursor
     * is moved to the view centre and shown only while focus is true.
     */
    @Override
    public void onTextSizeChanged(int strokeWidth, boolean focus) {
        cursorVisible = focus;
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        this.sizePercent = strokeWidth;
        this.baseStroke = (int) (strokeWidth / 100F * BASE_STROKE_WIDTH);
        this.strokeWidth = baseStroke;
        halfStroke = baseStroke / 2;
        paint.setStrokeWidth(mode == MODE_ERASER ? ERASER_WIDTH : baseStroke);
        postInvalidate();
    }

    public boolean hasDrawing() {
        return history.size() > 0 || hasBackground;
    }

    /**
     * Removes the most recent stroke and replays the rest; with no strokes left, the next undo
     * removes the background image instead.
     */
    public void undo() {
        if (history.size() > 0) {
            history.remove(history.size() - 1);
            redrawAll();
        } else if (hasBackground) {
            if (backgroundBitmap != null) {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
            hasBackground = false;
        }
        postInvalidate();
    }

    /**
     * Redraws everything, so every past stroke and the background take on the new colour, not only
     * future strokes.
     */
    @Override
    public void onColorChanged(int color) {
        int origin = this.color;
        this.color = color;
        paint.setColor(this.color);
        redrawAll();
        if (origin != color) {
            dirty = true;
        }
    }

    public int getColor() {
        return color;
    }


    /**
     * Segments for the touch-down point; they join currentStrokes only on the first move, so a tap
     * without movement records nothing, and they are dropped when the gesture detector reports a
     * tap.
     */
    private List<BrushStroke.StrokeSegment> pendingStrokes;
    private int baseStroke;


    public Bitmap getProcessBitmap() {
        return processBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (processBitmap != null) {
            canvas.drawBitmap(processBitmap, 0, 0, null);
        }

        // The cursor is a half-transparent filled circle with a 2 px white outline, and its
        // diameter is the eraser width or the current stroke width.
        if (cursorVisible || isDrawing) {
            if (cursorStrokePaint == null) {
                cursorStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                cursorStrokePaint.setStyle(Paint.Style.STROKE);
                cursorStrokePaint.setColor(Color.WHITE);
                cursorStrokePaint.setAntiAlias(true);
                cursorStrokePaint.setStrokeWidth(2F);
            }
            if (cursorFillPaint == null) {
                cursorFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                cursorFillPaint.setStyle(Paint.Style.FILL);
                cursorFillPaint.setColor(0x7FFFFFFF);
                cursorFillPaint.setAntiAlias(true);
            }

            final float size = mode == MODE_ERASER ? ERASER_WIDTH : strokeWidth;
            canvas.drawCircle(centerX, centerY, size / 2, cursorFillPaint);
            canvas.drawCircle(centerX, centerY, size / 2, cursorStrokePaint);
        }
    }

    public static final int MODE_DRAW = 0;
    public static final int MODE_ERASER = 1;

    private PointF startPoint = new PointF();
    private PointF endPoint = new PointF();
    private int sizePercent = 50;
    private GestureCallback gestureCallback;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        // The bitmap takes the view's current size on the first touch and is not resized
        // afterwards.
        if (processBitmap == null) {
            processBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(processBitmap);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new Path();
                centerX = x;
                centerY = y;
                isDrawing = false;
                // Hardware layer for the length of the gesture, switched to a software layer on
                // ACTION_UP or ACTION_CANCEL.
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
                if (this.mode == MODE_DRAW) {
                    currentStrokes = new ArrayList<>();
                    startPoint.set(x, y);
                    endPoint.set(x, y);
                    // These are static fields of BrushStroke, so each new draw gesture sets
                    // segment widths between baseStroke and twice baseStroke for every user of
                    // that class.
                    BrushStroke.maxWidth = baseStroke * 2;
                    BrushStroke.minWidth = baseStroke;
                    // segments of the touch-down point, added to the stroke on the first move
                    pendingStrokes = BrushStroke.buildSegments(
                            startPoint, endPoint,
                            0
                    );
                } else {
                    currentPath.moveTo(centerX, centerY);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.mode == MODE_DRAW) {
                    // Each move builds segments from the previous touch point to the current one.
                    startPoint.set(centerX, centerY);
                    endPoint.set(x, y);

                    if (pendingStrokes != null) {
                        currentStrokes.addAll(pendingStrokes);
                        pendingStrokes = null;
                    }
                    List<BrushStroke.StrokeSegment> segments = BrushStroke.buildSegments(
                            startPoint, endPoint,
                            1
                    );
                    drawStrokes(canvas, segments, true);
                    currentStrokes.addAll(segments);

                    invalidate();
                } else {
                    if (currentPath != null) {
                        // Uses the previous point as the control point and the midpoint as the
                        // end, which smooths the curve; the whole growing path is drawn onto the
                        // bitmap on each move.
                        currentPath.quadTo(centerX, centerY, (x + centerX) / 2F, (y + centerY) / 2F);
                        canvas.drawPath(currentPath, paint);
                    }
                    invalidate();
                }
                centerX = x;
                centerY = y;
                isDrawing = true;

                dirty = true;
                if (listener != null) {
                    listener.onDrawStart();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Only gestures with at least one move are recorded, so a plain tap adds nothing
                // to history.
                if (isDrawing) {
                    final int oldMode = this.mode;
                    if (oldMode == MODE_ERASER) {
                        // The eraser path object itself is stored, which is why currentPath is
                        // then replaced rather than reset.
                        history.add(new Stroke(currentPath, oldMode, baseStroke));
                        if (gestureCallback != null) {
                            gestureCallback.onStroke(MODE_ERASER, ERASER_WIDTH, -1);
                        }
                    } else {
                        history.add(new Stroke(currentStrokes, oldMode, baseStroke));
                        currentStrokes = null;
                        if (gestureCallback != null) {
                            gestureCallback.onStroke(MODE_DRAW, this.sizePercent, this.color);
                        }
                    }
                    currentPath = null;
                    if (listener != null) {
                        listener.onDrawEnd();
                    }
                }
                isDrawing = false;
                invalidate();
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                break;
            default:
                break;

        }


        // The detector reports true when it handles the event, for example a single tap through
        // onSingleTapUp; pending segments are then dropped and the event is reported as not
        // consumed.
        boolean fling = gestureDetector.onTouchEvent(event);
        if (fling) {
            this.pendingStrokes = null;
        }
        return !fling;
    }

    /**
     * Unlike onColorChanged, this sets the paint colour without redrawing existing strokes or
     * marking the view dirty.
     */
    public void setDefaultColor(int color) {
        this.color = color;
        paint.setColor(this.color);
    }

    public void setGestureCallback(GestureCallback callback) {
        this.gestureCallback = callback;
    }

    public interface GestureCallback {
        /**
         * type 0~draw, 1~eraser
         * size percent when drawing, eraser width when erasing,
         * color
         */
        void onStroke(int type, int size, int color);
    }

    public interface StrokeListener {
        void onSingleTap();

        void onDrawStart();

        void onDrawEnd();
    }

    private StrokeListener listener;

    public void setListener(StrokeListener listener) {
        this.listener = listener;
    }

    /**
     * Only changes the paint, so the new mode applies from the next gesture; strokes already made
     * keep their recorded type.
     */
    @Override
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == MODE_ERASER) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            paint.setStrokeWidth(ERASER_WIDTH);
        } else if (mode == MODE_DRAW) {
            paint.setXfermode(null);
            paint.setStrokeWidth(baseStroke);
        }
    }

    public void setProcessBitmap(Bitmap bmp) {
        // Invalid bitmaps are ignored and leave the current drawing untouched.
        if (!BitmapUtils.isValid(bmp)) {
            return;
        }
        if (processBitmap == null) {
            processBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(processBitmap);
        } else {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        }
        // An immutable source is copied into a mutable one and kept as backgroundBitmap, which
        // undo may later recycle.
        if (!bmp.isMutable()) {
            this.backgroundBitmap = bmp.copy(bmp.getConfig(), true);
        } else {
            this.backgroundBitmap = bmp;
        }
        if (bitmapMatrix == null) {
            bitmapMatrix = new Matrix();
        } else {
            bitmapMatrix.reset();
        }

        float scale = 1F;
        float srcWidth = bmp.getWidth();
        float srcHeight = bmp.getHeight();
        float dstWidth = processBitmap.getWidth();
        float dstHeight = processBitmap.getHeight();
        float widthScale = dstWidth * 1F / srcWidth;
        float heightScale = dstHeight * 1F / srcHeight;
        // Fits the image inside the bitmap and never enlarges it. For example, 1000x500 into
        // 800x800: 1000*800 > 500*800, so the scale is 800/1000=0.8, the image becomes 800x400 and
        // is shifted (0,200). A 200x100 image would need scale 4, which is capped at 1 and centred
        // at (300,350).
        if (srcWidth * dstHeight > srcHeight * dstWidth) {
            scale = widthScale;
        } else {
            scale = heightScale;
        }
        scale = scale >= 1F ? 1F : scale;
        bitmapMatrix.postScale(scale, scale);

        bitmapMatrix.postTranslate((processBitmap.getWidth() - backgroundBitmap.getWidth() * scale) / 2,
                (processBitmap.getHeight() - backgroundBitmap.getHeight() * scale) / 2);
        canvas.drawBitmap(bmp, bitmapMatrix, null);
        canvas.drawColor(color, PorterDuff.Mode.SRC_IN);
        // Existing strokes are discarded, so undo after this removes the background itself.
        history.clear();
        currentPath = null;
        hasBackground = true;
        postInvalidate();
    }

}
