package app.ui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class TypefaceLoader {

    @SuppressLint("HashMapInitialCapacity")
    private static final Map<String, Typeface> typefaceCache = new HashMap<>();

    /**
     * 根据字体名称从缓存中拿出字体对象
     *
     * @param typefaceName 字体名称
     * @return 字体对象
     */
    private static Typeface getCachedTypeface(String typefaceName) {
        return typefaceCache.get(typefaceName);
    }

    /**
     * 获取系统字体Typeface
     *
     * @param typefaceName 字体名称
     * @return Typeface
     */
    public static Typeface createSystemTypeface(String typefaceName) {
        if (TextUtils.isEmpty(typefaceName)) {
            return null;
        }
        Typeface typeface = null;
        // Non-null only for the three exact names below, all in the serif family; any other name,
        // containing SystemFont or not, yields null.
        if (typefaceName.contains("SystemFont")) {
            switch (typefaceName) {
                case "SystemFont":
                    typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
                    break;
                case "BoldSystemFont":
                    typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD);
                    break;
                case "ItalicSystemFont":
                    typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
                    break;
                default:
                    return null;
            }
        }
        return typeface;
    }

    /**
     * 加载字体对应的Typeface
     *
     * @param context      Context
     * @param typefaceName 字体名称
     * @return Typeface
     */
    public static Typeface loadTypeface(Context context, String typefaceName) {
        if (TextUtils.isEmpty(typefaceName)) {
            return null;
        }
        Typeface typeface = getCachedTypeface(typefaceName);
        if (typeface != null) {
            return typeface;
        }
        try {
            if (typefaceName.startsWith("/") || typefaceName.startsWith("file://")) {
                String filePath = typefaceName.startsWith("file://") ? typefaceName.substring("file://".length()) : typefaceName;
                typeface = Typeface.createFromFile(filePath);
            } else {
                typeface = createSystemTypeface(typefaceName);
                if (typeface == null) {
                    // A context is needed only for asset loading, so file paths and system font
                    // names still work with a null context.
                    if (context == null) {
                        return null;
                    }
                    // replace removes every occurrence of assets/, so assets/fonts/a.ttf becomes
                    // fonts/a.ttf.
                    String assetPath = typefaceName.startsWith("assets/") ? typefaceName.replace("assets/", "") : typefaceName;
                    typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                }
            }
        } catch (Exception e) {
            // A failed file or asset load leaves typeface null, so nothing is cached and null is
            // returned.
            e.printStackTrace();
        }
        if (typeface != null) {
            cacheTypeface(typefaceName, typeface);
        }
        return typeface;
    }


    private static void cacheTypeface(@NonNull String typefaceName, @NonNull Typeface typeface) {
        typefaceCache.put(typefaceName, typeface);
    }
}
