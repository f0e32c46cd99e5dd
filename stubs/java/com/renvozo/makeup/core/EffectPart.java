package com.renvozo.makeup.core;

/**
 * Stand-in for the makeup engine's effect part (the native makeup renderer is not rebuilt): the
 * effect type and focus-blur settings a material gives, kept as plain values.
 */
public class EffectPart {
    /** The engine's handle; 0, as no native engine holds this part. */
    public final long nativeInstance = 0;

    private int effectType;
    private int openFocusBlur;
    private int needFocusFaceMask;
    private float focusNumber;
    private String focusStyle;

    public void setEffectType(int effectType) {
        this.effectType = effectType;
    }

    public void setmOpenFocusBlur(int openFocusBlur) {
        this.openFocusBlur = openFocusBlur;
    }

    public void setmNeedFocusFaceMask(int needFocusFaceMask) {
        this.needFocusFaceMask = needFocusFaceMask;
    }

    public void setmFocusNumber(float focusNumber) {
        this.focusNumber = focusNumber;
    }

    public void setFocusStyle(String focusStyle) {
        this.focusStyle = focusStyle;
    }
}
