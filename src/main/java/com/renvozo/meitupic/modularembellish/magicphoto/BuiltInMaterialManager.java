/*
 * Unpacks bundled material folders from the app's assets into a BuiltIn folder under the
 * magic-photo directory, and builds paths to files inside them. Each path getter first calls
 * extractMaterial, which either reuses the existing folder or copies the named zip asset, unzips
 * it and removes the zip; the getter then appends a fixed file name. The config readers look in a
 * material's configuration.plist for the first string stored under a key. For the AR and Filter
 * keys, getConfigPath treats that string as a sub-folder and returns the config file inside it.
 */
package com.renvozo.meitupic.modularembellish.magicphoto;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.media.DirUtils;
import filter.config.PlistParser;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.utils.parse.MTDict;
import com.renvozo.util.StoragePaths;
import com.renvozo.util.ZipUtils;
import files.FileUtils;

import java.io.File;
import java.util.Objects;

public class BuiltInMaterialManager {
    public long getVersionCode() {
        return 101800190000L;
    }

    /**
     * Computed once when the class loads. The constructor only makes sure the folder exists, and
     * extractMaterial writes both the copied zip and its unzipped contents here.
     */
    private static final String builtInDir = StoragePaths.getMagicPhotoDir() + File.separator + "BuiltIn";

    public BuiltInMaterialManager() {
        DirUtils.ensureDirectory(builtInDir);
    }


    /**
     * Returns the absolute path of the material folder, or null if copying or unzipping fails.
     * Whether the folder is already present is the only check; its contents are not inspected.
     */
    private String extractMaterial(String parentName) {
        File file = new File(builtInDir, parentName);
        if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            // not exists
            String zipAssetPath = "material/" + parentName + ".zip";
            String zipLocalPath = builtInDir + File.separator + parentName + ".zip";
            if (FileUtils.copyAssetFile(BaseApplication.getApplication(), zipAssetPath, zipLocalPath)) {
                if (ZipUtils.unzip(zipLocalPath, builtInDir)) {
                    FileUtils.deleteFile(zipLocalPath);
                    // The returned path assumes the archive unpacks into a top-level folder named
                    // parentName. On an unzip failure the copied zip stays in builtInDir and null
                    // is returned.
                    return builtInDir + File.separator + parentName;
                }
            }
        }
        return null;
    }

    /**
     * Parses the plist and walks its top-level entries in order, returning the first String found
     * under key in any of them. Each entry is cast to MTDict, so a non-dictionary entry throws;
     * the exception is caught and the method returns null, as it does for a missing file or key.
     */
    private String readPlistString(@NonNull String plistPath, String key) {
        try {
            MTDict dict = PlistParser.parse(plistPath, null);
            if (dict != null) {
                for (int i = 0; i < dict.count(); i++) {
                    MTDict subDict = (MTDict) dict.objectAt(i);
                    if (subDict != null) {
                        Object object = subDict.objectForKey(key);
                        if (object instanceof String) {
                            return (String) object;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an empty string rather than null when extraction fails, so callers must test for
     * emptiness, unlike the music getters.
     */
    String getFluidFilterConfigPath() {
        String dir = extractMaterial("fluidFilter");
        if (dir != null) {
            return dir + "/ar/configuration.plist";
        } else {
            return "";
        }
    }

    /**
     * Same empty-string convention as the fluid filter path.
     */
    String getSubtitlePath() {
        String dir = extractMaterial("subtitle");
        if (dir != null) {
            return dir + "/TextBubbles.plist";
        } else {
            return "";
        }
    }

    public
    @Nullable
    String getLocalMusicPath() {
        // If extraction fails, the null directory becomes the text "null" in the concatenated
        // path. That path fails the existence check, so the method still returns null.
        String musicPath = extractMaterial("localMusic") + File.separator + "music.mp3";
        if (FileUtils.fileExists(musicPath)) {
            return musicPath;
        }
        return null;
    }

    public
    @Nullable
    String getThumbnailPath() {
        // Reads from the same localMusic folder as the music file and handles failed extraction
        // the same way.
        String path = extractMaterial("localMusic") + File.separator + "Thumbnail.webp";
        if (FileUtils.fileExists(path)) {
            return path;
        }
        return null;
    }


    /**
     * Looks only in configuration.plist at the top of the material's content folder, and returns
     * null when the key is absent.
     */
    public String readConfigString(@NonNull MaterialEntity materialEntity, String key) {
        String configPath = materialEntity.getContentDir() + File.separator + "configuration.plist";
        return readPlistString(configPath, key);
    }

    /**
     * For AR and Filter the plist value names a sub-folder, and the method returns the config file
     * inside it or null if that file is missing; for any other key the raw value is returned. For
     * example, key Filter with value f1 tries <contentDir>/f1/filterConfig.plist, then
     * <contentDir>/f1/configuration_filter.plist.
     */
    @Nullable
    String getConfigPath(@NonNull MaterialEntity materialEntity, String key) {
        String configPath = materialEntity.getContentDir() + File.separator + "configuration.plist";
        String subDir = readPlistString(configPath, key);
        // A missing or empty value ends the lookup before any path is built, for every key.
        if (TextUtils.isEmpty(subDir)) {
            return null;
        }
        if (Objects.equals(key, "AR")) {
            configPath = materialEntity.getContentDir() + File.separator + subDir + File.separator + "configuration.plist";
            File file = new File(configPath);
            if (file.exists()) {
                return file.getAbsolutePath();
            }
        } else if (Objects.equals(key, "Filter")) {
            configPath = materialEntity.getContentDir() + File.separator + subDir + File.separator + "filterConfig.plist";
            File file = new File(configPath);
            if (file.exists()) {
                return file.getAbsolutePath();
            }
            configPath = materialEntity.getContentDir() + File.separator + subDir + File.separator + "configuration_filter.plist";
            file = new File(configPath);
            if (file.exists()) {
                return file.getAbsolutePath();
            }
        } else {
            return subDir;
        }
        return null;
    }
}
