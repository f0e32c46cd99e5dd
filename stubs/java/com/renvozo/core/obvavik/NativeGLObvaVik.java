package com.renvozo.core.obvavik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.renvozo.core.types.NativeBitmap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for the magic-pen engine's native pen (a native GL renderer, not rebuilt here): a
 * software pen that draws each stroke as a round line of the pen's colour and width over a copy
 * of the background, and keeps the strokes for undo and redo. An erasing pen paints the
 * background back. The material's pen files are kept, not read.
 */
public class NativeGLObvaVik {
    private Bitmap background;
    private Bitmap result;
    private int maxUndo = 10;
    private final List<Stroke> strokes = new ArrayList<>();
    private final Deque<Stroke> undone = new ArrayDeque<>();
    private Stroke current;
    private int color = 0xFFFFFFFF;
    private float size = 1f;
    private boolean erase;
    private String penPath;

    private static final class Stroke {
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final boolean erase;

        Stroke(int color, float width, boolean erase) {
            this.erase = erase;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(width);
            paint.setColor(color);
        }
    }

    public synchronized void backGroundInit(NativeBitmap image, int maxUndo) {
        Bitmap source = image.getImage();
        background = source.copy(Bitmap.Config.ARGB_8888, false);
        this.maxUndo = Math.max(1, maxUndo);
        strokes.clear();
        undone.clear();
        RenderToView();
    }

    public synchronized void setPen(String penPath, boolean erase) {
        this.penPath = penPath;
        this.erase = erase;
    }

    public String getPenPath() {
        return penPath;
    }

    public synchronized void setPenColor(int r, int g, int b, int a) {
        color = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

    /** @param size the stroke width: up to 1 a share of a tenth of the image's shorter side, above 1 in image pixels */
    public synchronized void setPenSize(float size) {
        this.size = size;
    }

    public synchronized void touchDown(float x, float y) {
        float width = size;
        if (size <= 1f && background != null) {
            width = size * Math.min(background.getWidth(), background.getHeight()) / 10f;
        }
        current = new Stroke(color, Math.max(1f, width), erase);
        current.path.moveTo(x, y);
    }

    public synchronized void touchMove(float x, float y) {
        if (current != null) {
            current.path.lineTo(x, y);
        }
    }

    /** @return true when a stroke was kept */
    public synchronized boolean touchUp(float x, float y) {
        if (current == null) {
            return false;
        }
        current.path.lineTo(x, y);
        strokes.add(current);
        current = null;
        undone.clear();
        RenderToView();
        return true;
    }

    public synchronized boolean canUndo() {
        return !strokes.isEmpty();
    }

    public synchronized boolean canRedo() {
        return !undone.isEmpty();
    }

    public synchronized void undo() {
        if (!strokes.isEmpty()) {
            undone.push(strokes.remove(strokes.size() - 1));
            RenderToView();
        }
    }

    public synchronized void redo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.pop());
            RenderToView();
        }
    }

    public int getMaxUndo() {
        return maxUndo;
    }

    /** Draws the background and every kept stroke into the result. */
    public synchronized void RenderToView() {
        if (background == null) {
            return;
        }
        if (result == null || result.getWidth() != background.getWidth() || result.getHeight() != background.getHeight()) {
            result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(background, 0, 0, null);
        for (Stroke stroke : strokes) {
            if (stroke.erase) {
                // An erasing stroke paints the background back: a clear line, then the background under it.
                Bitmap layer = Bitmap.createBitmap(result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas mask = new Canvas(layer);
                Paint paint = new Paint(stroke.paint);
                paint.setColor(0xFFFFFFFF);
                mask.drawPath(stroke.path, paint);
                Paint in = new Paint();
                in.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                mask.drawBitmap(background, 0, 0, in);
                canvas.drawBitmap(layer, 0, 0, null);
                layer.recycle();
            } else {
                canvas.drawPath(stroke.path, stroke.paint);
            }
        }
    }

    /** The background with the strokes drawn, or null before a background is set. */
    public synchronized Bitmap getResult() {
        return result;
    }
}
