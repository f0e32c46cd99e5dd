/*
 * Quadratic ease-in, c·(t/d)² + b: t=1, d=2, c=10, b=0 gives 10·0.25 = 2.5.
 */
package app.easing;

import app.animation.ScaledEvaluator;

public class EaseInQuad extends ScaledEvaluator {

    public EaseInQuad(float scale) {
        super(scale);
    }

    @Override
    public Float computeValue(float t, float b, float c, float d) {
        return c * (t /= d) * t + b;
    }
}
