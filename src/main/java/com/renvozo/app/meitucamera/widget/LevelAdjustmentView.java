/*
 * Shows a level indicator: a reference icon stays centred in the view, and a second icon is drawn
 * shifted from it by the offsets last passed to setOffset. The centre is taken from the measured
 * size in onMeasure. onDraw reads the centre and the offsets, and setOffset triggers a redraw. The
 * shifted icon is drawn only once either offset reaches 5 pixels in size.
 */
package com.renvozo.app.meitucamera.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.renvozo.app.meitucamera.R;

public class LevelAdjustmentView extends View {
    private float centerX = 0f;
    private float centerY = 0f;
    private Bitmap auxiliaryBitmap;
    private Bitmap deviationBitmap;
    private int measuredWidth = 0;
    private int measuredHeight = 0;
    /**
     * Both sizes come from the reference bitmap and are also used to place the shifted bitmap, so
     * with zero offsets the two icons share the same top-left corner.
     */
    private int iconWidth = 0;
    private int iconHeight = 0;
    private Paint paint;
    private float offsetY = 0;
    private float offsetX = 0;

    public LevelAdjustmentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        Resources resources = getResources();
        auxiliaryBitmap = BitmapFactory.decodeResource(resources, R.drawable.meitu_camera_auxiliary_icon);
        deviationBitmap = BitmapFactory.decodeResource(resources, R.drawable.meitu_camera_deviation_icon);

        iconWidth = auxiliaryBitmap.getWidth();
        iconHeight = auxiliaryBitmap.getHeight();

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public LevelAdjustmentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Resources resources = getResources();
        auxiliaryBitmap = BitmapFactory.decodeResource(resources, R.drawable.meitu_camera_auxiliary_icon);
        deviationBitmap = BitmapFactory.decodeResource(resources, R.drawable.meitu_camera_deviation_icon);
        iconWidth = auxiliaryBitmap.getWidth();
        iconHeight = auxiliaryBitmap.getHeight();

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    /**
     * The Y offset comes first and its sign is flipped, so a positive offsetY moves the shifted
     * icon up on screen. For example, setOffset(-8, 2) stores offsetY = 8 and offsetX = 2, and the
     * icon is drawn 8 px lower and 2 px to the right of the reference.
     */
    public void setOffset(double offsetY, double offsetX) {
        this.offsetY = -(float) offsetY;
        this.offsetX = (float) offsetX;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        canvas.drawBitmap(auxiliaryBitmap, centerX - iconWidth / 2f, centerY - iconHeight / 2f, paint);
        // The icons overlap while both offsets are under 5 px in size. For example, setOffset(3,
        // 4) leaves only the reference icon visible, while setOffset(0, 5) shows the shifted one.
        if (Math.abs(offsetY) >= 5f || Math.abs(offsetX) >= 5f) {
            canvas.drawBitmap(deviationBitmap, centerX - iconWidth / 2f + offsetX, centerY - iconHeight / 2f + offsetY, paint);
        }

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();

        // The centre is recomputed on every measure pass, so onDraw always works from the latest
        // measured size.
        centerX = measuredWidth / 2f;
        centerY = measuredHeight / 2f;
    }
}
