/*
 * Draws a translucent overlay with a clear rectangular hole, and places an animated finger and a
 * line of tips around the hole. The constructor reads the color, hole size, margins and tips from
 * XML attributes. init turns these values into hollowRect and the paint, and setupChildViews
 * rebuilds the children from hollowRect. setHollowRect replaces the hole and rebuilds the
 * children, and onDraw paints the overlay and cuts the hole on every frame.
 */
package com.renvozo.album2.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.renvozo.framework.R;

public class FrameLayoutWithHollow extends FrameLayout {

    private Context     context;
    private PorterDuffXfermode xfermode;

    private Paint       paint;
    private int         backgroundColor;
    private float       density;
    private Rect        hollowRect = new Rect();
    private float       hollowWidth;
    private float       hollowHeight;
    private float       hollowMarginStart;
    private float       hollowMarginTop;

    private LottieAnimationView fingerView;
    private String      tips;

    public FrameLayoutWithHollow(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // FrameLayout skips onDraw by default; turning that off lets the overlay be painted.
        setWillNotDraw(false);

        this.density = this.context.getResources().getDisplayMetrics().density;

        Point screenSize = new Point();
        screenSize.x = context.getResources().getDisplayMetrics().widthPixels;
        screenSize.y = context.getResources().getDisplayMetrics().heightPixels;

        // White is the attribute's default, so an unset color is replaced with this fixed ARGB
        // overlay color.
        if (backgroundColor == Color.WHITE) {
            backgroundColor = Color.parseColor("#55000000");
        }

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        xfermode = new PorterDuffXfermode(PorterDuff.Mode.XOR);

        // The hole is built from pixel margins and sizes, each truncated to an int. For example, a
        // marginStart of 40.7 and a width of 200.5 give left 40 and right 240.
        hollowRect.left   = (int) hollowMarginStart;
        hollowRect.top    = (int) hollowMarginTop;
        hollowRect.right  = hollowRect.left + (int) hollowWidth;
        hollowRect.bottom = hollowRect.top + (int) hollowHeight;
    }

    private void setupChildViews() {
        // Old children are removed first, so repeated calls do not stack extra fingers and tips.
        this.removeAllViews();

        fingerView = new LottieAnimationView(this.context);
        fingerView.setAnimation("lottie/finger.json");
        fingerView.loop(true);
        fingerView.playAnimation();
        FrameLayout.LayoutParams fingerViewLayoutParams = new LayoutParams((int) (density * 120), (int) (density * 120));
        // These margins put the finger's top-left corner at the hole's center. For example, a hole
        // spanning 100 to 300 horizontally gives 300 - 200/2 = 200.
        fingerViewLayoutParams.leftMargin = hollowRect.right - (int) (hollowRect.width() / 2f);
        fingerViewLayoutParams.topMargin = hollowRect.bottom - (int) (hollowRect.height() / 2f);
        fingerView.setLayoutParams(fingerViewLayoutParams);
        addView(fingerView);

        // 提示文字
        LinearLayout tipsLayout = new LinearLayout(this.context);

        FrameLayout.LayoutParams tipsLayoutLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The tips row starts 60 dp below the hole. At density 3, a hole bottom of 500 gives a top
        // margin of 680.
        tipsLayoutLayoutParams.topMargin = hollowRect.bottom + (int) (density * 60);
        tipsLayoutLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        tipsLayout.setLayoutParams(tipsLayoutLayoutParams);
        tipsLayout.setOrientation(LinearLayout.HORIZONTAL);
        tipsLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView tipsTextView = new TextView(this.context);
        tipsTextView.setText(tips);
        tipsTextView.setTextColor(Color.WHITE);
        tipsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * density);
        LinearLayout.LayoutParams tipsTextViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tipsTextViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        tipsTextView.setLayoutParams(tipsTextViewLayoutParams);

        tipsLayout.addView(tipsTextView);

        addView(tipsLayout);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawing into an offscreen layer keeps the XOR pass from clearing what the parent drew
        // beneath this view.
        int layerId = canvas.saveLayer(null,null,Canvas.ALL_SAVE_FLAG);

        canvas.drawColor(backgroundColor);
        // The hole is first painted opaque white, so the XOR pass that follows, with full alpha on
        // both sides, leaves alpha 0 there whatever the overlay color's own alpha is.
        canvas.drawRect(hollowRect, paint);
        paint.setXfermode(xfermode);
        canvas.drawRect(hollowRect, paint);
        // Reset so the shared paint draws normally for the first rectangle of the next frame.
        paint.setXfermode(null);

        canvas.restoreToCount(layerId);
    }

    public void setHollowRect(Rect rect) {
        hollowRect.set(rect);
        setupChildViews();
        this.invalidate();
    }

    /**
     * Only stores the text; the shown tips change the next time setupChildViews runs, which
     * setHollowRect triggers.
     */
    public void setTips(String tips) {
        this.tips = tips;
    }

    public FrameLayoutWithHollow(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FrameLayoutWithHollow, defStyleAttr, 0);
        this.backgroundColor = typedArray.getColor(R.styleable.FrameLayoutWithHollow_hollow_background_color, Color.WHITE);
        this.hollowWidth = typedArray.getDimension(R.styleable.FrameLayoutWithHollow_hollow_width, 0);
        this.hollowHeight = typedArray.getDimension(R.styleable.FrameLayoutWithHollow_hollow_height, 0);
        this.hollowMarginStart = typedArray.getDimension(R.styleable.FrameLayoutWithHollow_hollow_marginStart, 0);
        this.hollowMarginTop = typedArray.getDimension(R.styleable.FrameLayoutWithHollow_hollow_marginTop, 0);
        this.tips = typedArray.getString(R.styleable.FrameLayoutWithHollow_hollow_tips);
        // The fields read above must be set before init, which derives hollowRect from them;
        // setupChildViews then needs that rectangle and the tips.
        init(null, 0);
        typedArray.recycle();
        setupChildViews();
    }
}
