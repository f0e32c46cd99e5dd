package com.renvozo.mtlab.arkernelinterface.core.ParamControl;

/** Stand-in for an on/off parameter of an AR part (the AR kernel is a native renderer, not rebuilt here). */
public class ARKernelParamCheckControlJNI extends ARKernelParamControlJNI {
    private boolean currentValue;

    public ARKernelParamCheckControlJNI(long nativeInstance, int paramFlag) {
        super(nativeInstance, ARKernelParamType.ParamType_Check, paramFlag);
    }

    public void setCurrentValue(boolean value) {
        currentValue = value;
    }
}
