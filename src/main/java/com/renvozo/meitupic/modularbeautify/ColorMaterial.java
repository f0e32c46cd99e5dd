/*
 * Loads a material's settings from a config.json asset under highlight/material/<name> when it is
 * constructed. It then hands out those integer settings and the asset paths of the lut, material,
 * ps and thumb images, all built from the same directory. The constructor reads the asset
 * synchronously through the application's asset manager, so it belongs off the main thread. Two
 * instances are equal, and hash alike, when they were built from the same name.
 */
package com.renvozo.meitupic.modularbeautify;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.pug.core.PugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 高光 特效 素材对象
 */
public class ColorMaterial {

    /**
     * Asset-relative folder, the name prefixed with highlight/material; every path getter appends
     * a file name to it.
     */
    @NonNull
    private String directory;

    private String name;
    /**
     * These -1 defaults, and 0.0 for sharpenAlpha, stay in place whenever config.json lacks the
     * key or cannot be read.
     */
    private int lut = -1;
    private int blend = -1;
    private int sharpen = -1; // 锐化开关

    public double getSharpenAlpha() {
        return sharpenAlpha;
    }

    private double sharpenAlpha = 0.00; // 锐化强度

    private int type = -1;

    @WorkerThread
    public ColorMaterial(@NonNull String directory) {
        // The raw argument is kept as the name that equals and hashCode compare; e.g. "a1" gives
        // name "a1" and directory "highlight/material/a1".
        this.name = directory;
        this.directory = "highlight/material" + File.separator + directory;
        // Runs last so that directory is already set when the config path is built from it.
        loadConfig();
    }

    private void loadConfig() {
        String configPath = directory + File.separator + "config.json";
        try {
            String line;
            StringBuilder buffer = new StringBuilder();
            // Lines are joined without their newlines; JSON treats newlines between tokens as
            // whitespace, so parsing is unaffected.
            try (InputStream inputStream = BaseApplication.getApplication().getAssets().open(configPath);
                 BufferedReader bis = new BufferedReader(new InputStreamReader(inputStream))) {
                while ((line = bis.readLine()) != null) {
                    buffer.append(line);
                }
            }
            JSONObject jsonObject = new JSONObject(buffer.toString());
            // Each key is read in its own try, so one missing or non-numeric value leaves only
            // that field at its default and the rest still load.
            try {
                type = jsonObject.getInt("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                lut = jsonObject.getInt("lut");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                blend = jsonObject.getInt("blend");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                sharpen = jsonObject.getInt("sharpen");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                sharpenAlpha = jsonObject.getDouble("sharpenAlpha");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // A missing asset, a failed read or malformed JSON ends here; the object is still
            // built, with every field at its default.
            PugLog.recordLevel2("ColorMaterialBean", "parseConfig error! [" + configPath + "], message: " + e
                    .getMessage());
            e.printStackTrace();
        }
    }

    /** The config's type: the hair kind a material paints, -1 for none (then no hair mask is needed). */
    public int getHairType() {
        return type;
    }

    public int getBlend() {
        return blend;
    }

    public String getName() {
        return name;
    }

    public int getLut() {
        return lut;
    }

    public String getLutPath() {
        return directory + File.separator + "lut.png";
    }

    public String getMaterialPath() {
        return directory + File.separator + "material.png";
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof ColorMaterial)) {
            return false;
        }
        // Only the name is compared, which matches hashCode; instances that are not ColorMaterial,
        // including null, are unequal.
        return ((ColorMaterial) obj).name.equals(name);
    }

    public String getPsPath() {
        return directory + File.separator + "ps.png";
    }

    public int getSharpen() {
        return sharpen;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @NonNull
    public String getThumbPath() {
        return directory + File.separator + "thumb.jpg";
    }

    /**
     * True only when config.json supplied type 1; the -1 default counts as false.
     */
    public boolean isTypeOne() {
        return type == 1;
    }
}
