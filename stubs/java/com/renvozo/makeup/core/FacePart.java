package com.renvozo.makeup.core;

/**
 * Stand-in for the makeup engine's face part (the native makeup renderer is not rebuilt): the
 * settings a material gives one part of the face (mask and lookup files, colour, rectangle, filter
 * and makeup type, parameters, order and alpha range), kept as plain values.
 */
public class FacePart {
    /** The engine's handle; 0, as no native engine holds this part. */
    public final long nativeInstance = 0;

    private String maskPath;
    private boolean haveMask;
    private String vscoPath;
    private boolean haveVsco;
    private final int[] orgba = new int[5];
    private final int[] rectangle = new int[4];
    private int filterType;
    private int muType;
    private int parameter;
    private float[] faceMeshParameter;
    private int makeupSequence;
    private int minAlpha;
    private int maxAlpha;

    public void setMaskPath(String maskPath) {
        this.maskPath = maskPath;
    }

    public void setHaveMask(boolean haveMask) {
        this.haveMask = haveMask;
    }

    public void setVscoPath(String vscoPath) {
        this.vscoPath = vscoPath;
    }

    public void setHaveVsco(boolean haveVsco) {
        this.haveVsco = haveVsco;
    }

    public void setORGBA_O(int value) {
        orgba[0] = value;
    }

    public void setORGBA_R(int value) {
        orgba[1] = value;
    }

    public void setORGBA_G(int value) {
        orgba[2] = value;
    }

    public void setORGBA_B(int value) {
        orgba[3] = value;
    }

    public void setORGBA_A(int value) {
        orgba[4] = value;
    }

    public void setRectangle_left(int value) {
        rectangle[0] = value;
    }

    public void setRectangle_top(int value) {
        rectangle[1] = value;
    }

    public void setRectangle_width(int value) {
        rectangle[2] = value;
    }

    public void setRectangle_height(int value) {
        rectangle[3] = value;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public int getMUType() {
        return muType;
    }

    public void setMUType(int muType) {
        this.muType = muType;
    }

    public void setParameter(int parameter) {
        this.parameter = parameter;
    }

    public void setmFaceMeshParameter(float[] faceMeshParameter) {
        this.faceMeshParameter = faceMeshParameter;
    }

    public void setMakeupSequence(int makeupSequence) {
        this.makeupSequence = makeupSequence;
    }

    public void setMinAlpha(int minAlpha) {
        this.minAlpha = minAlpha;
    }

    public void setMaxAlpah(int maxAlpha) {
        this.maxAlpha = maxAlpha;
    }
}
