/*
 * Wraps the cutout engine held in mInter behind an asynchronous API: most public methods check
 * that GL resources are ready, post a Runnable to the editor's GL thread through
 * MTCutoutEdit.runInGL, call the engine there, and report back through an MTCutoutDelegate
 * callback. initialize must run first. It stores the settings that the GL-side setup in initWithGL
 * reads, and that setup raises mGlResourcesInitialized only after the engine initializes. Each
 * posted task re-checks that flag while holding mLifeCycleLock, the same lock uinitialize holds
 * while clearing the flag and releasing the engine, so a task queued before teardown does nothing
 * once teardown has run. Delegate callbacks run after the lock is released, while the render,
 * frame and size methods call the engine directly on the caller's thread.
 */
package com.renvozo.core.cutoutengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.renvozo.core.cutoutengine.MTCutoutEffectInterDefine.CutoutConfigInputType;
import com.renvozo.core.cutoutengine.MTCutoutEffectInterDefine.CutoutConfigType;
import com.renvozo.core.cutoutengine.MTCutoutEffectInterDefine.CutoutFillImageType;
import com.renvozo.core.cutoutengine.MTCutoutEffectInterDefine.CutoutLayerBaseType;
import com.renvozo.core.cutoutengine.MTCutoutEffectInterDefine.CutoutLayerType;
import com.renvozo.core.cutoutengine.MTCutoutEffectInterDefine.CutoutMovementType;
import com.renvozo.core.cutoutengine.MTCutoutEffectInterDefine.CutoutTimelineInfo;
import com.renvozo.core.cutoutengine.processor.MTMaskProcessor;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.media.mtmvcore.MTMVTimeLine;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.media.timeline2.MVEditor;

/**
 * Holds one engine (mInter) and one GL dispatcher (mMTMVCore), both created in the constructor and
 * both dropped by uinitialize.
 */
public class MTCutoutEffect {
    /**
     * Copy of the last face data given to setFaceData; written only on the GL thread under
     * mLifeCycleLock, and set to null when cloning fails.
     */
    private MTFaceData                           mMTOrigFaceData;
    /**
     * Engine resource directory from initialize; read later on the GL thread by initWithGL, so it
     * must be set before that task runs.
     */
    private String                               mResourcePath;
    /**
     * Readiness gate: false until the GL-side engine setup succeeds, and false again after
     * uinitialize. Public methods read it without the lock to skip posting work. Posted tasks read
     * it again under mLifeCycleLock because it may have changed while the task waited in the GL
     * queue.
     */
    public final AtomicBoolean                   mGlResourcesInitialized = new AtomicBoolean();
    /**
     * Keeps engine calls in posted tasks from overlapping with uinitialize on another thread;
     * delegate callbacks are made outside it.
     */
    public final Object                          mLifeCycleLock          = new Object();
    /**
     * GL dispatcher and timeline builder; uinitialize sets it to null, which is why callers check
     * it before posting work.
     */
    private MTCutoutEdit                         mMTMVCore;
    private DebugLog                             mLog;
    private MTCutoutEffectInterface              mInter;
    /**
     * Body count limit passed to the engine when it initializes; 20 until initialize replaces it.
     */
    private int                                  mMaxBodyCountAllow;
    /**
     * Base canvas length applied to the engine right after it initializes; 0 until initialize sets
     * it.
     */
    private int                                  mCanvasBaseLength;
    /**
     * One-shot latch: initialize sets it to true and the first setFlashAtFirstRender call clears
     * it.
     */
    private boolean                              mFirstRender;
    /**
     * Whether the AI engine has loaded. It is touched only inside the GL task of
     * initializeAiEngine, so a success is kept and never repeated, while a failure leaves it false
     * and the next call tries again.
     */
    private boolean                              mAiEngineInit;
    private MTCutoutDelegate                     mDelegate;

    /**
     * Creates the dispatcher, logger and engine eagerly, so the null checks elsewhere only fail
     * after uinitialize; the settings fields hold placeholder values until initialize.
     */
    public MTCutoutEffect() {
        mMTOrigFaceData = null;
        mMTMVCore = new MTCutoutEdit();
        mLog = new DebugLog();
        mInter = new MTCutoutEffectInterface();
        mMaxBodyCountAllow = 20;
        mCanvasBaseLength = 0;
        mFirstRender = false;
        mAiEngineInit = false;
        mDelegate = null;
    }

