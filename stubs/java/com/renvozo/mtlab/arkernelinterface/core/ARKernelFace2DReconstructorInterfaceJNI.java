package com.renvozo.mtlab.arkernelinterface.core;

import com.renvozo.mtlab.arkernelinterface.ARKernelInterfaceNativeBasicClass;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the face 2D reconstruction data that the AR kernel renders with (the kernel is a
 * native renderer, not rebuilt here): the mesh comes in as native pointers and counts, kept by name.
 */
public class ARKernelFace2DReconstructorInterfaceJNI extends ARKernelInterfaceNativeBasicClass {
    private final long nativeInstance = newHandle();
    private final Map<String, Object> values = new HashMap<>();

    public long getNativeInstance() {
        return nativeInstance;
    }

    public void setFaceID(int value) {
        values.put("FaceID", value);
    }

    public void setReconstructVertexs(long value) {
        values.put("ReconstructVertexs", value);
    }

    public void setReconstructTextureCoordinates(long value) {
        values.put("ReconstructTextureCoordinates", value);
    }

    public void setVertexNum(int value) {
        values.put("VertexNum", value);
    }

    public void setReconstructTriangleIndex(long value) {
        values.put("ReconstructTriangleIndex", value);
    }

    public void setTriangleNum(int value) {
        values.put("TriangleNum", value);
    }
}
