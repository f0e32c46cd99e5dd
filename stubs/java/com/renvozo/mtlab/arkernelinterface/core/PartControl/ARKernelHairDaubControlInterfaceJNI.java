package com.renvozo.mtlab.arkernelinterface.core.PartControl;

import com.renvozo.mtlab.arkernelinterface.core.ARKernelPartControlInterfaceJNI;

/** Stand-in for the control of a hair-daub AR part (the AR kernel is a native renderer, not rebuilt here). */
public class ARKernelHairDaubControlInterfaceJNI extends ARKernelPartControlInterfaceJNI {
    public ARKernelHairDaubControlInterfaceJNI(long nativeInstance) {
        super(nativeInstance);
    }
}
