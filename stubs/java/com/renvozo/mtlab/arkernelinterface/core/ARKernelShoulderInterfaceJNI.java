package com.renvozo.mtlab.arkernelinterface.core;

import com.renvozo.mtlab.arkernelinterface.ARKernelInterfaceNativeBasicClass;

/**
 * Stand-in for the shoulder data that the AR kernel renders with (the kernel is a native renderer,
 * not rebuilt here): a handle the kernel reads it by.
 */
public class ARKernelShoulderInterfaceJNI extends ARKernelInterfaceNativeBasicClass {
    private final long nativeInstance = newHandle();

    public long getNativeInstance() {
        return nativeInstance;
    }
}
