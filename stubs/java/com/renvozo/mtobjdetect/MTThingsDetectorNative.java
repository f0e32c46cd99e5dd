/*
 * Stand-in for the maker's object detection library (native, not served by any registry; the
 * detector is an engine and is not rebuilt): it loads no model and finds nothing, so each result
 * it is handed stays empty.
 */
package com.renvozo.mtobjdetect;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MTThingsDetectorNative {
    private final List<String> modelPaths;
    private boolean released;

    private MTThingsDetectorNative(List<String> modelPaths) {
        this.modelPaths = new ArrayList<>(modelPaths);
    }

    public static MTThingsDetectorNative create(List<String> modelPaths) {
        return new MTThingsDetectorNative(modelPaths);
    }

    public void detectTexture(long resultHandle, ByteBuffer buffer, int format, int width, int height, int stride) {
    }

    public void detectTextureBytes(long resultHandle, byte[] data, int format, int width, int height, int stride) {
    }

    public void detectPlane(long resultHandle, byte[] data, int format, int width, int height, int stride) {
    }

    public void release() {
        released = true;
    }
}
