/*
 * Maps a material to table VIDEO_EDIT_TRANSLATION with MATERIAL_ID as primary key, and adds a
 * selected-preview URL and selected-thumbnail paths.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

import db.meta.ColumnMeta;
import db.meta.TableMeta;

@Keep
@TableMeta(simpleName = "VET", name = "VIDEO_EDIT_TRANSLATION", version = 79)
public class VideoEditTranslationEntity extends MaterialEntity {

    @ColumnMeta(columnName = "MATERIAL_ID", interfaceName = "material_id", primaryKey = true)
    public Long materialId;

    public static final String COLUMN_PREVIEW_SELECT_URL = "PREVIEW_SELECT_URL";

    /**
     * Gson reads this from background_img or, as an alternate accepted only when parsing, from
     * previewSelectUrl; output always uses background_img.
     */
    @SerializedName(value = "background_img", alternate = "previewSelectUrl")
    @ColumnMeta(columnName = COLUMN_PREVIEW_SELECT_URL, interfaceName = "background_img")
    private String previewSelectUrl;


    public String getPreviewSelectUrl() {
        return previewSelectUrl;
    }

    public void setPreviewSelectUrl(String previewSelectUrl) {
        this.previewSelectUrl = previewSelectUrl;
    }

    /**
     * True only when the inherited threshold equals 1.
     */
    public boolean getLogin() {
        return getThreshold()==1;
    }

    public String getLocalThumbnailSelectPath() {
        return getContentDir() + "thumbnail_selected";
    }
    public String getThumbnailSelectPath() {
        // Online materials get the .png file name; offline ones use the local name, which has no
        // extension.
        return isOnline() ? getContentDir() + "thumbnail_selected.png" : getLocalThumbnailSelectPath();
    }
}
