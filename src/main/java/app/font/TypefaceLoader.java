/*
 * Resolves font names or paths to Typeface objects and memoizes them in a static map, touched only
 * while holding the map's lock. getTypeface treats its argument as a font name. Five fixed names
 * map to system typefaces, and other names are normalized by FontUtils and tried as a bundled
 * asset, then as .ttf and .otf files in FontUtils.fontDir. getTypefaceOrDefault treats its
 * argument as an asset or file path and falls back to serif instead of null.
 */
package app.font;

import android.graphics.Typeface;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import logging.Logger2;

/**
 * 用于加载字体的Typeface
 */
public class TypefaceLoader {

    private static final Typeface serifTypeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);

    /**
     * Keys are system font names, asset paths such as fonts/Name.ttf, or absolute file paths.
     * System-name entries may hold null.
     */
    private static final Map<String, Typeface> typefaceCache = new HashMap<>();

    private static Typeface loadFromAsset(String path) {
        Typeface tf = null;
        try {
            // createFromAsset throws when the asset is missing, so only successful loads reach the
            // cache, and failures return null.
            tf = Typeface.createFromAsset(BaseApplication.getApplication().getAssets(), path);
            typefaceCache.put(path, tf);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tf;
    }

    private static Typeface loadFromFile(String path) {
        File fontFile = new File(path);
        Typeface tf = null;
        if (fontFile.exists()) {
            tf = createFromFile(fontFile);
            if (tf != null) {
                typefaceCache.put(path, tf);
            }
        }
        return tf;
    }

    /**
     * Returns null for a null or missing file, or when the platform rejects the file. The error is
     * logged, not thrown.
     */
    public static Typeface createFromFile(File fontFile) {
        Typeface typeface = null;
        try {
            if (fontFile != null && fontFile.exists()) {
                typeface = Typeface.createFromFile(fontFile);
            }
        } catch (Exception e) {
            Logger2.logException(e);
        }
        return typeface;
    }

    public static Typeface getTypeface(String fontName, boolean needSerifFallback) {
        Typeface tf = null;
        if (!TextUtils.isEmpty(fontName)) {
            synchronized (typefaceCache) {
                tf = typefaceCache.get(fontName);
                if (tf == null) {
                    // Any name containing SystemFont takes this branch. SystemFontNoSerif gives
                    // Typeface.DEFAULT, while an unlisted name like MySystemFont caches null and
                    // returns null unless the fallback flag is set.
                    if (fontName.contains("SystemFont")) {
                        if (fontName.equals("SystemFont")) {
                            tf = serifTypeface;
                        } else if (fontName.equals("BoldSystemFont")) {
                            tf = Typeface.create(Typeface.SERIF, Typeface.BOLD);
                        } else if (fontName.equals("ItalicSystemFont")) {
                            tf = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
                        } else if (fontName.equals("SystemFontNoSerif")) {
                            tf = Typeface.DEFAULT;
                        } else if (fontName.equals("BoldSystemFontNoSerif")) {
                            tf = Typeface.DEFAULT_BOLD;
                        }
                        typefaceCache.put(fontName, tf);
                    } else {
                        // For "Segoe Script" the tries are the asset fonts/SegoeScript.ttf, then
                        // fontDir + SegoeScript.ttf, then fontDir + SegoeScript.otf, stopping at
                        // the first success.
                        String fontNameNormalized = FontUtils.normalizeFontName(fontName);
                        tf = loadFromAsset("fonts/" + fontNameNormalized + ".ttf");
                        if (tf == null) {
                            tf = loadFromFile(FontUtils.fontDir + fontNameNormalized + ".ttf");
                        }
                        if (tf == null) {
                            tf = loadFromFile(FontUtils.fontDir + fontNameNormalized + ".otf");
                        }
                    }
                }
            }
        }
        // Empty names and failed loads give null unless the caller asked for the serif fallback.
        if (tf == null && needSerifFallback) {
            tf = serifTypeface;
        }
        return tf;
    }

    public static Typeface getTypefaceOrDefault(String typefacePath) {
        // Never returns null: serif is the result for an empty path or when both the asset and the
        // file load fail.
        Typeface tf = serifTypeface;
        if (!TextUtils.isEmpty(typefacePath)) {
            synchronized (typefaceCache) {
                Typeface cached = typefaceCache.get(typefacePath);

                if (cached == null) {
                    cached = loadFromAsset(typefacePath);
                }

                if (cached == null) {
                    cached = loadFromFile(typefacePath);
                }

                if (cached != null) {
                    tf = cached;
                }
            }
        }
        return tf;
    }

}
