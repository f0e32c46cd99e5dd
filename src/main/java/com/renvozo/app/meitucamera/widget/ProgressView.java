/*
 * Shutter button that shows an icon on a ring or, while recording, a timed progress ring, and
 * turns touches into take-picture, long-press and record-end callbacks. setMode picks what onDraw
 * paints, and startRecordAnimation switches to the progress mode and runs an animator whose
 * updates set sweepAngle and redraw. dispatchTouchEvent schedules a 500 ms runnable on the first
 * finger down, and whether it has fired when the finger lifts decides between a photo and the end
 * of a recording. onMeasure scales a base size to the parent's limits and stores the width and
 * height that onDraw centres everything on.
 */
package com.renvozo.app.meitucamera.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.camera.JalroTroCameraController;

import com.renvozo.app.meitucamera.R;

public class ProgressView extends View implements ValueAnimator.AnimatorUpdateListener {

    private Bitmap takePictureBitmap;
    private Bitmap recordBitmap;
    private Bitmap ringBitmap;
    private Bitmap circleBitmap;
    private Bitmap emojiBitmap;
    private Matrix matrix;
    private Paint dotPaint;
    private Paint arcPaint;
    private Paint ringPaint;

    private Paint glowPaint;

    private RectF arcRect;
    private RectF dotRect;
    private RectF glowRect;
    private ValueAnimator animator;
    private float viewWidth;
    private float viewHeight;
    /**
     * Canvas angles run clockwise from three o'clock, so 270 starts the progress arc at the top.
     */
    private float startAngle = 270;
    private float sweepAngle = 0;
    /**
     * Fraction of baseWidth covered by the ring gradient; with a base of 330.5 px at density 3,
     * the gradient runs along the diagonal of a 214.8 px square centred in the base box.
     */
    private float gradientRatio = 0.65f;
    // view, width
    private float baseWidth = dp(110);
    // view, height
    private float baseHeight = dp(110);
    /**
     * Side of the ring and circle bitmaps; like iconSize it is not scaled by onMeasure, so the
     * bitmaps keep this size when the view shrinks or grows.
     */
    private float circleSize = dp(72);
    private float strokeWidth = dp(8);
    private float glowWidth = dp(19);
    private float dotSize = dp(20);
    private float iconSize = dp(40);


