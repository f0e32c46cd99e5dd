/*
 * Quadratic ease-out, −c·(t/d)·(t/d − 2) + b: t=1, d=2, c=10, b=0 gives 7.5.
 */
package app.easing;

import app.animation.ScaledEvaluator;

public class EaseOutQuad extends ScaledEvaluator {

    public EaseOutQuad(float scale) {
        super(scale);
    }

    @Override
    public Float computeValue(float t, float b, float c, float d) {
        return -c * (t /= d) * (t - 2) + b;
    }
}
