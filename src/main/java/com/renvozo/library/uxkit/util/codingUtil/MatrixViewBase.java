package com.renvozo.library.uxkit.util.codingUtil;

import android.view.View;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * The view is held weakly so this helper does not keep it alive. Callers must check get() for
 * null.
 */
public abstract class MatrixViewBase {
    protected final MatrixController controller;
    protected final WeakReference<View> viewRef;

    public MatrixViewBase(@NonNull MatrixController controller,
                          @NonNull View view) {
        this.controller = controller;
        this.viewRef = new WeakReference<>(view);
    }
}
