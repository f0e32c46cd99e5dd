/*
 * A FrameLayout that overrides the focus-search, focusable-view and default-focus hooks, but each
 * override only calls the FrameLayout version, so focus behaves as in a plain FrameLayout.
 */
package com.renvozo.app.meitucamera.textVideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FocusInterceptLayout extends FrameLayout {

    /**
     * Only the two XML-inflation constructors exist, so the layout can be inflated from a layout
     * file but not built from a Context alone.
     */
    public FocusInterceptLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusInterceptLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        return super.focusSearch(focused, direction);
    }

    @Override
    public View focusSearch(int direction) {
        return super.focusSearch(direction);
    }

    @Override
    public void focusableViewAvailable(View v) {
        super.focusableViewAvailable(v);
    }

    @Override
    public boolean restoreDefaultFocus() {
        return super.restoreDefaultFocus();
    }
}
