/*
 * A relative layout that can take touches away from its children. It keeps a BaseTips object,
 * handed in through onResult, in step with its own alpha, translation and visibility. Visibility
 * changes also go to a separate optional listener, and setEnabled drives the same interception
 * flag as setInterceptTouchEvent.
 */
package com.renvozo.library.uxkit.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import app.callback2.ResultListener;
import tips.BaseTips;

public class MaskableRelativeLayout extends RelativeLayout implements ResultListener {
    private BaseTips listener;
    private OnVisibilityChangeListener visibilityListener;
    private boolean intercepting = false;

    public MaskableRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onResult(BaseTips tip) {
        // Replaces any earlier tip; all later forwarding goes to this one.
        this.listener = tip;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When set, returning true sends the gesture to this layout's own onTouchEvent, so
        // children never get it.
        return intercepting || super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        if (listener != null) {
            listener.setOverlayAlpha(alpha);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling turns interception on and enabling turns it off, overwriting any value from
        // setInterceptTouchEvent; whichever of the two runs last wins.
        intercepting = !enabled;
        super.setEnabled(enabled);
    }

    public void setInterceptTouchEvent(boolean intercept) {
        intercepting = intercept;
    }

    public void setOnChangeListener(OnVisibilityChangeListener listener) {
        this.visibilityListener = listener;
    }

    @Override
    public void setTranslationX(float translationX) {
        super.setTranslationX(translationX);
        if (listener != null) {
            // A move on either axis asks the tip to recompute its location after the view has
            // already moved.
            listener.updateLocationInfo();
        }
    }

    @Override
    public void setTranslationY(float translationY) {
        super.setTranslationY(translationY);
        if (listener != null) {
            listener.updateLocationInfo();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (listener != null) {
            // The tip is updated before the visibility listener, and both run on every call.
            listener.setOverlayVisibility(visibility);
        }
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(visibility);
        }
    }

    public MaskableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface OnVisibilityChangeListener{
        void onVisibilityChanged(int visibility);
    }
}
