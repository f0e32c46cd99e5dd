/*
 * Holds one lazily created, shared instance that loads the icon font typeface.
 */
package app.icons;

import android.graphics.Typeface;

import app.font.TypefaceLoader;

public class IconFontHolder {

    private static volatile IconFontHolder instance;
    private Typeface iconTypeface;

    private IconFontHolder() {
        iconTypeface = TypefaceLoader.getTypefaceOrDefault("fonts/mt_icons.ttf");
    }

    public static IconFontHolder getInstance() {
        if (instance == null) {
            // The second check inside the lock, with the volatile field, lets only one instance be
            // built across threads.
            synchronized (IconFontHolder.class) {
                if (instance == null)
                    instance = new IconFontHolder();
            }
        }
        return instance;
    }

    public Typeface getIconTypeface() {
        // Retries the load on each call while the typeface is still null.
        if (iconTypeface == null)
            iconTypeface = TypefaceLoader.getTypefaceOrDefault("fonts/mt_icons.ttf");

        return iconTypeface;
    }

}
