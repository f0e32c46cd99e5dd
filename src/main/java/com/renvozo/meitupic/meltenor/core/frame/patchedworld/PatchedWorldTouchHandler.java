/*
 * Contract for touch handling over patch views: handling an event, finding the patch view under
 * it, and selecting, deselecting or clearing patch views, with one selection call driven by
 * VisualPatchFilter predicates.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface PatchedWorldTouchHandler {
    boolean handleTouch(PatchView patchView, MotionEvent me);

    @Nullable
    PatchView findPatchAt(PatchView patchView, MotionEvent me);

    boolean selectPatches(@NonNull List<PatchView> targetList, @NonNull VisualPatchFilter... filters);

    /**
     * 从世界中选择组件
     */
    void select(PatchView ucPatchView);

    void deselect(PatchView... patches);

    void clearSelection();
}