    /**
     * Set when the long-press runnable fires and cleared on release or cancel; it decides whether
     * ACTION_UP ends a recording or takes a picture.
     */
    private boolean longPressed;


    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBitmapsAndPaints();
    }

    /**
     * Uses the system display density, not the view's context, and adds 0.5 without rounding, so
     * dp(110) at density 3 gives 330.5. Field initialisers that call it run before the constructor
     * body, so initBitmapsAndPaints already sees these sizes.
     */
    private static float dp(float value) {
        return value * Resources.getSystem().getDisplayMetrics().density + 0.5f;
    }

    /**
     * 0 draws the take-picture icon, 1 the record icon, 3 the emoji icon and 2 the progress ring;
     * any other value draws nothing.
     */
    private int mode = 0;

    /**
     * Decodes each drawable once and scales it to a fixed pixel size, so onDraw only blits. The
     * shaders are placed in baseWidth coordinates, not in the measured size, so they do not follow
     * a resize.
     */
    private void initBitmapsAndPaints() {
        Bitmap takePictureSource = BitmapFactory.decodeResource(getResources(),R.drawable.meitu_camera_meng_take_picture);
        takePictureBitmap =  Bitmap.createScaledBitmap(takePictureSource, (int) iconSize, (int) iconSize, false);
        Bitmap recordSource = BitmapFactory.decodeResource(getResources(),R.drawable.meitu_camera_meng_record);
        recordBitmap = Bitmap.createScaledBitmap(recordSource, (int) iconSize, (int) iconSize, false);
        Bitmap circleSource = BitmapFactory.decodeResource(getResources(),R.drawable.meitu_camera_circle);
        circleBitmap = Bitmap.createScaledBitmap(circleSource, (int) circleSize, (int) circleSize, false);
        Bitmap ringSource = BitmapFactory.decodeResource(getResources(),R.drawable.meitu_camera_ring_circle);
        ringBitmap = Bitmap.createScaledBitmap(ringSource, (int) circleSize, (int) circleSize, false);
        Bitmap emojiSource = BitmapFactory.decodeResource(getResources(),R.drawable.meitu_camera_emoji);
        emojiBitmap = Bitmap.createScaledBitmap(emojiSource, (int) iconSize, (int) iconSize, false);

        // Sweeps 0 to 360 degrees; the 5000 ms set here is replaced by startRecordAnimation before
        // each start.
        animator = ValueAnimator.ofFloat(0, 360);
        animator.setDuration(5000);
        animator.addUpdateListener(this);

        matrix = new Matrix();

        glowPaint = new Paint();
        glowPaint.setAntiAlias(true);
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeWidth(glowWidth);
        // setShader, Radial
        RadialGradient radialGradientGlow = new RadialGradient(baseWidth / 2, baseWidth / 2, glowWidth, Color.parseColor("#1effffff"), Color.parseColor("#46ffffff"), Shader.TileMode.CLAMP);
        glowPaint.setShader(radialGradientGlow);

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        // Round caps give both ends of the partial progress arc rounded tips.
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        // setShader, Linear
        LinearGradient linearGradientRing = new LinearGradient(baseWidth / 2 - (baseWidth * gradientRatio) / 2, baseWidth / 2 - (baseWidth * gradientRatio) / 2, baseWidth / 2 + (baseWidth * gradientRatio ) / 2, baseWidth / 2 + (baseWidth * gradientRatio ) / 2, Color.parseColor("#FFB1A4"), Color.parseColor("#FF7FB4"), Shader.TileMode.CLAMP);
        ringPaint.setShader(linearGradientRing);


        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        // setShader, Linear
        LinearGradient linearGradient = new LinearGradient(baseWidth / 2 - (baseWidth * gradientRatio) / 2, baseWidth / 2 - (baseWidth * gradientRatio) / 2, baseWidth / 2 + (baseWidth * gradientRatio ) / 2, baseWidth / 2 + (baseWidth * gradientRatio ) / 2, Color.parseColor("#FFB1A4"), Color.parseColor("#FF7FB4"), Shader.TileMode.CLAMP);
        arcPaint.setShader(linearGradient);


        dotPaint = new Paint();
        dotPaint.setColor(Color.parseColor("#ffffff"));

        arcRect = new RectF();
        glowRect = new RectF();
        dotRect = new RectF();
    }


    private PressRunnable pressRunnable = new PressRunnable();
    /**
     * Runs once the finger has been held for the delay set in postLongPress, marking the press as
     * long and calling onLongPress.
     */
    private class PressRunnable implements Runnable {
        private int pressX;
        private int pressY;

        public void setPressPoint(float x, float y) {
            this.pressX = (int) x;
            this.pressY = (int) y;
        }

        @Override
        public void run() {
            longPressed = true;
            // recordListener is called without a null check, so setRecordListener must be called
            // before the view receives touches.
            recordListener.onLongPress();
        }
    }

    private void postLongPress(float x, float y) {
        pressRunnable.setPressPoint(x, y);
        postDelayed(pressRunnable, 500);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (pressRunnable == null) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Removing the pending runnable before reading longPressed makes a release at 300 ms
            // take a picture. A release at 800 ms finds longPressed set and ends the recording
            // instead.
            removeCallbacks(pressRunnable);
            if (longPressed) {
                recordListener.onRecordEnd();
                longPressed = false;
            } else {
                recordListener.onTakePicture();
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancel never takes a picture; it only ends a recording that the long press had
            // started.
            removeCallbacks(pressRunnable);
            if (longPressed) {
                recordListener.onRecordEnd();
                longPressed = false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
            postLongPress(event.getX(), event.getY());
        }
        return true;
    }

    JalroTroCameraController cameraActionController;


    /**
     * Sets the sweep length to time milliseconds and starts again from 0 degrees. Mode 2 makes the
     * next frame draw the progress ring. After the animator ends, sweepAngle stays at 360 until
     * the animation is started again.
     */
    public void startRecordAnimation(long time) {
        if (animator != null) {
            animator.setDuration(time);
            animator.start();
        }
        mode = 2;
    }


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The cast matches the Float values produced by the ofFloat animator built in
        // initBitmapsAndPaints.
        sweepAngle = (Float) animation.getAnimatedValue();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mode == 0) {
            // Bitmaps are centred on viewWidth and viewHeight, which only onMeasure sets, so a
            // draw before measuring places them around the origin.
            canvas.drawBitmap(ringBitmap, viewWidth / 2 - circleSize / 2, viewHeight / 2 - circleSize / 2, null);
            canvas.drawBitmap(takePictureBitmap, viewWidth / 2 - iconSize / 2, viewHeight / 2 - iconSize / 2, null);
        } else if (mode == 1) {
            canvas.drawBitmap(ringBitmap, viewWidth / 2 - circleSize / 2, viewHeight / 2 - circleSize / 2, null);
            canvas.drawBitmap(recordBitmap, viewWidth / 2 - iconSize / 2, viewHeight / 2 - iconSize / 2, null);
        } else if (mode == 3) {
            canvas.drawBitmap(ringBitmap, viewWidth / 2 - circleSize / 2, viewHeight / 2 - circleSize / 2, null);
            canvas.drawBitmap(emojiBitmap, viewWidth / 2 - iconSize / 2, viewHeight / 2 - iconSize / 2, null);
        }else if(mode == 2){
            canvas.drawBitmap(circleBitmap, viewWidth / 2 - circleSize / 2, viewHeight / 2 - circleSize / 2, null);
            // glow
            glowRect.set(glowWidth / 2 + 0, glowWidth / 2 + 0, viewWidth - glowWidth / 2, viewHeight - glowWidth / 2);
            canvas.drawArc(glowRect, 0, 360, false, glowPaint);
            // arc
            arcRect.set(strokeWidth / 2 + 0, strokeWidth / 2 + 0, viewWidth - strokeWidth / 2, viewHeight - strokeWidth / 2);
            // Draws sweepAngle degrees clockwise from the top, so at 180 the right half of the
            // ring is filled.
            canvas.drawArc(arcRect, startAngle, sweepAngle, false, ringPaint);
            // rect
            dotRect.set(viewWidth / 2- dotSize / 2, viewHeight/2- dotSize/2, viewWidth/2 + dotSize / 2, viewHeight/2 + dotSize / 2);
            // White square of side dotSize with 4 dp corners, centred over the circle bitmap.
            canvas.drawRoundRect(dotRect,dp(4),dp(4), dotPaint);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // width
        float scaleX = 1;
        int modeX = MeasureSpec.getMode(widthMeasureSpec);
        int sizeX = MeasureSpec.getSize(widthMeasureSpec);
        switch (modeX) {
            case MeasureSpec.AT_MOST:
                if (sizeX < baseWidth) {
                    scaleX = sizeX / baseWidth;
                }
                break;
            case MeasureSpec.EXACTLY:
                scaleX = sizeX / baseWidth;
                break;
            case MeasureSpec.UNSPECIFIED:
                break;
            default:
                break;
        }
        viewWidth = baseWidth * scaleX;
        //  height
        float scaleY = 1;
        int modeY = MeasureSpec.getMode(heightMeasureSpec);
        int sizeY = MeasureSpec.getSize(heightMeasureSpec);
        switch ((modeY)) {
            case MeasureSpec.AT_MOST:
                if (sizeY < baseHeight) {
                    scaleY = sizeY / baseHeight;
                }
                break;
            case MeasureSpec.EXACTLY:
                scaleY = sizeY / baseHeight;
                break;
            case MeasureSpec.UNSPECIFIED:
                break;
            default:
                break;
        }
        viewHeight = baseHeight * scaleY;
        // The sizes are truncated to int here, while onDraw keeps the float values.
        setMeasuredDimension(resolveSizeAndState((int) viewWidth, widthMeasureSpec, 0), resolveSizeAndState((int) viewHeight, heightMeasureSpec, 0));
        matrix.reset();
        matrix.postScale(1, 1);

    }

    public void setCameraActionController(JalroTroCameraController cameraActionController) {
        this.cameraActionController = cameraActionController;
    }

    /**
     * Redraws at once but does not stop a running record animation, which keeps updating
     * sweepAngle while another mode is shown.
     */
    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    /**
     * onLongPress follows a 500 ms hold, onRecordEnd the release or cancel of that hold, and
     * onTakePicture a release before it.
     */
    public interface RecordListener {
        void onRecordEnd();
        void onLongPress();
        void onTakePicture();
    }

    private ProgressView.RecordListener recordListener;

    public void setRecordListener(ProgressView.RecordListener recordListener) {
        this.recordListener = recordListener;
    }

}
