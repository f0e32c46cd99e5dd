/*
 * Button that hands each touch to a TouchScaleHelper while enabled. The helper's scale comes from
 * the scale_ratio attribute, or 1.2 when that is absent.
 */
package com.renvozo.library.uxkit.widget;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

import com.renvozo.framework.R;

public class ScaleAnimButtonView extends AppCompatButton {

    private TouchScaleHelper scaleHelper;

    public ScaleAnimButtonView(Context context, AttributeSet attrs) {
        // buttonStyle is the default style attribute, so XML-inflated instances get the themed
        // button style.
        this(context, attrs, R.attr.buttonStyle);
    }

    public ScaleAnimButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScaleAnimView);
        float scaleRatio = typedArray.getFloat(R.styleable.ScaleAnimView_scale_ratio, 1.2f);
        scaleHelper = new TouchScaleHelper(this);
        scaleHelper.setScale(scaleRatio);
        typedArray.recycle();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The helper's result is ignored; the base result decides whether the event is consumed.
        if (isEnabled()) {
            scaleHelper.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    public void setAnimatorListener(Animator.AnimatorListener listener) {
        if (scaleHelper != null) {
            scaleHelper.setAnimatorListener(listener);
        }
    }

    public void setScaleRatio(float scaleRatio) {
        scaleHelper.setScale(scaleRatio);
    }
}
