package com.renvozo.mtlab.arkernelinterface.core.ParamControl;

/** Stand-in for a colour parameter of an AR part (the AR kernel is a native renderer, not rebuilt here). */
public class ARKernelParamColorControlJNI extends ARKernelParamControlJNI {
    private final float defaultOpacity;
    private float[] rgba;
    private float opacity;

    public ARKernelParamColorControlJNI(long nativeInstance, int paramFlag, float defaultOpacity) {
        super(nativeInstance, ARKernelParamType.ParamType_Color, paramFlag);
        this.defaultOpacity = defaultOpacity;
        this.opacity = defaultOpacity;
    }

    public void setCurrentRGBAValue(float[] rgba) {
        this.rgba = rgba;
    }

    public float getDefaultOpacityValue() {
        return defaultOpacity;
    }

    public void setCurrentOpacityValue(float opacity) {
        this.opacity = opacity;
    }
}
