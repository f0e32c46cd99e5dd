/*
 * Draws a TakeVideoBarView on a SurfaceView from a background thread. surfaceChanged sizes the
 * unattached bar to the surface and starts the loop; surfaceDestroyed stops it and waits for it to
 * finish. The loop clears and repaints the bar about every 16 ms. Calls that change the bar lock
 * on the bar object, as the draw loop does, so a frame never shows a half-made change.
 */
package com.renvozo.app.meitucamera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The video sections bar drawn on its own surface, so that it stays smooth over the camera
 * preview: the bar's sections and cursor are a {@link TakeVideoBarView}, which a draw thread paints
 * onto the surface every refresh while the surface is there.
 */
public class TakeVideoBarSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * About 60 frames a second between repaints.
     */
    private static final long FRAME_MS = 16L;

    private final TakeVideoBarView bar;
    /**
     * Volatile, so the draw thread sees surfaceDestroyed clear it and leaves its loop.
     */
    private volatile boolean drawing;
    private Thread drawThread;

    public TakeVideoBarSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar is never added to the view tree; it only serves as a drawing helper, measured
        // and laid out by hand in surfaceChanged.
        bar = new TakeVideoBarView(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Size changes come in here, so the bar is measured and laid out on every call, not only
        // when the thread starts.
        bar.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, width, height);
        // Only one draw thread runs per surface; later size changes just re-lay-out the bar.
        if (drawThread == null) {
            drawing = true;
            drawThread = new Thread(this::drawLoop, "TakeVideoBarSurface");
            drawThread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clears the flag first, then joins, so no lockCanvas call can run after the surface is
        // gone.
        drawing = false;
        if (drawThread != null) {
            try {
                drawThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that join cleared, so the caller can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            drawThread = null;
        }
    }

    private void drawLoop() {
        SurfaceHolder holder = getHolder();
        while (drawing) {
            // Null when the surface cannot be drawn on yet; that frame is skipped and the loop
            // sleeps.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    // The surface keeps its previous frame, so it is cleared to transparent before
                    // the bar is drawn again.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    // Same lock as the setters below, so the bar does not change in the middle of
                    // a draw.
                    synchronized (bar) {
                        bar.draw(canvas);
                    }
                } finally {
                    // Posted in finally so the canvas is unlocked even when draw throws.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                // An interrupt ends the loop at once instead of waiting for the flag.
                return;
            }
        }
    }

    /** Takes back the last section (the first call marks it, the second removes it). */
    public void pauseTake() {
        synchronized (bar) {
            bar.deleteSection();
        }
    }

    /** Clears every section. */
    public void resumeTake() {
        synchronized (bar) {
            bar.reset();
        }
    }

    public void setSelectionList(ArrayList<Long> list) {
        synchronized (bar) {
            bar.setSelectionList(list);
        }
    }

    /** A section starts recording. */
    public void confirmDelete() {
        synchronized (bar) {
            bar.startSection();
        }
    }

    /** The recording section ends. */
    public void cancelDelete() {
        synchronized (bar) {
            bar.endSection();
        }
    }

    /**
     * The getters and the setters below call the bar without the lock.
     */
    public long getCurrentVideoDuration() {
        return bar.getCurrentVideoDuration();
    }

    public int getCurrentVideoSectionCount() {
        return bar.getCurrentVideoSectionCount();
    }

    public float getCursorPos() {
        return bar.getCursorPos();
    }

    public float getLeastTakedTimeWidth() {
        return bar.getLeastTakedTimeWidth();
    }

    public long getRemainDuration() {
        return bar.getRemainDuration();
    }

    public List<Long> getSelectionList() {
        return bar.getSelectionList();
    }

    public int getTakedTimeArrayLength() {
        return bar.getTakedTimeArrayLength();
    }

    public void setDeleingState(boolean deleting) {
        bar.setDeleingState(deleting);
    }

    public void setITakeController(TakeVideoBar.TakeController controller) {
        bar.setITakeController(controller);
    }

    public void setNeedToDrawLimitLine(boolean limit) {
        bar.setNeedToDrawLimitLine(limit);
    }

    public void setTotalTime(long totalTime) {
        bar.setTotalTime(totalTime);
    }
}
