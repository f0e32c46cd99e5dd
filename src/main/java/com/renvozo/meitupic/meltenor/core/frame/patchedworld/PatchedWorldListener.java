/*
 * Callbacks for a patched world view being attached and detached, and for touches, where the
 * touched patch may be null.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface PatchedWorldListener {
    void onWorldViewAttached(@NonNull PatchedWorldView world);

    void onPatchTouched(@Nullable PatchView patch, @NonNull MotionEvent me);

    void onWorldViewDetached(@NonNull PatchedWorldView world);
}
