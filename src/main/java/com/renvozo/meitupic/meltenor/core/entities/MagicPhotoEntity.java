/*
 * Describes a magic-photo material stored in its own table, with its thumbnail and AR plist under
 * the material's content directory and an optional music track downloaded separately.
 * getDownloadProgressCompat blends material and music progress into one figure. Material without
 * music is treated as already having its music.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.music.MusicItemEntity;

import db.meta.ColumnMeta;
import db.meta.TableMeta;
import files.FileUtils;

/**
 * 魔法照片素材
 */
@SuppressWarnings("unused")
@TableMeta(name = "MAGIC_PHOTO_MATERIAL_ENTITY", simpleName = "MPM", version = 73)
public class MagicPhotoEntity extends MaterialEntity {
    private static final String TAG = "MagicPhoto";
    public static final String THUMBNAIL = "thumbnail.webp";
    public static final String FILTER_CONFIG_NAME = "configuration.plist";

    @ColumnMeta(columnName = "MATERIAL_ID", interfaceName = "material_id",  primaryKey = true)
    public Long id4;

    public static final String COLOR = "COLOR";

    @SerializedName("color")
    @ColumnMeta(columnName = MagicPhotoEntity.COLOR, interfaceName = "color")
    private String color;   // 使用的色彩信息
    private int musicDownloadProgress;


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFullyInitialized() {
        // No extra config has to be loaded for this material, so it always reports itself as fully
        // initialized.
        return true;
    }

    /**
     * @return AR 配置文件路径
     */
    public String getArConfigFilePath() {
        // The pieces are joined as plain strings, so the content directory must already end with a
        // separator.
        return getContentDir() + "ar/" + FILTER_CONFIG_NAME;
    }

    /**
     * @return 色彩信息
     */
    public String getColor() {
        return color;
    }

    public int getDownloadProgressCompat() {
        int progress;
        if (getHasMusic() == 0) {
            progress = getDownloadProgress();
        } else {
            // The material counts for 90% and the music for 10%. With material at 50 and music at
            // 40 and not yet on disk, the result is 45 + 4 = 49. Once the music file exists, the
            // result is 45 + 10 = 55.
            progress = 90 * getDownloadProgress() / 100 + (isMusicDownloaded() ? 10 : 10 * musicDownloadProgress / 100);
        }
        return progress;
    }

    public boolean getLogin() {
        // This is true only when the threshold is exactly 1. Any other value gives false.
        return getThreshold() == 1;
    }

    public String getMusicDownLoadPath() {
        return MusicItemEntity.getMusicDownloadPath(getMusicId().intValue());
    }


    /**
     * 获取缩略图存储路径
     */
    @Override
    public String getThumbnailPath() {
        return getContentDir() + THUMBNAIL;
    }

    public boolean hasDownLoadMusic() {
        return FileUtils.isFileExist(getMusicDownLoadPath());
    }

    public boolean isMusicDownloaded() {
        // Material with no music (hasMusic 0) counts as downloaded without checking any file.
        return getHasMusic() == 0 || hasDownLoadMusic();
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setMusicDownloadProgress(int progress) {
        this.musicDownloadProgress = progress;
    }
}
