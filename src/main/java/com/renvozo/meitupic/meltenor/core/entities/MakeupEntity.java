/*
 * A makeup material row in the BEAUTY_MAKEUP table, adding a colour string column and an in-memory
 * list of sub-material names.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import androidx.annotation.Keep;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

import java.util.List;

import db.meta.ColumnMeta;
import db.meta.TableMeta;

@TableMeta(name = "BEAUTY_MAKEUP", simpleName = "MP", version = 43)
@Keep
public class MakeupEntity extends MaterialEntity {

    @ColumnMeta(columnName = "MATERIAL_ID", interfaceName = "material_id",  primaryKey = true)
    public Long id4;



    /**
     * The colour is stored in the column named by COLUMN_CN_MUSIC_TYPE ("CN_CORLOR_TYPE"), which
     * was added at table version 43.
     */
    @ColumnMeta(columnName = COLUMN_CN_MUSIC_TYPE, interfaceName = "color", version = 43)
    private String color;   // 使用的颜色信息
    public static final String COLUMN_CN_MUSIC_TYPE = "CN_CORLOR_TYPE";
    /**
     * Unlike color, this field has no column annotation.
     */
    private List<String> subMaterialList;

    public String getCncolor() {
        return color;
    }


    public List<String> getSubMaterialList() {
        return subMaterialList;
    }


    public void setSubMaterialList(List<String> subMaterialList) {
        this.subMaterialList = subMaterialList;
    }

}
