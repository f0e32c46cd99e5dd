/*
 * Scene material mapped to table VIDEO_SCENE_MATERIAL_ENTITY, holding effect ids, a start position
 * and an action status. Effect durations are read lazily from config.json in the content directory
 * the first time a getter finds its not-loaded marker.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import com.renvozo.core.MvVideoBeauty.MvVideoBeautyConfigInfo;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

import db.meta.ColumnMeta;
import db.meta.TableMeta;

@TableMeta(simpleName = "VSM", name = "VIDEO_SCENE_MATERIAL_ENTITY", version = 79)
public class VideoSceneEntity extends MaterialEntity {
    public static final String THUMBNAIL = "thumbnail.png";
    public static final String COLOR = "COLOR";
    public static final String RUN_LUA = "run.lua";

    /**
     * Values for actionStatus; the constructor starts at STATUS_DEFAULT.
     */
    public static final int STATUS_DEFAULT = 0;

    public static final int STATUS_TRY = 1;
    public static final int STATUS_CLAEN = 2;
    public static final int STATUS_COMFIRM = 3;

    private static final String TAG = "MagicPhoto";

    @ColumnMeta(columnName = "MATERIAL_ID", interfaceName = "material_id", primaryKey = true)
    public Long materialId;

    private long effectId;
    private long removeEffectId;
    private long startPosition;
    private int defaultEffectDuration;
    private int maxEffectDuration;
    private int actionStatus;


    /**
     * defaultEffectDuration 0 and maxEffectDuration -1 are the markers that make the duration
     * getters load the config.
     */
    public VideoSceneEntity() {
        effectId = 0;
        defaultEffectDuration = 0;
        maxEffectDuration = -1;
        actionStatus = STATUS_DEFAULT;
        removeEffectId = 0;
    }

    /**
     * Always reports initialized; nothing here checks the content directory.
     */
    @Override
    public boolean isFullyInitialized() {
        return true;
    }

    @Override
    public String getThumbnailPath() {
        return getContentDir() + THUMBNAIL;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public String getRunLuaFile() {
        return getContentDir() + RUN_LUA;
    }


    public long getEffectId() {
        return effectId;
    }

    public void setEffectId(long effectId) {
        this.effectId = effectId;
    }

    /**
     * A loaded default of 0 keeps the marker, so each call reads the config again; every load also
     * overwrites maxEffectDuration.
     */
    public int getDefaultEffectDuration() {
        if (defaultEffectDuration == 0) {
            updateDuration();
        }
        return defaultEffectDuration;
    }

    public void setDefaultEffectDuration(int defaultEffectDuration) {
        this.defaultEffectDuration = defaultEffectDuration;
    }

    public int getActionStatus() {
        return actionStatus;
    }

    public void setActionStatus(int actionStatus) {
        this.actionStatus = actionStatus;
    }

    private void updateDuration() {
        String configFile = getConfigFile();
        // Index 0 of the returned pair is the maximum and index 1 the default; e.g. {5000, 3000}
        // sets max 5000 and default 3000.
        int[] duration = MvVideoBeautyConfigInfo.getCameraConfigMaxAndMinDuration(configFile);
        defaultEffectDuration = duration[1];
        maxEffectDuration = duration[0];
    }

    private String getConfigFile() {
        return getContentDir() + "config.json";
    }

    /**
     * Loading here also replaces the default; a loaded maximum of -1 keeps the marker and is
     * reread on every call.
     */
    public int getMaxEffectDuration() {
        if (maxEffectDuration == -1) updateDuration();
        return maxEffectDuration;
    }

    /**
     * True only when the inherited threshold equals 1.
     */
    public boolean getLogin() {
        return getThreshold() == 1;
    }

    public long getRemoveEffectId() {
        return removeEffectId;
    }

    public void setRemoveEffectId(long removeEffectId) {
        this.removeEffectId = removeEffectId;
    }
}
