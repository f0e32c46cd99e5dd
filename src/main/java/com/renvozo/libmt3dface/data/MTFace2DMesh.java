package com.renvozo.libmt3dface.data;

/** A 2D face mesh as the 3D-face engine fills it: native pointers to its arrays, and their counts. */
public class MTFace2DMesh {
    public long ptrVertexs;
    public long ptrTextureCoordinates;
    public long ptrTriangleIndex;
    public int nVertex;
    public int nTriangle;
}
