/*
 * Sub-category of AR sticker materials that filters further the list built by the inherited
 * reprocessMaterialData. After the parent rebuild, it drops materials that need features 1 or 128
 * when the AR switch is off or the device lacks support. It always drops one fixed material id and
 * initialises the extra fields of the entries that remain. Its insert location is 4 for the camera
 * sticker category and 0 for any other.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import androidx.annotation.Keep;

import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.utils.ARFeatureSwitch;

import db.meta.ColumnMeta;
import db.meta.TableMeta;

import java.util.Iterator;

/**
 * 分组名：AR贴纸
 */
@TableMeta(name = "AR_STICKER_CATEGORY", simpleName = "ASC", version = 39)
@Keep
public class SubCategoryCameraGaltaRen extends InsertPositionSubCategory {
    public static final String COLUMN_SUB_CATEGORY_ID = "SUB_CATEGORY_ID";
    public static final String COLUMN_ICON = "COLUMN_ICON";
    public static final String COLUMN_AR_DISTRICT_PLACE = "AR_DISTRICT_PLACE";
    @ColumnMeta(columnName = "SUB_CATEGORY_ID", primaryKey = true, interfaceName = "subCategoryId")
    private Long subCategoryId;
    @ColumnMeta(columnName = "CATEGORY_ID", primaryKey = true, interfaceName = "categoryId")
    private Long categoryId;
    @ColumnMeta(columnName = COLUMN_AR_DISTRICT_PLACE, interfaceName = "ar_district_place", version = 44)
    private Integer arDistrictPlace;
    @ColumnMeta(columnName = COLUMN_ICON, interfaceName = "icon", version = 44)
    private String iconUrl;

    public Integer getArDistrictPlace() {
        return arDistrictPlace;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public void reprocessMaterialData(int filterType) {
        super.reprocessMaterialData(filterType);

        // Both switches are read once per rebuild, before the loop starts.
        boolean configOn = ARFeatureSwitch.isEnabled();
        boolean systemSupported = ARFeatureSwitch.isSupported();
        Iterator<MaterialEntity> iterator = getMaterials().iterator();
        while (iterator.hasNext()) {
            MaterialEntity curEntity = iterator.next();
            // Null entries are neither removed nor initialised.
            if (curEntity != null) {
                boolean shouldRemove = false;
                if (!configOn || !systemSupported) {//关开关，或者手机不支持
                    // With AR on and supported, no material is removed on this basis.
                    if (curEntity.hasFeature(1) ||
                            curEntity.hasFeature(128)) {
                        shouldRemove = true;
                    }
                }

                if (shouldRemove) {
                    iterator.remove();
                } else {
                    // Material 200199998L is removed in every case, before initExtraFieldsIfNeed
                    // can run on it.
                    if (curEntity.getMaterialId() == 200199998L) {
                        iterator.remove();
                        continue;
                    }
                    curEntity.initExtraFieldsIfNeed();
                }
            }
        }
    }

    @Override
    protected int getInsertBuildInLocation() {
        return getCategoryId() == Category.CAMERA_STICKER.getCategoryId() ? 4 : 0;
    }

    @Override
    protected boolean shouldReprocessMaterialsAccordingToMaterialType() {
        return false;
    }
}
