package com.renvozo.mtlab.arkernelinterface.core;

import com.renvozo.mtlab.arkernelinterface.ARKernelInterfaceNativeBasicClass;

/**
 * Stand-in for the control of one loaded AR part (the AR kernel is a native renderer, not rebuilt
 * here): it points at the part's handle; with no kernel it reports part type 0.
 */
public class ARKernelPartControlInterfaceJNI extends ARKernelInterfaceNativeBasicClass {
    protected long nativeInstance;

    public ARKernelPartControlInterfaceJNI(long nativeInstance) {
        this.nativeInstance = nativeInstance;
    }

    public void setNativeInstance(long nativeInstance) {
        this.nativeInstance = nativeInstance;
    }

    public int getPartType() {
        return 0;
    }
}
