/*
 * Camera music material in the CAMERA_MUSIC table, whose audio file is named after its material id
 * with a .mp3 suffix. initExtraFieldsIfNeed resolves that file name once, checking the disk only
 * for online materials, and the same flag answers isFullyInitialized. getMaterialFileUrl then
 * chooses between the remote package URL and the local file. Two shared placeholder instances
 * stand for no music and are marked initialized up front.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import androidx.annotation.Keep;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

import db.meta.ColumnMeta;
import db.meta.TableMeta;

import java.io.File;

@TableMeta(name = "CAMERA_MUSIC", simpleName = "CM", version = 28)
@Keep
public class CameraMusic extends MaterialEntity {
    private static final String TAG = CameraMusic.class.getSimpleName();

    public static final int ATTRIBUTE_ALL = 0;
    public static final int ATTRIBUTE_TOOL_CAMERA_ONLY = 1;
    public static final int ATTRIBUTE_COMMUNITY_CAMERA_ONLY = 2;
    public static final long MATERIAL_ID_MUSIC_NONE = 20039000L;
    public static final long MATERIAL_ID_COMMUNITY_MUSIC_NONE = 22029000L;
    public static final CameraMusic NONE_MUSIC = new CameraMusic();
    public static final CameraMusic NONE_COMMUNITY_MUSIC = new CameraMusic();
    public static final String MUSIC_MATERIAL_SUFFIX = ".mp3";

    static {
        // Runs after both instances are constructed, so these assignments override the field
        // initializer's false. With no file name set, their getMaterialFileUrl falls back to
        // getPackageUrl().
        CameraMusic.NONE_MUSIC.setMaterialId(MATERIAL_ID_MUSIC_NONE);
        CameraMusic.NONE_MUSIC.isExtraMaterialParamInited = true;
        CameraMusic.NONE_COMMUNITY_MUSIC.setMaterialId(MATERIAL_ID_COMMUNITY_MUSIC_NONE);
        CameraMusic.NONE_COMMUNITY_MUSIC.isExtraMaterialParamInited = true;
    }

    @ColumnMeta(columnName = "MATERIAL_ID", interfaceName = "material_id", primaryKey = true)
    public Long id4;

    public static final String COLUMN_ATTRIBUTE = "ATTRIBUTE";
    @ColumnMeta(columnName = COLUMN_ATTRIBUTE, interfaceName = "attribute")
    private Integer attribute = ATTRIBUTE_ALL;

    /**
     * 音乐文件名：素材ID + .mp3
     */
    private transient String materialFileName;
    /**
     * 音乐文件名等额外参数是否已初始化
     */
    private transient volatile boolean isExtraMaterialParamInited = false;
    public static final String COLUMN_MUSIC_TYPE = "MUSIC_TYPE";
    @ColumnMeta(columnName = COLUMN_MUSIC_TYPE, interfaceName = "music", version = 44)
    private String mMusicType; // 音乐类型

    public int getAttribute() {
        if (attribute != null) {
            return attribute;
        } else {
            return 0;
        }
    }

    private void setMaterialFileName(String materialFileName) {
        this.materialFileName = materialFileName;
    }

    public String getMaterialFileName() {
        return materialFileName;
    }

    public String getMaterialFileUrl() {
        if (isOnline()) {
            // An online material with download status 0 uses the package URL, even if a local file
            // name is set.
            if (getDownloadStatus() == 0) {
                return getPackageUrl();
            }
        }

        if (getContentDir() != null && getMaterialFileName() != null) {
            // No separator is inserted: content dir "music/" and id 20039001 give
            // "music/20039001.mp3", so the directory must end with one.
            return getContentDir() + getMaterialFileName();
        }

        return getPackageUrl();
    }

    /**
     * Id 0 counts as no music, as do both placeholder ids.
     */
    public static boolean isNoneMusic(long materialId) {
        return materialId == 0
                || materialId == MATERIAL_ID_MUSIC_NONE
                || materialId == MATERIAL_ID_COMMUNITY_MUSIC_NONE;
    }

    @Override
    public String getThumbnailPath() {
        // Offline materials use the inherited thumbnail path, while online ones show the preview
        // URL instead.
        if (!isOnline()) {
            return super.getThumbnailPath();
        }
        return super.getPreviewUrl();
    }

    @Override
    public boolean initExtraFieldsIfNeed() {
        if (!this.isExtraMaterialParamInited) {
            // Online materials wait for download status 2; returning false leaves the flag unset,
            // so a later call tries again.
            if (isOnline() && getDownloadStatus() != 2) {
                return false;
            }
            // A null content dir or an id of 0 never gets initialized.
            if (getContentDir() != null && getMaterialId() != 0) {
                // Offline materials get their file name without any existence check, and the two
                // placeholder ids get a null name.
                if (!isOnline()) {
                    if (getMaterialId() == MATERIAL_ID_MUSIC_NONE || getMaterialId() == MATERIAL_ID_COMMUNITY_MUSIC_NONE) {
                        setMaterialFileName(null);
                    } else {
                        setMaterialFileName(getMaterialId() + MUSIC_MATERIAL_SUFFIX);
                    }
                    isExtraMaterialParamInited = true;
                    return true;
                } else {
                    try {
                        // Online materials are marked initialized only when the downloaded file
                        // exists; a missing file or an exception returns false and leaves the flag
                        // unset.
                        File file = new File(getContentDir() + getMaterialId() + MUSIC_MATERIAL_SUFFIX);
                        if (file.exists()) {
                            setMaterialFileName(getMaterialId() + MUSIC_MATERIAL_SUFFIX);
                            isExtraMaterialParamInited = true;
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public String getMusicType() {
        return mMusicType;
    }

    @Override
    public boolean isFullyInitialized() {
        return isExtraMaterialParamInited;
    }


}
