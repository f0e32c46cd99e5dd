/*
 * createThemedContext reads materialThemeOverlay using the given attrs and default styles, then
 * wraps the context with that overlay. It then forces the view's own theme attribute on top. The
 * original context comes back unchanged when no overlay is set or the context already wraps that
 * same overlay.
 */
package theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Wraps a context with the theme from "materialThemeOverlay", then applies
 * the theme from "android:theme" or "theme" on top of it.
 */
public class ThemeOverlayHelper {

    /**
     * readThemeAttr depends on this order: index 0, android:theme, wins over index 1, theme.
     */
    private static final int[] THEME_ATTRS = new int[] {android.R.attr.theme, R.attr.theme};
    private static final int[] OVERLAY_ATTRS = new int[] {R.attr.materialThemeOverlay};

    @StyleRes
    private static int readThemeAttr(
            @NonNull Context context,
            AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        @StyleRes int themeRes = a.getResourceId(0, 0);

        if (themeRes == 0) {
            // If we don't have an `android:theme` attribute, try again using `theme`
            themeRes = a.getResourceId(1, 0);
        }

        // The TypedArray is recycled only after the id has been copied out, because recycled
        // arrays must not be read.
        a.recycle();
        return themeRes;
    }

    @StyleRes
    private static int readOverlayAttr(
            @NonNull Context context,
            @Nullable AttributeSet attrs,
            @AttrRes int defStyleAttr,
            @StyleRes int defStyleRes) {

        TypedArray a = context.obtainStyledAttributes(attrs, OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        @StyleRes int overlayThemeRes = a.getResourceId(0, 0);

        a.recycle();

        return overlayThemeRes;
    }

    @NonNull
    public static Context createThemedContext(
            @NonNull Context context,
            @Nullable AttributeSet attrs,
            @AttrRes int defStyleAttr,
            @StyleRes int defStyleRes) {

        final @StyleRes int overlayThemeRes = readOverlayAttr(context, attrs, defStyleAttr, defStyleRes);

        // This prevents stacking another wrapper with the same overlay each time an already themed
        // context is passed back in.
        final boolean wasContextThemeWrapper = context instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) context).getThemeResId() == overlayThemeRes;

        if (overlayThemeRes != 0 && !wasContextThemeWrapper) {

            Context themedContext = new ContextThemeWrapper(context, overlayThemeRes);

            // Theme attributes are read from the original context
            @StyleRes int themeRes = readThemeAttr(context, attrs);

            if (themeRes != 0) {
                // Passing true for force lets values from the view's theme override any the
                // overlay also sets.
                themedContext.getTheme().applyStyle(themeRes, true);
            }

            return themedContext;
        }

        return context;
    }
}
