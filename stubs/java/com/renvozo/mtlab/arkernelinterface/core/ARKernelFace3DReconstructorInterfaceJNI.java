/*
 * Each setter stores its value in the map under a fixed string key and replaces any earlier value
 * for that key, and no method reads the map back. Only getNativeInstance returns anything: a
 * handle taken once per instance from the shared counter.
 */
package com.renvozo.mtlab.arkernelinterface.core;

import com.renvozo.mtlab.arkernelinterface.ARKernelInterfaceNativeBasicClass;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the face 3D reconstruction data that the AR kernel renders with (the kernel is a
 * native renderer, not rebuilt here): the mesh comes in as native pointers and counts, kept by name.
 */
public class ARKernelFace3DReconstructorInterfaceJNI extends ARKernelInterfaceNativeBasicClass {
    private final long nativeInstance = newHandle();
    private final Map<String, Object> values = new HashMap<>();

    public long getNativeInstance() {
        return nativeInstance;
    }

    public void setFaceID(int value) {
        values.put("FaceID", value);
    }

    public void setMode(int value) {
        values.put("Mode", value);
    }

    public void setWithLips(boolean value) {
        values.put("WithLips", value);
    }

    public void setHasFace3DReconstructorData(boolean value) {
        values.put("HasFace3DReconstructorData", value);
    }

    public void setMeshTriangle(int value) {
        values.put("MeshTriangle", value);
    }

    public void setMeshVertex(int value) {
        values.put("MeshVertex", value);
    }

    public void setReconstructVertexs(long value) {
        values.put("ReconstructVertexs", value);
    }

    public void setTextureCoordinates(long value) {
        values.put("TextureCoordinates", value);
    }

    public void setTriangleIndex(long value) {
        values.put("TriangleIndex", value);
    }

    public void setVertexNormals(long value) {
        values.put("VertexNormals", value);
    }

    public void setCameraParam(long value) {
        values.put("CameraParam", value);
    }

    public void setMatToImage(long value) {
        values.put("MatToImage", value);
    }

    public void setMatToNDC(long value) {
        values.put("MatToNDC", value);
    }

    public void setLandMark(int value) {
        values.put("LandMark", value);
    }

    public void set2DIndex(long value) {
        values.put("2DIndex", value);
    }

    public void set3DIndex(long value) {
        values.put("3DIndex", value);
    }

    public void setImagePoint2D(long value) {
        values.put("ImagePoint2D", value);
    }

    public void setExpress25(long value) {
        values.put("Express25", value);
    }

    public void setExpressMat25To47(long value) {
        values.put("ExpressMat25To47", value);
    }

    public void setIdentity35(long value) {
        values.put("Identity35", value);
    }
}
