package com.renvozo.libmt3dface.data;

/** One face handed to the 3D-face engine: its id, size and 106 2D points (x,y interleaved). */
public class MTFaceInfo {
    public int FaceID;
    public int FaceWidth;
    public int FaceHeight;
    public float[] Face2DPoints;
}
