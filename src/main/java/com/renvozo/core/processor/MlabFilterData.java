/*
 * A plain mutable holder of one filter's id, two alpha values and two force flags; each field
 * keeps whatever the last setter stored, and unset fields stay at Java's defaults of 0, 0f and
 * false.
 */
package com.renvozo.core.processor;

/** The settings of one filter that FilterProcessor hands to the filter engine. */
public class MlabFilterData {
    private int id;
    private float filterAlpha;
    private float beautyAlpha;
    private boolean forceAlpha;
    private boolean forceUseAR;

    public void setID(int id) {
        this.id = id;
    }

    public float getFilterAlpha() {
        return filterAlpha;
    }

    /**
     * Stored exactly as given, with no clamping to any range; getBeautyAlpha and the other getters
     * return the raw values.
     */
    public void setFilterAlpha(float filterAlpha) {
        this.filterAlpha = filterAlpha;
    }

    public float getBeautyAlpha() {
        return beautyAlpha;
    }

    public void setBeautyAlpha(float beautyAlpha) {
        this.beautyAlpha = beautyAlpha;
    }

    public boolean getForceAlpha() {
        return forceAlpha;
    }

    public void setForceAlpha(boolean forceAlpha) {
        this.forceAlpha = forceAlpha;
    }

    public boolean getForceUseAR() {
        return forceUseAR;
    }

    public void setForceUseAR(boolean forceUseAR) {
        this.forceUseAR = forceUseAR;
    }
}
