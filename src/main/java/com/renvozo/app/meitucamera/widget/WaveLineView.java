package com.renvozo.app.meitucamera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Sound wave of the voice recording: a sine line whose height follows the volume (0 is flat),
 * moving while the wave runs.
 */
public class WaveLineView extends View {
    private static final long FRAME_MS = 40;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int volume;
    private float phase;
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            phase += 0.3f;
            invalidate();
            if (running) {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public WaveLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
    }

    public void setVolume(int volume) {
        this.volume = Math.max(0, volume);
    }

    public void startWave() {
        if (!running) {
            running = true;
            post(frame);
        }
    }

    public void stopWave() {
        running = false;
        removeCallbacks(frame);
    }

    public void release() {
        stopWave();
        volume = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        float mid = getHeight() / 2f;
        // The volume runs up to about 310; the wave fills half the height at most.
        float amplitude = Math.min(1f, volume / 310f) * mid;
        float lastY = mid;
        for (int x = 1; x < w; x++) {
            float y = mid + amplitude * (float) Math.sin(x * 0.05f + phase);
            canvas.drawLine(x - 1, lastY, x, y, paint);
            lastY = y;
        }
    }
}
