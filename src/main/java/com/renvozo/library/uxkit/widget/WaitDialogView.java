/*
 * Renders a waiting animation of four coloured balls travelling clockwise around the sides of a
 * fixed-size square, drawing on a SurfaceView from a shared background HandlerThread instead of
 * the UI thread. surfaceCreated posts this view as a message to that thread; run creates the
 * single BallsDrawer and starts its animator, whose update callback locks the surface canvas,
 * clears it and draws the balls. At the end of each round every ball moves on to the next side and
 * the drawer reposts itself while running is true. surfaceDestroyed clears running and drops
 * queued rounds.
 */
package com.renvozo.library.uxkit.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import async.task.DefaultHandlerThread;
import logging.Logger2;

public class WaitDialogView extends SurfaceView implements
        SurfaceHolder.Callback, Runnable {
    /**
     * Static, so every instance renders on the same default thread.
     */
    private static HandlerThread handlerThread = DefaultHandlerThread.getDefault();

    private static final String TAG = WaitDialogView.class.getSimpleName();
    private final int ballSize;
    private final int animDistance;
    private final int viewSize;
    private SurfaceHolder holder;
    private volatile BallsDrawer ballsDrawer;
    private boolean showIcon = true;

    public WaitDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Ball size is 16 dp and the view 42 dp; animDistance is how far a ball can travel and
        // still stay inside. At density 2 that is 32 px, 84 px and a travel of 52 px.
        ballSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        viewSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, context.getResources().getDisplayMetrics());
        animDistance = viewSize - ballSize;

        holder = getHolder();
        holder.addCallback(this);
        // The surface sits above the window and uses a translucent format, so cleared pixels show
        // what lies behind the view.
        setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSLUCENT);
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.setKeepScreenOn(true);
    }

    private void startDrawing() {
        // A Message whose callback is this Runnable makes the background looper call run on its
        // own thread.
        Handler handler = new Handler(handlerThread.getLooper());
        handler.sendMessage(Message.obtain(handler, this));
    }

    /**
     * Clearing running stops the end-of-round repost, and removing all callbacks drops a round
     * already queued; an animation round already started is not cancelled here.
     */
    private void stopDrawing() {
        if (ballsDrawer != null) {
            ballsDrawer.running = false;
            if (ballsDrawer.handler != null) {
                ballsDrawer.handler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so the view is always viewSize square.
        setMeasuredDimension(viewSize, viewSize);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startDrawing();
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Logger2.log(TAG, "width: " + width + " ;height: " + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopDrawing();
    }

    @Override
    public void run() {
        // The drawer is kept across surface recreations, so the balls resume from their current
        // sides; running is reset because stopDrawing cleared it.
        if (ballsDrawer == null) {
            ballsDrawer = new BallsDrawer();
        }
        ballsDrawer.running = true;
        ballsDrawer.run();
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    /**
     * Holds all animation state; it is driven on the background looper, while running and handler
     * are volatile because stopDrawing reads and writes them from another thread.
     */
    private class BallsDrawer implements Runnable {
        ValueAnimator animator;
        BallOffset[] offsets = new BallOffset[4];
        Paint clearPaint;
        Paint[] paints = new Paint[4];
        final RectF[] baseRects = new RectF[4];
        final RectF[] ballRects = new RectF[4];
        /**
         * order[i] is the side ball i is currently travelling along: 0 top, 1 right, 2 bottom, 3
         * left.
         */
        int[] order = new int[4];
        volatile boolean running = true;
        Canvas canvas;
        volatile Handler handler;

        @Override
        public void run() {
            if (handler == null) {
                // Bound to the looper that is running this code, which is the shared handler
                // thread, and reused for every repost.
                handler = new Handler(Looper.myLooper());
            }

            if (animator == null) {
                // Created once and restarted each round: a 220 ms pause at each corner, then a 357
                // ms move of 0 to animDistance pixels.
                animator = ValueAnimator.ofInt(0, animDistance);
                animator.setStartDelay(220);
                animator.setDuration(357);

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (int) animation.getAnimatedValue();
                        for (int i = 0; i < order.length; i++) {
                            switch (order[i]) {
                                case 0:
                                    // Offsets are indexed by side, not by ball; each case places a
                                    // ball along one edge of the square, moving clockwise.
                                    offsets[order[i]].offsetY = 0;
                                    offsets[order[i]].offsetX = value;
                                    break;
                                case 1:
                                    offsets[order[i]].offsetY = value;
                                    offsets[order[i]].offsetX = animDistance;
                                    break;
                                case 2:
                                    offsets[order[i]].offsetY = animDistance;
                                    offsets[order[i]].offsetX = animDistance - value;
                                    break;
                                case 3:
                                    offsets[order[i]].offsetY = animDistance - value;
                                    offsets[order[i]].offsetX = 0;
                                    break;
                            }

                            // Every base rect sits at the origin, so a ball's position comes only
                            // from its offset. Example: ball size 32, travel 52, value 52 on side
                            // 1 puts the ball at 52..84 in both axes, the bottom-right corner.
                            ballRects[i].left = baseRects[i].left + offsets[order[i]].offsetX;
                            ballRects[i].right = ballRects[i].left + ballSize;
                            ballRects[i].top = baseRects[i].top + offsets[order[i]].offsetY;
                            ballRects[i].bottom = ballRects[i].top + ballSize;
                        }

                        // With the icon hidden the positions still advance, but nothing is drawn.
                        if (showIcon) {
                            try {
                                // lockCanvas can return null when the surface is not available;
                                // the canvas is posted back only when one was obtained.
                                canvas = holder.lockCanvas();
                                if (canvas != null) {
                                    // The CLEAR transfer mode wipes the previous frame to
                                    // transparent before the balls are redrawn.
                                    canvas.drawPaint(clearPaint);
                                    canvas.drawOval(ballRects[0], paints[0]);
                                    canvas.drawOval(ballRects[1], paints[1]);
                                    canvas.drawOval(ballRects[2], paints[2]);
                                    canvas.drawOval(ballRects[3], paints[3]);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (canvas != null) {
                                    holder.unlockCanvasAndPost(canvas);
                                }
                            }
                        }
                    }
                });

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Move every ball on to the next corner, then run the next round
                        for (int i = 0; i < order.length; i++) {
                            // Equivalent to (order[i] + 1) % 4, so side 3 wraps to 0.
                            order[i] = ((order[i] + 1) < 4) ? order[i] + 1 : (order[i] + 1) % 4;
                        }
                        // Once stopDrawing has run, the finished round is not followed by another.
                        if (running) {
                            handler.post(BallsDrawer.this);
                        }
                    }
                });
            }

            animator.start();
        }

        private BallsDrawer() {
            paints[0] = new Paint();
            paints[0].setAntiAlias(true);
            // Each ball has its own colour; the leading CC byte is the alpha, making every ball
            // partly transparent.
            paints[0].setColor(Color.parseColor("#CC79DEF2"));

            paints[1] = new Paint();
            paints[1].setAntiAlias(true);
            paints[1].setColor(Color.parseColor("#CCFADD57"));

            paints[2] = new Paint();
            paints[2].setAntiAlias(true);
            paints[2].setColor(Color.parseColor("#CCFC6A89"));

            paints[3] = new Paint();
            paints[3].setAntiAlias(true);
            paints[3].setColor(Color.parseColor("#CC578FFF"));


            clearPaint = new Paint();
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            for (int i = 0; i < order.length; i++) {
                baseRects[i] = new RectF();
                baseRects[i].left = 0;
                baseRects[i].right = ballSize;
                baseRects[i].top = 0;
                baseRects[i].bottom = ballSize;
            }
            offsets[0] = new BallOffset();
            offsets[1] = new BallOffset();
            offsets[2] = new BallOffset();
            offsets[3] = new BallOffset();
            ballRects[0] = new RectF();
            ballRects[1] = new RectF();
            ballRects[2] = new RectF();
            ballRects[3] = new RectF();
            // Ball i begins on side i, so the four balls start at four different corners.
            order[0] = 0;
            order[1] = 1;
            order[2] = 2;
            order[3] = 3;
        }
    }

    /**
     * Pixel offset from the square's top-left for a ball on a given side, rewritten on every
     * animation frame.
     */
    private static class BallOffset {
        int offsetX;
        int offsetY;
    }
}
