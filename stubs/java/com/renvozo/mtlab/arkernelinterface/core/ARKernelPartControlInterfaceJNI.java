package com.renvozo.mtlab.arkernelinterface.core;

import com.renvozo.mtlab.arkernelinterface.ARKernelInterfaceNativeBasicClass;
import com.renvozo.mtlab.arkernelinterface.core.ParamControl.ARKernelParamControlJNI;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the control of one loaded AR part (the AR kernel is a native renderer, not rebuilt
 * here): it points at the part's handle and keeps the settings it is given; with no kernel it
 * reports part type 0, no parameters and no custom parameters.
 */
public class ARKernelPartControlInterfaceJNI extends ARKernelInterfaceNativeBasicClass {
    protected long nativeInstance;
    private boolean apply = true;
    private int layer;
    private int[] faceIDs = new int[0];
    private int genderType;

    public ARKernelPartControlInterfaceJNI(long nativeInstance) {
        this.nativeInstance = nativeInstance;
    }

    public void setNativeInstance(long nativeInstance) {
        this.nativeInstance = nativeInstance;
    }

    public int getPartType() {
        return 0;
    }

    public void setApply(boolean apply) {
        this.apply = apply;
    }

    public void setPartControlLayer(int layer) {
        this.layer = layer;
    }

    public void setFaceIDs(int[] faceIDs) {
        this.faceIDs = faceIDs == null ? new int[0] : faceIDs;
    }

    public void setGenderType(int genderType) {
        this.genderType = genderType;
    }

    public ARKernelParamControlJNI[] getParamControl() {
        return new ARKernelParamControlJNI[0];
    }

    /** The part's custom parameters from its configuration, by name. */
    public Map<String, String> getCustomParamMap() {
        return Collections.emptyMap();
    }
}
