package com.renvozo.mtlab.arkernelinterface;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the base of the AR kernel's JNI classes (the AR kernel is a native renderer, not
 * rebuilt here): hands out the handles that the stand-in data objects carry.
 */
public class ARKernelInterfaceNativeBasicClass {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    protected static long newHandle() {
        return NEXT_HANDLE.getAndIncrement();
    }
}
