package com.renvozo.mtlab.arkernelinterface.core.ParamControl;

/** Stand-in for the AR kernel's parameter kinds (the kernel is a native renderer, not rebuilt here). */
public class ARKernelParamType {
    /** A parameter's flag (what it adjusts), as the kernel numbers them. */
    public static final class ParamFlagEnum {
        private ParamFlagEnum() {
        }
    }

    public static final int ParamType_Slider = 1;
    public static final int ParamType_Check = 2;
    public static final int ParamType_String = 3;
    public static final int ParamType_Color = 4;
}
