package com.renvozo.libmt3dface.data;

/** The head posture of a reconstructed face: native pointers to the camera and the matrices. */
public class MTFace3DPosture {
    public long ptrCameraParam;
    public long ptrMatToImage;
    public long ptrMatToNDC;
}
