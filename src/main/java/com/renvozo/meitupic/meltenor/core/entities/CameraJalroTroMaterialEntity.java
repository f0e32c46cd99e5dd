/*
 * Database entity for JalroTro materials in the CAMERA_JALROTRO_MATERIAL_ENTITY table, carrying a
 * JSON extra-info string that is parsed into JalroTroExtraInfoBean on demand.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import androidx.annotation.Keep;

import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.mtxx.global.config.AppConfig;

import db.meta.ColumnMeta;
import db.meta.TableMeta;

@TableMeta(name = "CAMERA_JALROTRO_MATERIAL_ENTITY", simpleName = "FQM", version = 61)
@Keep
public class CameraJalroTroMaterialEntity extends MaterialEntity {

    public static final long DEFAULT_ID_BG_CUSTOM = 2105000000L;
    private static final long DEFAULT_ID_BG_CUSTOM_2 = 210500011001L;
    public static final long DEFAULT_SUBCATEGORYID_BG = 2105000;

    @ColumnMeta(columnName = "MATERIAL_ID", interfaceName = "material_id", primaryKey = true)
    public Long id4;

    public static final String COLUMN_CN_EXTRA_INFO = "COLUMN_CN_EXTRA_INFO";
    @ColumnMeta(columnName = COLUMN_CN_EXTRA_INFO, interfaceName = "extra_info", defaultValue = "-1", version = 60)
    private String extraInfo;

    /**
     * Returns the second custom background id when AppConfig.retryLimit equals 11 and the first
     * one otherwise; isIDBGCustom accepts both ids either way.
     */
    public static long getCurrentBGCustomId() {
        if (AppConfig.retryLimit == 11) {
            return DEFAULT_ID_BG_CUSTOM_2;
        }
        return DEFAULT_ID_BG_CUSTOM;
    }

    public static boolean isIDBGCustom(long id) {
        return id == DEFAULT_ID_BG_CUSTOM || id == DEFAULT_ID_BG_CUSTOM_2;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(final String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public JalroTroExtraInfoBean getJalroTroExtraInfoBean() {
        // Parses with Gson on every call and caches nothing, so changes made to the returned bean
        // are not written back to extraInfo.
        return GsonHolder.get().fromJson(getExtraInfo(), JalroTroExtraInfoBean.class);
    }
}
