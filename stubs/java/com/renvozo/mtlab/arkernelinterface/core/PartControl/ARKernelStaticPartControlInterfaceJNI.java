package com.renvozo.mtlab.arkernelinterface.core.PartControl;

import com.renvozo.mtlab.arkernelinterface.core.ARKernelPartControlInterfaceJNI;

/** Stand-in for the control of a static AR part (the AR kernel is a native renderer, not rebuilt here). */
public class ARKernelStaticPartControlInterfaceJNI extends ARKernelPartControlInterfaceJNI {
    public ARKernelStaticPartControlInterfaceJNI(long nativeInstance) {
        super(nativeInstance);
    }
}
