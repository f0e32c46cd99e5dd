/*
 * Holder for a list of FontEntity. Its annotations name a JSON path, a preferences name with
 * version 2, and a query that joins FONT_ENTITY to DOWNLOAD_STATUS on MD5 and keeps rows where
 * HIDE is 0.
 */
package com.renvozo.meitupic.meltenor.core.fonts.entity;

import androidx.annotation.Keep;

import java.util.List;

import db.meta.FieldKey;
import db.meta.JsonPrefs;

@JsonPrefs(jsonPath = "MelteNor/font.json", spName = "SP_FONT_BEAN_INLINE_VERSION", version = 2)
@Keep
public class FontBean {
    @FieldKey("SELECT * FROM FONT_ENTITY LEFT JOIN DOWNLOAD_STATUS ON FONT_ENTITY.MD5 = DOWNLOAD_STATUS.MATERIAL_ID WHERE HIDE = 0")
    private List<FontEntity> data;

    public List<FontEntity> getData() {
        return data;
    }

    public void setData(List<FontEntity> data) {
        this.data = data;
    }
}
