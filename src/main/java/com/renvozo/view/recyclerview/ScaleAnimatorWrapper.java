/*
 * Exposes a view's scale as one float property, so a single animated value sets the X and Y scale
 * together; getScale reads only the X scale.
 */
package com.renvozo.view.recyclerview;

import android.view.View;

import androidx.annotation.Keep;

@Keep
public class ScaleAnimatorWrapper {
    private View mView;

    public ScaleAnimatorWrapper(View v) {
        mView = v;
    }

    public float getScale() {
        return mView.getScaleX();
    }

    public void setScale(float scale) {
        mView.setScaleX(scale);
        mView.setScaleY(scale);
    }
}
