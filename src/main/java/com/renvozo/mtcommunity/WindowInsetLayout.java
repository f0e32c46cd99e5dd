/*
 * Frame layout that blocks focus: its requestFocus overload always returns false, and it swallows
 * focus requests coming from its children.
 */
package com.renvozo.mtcommunity;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class WindowInsetLayout extends FrameLayout {
    public WindowInsetLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }

    @Override
    public boolean requestFocus(final int direction, final Rect previouslyFocusedRect) {
        return false;
    }
    /**
     * Without the super call, the focused child is not recorded here and the request does not
     * travel up to ancestors.
     */
    @Override
    public void requestChildFocus(final View child, final View focused) {

    }

}
