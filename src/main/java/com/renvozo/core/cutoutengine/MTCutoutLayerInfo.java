/*
 * Wraps one native cutout layer record behind a long handle: the constructor asks native code for
 * a new record, every getter and setter forwards that handle with its value to a static native
 * method, and finalize hands it back. Struct-like members travel as the handles of
 * MTCutoutBaseInfo, MTCutoutConfigInfo and MTCutoutCommonInfo objects, which native code reads or
 * fills in place. Enums cross as ints through getValue and getEnum. getLayerInfo and setLayerInfo
 * move a fixed set of fields between two such records by chaining the single-field accessors.
 */
package com.renvozo.core.cutoutengine;

public class MTCutoutLayerInfo extends CutoutNativeBaseClass {
    private static final String TAG = "MTCutoutLayerInfo";

    /**
     * Handle to the native record. It is 0 until the constructor's runnable assigns it, and every
     * accessor passes it on without a check, so an object whose runnable never ran hands 0 to
     * native code.
     */
    private long nativeInstance = 0;

    public MTCutoutLayerInfo() {
        // Creation goes through the base class's trySyncRunNativeMethod rather than calling
        // nCreate directly, so the handle is set only if that method runs the runnable.
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                nativeInstance = nCreate();
            }
        });
    }

    /**
     * Runs when the garbage collector reclaims this object. super.finalize() comes first, then the
     * handle goes to nFinalize, the only release point in this class.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nFinalize(nativeInstance);
    }

    public long getBaseID() {
        return nGetBaseId(nativeInstance);
    }

    public String getBaseIdentifier() {
        return nGetBaseIdentifier(nativeInstance);
    }

    /**
     * Unlike the config getters, this one checks the native status. When nGetBaseInfo returns
     * false, the freshly created MTCutoutBaseInfo is dropped and null is returned, so callers must
     * handle null.
     */
    public MTCutoutBaseInfo getBaseInfo() {
        MTCutoutBaseInfo outInfo = new MTCutoutBaseInfo();
        if(!nGetBaseInfo(nativeInstance, outInfo.getInstance()))
        {
            return null;
        }
        return outInfo;
    }

    public MTCutoutEffectInterDefine.CutoutLayerBaseType getBaseType() {
        // CutoutLayerBaseType.getEnum maps the native int back to the enum. getLayerType and
        // getLayerInputType work the same way.
        return MTCutoutEffectInterDefine.CutoutLayerBaseType.getEnum(nGetBaseType(this.nativeInstance));
    }

    /**
     * Native code fills the new object through its handle and returns no status, so a new
     * MTCutoutConfigInfo comes back even when nothing was written. The Bg, Combo, Fg, Filter and
     * Stroke config getters follow the same pattern.
     */
    public MTCutoutConfigInfo getBg2ConfigInfo() {
        MTCutoutConfigInfo outInfo = new MTCutoutConfigInfo();
        nGetBg2ConfigInfo(nativeInstance, outInfo.getInstance());
        return outInfo;
    }

    public MTCutoutConfigInfo getBgConfigInfo() {
        MTCutoutConfigInfo outInfo = new MTCutoutConfigInfo();
        nGetBgConfigInfo(nativeInstance, outInfo.getInstance());
        return outInfo;
    }

    public long getBgHeight() {
        return nGetBgHeight(nativeInstance);
    }

    public long getBgWidth() {
        return nGetBgWidth(nativeInstance);
    }

    public MTCutoutConfigInfo getComboConfigInfo() {
        MTCutoutConfigInfo outInfo = new MTCutoutConfigInfo();
        nGetComboConfigInfo(nativeInstance, outInfo.getInstance());
        return outInfo;
    }

    /**
     * Native code stores the common status as the body-layer common operate info. getCommonStatus
     * and setCommonStatus are the Java names for that native pair.
     */
    public MTCutoutCommonInfo getCommonStatus() {
        MTCutoutCommonInfo outInfo = new MTCutoutCommonInfo();
        nGetBodyLayerCommonOperateInfo(nativeInstance, outInfo.getInstance());
        return outInfo;
    }

    public long getDuration() {
        return nGetDuration(nativeInstance);
    }

    public boolean getEditable() {
        return nGetEditable(nativeInstance);
    }

    public MTCutoutConfigInfo getFgConfigInfo() {
        MTCutoutConfigInfo outInfo = new MTCutoutConfigInfo();
        nGetFgConfigInfo(nativeInstance, outInfo.getInstance());
        return outInfo;
    }

    public MTCutoutConfigInfo getFilterConfigInfo() {
        MTCutoutConfigInfo outInfo = new MTCutoutConfigInfo();
        nGetFilterConfigInfo(nativeInstance, outInfo.getInstance());
        return outInfo;
    }

    /**
     * Exposes the raw handle so other code can pass this record to native calls. The value is only
     * meaningful while this object is alive.
     */
    public long getInstance() {
        return nativeInstance;
    }

    public long getLayerID() {
        return nGetLayerId(nativeInstance);
    }

    /**
     * Builds a second native record and copies sixteen fields into it one accessor at a time. Each
     * config and common-status field passes through a temporary wrapper object. Base ID, base
     * identifier, base info, base type, editable, selectable and need-change-common-status are not
     * copied and keep whatever nCreate gave them.
     */
    public MTCutoutLayerInfo getLayerInfo() {
        MTCutoutLayerInfo outInfo = new MTCutoutLayerInfo();
        outInfo.setLayerID(this.getLayerID());
        outInfo.setMaskID(this.getMaskID());
        outInfo.setLayerType(this.getLayerType());
        outInfo.setLayerInputType(this.getLayerInputType());
        outInfo.setBgWidth(this.getBgWidth());
        outInfo.setBgHeight(this.getBgHeight());
        outInfo.setDuration(this.getDuration());
        outInfo.setHideBody(this.isHideBody());
        outInfo.setSelected(this.isSelected());
        outInfo.setCommonStatus(this.getCommonStatus());
        outInfo.setBgConfigInfo(this.getBgConfigInfo());
        outInfo.setBg2ConfigInfo(this.getBg2ConfigInfo());
        outInfo.setFgConfigInfo(this.getFgConfigInfo());
        outInfo.setFilterConfigInfo(this.getFilterConfigInfo());
        outInfo.setStrokeConfigInfo(this.getStrokeConfigInfo());
        outInfo.setComboConfigInfo(this.getComboConfigInfo());
        return outInfo;
    }

    public MTCutoutEffectInterDefine.CutoutLayerInputType getLayerInputType() {
        return MTCutoutEffectInterDefine.CutoutLayerInputType.getEnum(nGetLayerInputType(nativeInstance));
    }

    public MTCutoutEffectInterDefine.CutoutLayerType getLayerType() {
        return MTCutoutEffectInterDefine.CutoutLayerType.getEnum(nGetLayerType(nativeInstance));
    }

    public long getMaskID() {
        return nGetMaskId(nativeInstance);
    }

    public boolean getNeedChangeCommonStatus() {
        return nGetNeedChangeCommonStatus(nativeInstance);
    }

    public boolean getSelectable() {
        return nGetSelectable(nativeInstance);
    }

    public MTCutoutConfigInfo getStrokeConfigInfo() {
        MTCutoutConfigInfo outInfo = new MTCutoutConfigInfo();
        nGetStrokeConfigInfo(nativeInstance, outInfo.getInstance());
        return outInfo;
    }

    public boolean isHideBody() {
        return nGetHideBody(nativeInstance);
    }

    public boolean isSelected() {
        return nGetIsSelected(nativeInstance);
    }

    /**
     * Sends the config type's int value and returns the native answer. A null type throws
     * NullPointerException before any native call.
     */
    public boolean queryConfigInfo(MTCutoutEffectInterDefine.CutoutConfigType cutoutConfigType) {
        return nQueryConfigInfo(nativeInstance, cutoutConfigType.getValue());
    }

    public void setBaseID(long value) {
        nSetBaseId(nativeInstance, value);
    }

    public void setBaseIdentifier(String value) {
        nSetBaseIdentifier(nativeInstance, value);
    }

    /**
     * The setter passes inInfo's handle, so a null argument throws NullPointerException. The same
     * holds for every setter that takes an info object or an enum.
     */
    public void setBaseInfo(MTCutoutBaseInfo inInfo) {
        nSetBaseInfo(nativeInstance, inInfo.getInstance());
    }

    public void setBaseType(MTCutoutEffectInterDefine.CutoutLayerBaseType value) {
        nSetBaseType(nativeInstance, value.getValue());
    }

    public void setBg2ConfigInfo(MTCutoutConfigInfo inInfo) {
        nSetBg2ConfigInfo(nativeInstance, inInfo.getInstance());
    }

    public void setBgConfigInfo(MTCutoutConfigInfo inInfo) {
        nSetBgConfigInfo(nativeInstance, inInfo.getInstance());
    }

    public void setBgHeight(long value) {
        nSetBgHeight(nativeInstance, value);
    }

    public void setBgWidth(long value) {
        nSetBgWidth(nativeInstance, value);
    }

    public void setComboConfigInfo(MTCutoutConfigInfo inInfo) {
        nSetComboConfigInfo(nativeInstance, inInfo.getInstance());
    }

    public void setCommonStatus(MTCutoutCommonInfo inInfo) {
        nSetBodyLayerCommonOperateInfo(nativeInstance, inInfo.getInstance());
    }

    public void setDuration(long value) {
        nSetDuration(nativeInstance, value);
    }

    public void setEditable(boolean value) {
        nSetEditable(nativeInstance, value);
    }

    public void setFgConfigInfo(MTCutoutConfigInfo inInfo) {
        nSetFgConfigInfo(nativeInstance, inInfo.getInstance());
    }

    public void setFilterConfigInfo(MTCutoutConfigInfo inInfo) {
        nSetFilterConfigInfo(nativeInstance, inInfo.getInstance());
    }

    public void setHideBody(boolean value) {
        nSetHideBody(nativeInstance, value);
    }

    public void setLayerID(long value) {
        nSetLayerId(nativeInstance, value);
    }

    /**
     * Mirrors getLayerInfo in the opposite direction, reading the same sixteen fields from inInfo
     * in the same order. A null source does not clear the record: only the layer type is set to
     * CutoutLayerType_All, and every other field keeps its value.
     */
    public void setLayerInfo(MTCutoutLayerInfo inInfo) {
        if (inInfo == null) {
            setLayerType(MTCutoutEffectInterDefine.CutoutLayerType.CutoutLayerType_All);
            return;
        }
        this.setLayerID(inInfo.getLayerID());
        this.setMaskID(inInfo.getMaskID());
        this.setLayerType(inInfo.getLayerType());
        this.setLayerInputType(inInfo.getLayerInputType());
        this.setBgWidth(inInfo.getBgWidth());
        this.setBgHeight(inInfo.getBgHeight());
        this.setDuration(inInfo.getDuration());
        this.setHideBody(inInfo.isHideBody());
        this.setSelected(inInfo.isSelected());
        this.setCommonStatus(inInfo.getCommonStatus());
        this.setBgConfigInfo(inInfo.getBgConfigInfo());
        this.setBg2ConfigInfo(inInfo.getBg2ConfigInfo());
        this.setFgConfigInfo(inInfo.getFgConfigInfo());
        this.setFilterConfigInfo(inInfo.getFilterConfigInfo());
        this.setStrokeConfigInfo(inInfo.getStrokeConfigInfo());
        this.setComboConfigInfo(inInfo.getComboConfigInfo());
    }

    public void setLayerInputType(MTCutoutEffectInterDefine.CutoutLayerInputType value) {
        nSetLayerInputType(nativeInstance, value.getValue());
    }

    public void setLayerType(MTCutoutEffectInterDefine.CutoutLayerType value) {
        nSetLayerType(nativeInstance, value.getValue());
    }

    public void setMaskID(long value) {
        nSetMaskId(nativeInstance, value);
    }

    public void setNeedChangeCommonStatus(boolean value) {
        nSetNeedChangeCommonStatus(nativeInstance, value);
    }

    public void setSelectable(boolean value) {
        nSetSelectable(nativeInstance, value);
    }

    public void setSelected(boolean value) {
        nSetIsSelected(nativeInstance, value);
    }

    public void setStrokeConfigInfo(MTCutoutConfigInfo inInfo) {
        nSetStrokeConfigInfo(nativeInstance, inInfo.getInstance());
    }


    /**
     * The handle returned by nCreate is the one stored in nativeInstance. nFinalize is its
     * counterpart, called from finalize.
     */
    private static native long nCreate();

    private static native void nFinalize(long handle);


    /**
     * Getters that take an infoHandle write into the object that handle belongs to instead of
     * returning a value. Of these, only nGetBaseInfo reports success.
     */
    private static native boolean nGetBaseInfo(long handle, long infoHandle);

    private static native long nGetBaseId(long handle);

    private static native String nGetBaseIdentifier(long handle);

    private static native int nGetBaseType(long handle);

    private static native void nGetBg2ConfigInfo(long handle, long infoHandle);

    private static native void nGetBgConfigInfo(long handle, long infoHandle);


    private static native long nGetBgHeight(long handle);

    private static native long nGetBgWidth(long handle);


    private static native void nGetComboConfigInfo(long handle, long infoHandle);

    private static native void nGetBodyLayerCommonOperateInfo(long handle, long infoHandle);

    private static native long nGetDuration(long handle);

    private static native boolean nGetEditable(long handle);


    private static native void nGetFgConfigInfo(long handle, long infoHandle);

    private static native void nGetFilterConfigInfo(long handle, long infoHandle);

    private static native long nGetLayerId(long handle);

    private static native int nGetLayerInputType(long handle);

    private static native int nGetLayerType(long handle);

    private static native long nGetMaskId(long handle);

    private static native boolean nGetNeedChangeCommonStatus(long handle);

    private static native boolean nGetSelectable(long handle);

    private static native void nGetStrokeConfigInfo(long handle, long infoHandle);

    private static native boolean nGetHideBody(long handle);

    private static native boolean nGetIsSelected(long handle);

    private static native boolean nQueryConfigInfo(long handle, int type);

    /**
     * Setters take the record handle first and the new value second. Enum values arrive as the int
     * from getValue.
     */
    private static native void nSetDuration(long handle, long duration);


    private static native void nSetBaseId(long handle, long baseId);

    private static native void nSetBaseIdentifier(long handle, String identifier);

    private static native boolean nSetBaseInfo(long handle, long infoHandle);


    private static native void nSetBaseType(long handle, int type);

    private static native void nSetBg2ConfigInfo(long handle, long infoHandle);

    private static native void nSetBgConfigInfo(long handle, long infoHandle);

    private static native void nSetBgHeight(long handle, long bgHeight);

    private static native void nSetBgWidth(long handle, long bgWidth);

    private static native void nSetComboConfigInfo(long handle, long infoHandle);

    private static native void nSetBodyLayerCommonOperateInfo(long handle, long infoHandle);


    private static native void nSetEditable(long handle, boolean editable);


    private static native void nSetFgConfigInfo(long handle, long infoHandle);


    private static native void nSetFilterConfigInfo(long handle, long infoHandle);

    private static native void nSetHideBody(long handle, boolean isHideBody);

    private static native void nSetIsSelected(long handle, boolean isSelected);


    private static native void nSetLayerId(long handle, long layerId);

    private static native void nSetLayerInputType(long handle, int inputType);

    private static native void nSetLayerType(long handle, int layerType);


    private static native void nSetMaskId(long handle, long maskId);

    private static native void nSetNeedChangeCommonStatus(long handle, boolean value);

    private static native void nSetSelectable(long handle, boolean value);

    private static native void nSetStrokeConfigInfo(long handle, long infoHandle);
}
