package com.renvozo.mtlab.arkernelinterface.core;

import com.renvozo.mtlab.arkernelinterface.ARKernelInterfaceNativeBasicClass;

/**
 * Stand-in for a parsed AR configuration (the AR kernel is a native renderer, not rebuilt here):
 * it wraps the kernel's handle and keeps the settings it is given. Without the kernel it has no
 * parts, no background music and the full default alpha (100).
 */
public class ARKernelPlistDataInterfaceJNI extends ARKernelInterfaceNativeBasicClass {
    private final long nativeInstance;
    private boolean deleted;
    private boolean apply;
    private int layer;
    private boolean prepared;
    private boolean bgmPlaying;

    public ARKernelPlistDataInterfaceJNI(long nativeInstance) {
        this.nativeInstance = nativeInstance;
    }

    public long getNativeInstance() {
        return nativeInstance;
    }

    public void setIsDelete() {
        deleted = true;
    }

    public ARKernelPartControlInterfaceJNI[] getPartControl() {
        return new ARKernelPartControlInterfaceJNI[0];
    }

    public void setApply(boolean apply) {
        this.apply = apply;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    /** Loads the configuration's resources; false when the kernel hasn't parsed it. */
    public boolean prepare() {
        prepared = nativeInstance != 0 && !deleted;
        return prepared;
    }

    public int getDefaultAlpha() {
        return 100;
    }

    public boolean isSpecialFacelift() {
        return false;
    }

    public boolean hasBGM() {
        return false;
    }

    public void playBGM() {
        bgmPlaying = hasBGM();
    }

    public void stopBGM() {
        bgmPlaying = false;
    }

    public void replayBGM() {
        bgmPlaying = hasBGM();
    }

    public void resetState() {
        bgmPlaying = false;
    }
}
