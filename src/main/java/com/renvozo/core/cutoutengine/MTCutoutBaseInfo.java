/*
 * Wraps a native cutout layer base record through a handle made at construction, reading and
 * writing its id, layer type and identifier string through native calls.
 */
package com.renvozo.core.cutoutengine;

public class MTCutoutBaseInfo
{
    private long nativeInstance;

    public MTCutoutBaseInfo() {
        // Calling this static helper initializes CutoutNativeBaseClass, whose static block loads
        // the native libraries before nCreate runs, even though this class does not extend it.
        CutoutNativeBaseClass.trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                nativeInstance = nCreate();
            }
        });
    }

    public long getInstance() {
        return this.nativeInstance;
    }
	
	public long getBaseID()
    {
	    return nGetBaseID(nativeInstance);
    }
	public void setBaseID(long base_id)
    {
        nSetBaseID(nativeInstance, base_id);
    }
	
	public MTCutoutEffectInterDefine.CutoutLayerBaseType getBaseType()
    {
	    // The native int becomes an enum through CutoutLayerBaseType.getEnum; setBaseType sends
	    // getValue back.
	    return MTCutoutEffectInterDefine.CutoutLayerBaseType.getEnum(nGetBaseType(nativeInstance));
    }
	public void setBaseType(MTCutoutEffectInterDefine.CutoutLayerBaseType base_type)
    {
        nSetBaseType(nativeInstance, base_type.getValue());
    }
	
	public String getBaseIdentifier()
    {
	    return nGetIdentifier(nativeInstance);
    }
    public void setIdentifier(String path) {
        nSetIdentifier(nativeInstance, path);
    }

    /**
     * Frees the native record after the superclass finalize runs; the handle is not zeroed.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nFinalize(nativeInstance);
    }

    private static native long nCreate();
    private static native void nFinalize(long instance);

    private static native long nGetBaseID(long instance);
    private static native void nSetBaseID(long instance, long base_id);

    private static native int nGetBaseType(long instance);
    private static native void nSetBaseType(long instance, int base_type);
	
	private static native String nGetIdentifier(long instance);
    private static native void nSetIdentifier(long instance, String path);
}
