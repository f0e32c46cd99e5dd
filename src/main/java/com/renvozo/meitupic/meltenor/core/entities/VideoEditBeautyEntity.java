/*
 * Holds editing state for one beauty option, with an id, icon, name, selected and edited flags and
 * a progress value, as a MaterialEntity subtype with plain getters and setters. @Keep keeps the
 * class from being removed or renamed by code shrinking.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import androidx.annotation.Keep;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

@Keep
public class VideoEditBeautyEntity extends MaterialEntity {
    private int beautyId;
    private boolean isEdit;
    private boolean isSelect;
    private String beautyIcon;
    private String beautyName;
    private int processValue;

    /**
     * Parameter order differs from field order: isSelect comes before isEdit, and both are
     * booleans, so swapped arguments still compile.
     */
    public VideoEditBeautyEntity(int beautyId, String beautyIcon, String beautyName, boolean isSelect, boolean isEdit, int processValue) {
        this.beautyId = beautyId;
        this.beautyIcon = beautyIcon;
        this.beautyName = beautyName;
        this.isSelect = isSelect;
        this.isEdit = isEdit;
        this.processValue = processValue;
    }

    public String getBeautyIcon() {
        return beautyIcon;
    }

    public void setBeautyIcon(String beautyIcon) {
        this.beautyIcon = beautyIcon;
    }

    public int getBeautyId() {
        return beautyId;
    }

    public void setBeautyId(int beautyId) {
        this.beautyId = beautyId;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public String getBeautyName() {
        return beautyName;
    }

    public void setBeautyName(String beautyName) {
        this.beautyName = beautyName;
    }

    public int getProcessValue() {
        return processValue;
    }

    public void setProcessValue(int processValue) {
        this.processValue = processValue;
    }
}
