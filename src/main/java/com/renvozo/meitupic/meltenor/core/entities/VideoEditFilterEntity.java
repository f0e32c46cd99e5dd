/*
 * Adds selection, progress-display and progress-value state to a material, kept through code
 * shrinking by @Keep.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import androidx.annotation.Keep;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

@Keep
public class VideoEditFilterEntity extends MaterialEntity {
    private int processValue;
    private boolean isSelect;
    private boolean isShowProcess;

    public int getProcessValue() {
        return processValue;
    }

    public void setProcessValue(int processValue) {
        this.processValue = processValue;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public boolean isShowProcess() {
        return isShowProcess;
    }

    public void setShowProcess(boolean showProcess) {
        isShowProcess = showProcess;
    }

    /**
     * True only when the inherited threshold equals 1; any other value, including 0, gives false.
     */
    public boolean getLogin() {
        return getThreshold()==1;
    }
}
