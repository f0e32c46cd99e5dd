/*
 * Builds the endlessly repeating animators that the indeterminate drawables run. Each property
 * animator is an ObjectAnimator whose property calls a float setter looked up by reflection from
 * the property name, so a target needs a matching public setX(float) method or building fails.
 * Values are keyframes spread evenly over the duration and each animator repeats without end, so
 * the sets playing them together never finish on their own and stop only through end(), as
 * AnalyticsWrapper.stop calls it.
 */
package com.renvozo.library.uxkit.widget.mbp;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.util.Property;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import java.lang.reflect.Method;

/**
 * The endless animators of the indeterminate drawables. Each drives a transform object through
 * its public float setters (setTrimPathStart, setRotation, setTranslateX, ...).
 */
final class AnimatorFactory {

    /**
     * Durations in milliseconds: one trim cycle, one rotation run of 720 degrees, and one pass of
     * a segment.
     */
    private static final long TRIM_DURATION = 1333L;
    private static final long ROTATION_DURATION = 6665L;
    private static final long SEGMENT_DURATION = 2000L;

    private AnimatorFactory() {
    }

    /** Grows the ring's arc (end), then shrinks it (start), while the offset turns a quarter. */
    static Animator createTrimPathAnimator(Object target) {
        // Keyframes fall at 0, half and the end of 1333 ms: start holds at 0 for the first half
        // and then climbs to 0.75, while end climbs to 0.75 in the first half and then holds, so
        // the arc grows and then shrinks from its tail.
        ObjectAnimator start = endless(target, "trimPathStart", TRIM_DURATION, 0f, 0f, 0.75f);
        start.setInterpolator(new FastOutSlowInInterpolator());
        ObjectAnimator end = endless(target, "trimPathEnd", TRIM_DURATION, 0f, 0.75f, 0.75f);
        end.setInterpolator(new FastOutSlowInInterpolator());
        // Linear, so the offset gains a quarter turn each cycle at even speed before restarting
        // from 0.
        ObjectAnimator offset = endless(target, "trimPathOffset", TRIM_DURATION, 0f, 0.25f);
        offset.setInterpolator(new LinearInterpolator());
        AnimatorSet set = new AnimatorSet();
        set.playTogether(start, end, offset);
        return set;
    }

    static Animator createRotationAnimator(Object target) {
        // Two full turns per 6665 ms run, linear so the speed stays even across repeats.
        ObjectAnimator rotation = endless(target, "rotation", ROTATION_DURATION, 0f, 720f);
        rotation.setInterpolator(new LinearInterpolator());
        return rotation;
    }

    /** Moves the first segment across the bar, widening it in the middle. */
    static Animator createPrimarySegmentAnimator(Object target) {
        AnimatorSet set = new AnimatorSet();
        // The four translateX keyframes fall at 0, 1/3, 2/3 and the end of 2000 ms, and the three
        // scaleX keyframes at 0, half and the end; no interpolator is set, so the animator's
        // default applies.
        set.playTogether(endless(target, "translateX", SEGMENT_DURATION, -522.6f, -197.6f, 152f, 676.6f),
                endless(target, "scaleX", SEGMENT_DURATION, 0.1f, 0.83f, 0.1f));
        return set;
    }

    /** Moves the second segment across the bar, after the first. */
    static Animator createSecondarySegmentAnimator(Object target) {
        AnimatorSet set = new AnimatorSet();
        // Here scaleX also has four keyframes, so both properties change at the same thirds of the
        // pass.
        set.playTogether(endless(target, "translateX", SEGMENT_DURATION, -197.6f, 106.2f, 421.6f, 838.6f),
                endless(target, "scaleX", SEGMENT_DURATION, 0.1f, 0.57f, 0.91f, 0.1f));
        return set;
    }

    private static ObjectAnimator endless(Object target, String name, long duration, float... values) {
        // With the default restart mode, each infinite repeat begins again from the first value.
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, new SetterProperty(target.getClass(), name), values);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        return animator;
    }

    /** Calls the target's setter (private nested classes included). */
    private static final class SetterProperty extends Property<Object, Float> {

        private final Method setter;

        SetterProperty(Class<?> type, String name) {
            super(Float.class, name);
            try {
                // trimPathStart becomes setTrimPathStart(float); getMethod finds only public
                // methods, inherited ones included, and setAccessible lets them be invoked when
                // their class is not public.
                setter = type.getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), float.class);
                setter.setAccessible(true);
            } catch (NoSuchMethodException e) {
                // Thrown while the animator is being built, before any frame runs.
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public void set(Object object, Float value) {
            try {
                // Reflection unboxes the Float into the setter's float parameter.
                setter.invoke(object, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Float get(Object object) {
            return 0f;
        }
    }
}
