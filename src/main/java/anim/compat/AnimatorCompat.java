/*
 * Builds an animator that moves two float properties of a target along a Path by handing off to
 * the Lollipop helper.
 */
package anim.compat;

import android.animation.ObjectAnimator;
import android.graphics.Path;

public class AnimatorCompat {

    public static ObjectAnimator createPathAnimator(Object target, String xPropertyName, String yPropertyName, Path path) {
        return AnimatorCompatApi21.createPathAnimator(target, xPropertyName, yPropertyName, path);
    }

}
