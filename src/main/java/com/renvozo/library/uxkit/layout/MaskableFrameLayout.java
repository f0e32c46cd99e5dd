/*
 * A frame layout that can take all touches away from its children when
 * setInterceptTouchEvent(true) is called. It also reports each setVisibility call to one optional
 * listener.
 */
package com.renvozo.library.uxkit.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MaskableFrameLayout extends FrameLayout {
    private OnVisibilityChangeListener listener;
    private boolean intercepting = false;

    public MaskableFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the flag is set, returning true sends the gesture to this layout's own
        // onTouchEvent, so children never receive it.
        return intercepting || super.onInterceptTouchEvent(ev);
    }

    public void setInterceptTouchEvent(boolean intercept) {
        intercepting = intercept;
    }

    public void setOnChangeListener(OnVisibilityChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Fires after the view is updated, on every call, even when the visibility is unchanged.
        if (listener != null) {
            listener.onVisibilityChanged(visibility);
        }
    }

    public MaskableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface OnVisibilityChangeListener{
        void onVisibilityChanged(int visibility);
    }
}
