package com.renvozo.mtlab.arkernelinterface.callback;

/** Stand-in for the AR kernel's per-part callback (the kernel is a native renderer, not rebuilt here). */
public interface ARKernelCallbackPartCallback {
}
