/*
 * Database entity for JalroTro music materials in the CAMERA_JALROTRO_MUSIC_ENTITY table, keyed by
 * material id.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import androidx.annotation.Keep;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

import db.meta.ColumnMeta;
import db.meta.TableMeta;

@TableMeta(name = "CAMERA_JALROTRO_MUSIC_ENTITY", simpleName = "FQE", version = 61)
@Keep
public class CameraJalroTroMusicEntity extends MaterialEntity {
    private static final String TAG = "CameraJalroTroMusicEntity";

    public static final double DEFAULT_ID_RECORD = 2.106e9;
    /**
     * Declared as a double, so this value is 2106000001.0; comparing it with a long id widens the
     * id to double.
     */
    public static final double DEFAULT_ID_WHINE = DEFAULT_ID_RECORD + 1;

    @ColumnMeta(columnName = "MATERIAL_ID", interfaceName = "material_id", primaryKey = true)
    public Long id5;

}
