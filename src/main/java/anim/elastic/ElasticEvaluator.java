/*
 * Elastic ease-out: the value overshoots b + ca and then settles through a decaying sine.
 */
package anim.elastic;

import app.animation.ScaledEvaluator;

public class ElasticEvaluator extends ScaledEvaluator {

    public ElasticEvaluator(float interpolation) {
        super(interpolation);
    }

    @Override public Float computeValue(float t, float b, float ca, float d) {
        if (t == 0) {
            return b;
        } else if ((t /= d) == 1) {
            return b + ca;
        } else {
            final float p = d * .3f;
            float s = p / 4;
            // Here t already holds t/d, and t*d restores the elapsed time. With d = 1 and t = 0.5,
            // p = 0.3 and s = 0.075, which gives 0.03125 × sin(2.618) ≈ 0.0156, so the result is b
            // + 1.0156·ca.
            return (float) Math.pow(2, -10 * t) * ca * (float) Math.sin((t * d - s) * (float) (2
                    * Math.PI) / p) + ca + b;
        }
    }

}
