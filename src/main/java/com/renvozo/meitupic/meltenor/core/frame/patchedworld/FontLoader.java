/*
 * Resolves a font name to a Typeface. Five fixed system-font names map straight to built-in serif
 * or sans faces. Any other name is tried as the asset fonts/<name>.ttf through a process-wide
 * cache, then through TypefaceLoader, and finally falls back to the normal serif face.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import app.font.TypefaceLoader;
import logging.Logger2;

public class FontLoader {

    /**
     * Keyed by asset path and locked on itself. Only successful loads are stored, so a name whose
     * asset fails to load is tried again on every call.
     */
    private static final Map<String, Typeface> typefaceCache = new HashMap<>();
    private static final Typeface defaultSerifTypeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);

    public static Typeface getTypeface(Context context, String typeface) {
        if (typeface == null) {
            return defaultSerifTypeface;
        } else {
            // A name such as BoldSystemFontX contains the marker but matches none of the five, so
            // it falls through to the asset lookup.
            if (typeface.contains("SystemFont")) {
                if (typeface.equals("SystemFont")) {
                    return defaultSerifTypeface;
                } else if (typeface.equals("BoldSystemFont")) {
                    return Typeface.create(Typeface.SERIF, Typeface.BOLD);
                } else if (typeface.equals("ItalicSystemFont")) {
                    return Typeface.create(Typeface.SERIF, Typeface.ITALIC);
                } else if (typeface.equals("SystemFontNoSerif")) {
                    return Typeface.DEFAULT;
                } else if (typeface.equals("BoldSystemFontNoSerif")) {
                    return Typeface.DEFAULT_BOLD;
                }
            }
            Typeface resultTypeFace = null;
            String assetsFont = "fonts/" + typeface + ".ttf";

            if (!TextUtils.isEmpty(assetsFont)) {
                synchronized (typefaceCache) {
                    resultTypeFace = typefaceCache.get(assetsFont);
                    if (resultTypeFace == null) {
                        resultTypeFace = loadAssetTypeface(context.getAssets(), assetsFont);
                        if (resultTypeFace != null) {
                            typefaceCache.put(assetsFont, resultTypeFace);
                        }
                    }
                }
            }
            // Reached when the asset is missing or unreadable; the serif default below covers the
            // case where this lookup also yields null.
            if (resultTypeFace == null) {
                resultTypeFace = TypefaceLoader.getTypeface(typeface, true);
            }
            if (resultTypeFace == null) {
                resultTypeFace = defaultSerifTypeface;
            }
            return resultTypeFace;
        }
    }

    /**
     * Returns null instead of throwing when the asset cannot be opened or parsed, after logging
     * the exception.
     */
    private static Typeface loadAssetTypeface(AssetManager mgrAssets, String assetsFont) {
        Typeface retypeface = null;
        if (!TextUtils.isEmpty(assetsFont)) {
            try {
                retypeface = Typeface.createFromAsset(mgrAssets, assetsFont);
            } catch (Exception e) {
                Logger2.logException(e);
            }
        }
        return retypeface;
    }

}
