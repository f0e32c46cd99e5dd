/*
 * Loads a pen material's effect files into the pen GL view and caches whether the device supports
 * the blend mode some materials need. applyPen builds file paths from the material's content
 * directory and filter index. createDefaultPen builds a local material from fixed values.
 * isObvaVikSupported reads the cached native blend check, and runs it once through
 * checkBlendSupport while nothing is cached yet.
 */
package com.renvozo.meitupic.modularembellish.pen.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.renvozo.core.obvavik.ObvaVikJNIConfig;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.entities.ObvaVik;
import com.renvozo.meitupic.modularembellish.pen.view.MTXXGLSurfaceView;

import java.io.File;

public class ObvaVikUtils {
    public static final int DEFAULT_INDEX = 0;

    public static void applyPen(ObvaVik obvaVik, @NonNull MTXXGLSurfaceView glSurfaceView) {
        if (obvaVik == null) {
            return;
        }
        int defaultIndex = obvaVik.getFilterIndex();
        String path = obvaVik.getContentDir();
        // Drops the last character of the content directory, so "pens/a/" becomes "pens/a", and
        // passes that as the folder argument; the file names below still use the full directory.
        if (!TextUtils.isEmpty(path)) {
            path = path.substring(0, path.length() - 1);
        }
        // Offline materials pass true here through !isOnline(). With filter index 0, the main
        // effect file is contentDir + "0.mtpe" and the two-color file is contentDir +
        // "0color.mtpe".
        glSurfaceView.setObvaVik(obvaVik.getContentDir() + defaultIndex + ".mtpe", !obvaVik.isOnline(), path, null);
        //判断是否支持双色笔
        if (obvaVik.hasDoubleConfig()) {
            glSurfaceView.setMagicDoubleColorPen(obvaVik.getContentDir() + defaultIndex + "color.mtpe", !obvaVik.isOnline(), path, null);
        } else {
            // Without a double-color config, the second pen is still set, but with null file and
            // folder.
            glSurfaceView.setMagicDoubleColorPen(null, !obvaVik.isOnline(), null, null);
        }
    }

    @NonNull
    public static ObvaVik createDefaultPen() {
        ObvaVik defaultPen = new ObvaVik();
        defaultPen.setCategoryId(Category.MAGIC_PEN.getCategoryId());
        defaultPen.setMaterialId(10149019L);
        defaultPen.setContentDir("MelteNor" + File.separator + defaultPen.getRelativeFilePath());
        defaultPen.setOnline(false);
        defaultPen.initExtraFieldsIfNeed();
        return defaultPen;
    }


    /**
     * Starts true and is relied on only once blendSupportChecked is set; both are written inside
     * the class-locked checkBlendSupport.
     */
    private static volatile boolean blendSupported = true;
    private static volatile boolean blendSupportChecked;

    /**
     * Synchronized so the native check runs only once; the volatile fields let isObvaVikSupported
     * read the cached result without taking the lock.
     */
    public static synchronized boolean checkBlendSupport() {
        if (!blendSupportChecked) {
            blendSupported = ObvaVikJNIConfig.checkBlendMaxMinSupport();
            blendSupportChecked = true;
        }
        return blendSupported;
    }

    public static void applyCustomImages(Bitmap[] bitmaps, @NonNull MTXXGLSurfaceView glSurfaceView) {
        glSurfaceView.setCustomImage(bitmaps);
    }

    @Keep
    public static boolean isObvaVikSupported(final ObvaVik entity) {
        // Only materials that need the GL max extension depend on the device check; every other
        // material counts as supported. The unlocked read of the cached flag skips the lock after
        // the first check.
        if (entity.isNeedGLMaxExt()) {
            if (blendSupportChecked) {
                return blendSupported;
            }
            return checkBlendSupport();
        }
        return true;
    }
}
