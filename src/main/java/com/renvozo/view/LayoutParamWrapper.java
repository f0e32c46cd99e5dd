/*
 * Wraps one View's layout params as getter and setter pairs for width, height and left margin.
 * @Keep stops code shrinking from removing or renaming these members, so they can be found by
 * name. Getters return 0 when there are no params, or, for the margin, no MarginLayoutParams;
 * setters then do nothing.
 */
package com.renvozo.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

@Keep
public class LayoutParamWrapper {

    private final View mView;

    public LayoutParamWrapper(final View view) {
        this.mView = view;
    }

    /**
     * Returns the raw params value, so the result may be MATCH_PARENT or WRAP_CONTENT rather than
     * a measured size.
     */
    public int getHeight() {
        final ViewGroup.LayoutParams params = mView.getLayoutParams();
        if (params != null) {
            return params.height;
        } else {
            return 0;
        }
    }

    public int getMarginLeft() {
        final ViewGroup.LayoutParams params = mView.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            return ((ViewGroup.MarginLayoutParams) params).leftMargin;
        } else {
            return 0;
        }
    }

    public int getWidth() {
        final ViewGroup.LayoutParams params = mView.getLayoutParams();
        if (params != null) {
            return params.width;
        } else {
            return 0;
        }
    }

    /**
     * Changes the params and calls setLayoutParams, so a layout is requested and the new height
     * applies.
     */
    public void setHeight(final int height) {
        final ViewGroup.LayoutParams params = mView.getLayoutParams();
        if (params != null) {
            params.height = height;
            mView.setLayoutParams(params);
        }
    }

    /**
     * Writes back through setLayoutParams so the new margin requests a layout.
     */
    public void setMarginLeft(final int leftMargin) {
        final ViewGroup.LayoutParams params = mView.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).leftMargin = leftMargin;
            mView.setLayoutParams(params);
        }
    }

    public void setWidth(final int width) {
        final ViewGroup.LayoutParams params = mView.getLayoutParams();
        if (params != null) {
            params.width = width;
            mView.setLayoutParams(params);
        }
    }
}
