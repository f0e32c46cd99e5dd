/*
 * Wraps one native cutout-effect engine instance behind a Java object. The constructor obtains a
 * native handle, and each instance method passes that handle as the first argument to a matching
 * private static native method, then hands back its result. The one exception is
 * loadBitmapFromTexture, which does not use the handle. Layer and common-info objects cross the
 * boundary only as the long values returned by their getInstance() methods. The native instance is
 * released through nFinalize when the object is finalized.
 */
package com.renvozo.core.cutoutengine;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.renvozo.core.MteApplication;

import java.util.ArrayList;

public class MTCutoutEffectInterface extends CutoutNativeBaseClass {

    /**
     * Handle of the native engine instance. It is assigned only inside the constructor's Runnable
     * and never reassigned, so every call made through one object reaches the same native
     * instance. Until that assignment runs it holds Java's default of 0.
     */
    private long nativeInstance;

    /**
     * nativeInstance can only be written from inside the Runnable because the constructor has
     * nothing else that sets it. If the base class does not run the Runnable, every later call
     * passes 0 as the handle.
     */
    public MTCutoutEffectInterface() {
        //通过基类的同步方法创建native实例
        CutoutNativeBaseClass.trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                // The field is written from inside an anonymous inner class, which is allowed
                // because it is an instance field rather than a local variable.
                nativeInstance = nCreate();
            }
        });
    }

    @Override
    protected void finalize() {
        try {
            // super.finalize() runs first and nFinalize second. If super.finalize() throws,
            // control jumps to the catch and the native handle is not released.
            super.finalize();
            nFinalize(nativeInstance);
        } catch (Throwable throwable) {
            // sneakyThrow infers T as RuntimeException here, so the compiler accepts this line
            // without a throws clause. The original Throwable, checked or not, still propagates
            // unchanged.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so no ClassCastException occurs and
        // the exact thrown object is rethrown. The declared RuntimeException return type exists
        // only so callers can write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

    private static native long nCreate();

    //region 同步和异步初始化操作
    public boolean initialize(String videoPath, int processStep) {
        // The Context comes from the MteApplication singleton rather than from the caller, so
        // initialize needs that application instance to exist. videoPath, processStep and the
        // boolean result pass straight through.
        return nInitialize(nativeInstance, MteApplication.getInstance().getContext(), videoPath, processStep);
    }

    static public AssetManager getAssetManager() {
        // This method is static and reads the application context's assets, so it works without
        // any engine instance or handle.
        return (MteApplication.getInstance().getContext().getAssets());
    }

    private static native void nSetFlashAtFirstRender(long ptrInstance);

    public void setFlashAtFirstRender() {
        nSetFlashAtFirstRender(nativeInstance);
    }

    private static native void nUninitialize(long ptrInstance);

    /**
     * Forwards to nUninitialize with the current handle and returns nothing, so callers cannot
     * tell from the call whether it succeeded.
     */
    public void uninitialized() {
        nUninitialize(nativeInstance);
    }

    private static native void nInitComplete(long ptrInstance);

    public void initComplete() {
        nInitComplete(nativeInstance);
    }
    //endregion

    //region 其它非直接的接口(数据相关)

    private static native void nSetCanvasBaseLength(long ptrInstance, int length);

    public void setCanvasBaseLength(int baseLength) {
        nSetCanvasBaseLength(nativeInstance, baseLength);
    }

    private static native boolean nSetOriginPhoto(long ptrInstance, Bitmap originPhoto);

    public boolean setOriginPhoto(Bitmap originPhoto) {
        return nSetOriginPhoto(nativeInstance, originPhoto);
    }

    private static native boolean nRestartEffect(long ptrInstance);

    public boolean restartEffect() {
        return nRestartEffect(nativeInstance);
    }

    static private native boolean nPauseEffect(long ptrInstance);

    public boolean pauseEffect() {
        return nPauseEffect(nativeInstance);
    }

    static private native void nRefreshTime(long ptrInstance);

    public void refreshTime() {
        nRefreshTime(nativeInstance);
    }

    static private native void nResumeEffect(long ptrInstance);

    public void resumeEffect() {
        nResumeEffect(nativeInstance);
    }

    private static native long nGetCurFrameIndex(long ptrInstance);

    public long getCurFrameIndex() {
        return nGetCurFrameIndex(nativeInstance);
    }

    private static native void nSetCurFrameIndex(long ptrInstance, long curFrameIndex);

    public void setCurFrameIndex(long curFrameIndex) {
        nSetCurFrameIndex(nativeInstance, curFrameIndex);
    }

    private static native long nGetTotalFrame(long ptrInstance);

    public long getTotalFrame() {
        return nGetTotalFrame(nativeInstance);
    }

    private static native void nSetRenderInfo(long ptrInstance, int desturtionX, int desutinationY, int width, int height);

    public void setRenderInfo(int desturtionX, int desutinationY, int width, int height) {
        nSetRenderInfo(nativeInstance, desturtionX, desutinationY, width, height);
    }

    private static native void nSetVideoViewWH(long ptrInstance, int videoViewWidth, int videoViewHeight);

    public void setVideoViewWH(int videoViewWidth, int videoViewHeight) {
        nSetVideoViewWH(nativeInstance, videoViewWidth, videoViewHeight);
    }

    private static native void nRecoverLayerOrder(long ptrInstance, long[] intersectMTCutoutLayerDatasNative);

    /**
     * A null list and an empty list both return false without calling native code. Otherwise the
     * method builds a handle array in list order and returns true. Because nRecoverLayerOrder
     * returns void, that true only means the call was made. For example, a list of 3 layers
     * produces a long[3] holding their getInstance() values at indices 0, 1 and 2.
     */
    public boolean recoverLayerOrder(ArrayList<MTCutoutLayerInfo> intersectMTCutoutLayerDatas){
        if (intersectMTCutoutLayerDatas == null){
            return false;
        }
        int nArraySize = intersectMTCutoutLayerDatas.size();
        if (nArraySize > 0){
            long[] intersectMTCutoutLayerDatasNative = new long[nArraySize];
            for (int i = 0; i < nArraySize; ++i){
                MTCutoutLayerInfo pLayerInfo = intersectMTCutoutLayerDatas.get(i);
                // A null element in the list throws NullPointerException here, before the native
                // call is made.
                intersectMTCutoutLayerDatasNative[i] = pLayerInfo.getInstance();
            }
            nRecoverLayerOrder(nativeInstance, intersectMTCutoutLayerDatasNative);
            return true;
        }
        return false;
    }

    private static native void nPreDoLayerEffectWithLongTime(long ptrInstance);

    public void preDoLayerEffectWithLongTime() {
        nPreDoLayerEffectWithLongTime(nativeInstance);
    }

    private static native void nRecoverLayerStatus(long ptrInstance, long[] intersectMTCutoutLayerDatasNative);

    /**
     * Follows the same null/empty/handle-array pattern as recoverLayerOrder and also returns true
     * regardless of what nRecoverLayerStatus does.
     */
    public boolean recoverLayerStatus(ArrayList<MTCutoutLayerInfo> intersectMTCutoutLayerDatas)
    {
        if (intersectMTCutoutLayerDatas == null){
            return false;
        }

        int nArraySize = intersectMTCutoutLayerDatas.size();
        if (nArraySize > 0){
            long[] intersectMTCutoutLayerDatasNative = new long[nArraySize];
            for (int i = 0; i < nArraySize; ++i){
                MTCutoutLayerInfo pLayerInfo = intersectMTCutoutLayerDatas.get(i);
                intersectMTCutoutLayerDatasNative[i] = pLayerInfo.getInstance();
            }
            nRecoverLayerStatus(nativeInstance, intersectMTCutoutLayerDatasNative);
            return true;
        }
        return false;
    }

    /**
     * The mask bitmap is passed straight through, and the native boolean is returned unchanged.
     */
    public boolean resetMask2SelectLayer(Bitmap newMask)
    {
        return nResetMask2SelectLayer(nativeInstance, newMask);
    }

    private static native boolean nResetMask2SelectLayer(long ptrInstance, Bitmap newMask);

    //endregion

    private static native boolean nInitialize(long ptrInstance, Context pContext, String videoPath, int processStep);

    private static native Bitmap nLoadBitmapFromTexture(int nWidth, int nHeight, int textId, int nTexType);

    /**
     * The static native ignores nativeInstance and receives only the size, texture id and texture
     * type, so the result does not depend on this object's engine state.
     */
    public Bitmap loadBitmapFromTexture(int nWidth, int nHeight, int textId, int nTexType) {
        return nLoadBitmapFromTexture(nWidth, nHeight, textId, nTexType);
    }

    private static native boolean nInitializeAiEngine(long ptrInstance, String strModuleFolder, String strHeadModule);

    public boolean initializeAiEngine(String strModuleFolder, String strHeadModule) {
        return nInitializeAiEngine(nativeInstance, strModuleFolder, strHeadModule);
    }

    private static native boolean nGetLayerInfo(long ptrInstance, int nLayerDataEnum, int nLayerID, long layerDataNative);

    /**
     * Queries the native count for the given type first, then fetches each layer by position into
     * a freshly allocated MTCutoutLayerInfo. Only layers whose fetch returns true are added, so
     * the list can be shorter than the count and positions can shift. For example, with a count of
     * 3 where index 1 fails, the result holds two entries, taken from indices 0 and 2.
     */
    public ArrayList<MTCutoutLayerInfo> getLayersInfoWithType(int nLayerDataEnum){
        ArrayList<MTCutoutLayerInfo> arrayList = new ArrayList<>();
        int nSize = nGetLayersListSize(nativeInstance, nLayerDataEnum);
        for (int i = 0; i < nSize; ++i){
            MTCutoutLayerInfo layerInfo = new MTCutoutLayerInfo();
            // The loop index i is passed in the nLayerID slot. The native code fills layerInfo
            // through its handle rather than returning a new object.
            boolean bResult = nGetLayerInfo(nativeInstance, nLayerDataEnum, i, layerInfo.getInstance());
            if (bResult){
                arrayList.add(layerInfo);
            }
        }
        return arrayList;
    }

    private static native int nGetLayersListSize(long ptrInstance, int nLayerDataEnum);

    private static native boolean nSelectLayerWithPoint(long ptrInstance, float pointX, float pointY);

    /**
     * The point coordinates are floats passed as given. No conversion between view and canvas
     * space happens on the Java side.
     */
    public boolean selectLayerWithPoint(float pointX, float pointY) {
        return nSelectLayerWithPoint(nativeInstance, pointX, pointY);
    }

    /**
     * The layer ID is a long here and in deleteLayer, while clearStrokeConfigurations and
     * clearFilterConfigurations take an int nLayerID.
     */
    public boolean selectLayerWithID(int nLayerDataEnum, long nLayerID) {
        return nSelectLayerWithID(nativeInstance, nLayerDataEnum, nLayerID);
    }

    private static native boolean nSelectLayerWithID(long ptrInstance, int nLayerDataEnum, long nLayerID);

    private static native boolean nHasLayerSelect(long ptrInstance);

    public boolean hasLayerSelect() {
        return nHasLayerSelect(nativeInstance);
    }

    private static native boolean nAssembledSelectLayerInfo(long ptrInstance, long layerInfoData);

    /**
     * The boolean from nAssembledSelectLayerInfo is discarded. The caller always receives a new
     * MTCutoutLayerInfo and cannot tell from the return value whether native code filled it.
     */
    public MTCutoutLayerInfo assembledSelectLayerInfo() {
        MTCutoutLayerInfo layerInfo = new MTCutoutLayerInfo();
        nAssembledSelectLayerInfo(nativeInstance, layerInfo.getInstance());
        return layerInfo;
    }

    private static native boolean nChangeLayerCommonInfo(long ptrInstance, long layerInfoData);

    /**
     * A null commonInfo returns false without any native call. Otherwise the native result is
     * returned as is.
     */
    public boolean changeLayerCommonInfo(MTCutoutCommonInfo commonInfo) {
        boolean bResult = false;
        if (commonInfo != null){
            bResult = nChangeLayerCommonInfo(nativeInstance, commonInfo.getInstance());
        }
        return bResult;
    }

    private static native boolean nSetCombinationConfigurations(long ptrInstance, String combinationString);

    public boolean setCombinationConfigurations(String combinationString) {
        return nSetCombinationConfigurations(nativeInstance, combinationString);
    }

    private static native boolean nClearCombinationConfigurations(long ptrInstance);

    public boolean clearCombinationConfigurations() {
        return nClearCombinationConfigurations(nativeInstance);
    }

    private static native Bitmap nGetFullMaskData(long ptrInstance);

    public Bitmap getFullMaskData() {
        return nGetFullMaskData(nativeInstance);
    }

    private static native Bitmap nGetSelectLayerMask(long ptrInstance);

    public Bitmap getSelectLayerMask() {
        return nGetSelectLayerMask(nativeInstance);
    }

    private static native boolean nRenderBG(long ptrInstance);

    /**
     * Each render pass (BG, FG, bodies, BG2, output) is a separate native call that returns its
     * own boolean. Any ordering between them is decided by the callers.
     */
    public boolean renderBG() {
        return nRenderBG(nativeInstance);
    }

    private static native boolean nRenderFG(long ptrInstance);

    public boolean renderFG() {
        return nRenderFG(nativeInstance);
    }

    private static native boolean nRenderBodys(long ptrInstance);

    public boolean renderBodys() {
        return nRenderBodys(nativeInstance);
    }

    private static native boolean nRenderBG2(long ptrInstance);

    public boolean renderBG2() {
        return nRenderBG2(nativeInstance);
    }

    private static native boolean nRender2Out(long ptrInstance);

    public boolean render2Out() {
        return nRender2Out(nativeInstance);
    }

    private static native Bitmap nGetSelectLayerEffectImage(long ptrInstance, Bitmap selectLayerMask);

    /**
     * The selected-layer mask is supplied by the caller, for example one obtained from
     * getSelectLayerMask, and is passed through unchanged.
     */
    public Bitmap getSelectLayerEffectImage(Bitmap selectLayerMask){
        return nGetSelectLayerEffectImage(nativeInstance, selectLayerMask);
    }

    private static native Bitmap nGetResultEffectImage(long ptrInstance, Bitmap override, Bitmap selectLayerMask, Bitmap finalContext, int maxAlpha, boolean bNeedAlpha);

    /**
     * All five arguments, including maxAlpha and bNeedAlpha, are forwarded without any range
     * check.
     */
    public Bitmap getResultEffectImage(Bitmap override, Bitmap selectLayerMask, Bitmap finalContext, int maxAlpha, boolean bNeedAlpha) {
        return nGetResultEffectImage(nativeInstance, override, selectLayerMask, finalContext, maxAlpha, bNeedAlpha);
    }

    private static native boolean nSetBgConfigurations(long ptrInstance, int nResourceType, String bgPath, float scale, float rotate, float dist, Bitmap bgPhoto);

    /**
     * The resource type, path, transform values and photo are forwarded together in one call. No
     * argument is validated on the Java side.
     */
    public boolean setBgConfigurations(int nResourceType, String bgPath, float scale, float rotate, float dist, Bitmap bgPhoto) {
        return nSetBgConfigurations(nativeInstance, nResourceType, bgPath, scale, rotate, dist, bgPhoto);
    }

    /**
     * The null/empty handling matches recoverLayerOrder. With an empty list, bgPhoto is never
     * passed to native code and the method returns false. With a non-empty list it returns true,
     * because nRecoverBgConfig returns void.
     */
    public boolean recoverBgConfig(ArrayList<MTCutoutLayerInfo> intersectMTCutoutLayerDatas, Bitmap bgPhoto)
    {
        boolean bResult = false;
        if (intersectMTCutoutLayerDatas == null){
            return bResult;
        }
        int nArraySize = intersectMTCutoutLayerDatas.size();
        if (nArraySize > 0){
            long[] intersectMTCutoutLayerDatasNative = new long[nArraySize];
            for (int i = 0; i < nArraySize; ++i){
                MTCutoutLayerInfo pLayerInfo = intersectMTCutoutLayerDatas.get(i);
                intersectMTCutoutLayerDatasNative[i] = pLayerInfo.getInstance();
            }
            nRecoverBgConfig(nativeInstance, intersectMTCutoutLayerDatasNative, bgPhoto);
            bResult = true;
        }
        return bResult;
    }

    private static native void nRecoverBgConfig(long ptrInstance, long[] intersectMTCutoutLayerDatasNative, Bitmap bgPhoto);

    private static native int nGetResultMovementType(long ptrInstance);

    public int getResultMovementType(){
        return nGetResultMovementType(nativeInstance);
    }

    private static native boolean nDeleteLayer(long ptrInstance, int nLayerDataEnum, long nLayerID);

    public boolean deleteLayer(int nLayerDataEnum, long nLayerID) {
        return nDeleteLayer(nativeInstance, nLayerDataEnum, nLayerID);
    }

    private static native boolean nDeleteSelectedLayer(long ptrInstance);

    public boolean deleteSelectedLayer() {
        // Acts on whatever layer the native side currently has selected, such as one chosen with
        // selectLayerWithPoint or selectLayerWithID.
        return nDeleteSelectedLayer(nativeInstance);
    }

    private static native boolean nCopySelectedLayer(long ptrInstance);

    public boolean copySelectedLayer() {
        return nCopySelectedLayer(nativeInstance);
    }

    public boolean setStrokeConfigurations(String strokeConfigure) {
        return nSetStrokeConfigurations(nativeInstance, strokeConfigure);
    }

    private static native boolean nSetStrokeConfigurations(long ptrInstance, String strokeConfigure);

    public boolean clearStrokeConfigurations(int nLayerID) {
        return nClearStrokeConfigurations(nativeInstance, nLayerID);
    }

    private static native boolean nClearStrokeConfigurations(long ptrInstance, int nLayerID);

    public boolean setStrokeParam(float flt_MinStrokeWidth, float flt_MaxStrokeWidth, float flt_strokeGradientPercent, float flt_strokeErodeRange)
    {
        // The four float parameters go straight to native code. Java performs no check that the
        // minimum width is below the maximum.
        return nSetStrokeParam(nativeInstance, flt_MinStrokeWidth, flt_MaxStrokeWidth, flt_strokeGradientPercent, flt_strokeErodeRange);
    }

    private static native boolean nSetStrokeParam(long ptrInstance, float flt_MinStrokeWidth, float flt_MaxStrokeWidth, float flt_strokeGradientPercent, float flt_strokeErodeRange);

    public boolean setFilterConfigurations(String filterConfigure) {
        return nSetFilterConfigurations(nativeInstance, filterConfigure);
    }

    private static native boolean nSetFilterConfigurations(long ptrInstance, String filterConfigure);

    public boolean clearFilterConfigurations(int nLayerID){
        return nClearFilterConfigurations(nativeInstance, nLayerID);
    }

    private static native boolean nClearFilterConfigurations(long ptrInstance, int nLayerID);

    public boolean addNewMaskPhoto(Bitmap addNewMask, Bitmap lastFrameBitmap, String finalConfigure, int nLayerDataEnum)
    {
        // Both bitmaps, the configuration string and the layer type are forwarded, and the native
        // boolean is returned.
        return nAddNewMaskPhoto(nativeInstance, addNewMask, lastFrameBitmap, finalConfigure, nLayerDataEnum);
    }

    private static native boolean nAddNewMaskPhoto(long ptrInstance, Bitmap addNewMask, Bitmap lastFrameBitmap, String finalConfigure, int nLayerDataEnum);

    /**
     * A null layerInfoData returns false without a native call. Otherwise the method returns true
     * after calling nRecoverDeletedLayer, which returns void, so true does not report native
     * success.
     */
    public boolean recoverDeletedLayer(MTCutoutLayerInfo layerInfoData, Bitmap resultFrameBmp, Bitmap selfMaskFrameBmp, String layerConfig, int nLayerEnumType) {
        if (layerInfoData == null){
            return false;
        }
        nRecoverDeletedLayer(nativeInstance, layerInfoData.getInstance(), resultFrameBmp, selfMaskFrameBmp, layerConfig, nLayerEnumType);
        return true;
    }

    private static native void nRecoverDeletedLayer(long ptrInstance, long layerInfoData, Bitmap resultFrameBmp, Bitmap selfMaskFrameBmp, String layerConfig, int nLayerEnumType);

    private static native Bitmap nGetFillImageWithGrid(long ptrInstance, Bitmap originPhoto, Bitmap fullMaskPhoto, int nFakeMapType, int[] nGridSize, int[] nGridOffsetX_Y);

    public Bitmap getFillImageWithGrid(Bitmap originPhoto, Bitmap fullMaskPhoto, MTCutoutEffectInterDefine.CutoutFillImageType nFakeMapType, int[] nGridSize, int[] nGridOffsetX_Y)
    {
        // The enum is converted with getValue() before crossing to native code, so a null
        // nFakeMapType throws NullPointerException here. The two int arrays are passed as
        // references, not copied.
        return nGetFillImageWithGrid(nativeInstance, originPhoto, fullMaskPhoto, nFakeMapType.getValue(), nGridSize, nGridOffsetX_Y);
    }

    private static native boolean nSetFillBGPhoto(long ptrInstance, Bitmap fillPhoto, int nFakeMapType);

    /**
     * Unlike getFillImageWithGrid, this method takes the fill type as a raw int, so callers must
     * pass the enum's getValue() themselves.
     */
    public boolean setFillBGPhoto(Bitmap fillPhoto, int nFakeMapType)
    {
        return nSetFillBGPhoto(nativeInstance, fillPhoto, nFakeMapType);
    }

    private static native boolean nSetFilterAlpha(long ptrInstance, float maskAlpha);

    /**
     * The boolean returned by nSetFilterAlpha is dropped, so this setter gives no success signal.
     */
    public void setFilterAlpha(float maskAlpha) {
        nSetFilterAlpha(nativeInstance, maskAlpha);
    }

    private static native void nFinalize(long ptrInstance);

    private static native void nRecoverLayerMaskReset(long ptrInstance, long layerInfoData, Bitmap selfMask);

    /**
     * A null layerInfoData returns false. Otherwise it returns true after the void native call,
     * whatever that call did with selfMask.
     */
    public boolean recoverLayerMaskReset(MTCutoutLayerInfo layerInfoData, Bitmap selfMask) {
        if(layerInfoData != null){
            nRecoverLayerMaskReset(nativeInstance, layerInfoData.getInstance(), selfMask);
            return true;
        }
        return false;
    }

    private static native boolean nIsBodyLayerExistByID(long ptrInstance, long layerID);

    /**
     * The layer ID is forwarded as a long, and the native boolean is returned unchanged.
     */
    public boolean isBodyLayerExistByID(long layerID){
        return nIsBodyLayerExistByID(nativeInstance, layerID);
    }
}
