/*
 * Describes a video frame material. On top of MaterialEntity it keeps playback state (start
 * position, effect ids, default effect duration), an action-status code, and fields for a custom
 * media item. The parent's content directory anchors the thumbnail and config paths, and id5 maps
 * the class to the MATERIAL_ID primary-key column.
 */
package com.renvozo.meitupic.meltenor.core.baseentities.bean;

import android.annotation.SuppressLint;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

import db.meta.ColumnMeta;

public class VideoFrameEntity extends MaterialEntity {

    private long startPosition;

    /**
     * Effect ids start at Integer.MIN_VALUE and the default duration starts at Integer.MAX_VALUE
     * until their setters run.
     */
    private int effectId = Integer.MIN_VALUE;
    private int defaultEffectDuration = Integer.MAX_VALUE;
    private int actionStatus = STATUS_DEFAULT;
    /**
     * Status codes are bit patterns. STATUS_TRY is 1, STATUS_CLEAN is 1 << 1 = 2, and
     * STATUS_CONFIRM is (1 << 1) | 1 = 3, because shift binds tighter than OR. Confirm therefore
     * has both the try and clean bits set.
     */
    public static final int STATUS_TRY = 1;
    @SuppressLint("ShiftFlags")
    public static final int STATUS_CLEAN = 1 << 1;
    public static final int STATUS_CONFIRM = 1 << 1 | 1;
    static final int STATUS_DEFAULT = 0;
    private int removeEffectId = Integer.MIN_VALUE;

    private boolean isCustom = false;
    private int customMediaType = 0;
    private long customVideoDuration = 0L;
    private String customUrl = null;
    private int customWidth = 0;
    private int customHeight = 0;

    @Override
    public boolean isFullyInitialized() {
        return true;
    }

    public int getActionStatus() {
        return actionStatus;
    }

    public int getCustomHeight() {
        return customHeight;
    }

    public int getCustomMediaType() {
        return customMediaType;
    }

    public String getCustomUrl() {
        return customUrl;
    }

    public long getCustomVideoDuration() {
        return customVideoDuration;
    }

    public int getCustomWidth() {
        return customWidth;
    }

    public int getDefaultEffectDuration() {
        return defaultEffectDuration;
    }

    public int getEffectId() {
        return effectId;
    }

    public boolean getLogin() {
        // True only when the inherited threshold is exactly 1; a threshold of 0 or 2 gives false.
        return getThreshold() == 1;
    }

    public int getRemoveEffectId() {
        return removeEffectId;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public void setActionStatus(int actionStatus) {
        this.actionStatus = actionStatus;
    }

    public void setCustom(boolean custom) {
        isCustom = custom;
    }

    public void setCustomHeight(int customHeight) {
        this.customHeight = customHeight;
    }

    public void setCustomMediaType(int customMediaType) {
        this.customMediaType = customMediaType;
    }

    public void setCustomUrl(String customUrl) {
        this.customUrl = customUrl;
    }

    public void setCustomVideoDuration(long customVideoDuration) {
        this.customVideoDuration = customVideoDuration;
    }

    public void setCustomWidth(int customWidth) {
        this.customWidth = customWidth;
    }

    public void setDefaultEffectDuration(int defaultEffectDuration) {
        this.defaultEffectDuration = defaultEffectDuration;
    }

    public void setEffectId(int effectId) {
        this.effectId = effectId;
    }

    public void setRemoveEffectId(int removeEffectId) {
        this.removeEffectId = removeEffectId;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    private String getConfigFile() {
        // The name is appended without a separator, so the result names a file inside the
        // directory only if getContentDir ends with one.
        return getContentDir() + "config.json";
    }

    private static final String THUMBNAIL = "thumbnail.png";

    @Override
    public String getThumbnailPath() {
        return super.getContentDir() + THUMBNAIL;
    }

    /**
     * Maps to the MATERIAL_ID primary-key column, exposed under the interface name material_id.
     */
    @ColumnMeta(columnName = "MATERIAL_ID", primaryKey = true, interfaceName = "material_id")
    public Long id5;
}
