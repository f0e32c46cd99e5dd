package com.renvozo.face.detect.fr.bean;

/**
 * Stand-in for the face SDK's recognition result (the SDK is a native engine, not rebuilt here):
 * a face's feature vector and the cluster it was put in.
 */
public class MTFaceRecognition {
    public int clusterID;
    public float[] feature;
}
