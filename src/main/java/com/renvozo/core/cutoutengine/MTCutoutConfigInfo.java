/*
 * Wraps a native cutout configuration record through one handle: resource paths, input type,
 * original size, RGB color, movement and stroke types, alpha, thickness, sketch and opacity flags,
 * and an attached edit record. Enum-valued fields cross the native boundary as ints, converted by
 * each enum's getEnum and getValue. Copies use one native routine that takes the source handle and
 * then the destination. The edit record is exchanged by filling or reading another wrapper's
 * handle.
 */
package com.renvozo.core.cutoutengine;

public class MTCutoutConfigInfo extends CutoutNativeBaseClass {
    /**
     * Stays 0 until nCreate succeeds in the constructor; freed in finalize.
     */
    private long nativeInstance = 0;

    public MTCutoutConfigInfo() {
        // The superclass static block has already loaded the libraries; the helper reloads them
        // and retries nCreate once on a link failure.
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
     * The argument is the copy source and this record is the destination.
     */
    public void setConfigInfo(MTCutoutConfigInfo config_info) {
        nCopyConfigInfo(config_info.getInstance(), nativeInstance);
    }
    /**
     * Returns a new wrapper filled by a native copy from this record; this record is the source
     * here.
     */
    public MTCutoutConfigInfo getConfigInfo() {
        MTCutoutConfigInfo InputConfigInfo = new MTCutoutConfigInfo();
        nCopyConfigInfo(nativeInstance, InputConfigInfo.getInstance());
        return InputConfigInfo;
    }

    /**
     * Creates an empty edit wrapper for native code to fill; a false result returns null, so
     * callers must check for it.
     */
    public MTCutoutEditInfo getEditInfo() {
        MTCutoutEditInfo tmp_edit_info =  new MTCutoutEditInfo();
        if (nGetEditInfo(nativeInstance, tmp_edit_info.getInstance())) {
            return tmp_edit_info;
        } else {
            return null;
        }
    }

    /**
     * Passes the edit wrapper's handle to native code; a null argument throws NullPointerException
     * at getInstance.
     */
    public void setEditInfo(MTCutoutEditInfo edit_info) {
        nSetEditInfo(nativeInstance, edit_info.getInstance());
    }
	
	public long getConfigID()
    {
	    return nGetId(nativeInstance);
    }

	public void setConfigID(long id)
    {
        nSetId(nativeInstance, id);
    }
	
	public String getPath()
    {
	    return nGetPath(nativeInstance);
    }
    public void setPath(String path) {
        nSetPath(nativeInstance, path);
    }
	
	public String getMakeupPath()
    {
	    return nGetMakeupPath(nativeInstance);
    }
    public void setMakeupPath(String path) {
        nSetMakeupPath(nativeInstance, path);
    }

	/**
	 * The native int is converted by CutoutConfigInputType.getEnum; setInputType sends getValue
	 * back.
	 */
	public MTCutoutEffectInterDefine.CutoutConfigInputType getInputType()
    {
	    return MTCutoutEffectInterDefine.CutoutConfigInputType.getEnum(nGetInputType(nativeInstance));
    }
    public void setInputType(MTCutoutEffectInterDefine.CutoutConfigInputType inputType) {
        nSetInputType(nativeInstance, inputType.getValue());
    }

	public int getOriginConfigWidth()
    {
	    return nGetOriginConfigWidth(nativeInstance);
    }

	public int getOriginConfigHeight()
    {
	    return nGetOriginConfigHeight(nativeInstance);
    }


    /**
     * Width and height are set together in one native call, though each is read by its own getter.
     */
    public void setOriginConfigWH(int width, int height) {
        nSetOriginConfigWH(nativeInstance, width, height);
    }

	/**
	 * Color is stored as three separate float channels, each with its own getter and setter.
	 */
	public float getColorRed()
    {
	    return nGetColorRed(nativeInstance);
    }
	
	public void setColorRed(float color_red)
    {
        nSetColorRed(nativeInstance, color_red);
    }


    public float getColorGreen()
    {
        return nGetColorGreen(nativeInstance);
    }

    public void setColorGreen(float color_green)
    {
        nSetColorGreen(nativeInstance, color_green);
    }



    public float getColorBlue()
    {
        return nGetColorBlue(nativeInstance);
    }

    public void setColorBlue(float color_blue)
    {
        nSetColorBlue(nativeInstance, color_blue);
    }


    public MTCutoutEffectInterDefine.CutoutMovementType getMovementType()
    {
        return MTCutoutEffectInterDefine.CutoutMovementType.getEnum(nGetMovementType(nativeInstance));
    }

    public void setMovementType(MTCutoutEffectInterDefine.CutoutMovementType movement_type)
    {
        nSetMovementType(nativeInstance, movement_type.getValue());
    }

    public float getAlpha()
    {
        return nGetAlpha(nativeInstance);
    }

    public void setAlpha(float alpha)
    {
        nSetAlpha(nativeInstance, alpha);
    }

	public float getThickness()
    {
	    return nGetThickness(nativeInstance);
    }
    public void setThickness(float thickness) {
        nSetThickness(nativeInstance, thickness);
    }

	public MTCutoutEffectInterDefine.CutoutStrokeType getStrokeType()
    {
	    // Stroke type crosses as an int through CutoutStrokeType.getEnum and getValue, like the
	    // input and movement types.
	    return MTCutoutEffectInterDefine.CutoutStrokeType.getEnum(nGetStrokeType(nativeInstance));
    }
    public void setStrokeType(MTCutoutEffectInterDefine.CutoutStrokeType strokeType) {
        nSetStrokeType(nativeInstance, strokeType.getValue());
    }
	
	/**
	 * The getter returns a primitive, but the setter takes a Boolean that is unboxed when passed
	 * on, so null throws NullPointerException; the same holds for setOpacity and setIsSketch.
	 */
	public boolean getSketchBlendType()
    {
	    return nGetSketchBlendType(nativeInstance);
    }

    public void setSketchBlendType(Boolean sketch_blend_type) {
        nSetSketchBlendType(nativeInstance, sketch_blend_type);
    }
	
	public boolean getOpacity()
    {
	    return nGetOpacity(nativeInstance);
    }

    public void setOpacity(Boolean opacity) {
        nSetOpacity(nativeInstance, opacity);
    }
	
	public boolean getIsSketch()
    {
	    return nGetIsSketch(nativeInstance);
    }

    public void setIsSketch(Boolean sketch) {
        nSetIsSketch(nativeInstance, sketch);
    }

    /**
     * Path strings go to native code as given; no check for null or empty is made here.
     */
    public String getScriptPath()
    {
        return nGetScriptPath(nativeInstance);
    }

    public void setScriptPath(String script_path) {
        nSetScriptPath(nativeInstance, script_path);
    }



    /**
     * Frees the native record after the superclass finalize; the handle is not zeroed, and copies
     * made by getConfigInfo are separate objects freed by their own finalize.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nFinalize(nativeInstance);
    }

    private static native long nCreate();
    private static native void nFinalize(long instance);
    private static native void nCopyConfigInfo(long src_instance, long dest_instance);
	/**
	 * Returns whether native code filled the edit record; getEditInfo turns false into null.
	 */
	private static native boolean nGetEditInfo(long instance, long edit_info_instance);
	
	private static native long nGetId(long instance);
    private static native void nSetId(long instance, long id);

    private static native String nGetPath(long instance);
    private static native void nSetPath(long instance, String path);

    private static native String nGetMakeupPath(long instance);
    private static native void nSetMakeupPath(long instance, String path);

    private static native int nGetInputType(long instance);
    private static native void nSetInputType(long instance, int inputType);
	
	private static native int nGetOriginConfigWidth(long instance);
    private static native void nSetOriginConfigWH(long instance,int width,int height);
	private static native int nGetOriginConfigHeight(long instance);
	
	private static native float nGetColorRed(long instance);
	private static native void nSetColorRed(long instance,float color_red);

	private static native float nGetColorGreen(long instance);
	private static native void nSetColorGreen(long instance,float color_green);

	private static native float nGetColorBlue(long instance);
	private static native void nSetColorBlue(long instance,float color_blue);

    private static native int nGetMovementType(long instance);
    private static native void nSetMovementType(long instance, int movement_type);

	private static native float nGetAlpha(long instance);
    private static native void nSetAlpha(long instance, float alpha);
	
	private static native float nGetThickness(long instance);
    private static native void nSetThickness(long instance, float thickness);
	
	private static native int nGetStrokeType(long instance);
    private static native void nSetStrokeType(long instance, int strokeType);
	
	private static native boolean nGetSketchBlendType(long instance);
    private static native void nSetSketchBlendType(long instance, boolean sketch_blend_type);
	
	private static native boolean nGetOpacity(long instance);
    private static native void nSetOpacity(long instance, boolean opacity);
	private static native boolean nGetIsSketch(long instance);
    private static native void nSetIsSketch(long instance, boolean sketch);

    private static native void nSetEditInfo(long instance, long edit_info_instance);

    private static native String nGetScriptPath(long instance);
    private static native void nSetScriptPath(long instance, String script_path);
}
