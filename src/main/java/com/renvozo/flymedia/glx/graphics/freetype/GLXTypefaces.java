package com.renvozo.flymedia.glx.graphics.freetype;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * The typefaces of the font files in the app's assets, each loaded once and kept by its asset name.
 */
final class GLXTypefaces {
    private static final Map<String, Typeface> TYPEFACES = new HashMap<>();

    private GLXTypefaces() {
    }

    static synchronized Typeface get(Context context, String assetName) {
        Typeface typeface = TYPEFACES.get(assetName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetName);
            TYPEFACES.put(assetName, typeface);
        }
        return typeface;
    }
}
