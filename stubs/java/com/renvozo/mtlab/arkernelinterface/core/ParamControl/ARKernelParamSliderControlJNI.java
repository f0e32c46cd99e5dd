package com.renvozo.mtlab.arkernelinterface.core.ParamControl;

/** Stand-in for a slider parameter of an AR part (the AR kernel is a native renderer, not rebuilt here). */
public class ARKernelParamSliderControlJNI extends ARKernelParamControlJNI {
    private final float defaultValue;
    private float currentValue;

    public ARKernelParamSliderControlJNI(long nativeInstance, int paramFlag, float defaultValue) {
        super(nativeInstance, ARKernelParamType.ParamType_Slider, paramFlag);
        this.defaultValue = defaultValue;
        this.currentValue = defaultValue;
    }

    public float getDefaultValue() {
        return defaultValue;
    }

    public void setCurrentValue(float value) {
        currentValue = value;
    }
}
