/*
 * Covers its whole area with a translucent dim color except for a transparent circle, drawing both
 * in an offscreen layer during onDraw. The hole starts at the screen center with a 150dp radius.
 * setHolePosition and setRadius take pixel values as given and redraw.
 */
package com.renvozo.app.meitucamera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FrameLayoutWithHole extends FrameLayout {
	private Context context;
	private Paint paint;
	private float radius = 0;
	/**
	 * -1 marks the color as unset; init replaces it with the default dim color.
	 */
	private int backgroundColor = -1;
	private PorterDuffXfermode xfermode;
	private float holeX = 0F;
	private float holeY = 0F;
	private float density;

	public FrameLayoutWithHole(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public FrameLayoutWithHole(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		init();
	}

	public void init() {
		setWillNotDraw(false);
		density = context.getResources().getDisplayMetrics().density;
		Point point = new Point();
		point.x = context.getResources().getDisplayMetrics().widthPixels;
		point.y = context.getResources().getDisplayMetrics().heightPixels;
		// holeX and holeY are still 0 here, so scaling leaves them at 0 and the next lines fall
		// back to the screen center; for example, 1080x2340 gives (540, 1170).
		holeX = holeX * density;
		holeY = holeY * density;
		holeX = holeX == 0 ? point.x / 2 : holeX;
		holeY = holeY == 0 ? point.y / 2 : holeY;
		// The radius defaults to 150dp, converted to pixels: 450px at density 3.
		radius = radius == 0 ? 150 : radius;
		radius = radius * density;
		backgroundColor = backgroundColor == -1 ? Color.parseColor("#b2000000") : backgroundColor;
		paint = new Paint();
		paint.setColor(0xFFFFFFFF);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		xfermode = new PorterDuffXfermode(PorterDuff.Mode.XOR);
	}

	public void setHolePosition(int x, int y) {
		holeX = x;
		holeY = y;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The hole is cut inside a separate layer, so clearing pixels affects only the dim overlay
		// and not what lies beneath it. restoreToCount then composites the layer back.
		int layerId = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
		canvas.drawColor(backgroundColor);
		// The circle is drawn once in opaque white and then again with XOR. XOR of two fully
		// opaque pixels leaves alpha 0, so the circle becomes a transparent hole.
		canvas.drawCircle(holeX, holeY, radius,paint);
		paint.setXfermode(xfermode);
		canvas.drawCircle(holeX, holeY, radius,paint);
		// Resetting the xfermode leaves the paint plain for the first circle of the next draw.
		paint.setXfermode(null);
		canvas.restoreToCount(layerId);
	}

	public void setRadius(int radius) {
		this.radius = radius;
		invalidate();
	}
}
