package com.renvozo.libmt3dface.data;

/** A reconstructed 3D face mesh as the engine fills it: native pointers to its arrays, and counts. */
public class MTFace3DMesh {
    public long ptrReconstructVertexs;
    public long ptrTextureCoordinates;
    public long ptrTriangleIndex;
    public long ptrVertexNormals;
    public int nVertex;
    public int nTriangle;
}
