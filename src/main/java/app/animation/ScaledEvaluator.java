/*
 * Turns an animation fraction into a value by scaling the fraction, passing start and delta to a
 * subclass's computeValue, and then telling each registered listener the same inputs and result.
 */
package app.animation;

import android.animation.TypeEvaluator;

import java.util.ArrayList;

public abstract class ScaledEvaluator implements TypeEvaluator<Number> {

    private ArrayList<Listener> listeners = new ArrayList<>();

    protected float scale;

    public ScaledEvaluator(float scale) {
        this.scale = scale;
    }

    @Override
    public final Float evaluate(float fraction, Number startValue, Number endValue) {
        // With scale 2, fraction 0.5 becomes 1.0; start 10 and end 30 become start 10 and delta
        // 20.
        fraction = fraction * scale;
        float startFloat = startValue.floatValue();
        float deltaFloat = endValue.floatValue() - startValue.floatValue();
        float result = computeValue(fraction, startFloat, deltaFloat, scale);

        for (Listener l : listeners)
            l.onEvaluated(fraction, result, startFloat, deltaFloat, scale);

        return result;
    }

    public abstract Float computeValue(float fraction, float start, float delta, float scale);

    public interface Listener {

        void onEvaluated(float fraction, float result, float start, float delta, float scale);

    }

}
