/*
 * Supplies a TimeInterpolator that scales input t by 6 and draws one pulse: a half sine rising
 * from 0 to 1 over the first third, then a squared half sine falling back to 0; t below 0, or 1
 * and above, returns 0.
 */
package com.renvozo.view;

import android.animation.TimeInterpolator;

/**
 * 特效插值器提供类
 */

public class InterpolatorProvider {

    /**
     * A sine-shaped rise over the first third, followed by a squared sine curve.
     *
     * @return TimeInterpolator
     */
    public static TimeInterpolator create() {
        return new SineInterpolator();
    }

    private static class SineInterpolator implements TimeInterpolator {
        @Override
        public float getInterpolation(float t) {
            t *= 6.0f;
            double v;
            float start = 0;
            float end = 6;
            float riseEnd = (1 - 0.6666666f) * end;
            if (t >= start && t < riseEnd) {
                float riseLength = end * 0.33333334f;
                v = java.lang.Math.sin(3.1416f / riseLength * (t - riseLength / 2.0f - start)) * 0.5 + 0.5;
            } else if (t >= riseEnd && t < end) {
               // For t 0.5, scaled to 3, this gives (sin(-5π/4)·0.5+0.5)² ≈ 0.73.
               v = java.lang.Math.pow(java.lang.Math.sin(3.1416f / (0.6666666f * end) * (t - 2.6666667f * end / 2.0f - start)) * 0.5 + 0.5, 2.0);
            }else {
                return 0;
            }
            return (float) v;
        }
    }
}
