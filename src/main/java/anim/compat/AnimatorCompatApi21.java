/*
 * Lollipop-only wrapper around the two-property path overload of ObjectAnimator.ofFloat.
 */
package anim.compat;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.Path;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class AnimatorCompatApi21 {

    public static ObjectAnimator createPathAnimator(Object target, String xPropertyName, String yPropertyName, Path path) {
        // The path's x drives the first property and its y drives the second.
        return ObjectAnimator.ofFloat(target, xPropertyName, yPropertyName, path);
    }

}
