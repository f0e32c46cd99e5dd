/*
 * Static helpers for drawables: one sets a RippleDrawable's radius across Android versions, the
 * other turns a tint list and mode into a color filter for the drawable's current state.
 */
package app.compat;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class DrawableCompat2 {
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setRippleRadius(@Nullable RippleDrawable drawable, int maxRadius) {
        // API 23 and later has a public setRadius; older releases are reached through a declared
        // setMaxRadius method found by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            drawable.setRadius(maxRadius);
        } else {
            try {
                final Method setMaxRadiusMethod =
                        RippleDrawable.class.getDeclaredMethod("setMaxRadius", int.class);
                setMaxRadiusMethod.invoke(drawable, maxRadius);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                // Any reflection failure is rethrown unchecked with its cause kept, so the radius
                // change never fails silently.
                throw new IllegalStateException("Couldn't set RippleDrawable radius", e);
            }
        }
    }

    @Nullable
    public static PorterDuffColorFilter createTintFilter(@NonNull Drawable drawable, @Nullable ColorStateList tint,
                                                         @Nullable PorterDuff.Mode tintMode) {
        // Without both a tint and a mode there is nothing to apply, so null means no filter.
        if (tint == null || tintMode == null) {
            return null;
        }
        // Picks the tint for the drawable's current state set; states missing from the list fall
        // back to transparent.
        final int color = tint.getColorForState(drawable.getState(), Color.TRANSPARENT);
        return new PorterDuffColorFilter(color, tintMode);
    }
}
