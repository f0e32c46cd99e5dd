package com.renvozo.core.obvavik;

/**
 * Stand-in for the magic-pen engine's renderer (a native GL renderer, not rebuilt here): it holds
 * the software pen that draws the strokes.
 */
public class MtPenRenderer extends AbsBasicRender {
    private final NativeGLObvaVik nativePen = new NativeGLObvaVik();

    public NativeGLObvaVik getMtNativePen() {
        return nativePen;
    }
}
