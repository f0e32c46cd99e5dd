package com.renvozo.face.bean;

/** Stand-in for the face SDK's image size type (the SDK is a native engine, not rebuilt here). */
public class FaceImageSize {
    public int width;
    public int height;
}
