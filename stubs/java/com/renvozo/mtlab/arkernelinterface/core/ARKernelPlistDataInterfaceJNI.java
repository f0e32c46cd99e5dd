package com.renvozo.mtlab.arkernelinterface.core;

import com.renvozo.mtlab.arkernelinterface.ARKernelInterfaceNativeBasicClass;

/**
 * Stand-in for a parsed AR configuration (the AR kernel is a native renderer, not rebuilt here):
 * it wraps the kernel's handle and remembers when the kernel deleted it.
 */
public class ARKernelPlistDataInterfaceJNI extends ARKernelInterfaceNativeBasicClass {
    private final long nativeInstance;
    private boolean deleted;

    public ARKernelPlistDataInterfaceJNI(long nativeInstance) {
        this.nativeInstance = nativeInstance;
    }

    public long getNativeInstance() {
        return nativeInstance;
    }

    public void setIsDelete() {
        deleted = true;
    }
}
