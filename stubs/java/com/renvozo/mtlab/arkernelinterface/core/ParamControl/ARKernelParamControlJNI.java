package com.renvozo.mtlab.arkernelinterface.core.ParamControl;

/**
 * Stand-in for one adjustable parameter of a loaded AR part (the AR kernel is a native renderer,
 * not rebuilt here). A parameter exists only inside a part that the kernel loaded, so without the
 * kernel none is ever handed out; the values it is given are kept until dispatch.
 */
public class ARKernelParamControlJNI {
    protected final long nativeInstance;
    protected final int paramType;
    protected final int paramFlag;
    protected boolean dispatched;

    public ARKernelParamControlJNI(long nativeInstance, int paramType, int paramFlag) {
        this.nativeInstance = nativeInstance;
        this.paramType = paramType;
        this.paramFlag = paramFlag;
    }

    public int getParamType() {
        return paramType;
    }

    public int getParamFlag() {
        return paramFlag;
    }

    /** Hands the current value to the kernel. */
    public void dispatch() {
        dispatched = true;
    }
}
