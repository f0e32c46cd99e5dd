/*
 * Image view that hands each touch to a TouchScaleHelper while enabled. The helper's scale comes
 * from the scale_ratio attribute, or 1.2 when that is absent, and can be changed later with
 * setScaleRatio.
 */
package com.renvozo.library.uxkit.widget;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.renvozo.framework.R;

public class ScaleAnimButton extends AppCompatImageView {

    private TouchScaleHelper scaleHelper;

    public ScaleAnimButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleAnimButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScaleAnimView);
        float scaleRatio = typedArray.getFloat(R.styleable.ScaleAnimView_scale_ratio, 1.2f);
        scaleHelper = new TouchScaleHelper(this);
        scaleHelper.setScale(scaleRatio);
        typedArray.recycle();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disabled views skip the helper, but the base handler always runs and its result is
        // returned, so click handling is unchanged.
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
        // Replaces the ratio read from XML at construction.
        scaleHelper.setScale(scaleRatio);
    }
}
