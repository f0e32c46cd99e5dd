/*
 * Fills the whole view with a background colour, then draws a reached-colour rectangle from the
 * left edge whose width is viewWidth times progress. Colours and the corner radius come from XML
 * attributes. onSizeChanged stores the size that onDraw scales, and setProgress stores a new
 * fraction and posts a redraw.
 */
package com.renvozo.library.uxkit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.renvozo.framework.R;

public class RoundedProgressView extends View {
    private static final String TAG = RoundedProgressView.class.getSimpleName();

    private int viewWidth, viewHeight;
    //进度值
    private volatile float progress = 0;
    //已滑动颜色
    private int reachedColor;
    //背景颜色
    private int bgColor;

    private final Paint reachedPaint = new Paint();
    private final Paint maskPaint = new Paint();
    private final RectF bounds = new RectF();
    //圆角
    private float roundedCorner;

    public RoundedProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundedProgressView);
        roundedCorner = typedArray.getDimensionPixelSize(R.styleable.RoundedProgressView_progressViewRoundedCorner, 0);
        bgColor = typedArray.getColor(R.styleable.RoundedProgressView_progressViewBgColor, Color.parseColor("#DDDDDD"));
        reachedColor = typedArray.getColor(R.styleable.RoundedProgressView_progressViewReachedColor, Color.parseColor("#FD4965"));
        typedArray.recycle();
        initPaints();
    }

    private void initPaints() {
        reachedPaint.setAntiAlias(true);
        reachedPaint.setColor(reachedColor);

        maskPaint.setAntiAlias(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    private float getReachedWidth() {
        // Example: width 300 and progress 0.4 give 120px. Values outside 0 to 1 are not clamped
        // here.
        return viewWidth * progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Covers the whole canvas before the reached part is drawn over it.
        canvas.drawColor(bgColor);

        // Full height, from x 0 to the reached width.
        canvas.drawRect(0, 0, getReachedWidth(), viewHeight, reachedPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;

        bounds.left = 0;
        bounds.top = 0;
        bounds.right = w;
        bounds.bottom = h;
    }

    /**
     * 设置进度
     *
     * @param progress {@code 0 <= progress <= 1}
     */
    public void setProgress(float progress) {
        this.progress = progress;
        postInvalidate();
    }

    public void setRoundedCorner(float roundedCorner) {
        this.roundedCorner = roundedCorner;
        // Unlike postInvalidate, invalidate must run on the UI thread.
        invalidate();
    }
}
