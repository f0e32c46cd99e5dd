package com.renvozo.library.opengl.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pen preview shown above the finger while scrawling: a circle of the pen's size at the
 * touch point, shown and hidden by the scrawl view.
 */
public class UpShowView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float penSize;
    private float x;
    private float y;
    private int texture;
    private float[] projection;
    private boolean showing;

    public UpShowView(Context context) {
        this(context, null);
    }

    public UpShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3f);
    }

    public void setPenSize(float size) {
        penSize = size;
        invalidate();
    }

    /**
     * The texture of the photo under the pen and the projection it is drawn with.
     */
    public void setTexture(int texture, float[] projection) {
        this.texture = texture;
        this.projection = projection;
    }

    public void moveTo(float x, float y) {
        this.x = x;
        this.y = y;
        invalidate();
    }

    public void show() {
        showing = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        showing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showing && penSize > 0) {
            canvas.drawCircle(x, y, penSize / 2, paint);
        }
    }
}
