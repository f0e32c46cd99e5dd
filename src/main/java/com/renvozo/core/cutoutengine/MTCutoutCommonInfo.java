/*
 * Wraps a native record of layer placement settings through one handle: UV position and size, a
 * width/height scale, zoom, alpha, flip, a value named radio, and four corner points. Each getter
 * and setter passes straight to native code with no Java-side cache. Copying between records goes
 * through one native routine that takes the source handle first and the destination second.
 */
package com.renvozo.core.cutoutengine;

public class MTCutoutCommonInfo extends CutoutNativeBaseClass {
    /**
     * Set once in the constructor and passed to every native call; freed in finalize.
     */
    private long nativeInstance;

    public MTCutoutCommonInfo() {
        // The superclass static block has already tried to load the libraries; the helper still
        // reloads them and retries once if nCreate fails to link.
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                nativeInstance = nCreate();
            }
        });
    }

    public long getInstance() {
        return this.nativeInstance;
    }
    /**
     * Builds a fresh native record, has native code copy this record into it, and returns the new
     * wrapper; this object is the source.
     */
    public MTCutoutCommonInfo getCommonOperateInfo(){
        MTCutoutCommonInfo commonInfo = new MTCutoutCommonInfo();
        nCopyCommonOperateInfo(this.nativeInstance, commonInfo.getInstance());
        return commonInfo;
    }

    /**
     * Reverse direction of getCommonOperateInfo: the argument is the source and this record is the
     * destination.
     */
    public void setCommonOperateInfo(MTCutoutCommonInfo commonInfo){
        nCopyCommonOperateInfo(commonInfo.getInstance(), this.nativeInstance);
    }

    /**
     * No range is checked on the Java side for these float values.
     */
    public float getUVWHScale() {
        return nGetUVWHScale(nativeInstance);
    }

    public void setUVWHScale(float UVWHScale) {
        nSetUVWHScale(nativeInstance, UVWHScale);
    }

    public float getZoom() {
        return nGetZoom(nativeInstance);
    }

    public void setZoom(float zoom) {
        nSetZoom(nativeInstance, zoom);
    }

    public float getAlpha() {
        return nGetAlpha(nativeInstance);
    }
    
    public void setAlpha(float alpha) {
        nSetAlpha(nativeInstance, alpha);
    }

    public float getUVX() {
        return nGetUVX(nativeInstance);
    }

    public void setUVX(float UVX) {
        nSetUVX(nativeInstance, UVX);
    }

    public float getUVY() {
        return nGetUVY(nativeInstance);
    }

    public void setUVY(float UVY) {
        nSetUVY(nativeInstance, UVY);
    }

    public float getUVW() {
        return nGetUVW(nativeInstance);
    }

    public void setUVW(float UVW) {
        nSetUVW(nativeInstance, UVW);
    }

    public boolean isFlip() {
        return nGetFlip(nativeInstance);
    }

    public void setFlip(boolean isFlip) {
        nSetFlip(nativeInstance, isFlip);
    }

    public float getUVH() {
        return nGetUVH(nativeInstance);
    }

    public void setUVH(float UVH) {
        nSetUVH(nativeInstance, UVH);
    }

    /**
     * Gets and sets a float the native side calls radio; no range is enforced here.
     */
    public float getRadio() {
        return nGetRadio(nativeInstance);
    }

    public void setRadio(float radio) {
        nSetRadio(nativeInstance, radio);
    }

    /**
     * Each corner point travels as a float array in both directions; its length is set by native
     * code and not checked here.
     */
    public float[] getPointLT() {
        return nGetPointLT(nativeInstance);
    }

    public void setPointLT(float[] PointLT) {
        nSetPointLT(nativeInstance, PointLT);
    }

    public float[] getPointRT() {
        return nGetPointRT(nativeInstance);
    }

    public void setPointRT(float[] PointRT) {
        nSetPointRT(nativeInstance, PointRT);
    }

    public float[] getPointRB() {
        return nGetPointRB(nativeInstance);
    }

    public void setPointRB(float[] PointRB) {
        nSetPointRB(nativeInstance, PointRB);
    }

    public float[] getPointLB() {
        return nGetPointLB(nativeInstance);
    }

    public void setPointLB(float[] PointLB) {
        nSetPointLB(nativeInstance, PointLB);
    }


    /**
     * The native free runs after the superclass finalize; the handle is not zeroed.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nFinalize(nativeInstance);
    }

    private static native long nCreate();
    private static native void nFinalize(long instance);
    /**
     * Takes the source handle first and the destination second.
     */
    private static native void nCopyCommonOperateInfo(long src_instance, long dest_instance);

    private static native float nGetUVWHScale(long instance);
    private static native void nSetUVWHScale(long instance,float UVWHScale);

    private static native float nGetZoom(long instance);
    private static native void nSetZoom(long instance,float Zoom);


    private static native float nGetAlpha(long instance);
    private static native void nSetAlpha(long instance,float Alpha);
 
    private static native float nGetUVX(long instance);
    private static native void nSetUVX(long instance,float UVX);

    private static native float nGetUVY(long instance);
    private static native void nSetUVY(long instance,float UVY);

    private static native float nGetUVW(long instance);
    private static native void nSetUVW(long instance,float UVW);

    private static native boolean nGetFlip(long instance);
    private static native void nSetFlip(long instance,boolean IsFlip);

    private static native float nGetUVH(long instance);
    private static native void nSetUVH(long instance,float UVH);

    private static native float nGetRadio(long instance);
    private static native void nSetRadio(long instance,float Radio);

    private static native float[] nGetPointLT(long instance);
    private static native void nSetPointLT(long instance,float[] PointLT);

    private static native float[] nGetPointRT(long instance);
    private static native void nSetPointRT(long instance,float[] PointRT);

    private static native float[] nGetPointRB(long instance);
    private static native void nSetPointRB(long instance,float[] PointRT);

    private static native float[] nGetPointLB(long instance);
    private static native void nSetPointLB(long instance,float[] PointLB);
}
