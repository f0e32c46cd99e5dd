package com.renvozo.core.processor;

import com.renvozo.core.face.EffectFaceData;

/**
 * Stand-in for the face-reshaping GL processor (the native renderer's, not rebuilt here): it keeps
 * the amounts it is given and draws nothing; without the 3D face model, init3DFace fails.
 */
public class MTuneProcessor {
    private final float[][] values = new float[5][];

    public void init() {
    }

    public void release() {
    }

    public boolean init3DFace(String filePath) {
        return false;
    }

    public void setFaceData(EffectFaceData faceData, int width, int height) {
    }

    public void setParameterValues(int type, float[] values) {
        this.values[type] = values;
    }

    public void drawToTexture(int faceID, int srcTexture, int srcFramebuffer, int width, int height, int dstTexture, int dstFramebuffer) {
    }
}