    /**
     * Sets up the engine on the GL thread using the fields stored by initialize. The flag is
     * raised only after both initialize and setCanvasBaseLength have run, so no gated method can
     * reach a half-configured engine. On failure the flag stays false, which makes every gated
     * method a silent no-op, and completeWithInit is not called.
     */
    private void initWithGL() {
        if (mMTMVCore == null) {
            mLog.e("mt cutout edit is null.");
            return;
        }

        mMTMVCore.runInGL(new Runnable() {
            @Override
            public void run() {
                // Every engine interaction in this class begins with refreshTime, and that
                // includes this first one.
                mInter.refreshTime();

                // Uses the resource path and body limit that initialize stored before posting this
                // task.
                boolean bRet = mInter.initialize(mResourcePath, mMaxBodyCountAllow);
                if (!bRet) {
                    mLog.e("initWithGL-nInitialize failed.");
                    return;
                }

                mInter.setCanvasBaseLength(mCanvasBaseLength);
                mGlResourcesInitialized.set(true);

                if (mDelegate != null) {
                    mDelegate.completeWithInit();
                }
            }
        });
    }

    /**
     * Convenience overload: adds the masks as layers on the original photo. It passes no custom
     * base image or identifier, which the ORIG base type allows in the full overload's checks.
     */
    public void addNewMaskPhoto(final ArrayList<Bitmap> masks) {
        addNewMaskPhoto(masks, null, null, CutoutLayerBaseType.CutoutLayer_ORIG);
    }

    /**
     * Collects every layer from the engine in a fixed type order, BG, BG2, FG, then BODY, by
     * joining each type's list. For example, one BG layer and two BODY layers give a three-entry
     * list with the BG layer first, and a type for which the engine returns null adds nothing.
     * Callers in this class run it on the GL thread while holding mLifeCycleLock; the raw
     * ArrayList holds MTCutoutLayerInfo entries.
     */
    public ArrayList assembledAllLayersInfo() {
        ArrayList layersInfo = new ArrayList();
        // This array sets the order of the returned list.
        int[] types = new int[] {
            CutoutLayerType.CutoutLayerType_BG.getValue(),
            CutoutLayerType.CutoutLayerType_BG2.getValue(),
            CutoutLayerType.CutoutLayerType_FG.getValue(),
            CutoutLayerType.CutoutLayerType_BODY.getValue()
        };
        for (int i = 0; i < types.length; i++) {
            int type = types[i];
            ArrayList<MTCutoutLayerInfo> layerInfo = mInter.getLayersInfoWithType(type);
            if (layerInfo != null) {
                for (MTCutoutLayerInfo info : layerInfo) {
                    layersInfo.add(info);
                }
            }
        }

        return layersInfo;
    }

    /**
     * Reads the selected layer straight from the engine, with no gate or lock. The posted tasks
     * call it inside the lock, so the result matches the operation they just performed.
     */
    public MTCutoutLayerInfo assembledSelectLayerInfo() {
        return mInter.assembledSelectLayerInfo();
    }

