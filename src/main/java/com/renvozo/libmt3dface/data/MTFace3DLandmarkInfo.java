package com.renvozo.libmt3dface.data;

/** The landmarks of a reconstructed face: their count and native pointers to the index tables. */
public class MTFace3DLandmarkInfo {
    public int nLandmark;
    public long ptr2DIndex;
    public long ptr3DIndex;
    public long ptrImagePoint2D;
}
