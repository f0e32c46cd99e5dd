/*
 * Draws a thin line along the top edge of the view with a V-shaped notch that dips to the bottom
 * edge, and rebuilds that path whenever the view's size changes.
 */
package com.renvozo.album2.purecolor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.renvozo.framework.R;

public class PureColorPickColorLine extends View {

	private Paint paint;
	private Path path;
	private float density;

	public PureColorPickColorLine(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PureColorPickColorLine(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		density = getResources().getDisplayMetrics().density;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(ContextCompat.getColor(getContext(), R.color.c_e8e8e8));
		paint.setStyle(Paint.Style.STROKE);
		// Half a density-independent pixel wide, so the stroke is the same physical thickness on
		// every screen density.
		paint.setStrokeWidth((float) (density * 0.5));
		path = new Path();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The notch spans 28dp to 36dp and its tip reaches the view's full height at 32dp; at
		// density 2 these points fall at 56, 64 and 72 px.
		path.reset();
		path.moveTo(0, 0);
		path.lineTo(density * 28, 0);
		path.lineTo(density * 32, h);
		path.lineTo(density * 36, 0);
		path.lineTo(w, 0);
	}
}
