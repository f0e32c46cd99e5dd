package com.renvozo.mtlab.arkernelinterface.core.ParamControl;

/** Stand-in for a text parameter of an AR part (the AR kernel is a native renderer, not rebuilt here). */
public class ARKernelParamStringControlJNI extends ARKernelParamControlJNI {
    private final String stringKey;
    private String currentValue;

    public ARKernelParamStringControlJNI(long nativeInstance, int paramFlag, String stringKey) {
        super(nativeInstance, ARKernelParamType.ParamType_String, paramFlag);
        this.stringKey = stringKey;
    }

    public String getStringKey() {
        return stringKey;
    }

    public void setCurrentValue(String value) {
        currentValue = value;
    }
}
