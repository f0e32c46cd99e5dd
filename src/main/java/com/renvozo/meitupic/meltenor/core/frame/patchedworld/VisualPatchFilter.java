/*
 * Predicate over a possibly null VisualPatch that returns whether the patch is accepted.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import androidx.annotation.Nullable;

public interface VisualPatchFilter {
    boolean accept(@Nullable VisualPatch patch);
}