    /**
     * Applies shared layer settings asynchronously. A call made before initialization finishes, or
     * after uinitialize, is dropped without any delegate callback.
     */
    public void commonOperatorLayer(final MTCutoutCommonInfo commonInfo) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            // The work is queued rather than run inline, so this method returns before the engine
            // is touched.
            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    // Checked again under the lock because uinitialize may have cleared the flag
                    // and released the engine after this task was posted; returning here also
                    // skips the callback.
                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();
                        boolean bRet = mInter.changeLayerCommonInfo(commonInfo);
                        if (!bRet) {
                            mLog.e("changeLayerCommonInfo failed.");
                        }
                    }

                    // Runs after the lock is released and fires even when the engine reported
                    // failure; the argument is null in every case.
                    if (mDelegate != null) {
                        mDelegate.completeWithCommonOperator(null);
                    }
                }
            });
        }
    }

    /**
     * Duplicates the selected layer and reports the selection afterwards.
     */
    public void copyLayer() {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    MTCutoutLayerInfo layerInfo;

                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();
                        boolean bRet = mInter.copySelectedLayer();
                        if (!bRet) {
                            mLog.e("copySelectedBodyPhoto failed.");
                        }
                        // Read even when the copy failed, so the delegate then receives whatever
                        // layer is still selected.
                        layerInfo = assembledSelectLayerInfo();
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithCopyLayer(layerInfo);
                    }
                }
            });
        }
    }

    /**
     * Builds a timeline through the dispatcher synchronously on the caller's thread. Unlike most
     * methods it is not gated by mGlResourcesInitialized, and it returns null right away when the
     * dispatcher has been dropped.
     */
    public MTMVTimeLine createTimeline(final CutoutTimelineInfo timelineInfo) {
        if (mMTMVCore == null) {
            mLog.e("mt cutout edit is null.");
            return null;
        }

        return mMTMVCore.createCutoutTimeline(timelineInfo);
    }

    /**
     * Removes the selected layer. completeWithDeleteLayer carries no result, so a failure shows
     * only in the log.
     */
    public void deleteLayer() {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();
                        boolean bRet = mInter.deleteSelectedLayer();
                        if (!bRet) {
                            mLog.e("deleteSelectedBodyPhoto failed.");
                        }
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithDeleteLayer();
                    }
                }
            });
        }
    }

    /**
     * Although it returns void, it delivers the full layer list to completeWithGetAllLayersInfo
     * from the GL thread.
     */
    public void getAllLayersInfo() {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    ArrayList list;

                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();
                        // Gathered inside the lock so uinitialize cannot release the engine
                        // partway through the read.
                        list = assembledAllLayersInfo();
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithGetAllLayersInfo(list);
                    }
                }
            });
        }
    }

    /**
     * Asks the engine for the selected layer's effect rendered against the given full-size
     * original. The bitmap is passed to completeWithGetBodyEffectImage as returned, with no null
     * check.
     */
    public void getBodyEffectImage(final Bitmap realOrigImage) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    Bitmap bgPhoto;

                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();
                        bgPhoto = mInter.getSelectLayerEffectImage(realOrigImage);
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithGetBodyEffectImage(bgPhoto);
                    }
                }
            });
        }
    }

    /**
     * Direct engine reads like this one run on the caller's thread without the gate, the lock or
     * the GL queue.
     */
    public long getCurFrameIndex() {
        return mInter.getCurFrameIndex();
    }

    public MTCutoutDelegate getDelegate() {
        return mDelegate;
    }

    /**
     * Runs synchronously on the caller's thread without the gate. Every rejected input and every
     * engine failure returns fillImage unchanged, so a non-null fillImage always yields a non-null
     * result.
     */
    public Bitmap getFillImageWithGrid(Bitmap srcImage,
                                              ArrayList<Bitmap> masks,
                                              Bitmap fillImage,
                                              CutoutFillImageType fillType,
                                              int[] nsColor0, int[] nsColor1) {
        if (srcImage == null || fillImage == null) {
            mLog.e("srcImage == null || fillImage == null");
            return fillImage;
        }

        // Only the Local and Server fill types are accepted; any other value, null included,
        // returns fillImage.
        if (fillType != CutoutFillImageType.CutoutFillImageType_Local && fillType != CutoutFillImageType.CutoutFillImageType_Server) {
            mLog.e("fillType != CutoutFillImageType_Local && fillType != CutoutFillImageType_Server");
            return fillImage;
        }

        // With no masks, the colour arrays are never checked and fillImage comes back as it is.
        if (masks != null && masks.size() > 0) {
            Bitmap mask = masks.get(0);

            // Several masks are merged into one through MTMaskProcessor.maskOverlay, while a
            // single mask is used directly. For example, three masks become one combined mask
            // before the grid fill.
            if (masks.size() > 1) {
                MTMaskProcessor processor = new MTMaskProcessor();
                Bitmap[] bitmaps = new Bitmap[masks.size()];
                masks.toArray(bitmaps);

                mask = processor.maskOverlay(bitmaps);
            }

            // Each colour must have exactly four components; a three-element array such as {255,
            // 0, 0} is rejected and fillImage is returned.
            if (nsColor0 == null || nsColor0.length != 4) {
                mLog.e("nsColor0 == null || nsColor0.length != 4");
                return fillImage;
            }

            if (nsColor1 == null || nsColor1.length != 4) {
                mLog.e("nsColor1 == null || nsColor1.length != 4");
                return fillImage;
            }

            Bitmap img = mInter.getFillImageWithGrid(fillImage, mask, fillType, nsColor0, nsColor1);
            if (img != null) {
                return img;
            } else {
                return fillImage;
            }
        }

        return fillImage;
    }

    /**
     * Reads a texture into a bitmap on the caller's thread. The texture id and all three sizes
     * must be positive, so texture 0 or a zero width returns null before the engine is touched.
     */
    public Bitmap getImage(int texture, int renderWidth, int renderHeight, int length) {
        if (texture <= 0 || length <= 0 || renderWidth <= 0 || renderHeight <= 0) {
            return null;
        }

        return mInter.loadBitmapFromTexture(texture, renderWidth, renderHeight, length);
    }

    /**
     * Delivers the selected layer's mask to completeWithGetLayerMask.
     */
    public void getLayerMask() {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    Bitmap origBodyPhoto;

                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();
                        origBodyPhoto = mInter.getSelectLayerMask();
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithGetLayerMask(origBodyPhoto);
                    }
                }
            });
        }
    }

    /**
     * Composes the final image on the GL thread from the original, custom and fill images and
     * passes it to completeWithGetResultImage. recoverBig is forwarded unchanged.
     */
    public void getResultEffectImage(final Bitmap realOrigImage, final Bitmap realCustomImage, final Bitmap realFillImage, final CutoutFillImageType fillType, final boolean recoverBig) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    Bitmap image;

                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();

                        // 0 is what the engine receives when fillType is null; a non-null type
                        // sends its own numeric value.
                        int type = 0;
                        if (fillType != null) {
                            type = fillType.getValue();
                        }
                        image = mInter.getResultEffectImage(realOrigImage, realCustomImage, realFillImage, type, recoverBig);
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithGetResultImage(image);
                    }
                }
            });
        }
    }

    /**
     * Converts the engine's integer movement code through CutoutMovementType.getEnum on the
     * caller's thread.
     */
    public CutoutMovementType getResultMovementType() {
        int nType = mInter.getResultMovementType();
        return  CutoutMovementType.getEnum(nType);
    }

    /**
     * Reports the current selection without changing it.
     */
    public void getSelectLayerInfo() {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    MTCutoutLayerInfo layerInfo;

                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();
                        layerInfo = assembledSelectLayerInfo();
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithGetSelectLayerInfo(layerInfo);
                    }
                }
            });
        }
    }

    public long getTotalFrame() {
        return mInter.getTotalFrame();
    }

    public boolean hasLayerSelect() {
        return mInter.hasLayerSelect();
    }

    /**
     * Tells the engine that setup is complete. Unlike most methods it checks the dispatcher before
     * the flag, so after uinitialize it logs the missing dispatcher instead of returning silently.
     * It sends no delegate callback.
     */
    public void initComplete() {
        if (mMTMVCore == null) {
            mLog.e("mt cutout edit is null.");
            return;
        }

        if (mGlResourcesInitialized.get()) {
            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();
                        mInter.initComplete();
                    }
                }
            });
        }
    }

    /**
     * Stores the delegate and settings first, because the GL task in initWithGL reads
     * mResourcePath, mMaxBodyCountAllow and mCanvasBaseLength when it runs. It then attaches the
     * dispatcher to the editor, passing this instance, and posts the engine setup. The method
     * returns before setup finishes; readiness is signalled by completeWithInit.
     */
    public void initialize(MTCutoutDelegate delegate,
                           MVEditor mvEditor,
                           Context context,
                           boolean bSaveProgress,
                           int renderBaseLength,
                           String resourcePath,
                           int maxBodyCount) {
        mDelegate = delegate;
        mMaxBodyCountAllow = maxBodyCount;
        mCanvasBaseLength = renderBaseLength;
        mResourcePath = resourcePath;
        // Arms the one-time first-render flash that setFlashAtFirstRender consumes.
        mFirstRender = true;

        mMTMVCore.init(mvEditor, bSaveProgress, this);
        initWithGL();
    }

    /**
     * Loads the AI models on the GL thread without waiting for mGlResourcesInitialized and without
     * taking mLifeCycleLock. The delegate receives the current load state: after a success, later
     * calls skip loading and report true again, and after a failure the next call tries again.
     */
    public void initializeAiEngine(final String arMatteModelPath, final String mtAiModelPath) {
        if (mMTMVCore == null) {
            mLog.e("mt cutout edit is null.");
            return;
        }

        mMTMVCore.runInGL(new Runnable() {
            @Override
            public void run() {
                mInter.refreshTime();

                if (!mAiEngineInit) {
                    mAiEngineInit = mInter.initializeAiEngine(arMatteModelPath, mtAiModelPath);
                }

                if (mDelegate != null) {
                    mDelegate.completeWithInitAiEngine(mAiEngineInit);
                }
            }
        });
    }

    /**
     * Pause and resume go straight to the engine on the caller's thread, outside the GL queue.
     */
    public boolean pauseEffect() {
        return mInter.pauseEffect();
    }

    /**
     * Restores background settings from previously processed layer info plus an optional custom
     * background image. A null or empty list is logged and not sent to the engine, yet the
     * delegate still receives that same list, so the callback does not mean success.
     */
    public void recoverBgConfig(final ArrayList<MTCutoutLayerInfo> processedLayersInfo, final Bitmap customBGImage) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();

                        if (processedLayersInfo == null || processedLayersInfo.size() <= 0) {
                            mLog.e("recoverBgConfig param error.");
                        } else {
                            boolean bRet = mInter.recoverBgConfig(processedLayersInfo, customBGImage);
                            if (!bRet) {
                                mLog.e("recoverBgConfig failed.");
                            }
                        }
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithRecoverBgConfig(processedLayersInfo);
                    }
                }
            });
        }
    }

    /**
     * Brings the engine's body layers in line with a saved combination. Body layers missing from
     * layersInfo are deleted, and body layers in layersInfo but absent from the engine are
     * recreated. Layer status is then restored and effects are pre-processed.
     */
    public void recoverComboConfig(final ArrayList<MTCutoutLayerInfo> layersInfo) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();

                        if (layersInfo == null || layersInfo.size() <= 0) {
                            mLog.e("recoverComboConfig param error.");
                        } else {
                            // 删除已有的人体图层
                            ArrayList<MTCutoutLayerInfo> nsLayersInfo =  mInter.getLayersInfoWithType(CutoutLayerType.CutoutLayerType_BODY.getValue());
                            if (nsLayersInfo != null) {
                                boolean bRet;

                                // Only BODY layers are compared, and a match needs the same ID in
                                // the requested list. Example: the engine holds body IDs 1, 2 and
                                // 3 and layersInfo holds body IDs 2 and 4, so IDs 1 and 3 are
                                // deleted here.
                                for (MTCutoutLayerInfo layerInfo : nsLayersInfo) {
                                    bRet = false;

                                    for (MTCutoutLayerInfo info : layersInfo) {
                                        if (layerInfo.getLayerType() == CutoutLayerType.CutoutLayerType_BODY && layerInfo.getLayerType() == info.getLayerType() && layerInfo.getLayerID() == info.getLayerID()) {
                                            bRet = true;
                                            break;
                                        }
                                    }

                                    if (!bRet) {
                                        mInter.deleteLayer(layerInfo.getLayerType().getValue(), layerInfo.getLayerID());
                                    }
                                }
                            }

                            // 恢复被删除的图层
                            for (MTCutoutLayerInfo layerInfo : layersInfo) {
                                // Non-body entries are skipped in this pass but still reach
                                // recoverLayerStatus. Continuing the example, ID 4 is not in the
                                // snapshot taken before the deletions, so it is recreated, while
                                // ID 2 is found and left alone.
                                if (layerInfo.getLayerType() == CutoutLayerType.CutoutLayerType_BODY) {
                                    boolean bRet = false;

                                    for (MTCutoutLayerInfo nsLayerInfo : nsLayersInfo) {
                                        if (nsLayerInfo.getLayerID() == layerInfo.getLayerID()) {
                                            bRet = true;
                                            break;
                                        }
                                    }

                                    if (!bRet) {
                                        // Recreation passes the saved layer info and its base type
                                        // with a null mask, base image and identifier, unlike
                                        // recoverLayer, which requires a mask.
                                        bRet = mInter.recoverDeletedLayer(layerInfo, null, null, null, layerInfo.getBaseType().getValue());
                                        if (!bRet) {
                                            mLog.e("recoverDeletedLayer failed");
                                        }
                                    }
                                }
                            }

                            // 恢复图层状态
                            mInter.recoverLayerStatus(layersInfo);

                            // 预处理
                            mInter.preDoLayerEffectWithLongTime();
                        }
                    }

                    // Fires with the requested list, even when that list was rejected as empty.
                    if (mDelegate != null) {
                        mDelegate.completeWithRecoverComboConfig(layersInfo);
                    }
                }
            });
        }
    }

    /**
     * Convenience overload that restores a deleted layer onto the original photo.
     */
    public void recoverLayer(final MTCutoutLayerInfo layerInfo, final Bitmap mask) {
        recoverLayer(layerInfo, mask, null, null, CutoutLayerBaseType.CutoutLayer_ORIG);
    }

    /**
     * Replaces a layer's mask with the given bitmap; both arguments must be non-null. Effects are
     * pre-processed only after a successful reset, and completeWithRecoverLayerMaskReset receives
     * the input layerInfo in every outcome.
     */
    public void recoverLayerMaskReset(final MTCutoutLayerInfo layerInfo, final Bitmap mask) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();

                        if (mask == null || layerInfo == null) {
                            mLog.e("recoverLayerMaskReset param error.");
                        } else {
                            boolean bRet = mInter.recoverLayerMaskReset(layerInfo, mask);
                            if (!bRet) {
                                mLog.e("recoverLayerMaskReset failed.");
                            } else {
                                mInter.preDoLayerEffectWithLongTime();
                            }
                        }
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithRecoverLayerMaskReset(layerInfo);
                    }
                }
            });
        }
    }

    /**
     * Reapplies a saved layer stacking order; the delegate receives the input list whether or not
     * the engine accepted it.
     */
    public void recoverLayerOrder(final ArrayList<MTCutoutLayerInfo> layerInfo) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();

                        if (layerInfo == null || layerInfo.size() <= 0) {
                            mLog.e("recoverLayerOrder param error.");
                        } else {
                            boolean bRet = mInter.recoverLayerOrder(layerInfo);
                            if (!bRet) {
                                mLog.e("recoverLayerOrder failed.");
                            }
                        }
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithRecoverLayerOrder(layerInfo);
                    }
                }
            });
        }
    }

    /**
     * Exposes the engine's refreshTime to callers outside the GL tasks, which already call it
     * themselves before each engine operation.
     */
    public void refreshTime() {
        mInter.refreshTime();
    }

    /**
     * Render steps run synchronously on the caller's thread with no gate or lock and return the
     * engine's result directly.
     */
    public boolean render2Out() {
        return mInter.render2Out();
    }

    public boolean renderBG() {
        return mInter.renderBG();
    }

    public boolean renderBG2() {
        return mInter.renderBG2();
    }

    public boolean renderBodys() {
        return mInter.renderBodys();
    }

    public boolean renderFG() {
        return mInter.renderFG();
    }

    /**
     * Replaces the selected layer's mask with image. layerInfo stays null when the engine rejects
     * the mask, so a null argument to completeWithResetBodyMask signals failure. On success,
     * effects are pre-processed before the selection is read.
     */
    public void resetMaskPhoto(final Bitmap image) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    MTCutoutLayerInfo layerInfo = null;

                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();

                        boolean bRet = mInter.resetMask2SelectLayer(image);
                        if (!bRet) {
                            mLog.e("resetMask2SelectLayer failed.");
                        } else {
                            mInter.preDoLayerEffectWithLongTime();
                            layerInfo = assembledSelectLayerInfo();
                        }
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithResetBodyMask(layerInfo);
                    }
                }
            });
        }
    }

    /**
     * Restarts the engine effect; the callback carries no result, so a failure shows only in the
     * log.
     */
    public void restartEffect() {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();
                        boolean bRet = mInter.restartEffect();
                        if (!bRet) {
                            mLog.e("restartEffect failed.");
                        }
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithRestartEffect();
                    }
                }
            });
        }
    }

    public void resumeEffect() {
        mInter.resumeEffect();
    }

    /**
     * Selects the layer under a point, passing its x and y to the engine as they are. The point is
     * read only when the task runs, so any change the caller makes to the same PointF before then
     * is what the engine sees.
     */
    public void selectLayer(final PointF point) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    MTCutoutLayerInfo layerInfo;

                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();

                        boolean bRet = mInter.selectLayerWithPoint(point.x, point.y);
                        if (!bRet) {
                            mLog.e("selectLayerWithPoint failed.");
                        }

                        // Read even when selection fails, so the delegate may receive the earlier
                        // selection.
                        layerInfo = assembledSelectLayerInfo();
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithSelect(layerInfo);
                    }
                }
            });
        }
    }

    /**
     * Same flow as selectLayer, but it targets a layer by its type value and ID; type is read only
     * inside the task.
     */
    public void selectLayerWithTypeAndID(final CutoutLayerType type, final long nLayerID) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    MTCutoutLayerInfo layerInfo;

                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();

                        boolean bRet = mInter.selectLayerWithID(type.getValue(), nLayerID);
                        if (!bRet) {
                            mLog.e("selectLayerWithID failed.");
                        }

                        layerInfo = assembledSelectLayerInfo();
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithSelect(layerInfo);
                    }
                }
            });
        }
    }

    /**
     * Applies a background configuration string, colour components and an optional custom image.
     * It reports the full layer list rather than the selection, and gathers that list even after a
     * failed apply.
     */
    public void setBgConfigurations(final CutoutConfigInputType configType,
                                    final String config,
                                    final float colorR,
                                    final float colorG,
                                    final float colorB,
                                    final Bitmap customBGImage) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    ArrayList list;

                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();

                        boolean bRet = mInter.setBgConfigurations(configType.getValue(), config, colorR, colorG, colorB, customBGImage);
                        if (!bRet) {
                            mLog.e("setBgConfigurations failed.");
                        }

                        list = assembledAllLayersInfo();
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithApplyBg(list);
                    }
                }
            });
        }
    }

    /**
     * A null config clears the combination instead of setting one. Effects are pre-processed only
     * after a successful set, not after clearing, and the full layer list goes to
     * completeWithApplyComboEffect in every case.
     */
    public void setCombinationConfigurations(final String config) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    ArrayList list;

                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();

                        boolean bRet;
                        if (config == null) {
                            bRet = mInter.clearCombinationConfigurations();
                            if (!bRet) {
                                mLog.e("clearCombinationConfigurations failed.");
                            }
                        } else {
                            bRet = mInter.setCombinationConfigurations(config);
                            if (!bRet) {
                                mLog.e("setCombinationConfigurations failed.");
                            } else {
                                mInter.preDoLayerEffectWithLongTime();
                            }
                        }

                        list = assembledAllLayersInfo();
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithApplyComboEffect(list);
                    }
                }
            });
        }
    }

    /**
     * Frame position and counts are read and written directly on the engine from the caller's
     * thread, outside the GL queue and the lifecycle lock.
     */
    public void setCurFrameIndex(long curFrameIndex) {
        mInter.setCurFrameIndex(curFrameIndex);
    }

    /**
     * Keeps a clone of the face data, made on the GL thread under the lock. A null argument leaves
     * the stored copy unchanged, and a clone failure prints the stack trace and sets it to null.
     * No delegate callback follows.
     */
    public void setFaceData(final MTFaceData faceData) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();

                        if (faceData != null) {
                            try {
                                mMTOrigFaceData = (MTFaceData) faceData.clone();
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                                mMTOrigFaceData = null;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets the background fill image and its type. A null image is logged and skipped, but
     * completeWithSetFillGB still fires, so the callback does not confirm that the image was
     * applied.
     */
    public void setFillBGImage(final Bitmap fillImage, final CutoutFillImageType fillType) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();

                        if (fillImage == null) {
                            mLog.e("setFillBGImage error.");
                        } else {
                            boolean bRet = mInter.setFillBGPhoto(fillImage, fillType.getValue());
                            if (!bRet) {
                                mLog.e("setFillBGPhoto failed.");
                            }
                        }
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithSetFillGB();
                    }
                }
            });
        }
    }

    /**
     * Changes the filter strength and then pre-processes effects; the engine call returns nothing
     * for this method to check.
     */
    public void setFilterAlpha(final float alpha) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();
                        mInter.setFilterAlpha(alpha);
                        mInter.preDoLayerEffectWithLongTime();
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithApplyFilterAlpha();
                    }
                }
            });
        }
    }

    /**
     * A null config clears the settings of the filter config type. With a config, alpha is applied
     * only when it is zero or more, so a negative alpha such as -1 keeps the engine's current
     * strength. Pre-processing follows only a successful set.
     */
    public void setFilterConfigurations(final String config, final float alpha) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    ArrayList list;

                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();

                        boolean bRet;
                        if (config == null) {
                            bRet = mInter.clearFilterConfigurations(CutoutConfigType.CutoutConfigType_Filter.getValue());
                            if (!bRet) {
                                mLog.e("ClearFilterConfigurations failed.");
                            }
                        } else {
                            bRet = mInter.setFilterConfigurations(config);
                            if (!bRet) {
                                mLog.e("SetFilterConfigurations failed.");
                            } else {
                                if (alpha >= 0.0f) {
                                    mInter.setFilterAlpha(alpha);
                                }

                                mInter.preDoLayerEffectWithLongTime();
                            }
                        }

                        list = assembledAllLayersInfo();
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithApplyFilter(list);
                    }
                }
            });
        }
    }

    /**
     * Consumes the latch set by initialize. The first call after initialize forwards to the engine
     * and clears mFirstRender; later calls do nothing until initialize runs again.
     */
    public void setFlashAtFirstRender() {
        if (mFirstRender) {
            mFirstRender = false;
            mInter.setFlashAtFirstRender();
        }
    }

    /**
     * Sends the original photo to the engine; failures are only logged and no delegate callback
     * follows.
     */
    public void setOriginPhoto(final Bitmap bmp) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();

                        boolean bRet = mInter.setOriginPhoto(bmp);
                        if (!bRet) {
                            mLog.e("setOriginPhoto failed.");
                        }
                    }
                }
            });
        }
    }

    /**
     * Sizes are forwarded synchronously on the caller's thread, without validation or gating.
     */
    public void setRenderInfo(int videoWidth, int videoHeight, int viewWidth, int viewHeight) {
        mInter.setRenderInfo(videoWidth, videoHeight, viewWidth, viewHeight);
    }

    /**
     * Changes stroke thickness and colour for the selected layer. Pre-processing follows only a
     * success, while the selection is read and sent to completeWithApplyStroke either way.
     */
    public void setStrokeColorThick(final float thick, final float colorR, final float colorG, final float colorB) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    MTCutoutLayerInfo layerInfo;

                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();

                        boolean bRet = mInter.setStrokeParam(thick, colorR, colorG, colorB);
                        if (!bRet) {
                            mLog.e("setStrokeParam failed.");
                        } else {
                            mInter.preDoLayerEffectWithLongTime();
                        }

                        layerInfo = assembledSelectLayerInfo();
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithApplyStroke(layerInfo);
                    }
                }
            });
        }
    }

    /**
     * A null config clears the stroke settings. Otherwise the config is set, and thickness and
     * colour are applied only if that set succeeded. Unlike setStrokeColorThick, effects are
     * pre-processed in every branch, including after a clear or a failure.
     */
    public void setStrokeConfiguration(final String config,
                                       final float thick,
                                       final float colorR,
                                       final float colorG,
                                       final float colorB) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    MTCutoutLayerInfo layerInfo;

                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();

                        boolean bRet;

                        if (config == null) {
                            bRet = mInter.clearStrokeConfigurations(CutoutConfigType.CutoutConfigType_Stroke.getValue());
                            if (!bRet) {
                                mLog.e("ClearStrokeConfigurations failed.");
                            }
                        } else {
                            bRet = mInter.setStrokeConfigurations(config);
                            if (!bRet) {
                                mLog.e("SetStrokeConfigurations failed.");
                            } else {
                                bRet = mInter.setStrokeParam(thick, colorR, colorG, colorB);
                                if (!bRet) {
                                    mLog.e("setStrokeParam failed.");
                                }
                            }
                        }

                        mInter.preDoLayerEffectWithLongTime();

                        layerInfo = assembledSelectLayerInfo();
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithApplyStroke(layerInfo);
                    }
                }
            });
        }
    }

    public void setVideoViewWH(int videoWidth, int videoHeight) {
        mInter.setVideoViewWH(videoWidth, videoHeight);
    }

    /**
     * Tears down synchronously on the caller's thread. Holding mLifeCycleLock makes it wait for
     * any GL task inside its locked section, and clearing the flag before releasing the engine
     * makes tasks that take the lock afterwards return early. Both references are then set to
     * null. Gated methods become no-ops, and methods that check the dispatcher first log that it
     * is gone.
     */
    public void uinitialize() {
        synchronized (mLifeCycleLock) {
            mInter.refreshTime();
            mGlResourcesInitialized.set(false);
            mInter.uninitialized();
            mInter = null;
            mMTMVCore = null;
        }
    }

    /**
     * Restores a deleted layer from its info and mask on the chosen base. Layer info and mask are
     * required, and a CUSTOM base also needs both a base image and an identifier; rejected input
     * is logged. completeWithRecoverLayer fires in every outcome, with no result.
     */
    public void recoverLayer(final MTCutoutLayerInfo layerInfo,
                             final Bitmap mask,
                             final Bitmap baseImage,
                             final String baseIdentifier,
                             final CutoutLayerBaseType baseType) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();

                        if (layerInfo == null || mask == null) {
                            mLog.e("recoverLayer failed 1.");
                        } else if (baseType == CutoutLayerBaseType.CutoutLayer_CUSTOM && (baseImage == null || baseIdentifier == null)) {
                            mLog.e("recoverLayer failed 2.");
                        } else {
                            boolean bRet = mInter.recoverDeletedLayer(layerInfo, mask, baseImage, baseIdentifier, baseType.getValue());
                            if (!bRet) {
                                mLog.e("recoverDeletedLayer failed.");
                            } else {
                                mInter.preDoLayerEffectWithLongTime();
                            }
                        }
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithRecoverLayer();
                    }
                }
            });
        }
    }

    /**
     * Adds one layer per mask on the given base. The checks reject an empty mask list, the UNKNOWN
     * base type, and a CUSTOM base that lacks its image or identifier.
     */
    public void addNewMaskPhoto(final ArrayList<Bitmap> masks, final Bitmap baseImage, final String baseIdentifier, final CutoutLayerBaseType baseType) {
        if (mGlResourcesInitialized.get()) {
            if (mMTMVCore == null) {
                mLog.e("mt cutout edit is null.");
                return;
            }

            mMTMVCore.runInGL(new Runnable() {
                @Override
                public void run() {
                    MTCutoutLayerInfo layerInfo = null;

                    synchronized (mLifeCycleLock) {
                        if (!mGlResourcesInitialized.get()) {
                            return;
                        }
                        mInter.refreshTime();

                        if (masks == null || masks.size() <= 0) {
                            mLog.e("addNewMaskPhoto error masks.");
                        } else if (baseType == CutoutLayerBaseType.CutoutLayer_UNKNOWN) {
                            mLog.e("addNewMaskPhoto error type.");
                        } else if (baseType == CutoutLayerBaseType.CutoutLayer_CUSTOM && (baseImage == null || baseIdentifier == null)) {
                            mLog.e("addNewMaskPhoto error base.");
                        } else {
                            boolean bRet = true;
                            // Masks are added in order, and the loop stops at the first failure
                            // without removing layers already added. With three masks where the
                            // second fails, the first layer remains, the third is never tried, and
                            // the delegate receives null.
                            for (int i = 0; i < masks.size(); i++) {
                                Bitmap mask = masks.get(i);
                                bRet = mInter.addNewMaskPhoto(mask, baseImage, baseIdentifier, baseType.getValue());
                                if (!bRet) {
                                    mLog.e("addNewMaskPhoto failed.");
                                    break;
                                }
                            }

                            // The selection is read only after every mask has succeeded; on any
                            // failure or rejected input, layerInfo stays null for the callback.
                            if (bRet) {
                                layerInfo = assembledSelectLayerInfo();
                            }
                        }
                    }

                    if (mDelegate != null) {
                        mDelegate.completeWithAddNewMaskPhoto(layerInfo);
                    }
                }
            });
        }
    }

}//end of the class
