/*
 * Text view that hands touches to a TouchScaleHelper while enabled. Only the two-argument
 * constructor reads the scale_ratio attribute (1.2 when absent).
 */
package com.renvozo.library.uxkit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvozo.framework.R;

/**
 * 点击缩放动画效果
 */
public class ScaleAnimTextView extends AppCompatTextView {
    /**
     * The two-argument constructor replaces this helper; instances built only through the
     * three-argument constructor keep it with its default scale.
     */
    private TouchScaleHelper scaleHelper = new TouchScaleHelper(this);

    public ScaleAnimTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
        // Runs after the three-argument constructor has finished, so the attribute read and the
        // replacement helper apply only to this path.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScaleAnimView);
        float scaleRatio = typedArray.getFloat(R.styleable.ScaleAnimView_scale_ratio, 1.2f);
        scaleHelper = new TouchScaleHelper(this);
        scaleHelper.setScale(scaleRatio);
        typedArray.recycle();
    }

    public ScaleAnimTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            scaleHelper.onTouchEvent(event);
        }
        // The base result is returned regardless of the helper.
        return super.onTouchEvent(event);
    }

    public void setScaleRatio(float scaleRatio) {
        scaleHelper.setScale(scaleRatio);
    }
}
