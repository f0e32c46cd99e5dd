/*
 * Keeps one blur alpha per integer type, stored in absolute units between two bounds read from
 * preferences, and converts between that alpha and a 0-to-1 ratio: setAlpha maps a ratio into the
 * span and getRatio maps it back.
 */
package com.renvozo.meitupic.modularembellish.zalvaria;

import android.util.SparseArray;

import com.renvozo.library.application.BaseApplication;

import app.prefs.PreferenceUtils;
import logging.Logger2;

/**
 * 模糊Alpha值管理类，方便分别管理各个模糊的Alpha值
 */
public class BlurAlphaMap {
    private final SparseArray<Float> alphaMap = new SparseArray<>();

    /**
     * Both bounds are read once, when the map is built, so later preference changes do not reach
     * this instance.
     */
    private final float seekMin = PreferenceUtils.getFloat2(BaseApplication.getApplication(),
            "sp_key_blur_seek_bar_min", 0);
    private final float seekMax = PreferenceUtils.getFloat2(BaseApplication.getApplication(),
            "sp_key_blur_seek_bar_max", 1);

    public BlurAlphaMap() {
        // Every type starts at the middle of the span. With bounds 0 and 1 that is 0.5, a ratio
        // of 0.5.
        alphaMap.put(1, seekMin + (seekMax - seekMin) / 2);
        alphaMap.put(6, seekMin + (seekMax - seekMin) / 2);
        alphaMap.put(4, seekMin + (seekMax - seekMin) / 2);
        alphaMap.put(2, seekMin + (seekMax - seekMin) / 2);
        alphaMap.put(7, seekMin + (seekMax - seekMin) / 2);
        alphaMap.put(12, seekMin + (seekMax - seekMin) / 2);
    }

    /**
     * Only types seeded in the constructor or passed to setAlpha have a value; for any other type
     * get returns null, and unboxing it throws NullPointerException.
     */
    public float getAlpha(int type) {
        return alphaMap.get(type);
    }

    public float getRatio(int type) {
        // With bounds 0.2 and 0.8, an alpha of 0.35 gives (0.35 - 0.2) / 0.6 = 0.25; equal bounds
        // divide by zero and yield NaN or infinity.
        float ratio = (getAlpha(type) - seekMin) / (seekMax - seekMin);

        Logger2.debug("EffectAlphaMap", "ratio: " + ratio);

        return ratio;
    }

    public void setAlpha(int type, float ratio) {
        // Inverse of getRatio: ratio 0.25 with bounds 0.2 and 0.8 gives 0.35; the ratio is not
        // clamped, so values outside 0 to 1 land outside the bounds.
        float alpha = seekMin + (seekMax - seekMin) * ratio;

        Logger2.debug("EffectAlphaMap", "alpha: " + alpha);

        alphaMap.put(type, alpha);
    }
}
