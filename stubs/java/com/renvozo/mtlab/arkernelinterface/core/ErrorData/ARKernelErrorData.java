package com.renvozo.mtlab.arkernelinterface.core.ErrorData;

/** Stand-in for one entry of the AR kernel's error cache (the kernel is a native renderer, not rebuilt here). */
public class ARKernelErrorData {
    private final long nativeInstance;

    public ARKernelErrorData(long nativeInstance) {
        this.nativeInstance = nativeInstance;
    }
}
