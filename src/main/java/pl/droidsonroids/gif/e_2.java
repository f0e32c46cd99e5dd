/*
 * Helpers for GIF-capable ImageViews that read custom view attributes, load src and background
 * resources as GifDrawable, apply a loop count and compute a resource's density scale. c builds an
 * a_2 from the attributes; a_2 loads the android src and background through e and records any id
 * that could not be loaded. c then applies a non-negative loop count to the current drawable and
 * background. d loads from a content Uri instead. Load failures return false rather than throw.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.RawRes;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/*package*/ final class e_2 {
    static class b_2 {
        // freezes animation flag
        boolean a;
        // loop count, -1 when not set
        final int b;

        b_2(final View view, final AttributeSet attrs, final int defStyleAttr, final int defStyleResId) {
            final TypedArray attributes = view.getContext().obtainStyledAttributes(attrs, R.styleable.GifView, defStyleAttr, defStyleResId);
            a = attributes.getBoolean(R.styleable.GifView_freezesAnimation, false);
            // The default of -1 means no loop count was given; c applies the count only when it is
            // 0 or more.
            b = attributes.getInt(R.styleable.GifView_loopCount, -1);
            attributes.recycle();
        }

        // Used when there are no attributes or the view is in edit mode
        b_2() {
            a = false;
            b = -1;
        }
    }

    static class a_2 extends b_2 {
        // src resource id that could not be loaded as a GIF, or 0
        final int c;
        // background resource id that could not be loaded as a GIF, or 0
        final int d;

        a_2(final ImageView view, final AttributeSet attrs, final int defStyleAttr, final int defStyleResId) {
            super(view, attrs, defStyleAttr, defStyleResId);
            c = a(view, attrs, true);
            d = a(view, attrs, false);
        }

        /**
         * Returns the id only when the attribute names a raw, drawable or mipmap resource that e
         * failed to load as a GIF. It returns 0 when the attribute is absent, of another type, or
         * loaded successfully. e also sets the view's image or background as a side effect.
         */
        private static int a(final ImageView view, final AttributeSet attrs, final boolean src) {
            final String attributeName = src ? "src" : "background";
            // Reads the attribute from the standard Android namespace, defaulting to 0 when it is
            // unset or not a resource reference.
            final int resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", attributeName, 0);
            if (resId > 0) {
                final String typeName = view.getResources().getResourceTypeName(resId);
                if (e_2.a.contains(typeName)) {
                    return e_2.e(view, src, resId) ? 0 : resId;
                }
            }
            return 0;
        }

        // Used when there are no attributes or the view is in edit mode
        a_2() {
            c = 0;
            d = 0;
        }
    }

    /**
     * Only a GifDrawable gets the loop count; other drawables, including null, are left unchanged.
     */
    static void a(final int loopCount, final Drawable drawable) {
        if (drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).setLoopCount(loopCount);
        }
    }

    /**
     * Resource type names that may hold GIF data; both a and e check against this list before
     * decoding.
     */
    static final List<String> a = Arrays.asList("raw", "drawable", "mipmap");

    /**
     * Calculates display density scale for loaded drawable.
     *
     * @param res   Resources used to fetch drawable
     * @param resId drawable identifier
     * @return float describing scale factor of base density and screen density
     */
    static float b(@NonNull final Resources res, @DrawableRes @RawRes final int resId) {
        final TypedValue value = new TypedValue();
        res.getValue(resId, value, true);
        int resourceDensity = value.density;
        // DENSITY_DEFAULT maps to the 160 dpi baseline and DENSITY_NONE to 0, which forces a scale
        // of 1. For example, a 160 dpi resource on a 480 dpi screen gives 480 / 160 = 3.
        if (resourceDensity == TypedValue.DENSITY_DEFAULT) {
            resourceDensity = DisplayMetrics.DENSITY_DEFAULT;
        } else if (resourceDensity == TypedValue.DENSITY_NONE) {
            resourceDensity = 0;
        }
        final int screenDensity = res.getDisplayMetrics().densityDpi;
        if (resourceDensity > 0 && screenDensity > 0) {
            return screenDensity / (float) resourceDensity;
        }
        return 1F;
    }

    static a_2 c(final ImageView view, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        final a_2 gifAttributes;
        // With no attributes, or in the layout editor, defaults are used and no resources are
        // loaded.
        if (attrs != null && !view.isInEditMode()) {
            gifAttributes = new a_2(view, attrs, defStyle, defStyleRes);
            final int loopCount = gifAttributes.b;
            if (loopCount >= 0) {
                a(loopCount, view.getDrawable());
                a(loopCount, view.getBackground());
            }
        } else {
            gifAttributes = new a_2();
        }
        return gifAttributes;
    }

    static boolean d(final ImageView view, final Uri uri) {
        if (uri != null) {
            try {
                // If decoding throws IOException, the view's image is left untouched and the
                // method returns false.
                view.setImageDrawable(new GifDrawable(view.getContext().getContentResolver(), uri));
                return true;
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    static boolean e(final ImageView view, final boolean src, final int resId) {
        final Resources res = view.getResources();
        if (res != null) {
            try {
                final String typeName = res.getResourceTypeName(resId);
                if (!a.contains(typeName)) {
                    return false;
                }
                // A missing resource or undecodable data ends in false, with the view unchanged.
                final GifDrawable drawable = new GifDrawable(res, resId);
                if (src) {
                    view.setImageDrawable(drawable);
                } else {
                    view.setBackground(drawable);
                }
                return true;
            } catch (IOException | Resources.NotFoundException ignored) {
            }
        }
        return false;
    }
}
