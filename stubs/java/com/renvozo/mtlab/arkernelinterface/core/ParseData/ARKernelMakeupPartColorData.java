package com.renvozo.mtlab.arkernelinterface.core.ParseData;

/** Stand-in for the AR kernel's parsed makeup colours (the kernel is a native renderer, not rebuilt here). */
public class ARKernelMakeupPartColorData {
    private final long nativeInstance;

    public ARKernelMakeupPartColorData(long nativeInstance) {
        this.nativeInstance = nativeInstance;
    }
}
