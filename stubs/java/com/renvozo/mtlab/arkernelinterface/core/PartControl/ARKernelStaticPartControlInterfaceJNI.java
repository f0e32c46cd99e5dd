package com.renvozo.mtlab.arkernelinterface.core.PartControl;

import com.renvozo.mtlab.arkernelinterface.core.ARKernelPartControlInterfaceJNI;

/** Stand-in for the control of a static (makeup) AR part (the AR kernel is a native renderer, not rebuilt here). */
public class ARKernelStaticPartControlInterfaceJNI extends ARKernelPartControlInterfaceJNI {
    /** The face area a makeup part paints. */
    public enum MUTypeEnum { MU_UNKNOWN, MU_MOUTH, MU_EYEBROW, MU_EYE, MU_CHEEK }

    public ARKernelStaticPartControlInterfaceJNI(long nativeInstance) {
        super(nativeInstance);
    }

    /** Without the kernel the area isn't known. */
    public MUTypeEnum getMUType() {
        return MUTypeEnum.MU_UNKNOWN;
    }
}
