package com.renvozo.libmt3dface.data;

/** What the 3D-face engine reconstructs for one face (MTFace3DInterface.get3DReconstructData). */
public class MTFace3DReconstructData {
    public MTFace3DMesh Mesh3D;
    public MTFace3DPosture Posture;
    public MTFace3DFitParam FitParam;
    public MTFace3DLandmarkInfo LandMarkInfo;
}
