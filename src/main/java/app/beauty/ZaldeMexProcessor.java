/*
 * Applies a configurable chain of beauty effects to a face photo and reports back through
 * ProcessCallback. A caller first gives setSource the image, face data and points, and gives
 * prepareHairMasks a hair mask, then calls process with a material folder. process checks that
 * state, reads the step list from the folder's plist, applies auto skin once per source, and hands
 * a copy of the prepared result to a background task. That task runs the listed steps on the copy
 * in order, blocking on lock while the makeup engine works, and calls onComplete unless a step
 * stops it. release frees the engine, the masks and the prepared result.
 */
package app.beauty;

import android.content.Context;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.parse.MtePlistParser;
import com.renvozo.core.processor.BlurProcessor;
import com.renvozo.core.processor.FilterProcessor;
import com.renvozo.core.processor.MteHairDrawProcessor;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.core.types.NativeCanvas;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.types.FaceUtil;

import app.async.BackgroundExecutor;

public class ZaldeMexProcessor {
    /**
     * Image given to setSource, kept as the caller's object without a copy. Makeup reads it as the
     * original while the steps write to a copy.
     */
    private NativeBitmap sourceBitmap;
    private MakeupProcessor makeupEngine;
    private MTFaceData faceData;
    private InterPoint interPoint;
    /**
     * Copy of the source that receives auto skin once per source. Each process run works on its
     * own copy of it, so this one never holds the effects of any step.
     */
    private NativeBitmap resultBitmap;
    /**
     * True once auto skin and the hair body mask have been applied for the current source.
     * setSource clears it so the next process run applies them again.
     */
    private boolean filterPrepared;
    /**
     * Guards waiting and makeupSucceeded, which carry the makeup engine's outcome from its
     * listener to the blocked worker thread.
     */
    private Object lock;
    private boolean waiting;
    private boolean makeupSucceeded;
    /**
     * Three masks built from one hair mask by prepareHairMasks. process refuses to run, with error
     * 8, unless all three exist.
     */
    private NativeBitmap hairMaskOne;

    private NativeBitmap hairMaskThree;
    private NativeBitmap hairMaskTwo;
    private Context context;

    /**
     * Only the makeup engine and the lock are built here. The image, face data and masks stay null
     * until setSource and prepareHairMasks fill them.
     */
    public ZaldeMexProcessor(Context context, String makeupPath) {
        this.sourceBitmap = null;
        this.faceData = null;
        this.interPoint = null;
        this.resultBitmap = null;
        this.filterPrepared = false;
        this.hairMaskOne = null;
        this.hairMaskThree = null;
        this.hairMaskTwo = null;
        this.lock = new Object();
        this.waiting = false;
        this.makeupSucceeded = false;
        this.context = context;
        this.makeupEngine = new MakeupProcessor(context, makeupPath);
    }

    /**
     * Parses the plist from the app's assets and returns its first element as a dictionary. It
     * reports error 4 when parsing yields nothing and error 5 when the first element is missing,
     * returning null in both cases so process stops.
     */
    private MteDict parseZaldeMexPlist(String plistPath, ProcessCallback processCallback) {
        MteDict mteDict = new MtePlistParser().parse(plistPath, this.context.getAssets());
        if (mteDict == null) {
            if (processCallback != null) {
                processCallback.onError(4);
            }
            return null;
        }
        MteDict mteDict2 = (MteDict) mteDict.objectForIndex(0);
        if (mteDict2 != null) {
            return mteDict2;
        }
        if (processCallback != null) {
            processCallback.onError(5);
        }
        return null;
    }

    /**
     * Draws the hair effect in place using all three masks, but only when the face data holds
     * exactly one face and the step is enabled. With no face or two faces it leaves the image as
     * is and still reports stage 0 with 0 ms.
     */
    private NativeBitmap processHair(NativeBitmap bitmap, boolean enabled, MteDict mteDict, ProcessCallback processCallback) {
        NDebug.i("jdoe", "begin processHair");
        long elapsedMillis = 0;
        if (this.faceData.getFaceCounts() == 1 && enabled) {
            long currentTimeMillis = System.currentTimeMillis();
            MteHairDrawProcessor.draw(bitmap, FaceUtil.toEffectFaceData(this.faceData), this.interPoint, this.hairMaskOne, this.hairMaskTwo, this.hairMaskThree, mteDict);
            elapsedMillis = System.currentTimeMillis() - currentTimeMillis;
        }
        if (processCallback != null) {
            processCallback.onProgress(elapsedMillis, 0);
        }
        return bitmap;
    }

    /**
     * Runs the makeup engine on sourceBitmap, copies its output onto target, and blocks until the
     * engine's listener answers. Stage 1 progress comes from the listener on success. It is
     * reported as 0 at the end when the step is disabled or applyMakeup returns false. The caller
     * reads makeupSucceeded afterwards to decide whether to go on.
     */
    private void processMakeup(final String materialDir, final NativeBitmap target, boolean enabled, MteDict mteDict, final ProcessCallback processCallback) {
        final long currentTimeMillis = System.currentTimeMillis();
        NDebug.i("jdoe", "begin processMakeup");
        boolean bApplyed = false;
        if (enabled) {
            // The engine's materials live in the makeup subfolder, while the plist name comes from
            // the step's MakeupPlist key; for example, folder /x and key a.plist give /x/a.plist.
            this.makeupEngine.setMaterialDir2(materialDir + "/makeup");

            String makeupMteDictPath = materialDir + "/" + mteDict.stringValueForKey("MakeupPlist");
            // waiting is raised before applyMakeup starts, so a listener that answers at once
            // cannot clear it before it is set and leave the wait loop below blocked.
            synchronized (lock) {
                this.waiting = true;
                this.makeupSucceeded = false;
            }
            bApplyed = this.makeupEngine.applyMakeup(this.sourceBitmap,target,this.faceData,makeupMteDictPath,new MakeupProcessor.ResultListener() {
                @Override
                public void onError2(int code) {
                    synchronized (ZaldeMexProcessor.this.lock) {
                        ZaldeMexProcessor.this.waiting = false;
                        ZaldeMexProcessor.this.makeupSucceeded = false;
                        ZaldeMexProcessor.this.lock.notifyAll();
                    }
                    if (processCallback != null) {
                        processCallback.onError(code);
                    }
                }

                @Override
                public void onResult(NativeBitmap resultBitmap) {
                    if (resultBitmap != null) {
                        // The engine's output is drawn over target in full and then recycled,
                        // since target is the bitmap that later steps and onComplete use.
                        new NativeCanvas(target).drawBitmap(resultBitmap, null, null);
                        resultBitmap.recycle();
                        synchronized (ZaldeMexProcessor.this.lock) {
                            ZaldeMexProcessor.this.waiting = false;
                            ZaldeMexProcessor.this.makeupSucceeded = true;
                            ZaldeMexProcessor.this.lock.notifyAll();
                        }
                        if (processCallback != null) {
                            long spendTimes = System.currentTimeMillis() - currentTimeMillis;
                            processCallback.onProgress(spendTimes, 1);
                        }
                    } else {
                        // A null result clears waiting with makeupSucceeded false but sends no
                        // error, so the check in the step loop is what stops the chain.
                        synchronized (ZaldeMexProcessor.this.lock) {
                            ZaldeMexProcessor.this.waiting = false;
                            ZaldeMexProcessor.this.makeupSucceeded = false;
                            ZaldeMexProcessor.this.lock.notifyAll();
                        }
                    }
                }
            });

            // Block the worker thread until the makeup engine reports a result or an error
            synchronized (lock) {
                // The loop checks waiting again after each wake, so a spurious or interrupted wait
                // goes back to waiting instead of leaving early.
                while (this.waiting) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // With a true return the listener handles reporting. Otherwise stage 1 is reported here
        // with 0 ms.
        if (bApplyed || processCallback == null) {
            return;
        }
        processCallback.onProgress(0, 1);
    }

    /**
     * Applies the online filter named by the step's FilterOnline key, at the strength in
     * FilterAlpha, using the first two hair masks, and reports stage 2. When disabled it reports 0
     * ms and leaves the image unchanged.
     */
    private NativeBitmap processFilter(String materialDir, NativeBitmap bitmap, boolean enabled, MteDict mteDict, ProcessCallback processCallback) {
        NDebug.i("jdoe", "begin processFilter");
        long currentTimeMillis = 0;
        if (enabled) {
            String filterPath = materialDir + "/" + mteDict.stringValueForKey("FilterOnline");
            long currentTimeMillis2 = System.currentTimeMillis();
            FilterProcessor.renderProc_online(bitmap, FaceUtil.toEffectFaceData(this.faceData), this.interPoint, filterPath, false, mteDict.floatValueForKey("FilterAlpha"), this.hairMaskOne, this.hairMaskTwo);
            currentTimeMillis = System.currentTimeMillis() - currentTimeMillis2;
        }
        if (processCallback != null) {
            processCallback.onProgress(currentTimeMillis, 2);
        }
        return bitmap;
    }

    /**
     * When enabled, loads the image named by backgroundPath from the material folder, draws it in
     * through hairMaskOne, and recycles the loaded image. When disabled it still changes the image
     * by applying a face-based focus blur with fixed settings, timed from the start of the method.
     * Either way it reports stage 3.
     */
    private NativeBitmap processBackground(String materialDir, NativeBitmap bitmap, boolean enabled, MteDict mteDict, ProcessCallback processCallback) {
        NDebug.i("jdoe", "begin processBackground");
        long currentTimeMillis = System.currentTimeMillis();
        if (enabled) {
            String stringValueForKey = mteDict.stringValueForKey("backgroundPath");
            long currentTimeMillis2 = System.currentTimeMillis();
            NativeBitmap loadImageFromFileToNativeBitmap = MteImageLoader.loadImageFromFileToNativeBitmap(materialDir + "/" + stringValueForKey, -1);
            MteHairDrawProcessor.DrawBackground(bitmap, loadImageFromFileToNativeBitmap, this.hairMaskOne, mteDict, materialDir);
            loadImageFromFileToNativeBitmap.recycle();
            currentTimeMillis = System.currentTimeMillis() - currentTimeMillis2;
        } else {
            BlurProcessor.filmFocus(bitmap, FaceUtil.toEffectFaceData(this.faceData),
                    0.12f,1.35f,0.8f,0.5f,0.32f,0.18f,8.0f,
                    false);
            currentTimeMillis = System.currentTimeMillis() - currentTimeMillis;
        }
        if (processCallback != null) {
            processCallback.onProgress(currentTimeMillis, 3);
        }
        return bitmap;
    }

    /**
     * Runs on BackgroundExecutor and returns at once. Every step mutates the same resultBitmap in
     * place. ZaldeMexType 0 to 3 maps to hair, makeup, filter and background.
     */
    private void dispatchCloudFilters(final String materialDir, final NativeBitmap resultBitmap, final MteDict filterParams, final boolean processHair, final boolean processMakeup, final boolean processFilter,
            final boolean processBackground, final ProcessCallback processCallback) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Steps run in the plist's list order, not in type order, so a list with types 3
                // then 0 draws the background before the hair.
                for (int i = 0; i < filterParams.size(); i++) {
                    MteDict filter = (MteDict) filterParams.objectForIndex(i);
                    int intValueForKey = filter.intValueForKey("ZaldeMexType");
                    switch (intValueForKey) {
                        case 0:
                            ZaldeMexProcessor.this.processHair(resultBitmap, processHair, filter, processCallback);
                            continue;
                        case 1:
                            ZaldeMexProcessor.this.processMakeup(materialDir, resultBitmap, processMakeup, filter,processCallback);
                            // A failed makeup step recycles the working copy and ends the run
                            // without onComplete. When makeup is disabled the step is skipped and
                            // the chain goes on.
                            if(processMakeup && !makeupSucceeded){
                                resultBitmap.recycle();
                                return;
                            }
                            continue;
                        case 2:
                            ZaldeMexProcessor.this.processFilter(materialDir, resultBitmap, processFilter, filter, processCallback);
                            continue;
                        case 3:
                            ZaldeMexProcessor.this.processBackground(materialDir, resultBitmap, processBackground, filter, processCallback);
                            continue;
                        // An unknown type aborts with error 5 only when a callback exists. With no
                        // callback the step is skipped and the remaining steps run.
                        default:
                            if (processCallback != null) {
                                resultBitmap.recycle();
                                processCallback.onError(5);
                                return;
                            } else {
                                continue;
                            }
                    }
                }
                // onComplete is delivered once every step has run. It hands over the
                // bitmap this run worked on.
                if (processCallback != null) {
                    processCallback.onComplete(resultBitmap);
                }
            }
        });
    }

    /**
     * The stage passed to onProgress is 0 for hair, 1 for makeup, 2 for filter and 3 for
     * background, and the elapsed time is in milliseconds.
     */
    public interface ProcessCallback {
        void onComplete(NativeBitmap bitmap);

        boolean onProgress(long elapsedMillis, int stage);

        void onError(int code);
    }

    /**
     * Frees the makeup engine, the three masks and the prepared result. sourceBitmap is not
     * recycled here, and a copy already passed to onComplete is not touched.
     */
    public void release() {
        MakeupProcessor makeupProcessor = this.makeupEngine;
        if (makeupProcessor != null) {
            makeupProcessor.release();
        }
        NativeBitmap nativeBitmap = this.hairMaskOne;
        if (nativeBitmap != null) {
            nativeBitmap.recycle();
        }
        NativeBitmap nativeBitmap2 = this.hairMaskThree;
        if (nativeBitmap2 != null) {
            nativeBitmap2.recycle();
        }
        NativeBitmap nativeBitmap3 = this.hairMaskTwo;
        if (nativeBitmap3 != null) {
            nativeBitmap3.recycle();
        }
        NativeBitmap nativeBitmap4 = this.resultBitmap;
        if (nativeBitmap4 != null) {
            nativeBitmap4.recycle();
        }
    }

    /**
     * Builds the three masks from one input mask through OneMaskToThreeMask. A null input does
     * nothing. Once all three exist, later calls return without rebuilding, even when given a
     * different mask.
     */
    public void prepareHairMasks(NativeBitmap nativeBitmap) {
        if (nativeBitmap != null) {
            if (this.hairMaskOne != null && this.hairMaskTwo != null && this.hairMaskThree != null) {
                return;
            }
            NativeBitmap nativeBitmap2 = NativeBitmap.createBitmap();
            this.hairMaskOne = nativeBitmap2;
            this.hairMaskTwo = NativeBitmap.createBitmap();
            this.hairMaskThree = NativeBitmap.createBitmap();
            MteHairDrawProcessor.OneMaskToThreeMask(nativeBitmap, nativeBitmap2, this.hairMaskTwo, this.hairMaskThree);
        }
    }

    /**
     * Replaces the image and face data for later process runs. The old prepared result is
     * recycled, a fresh copy is taken, and filterPrepared is cleared so auto skin runs again. The
     * source must be non-null, since copy is called on it.
     */
    public void setSource(NativeBitmap nativeBitmap, MTFaceData mTFaceData, InterPoint interPoint) {
        NativeBitmap nativeBitmap2 = this.resultBitmap;
        if (nativeBitmap2 != null && !nativeBitmap2.isRecycled()) {
            this.resultBitmap.recycle();
        }
        this.sourceBitmap = nativeBitmap;
        this.resultBitmap = nativeBitmap.copy();
        this.faceData = mTFaceData;
        this.interPoint = interPoint;
        this.filterPrepared = false;
    }

    /**
     * The synchronized lock covers only the checks and preparation; the steps run later on the
     * background executor after this returns. Missing inputs are checked in this order: folder
     * gives error 3, source 2, face data 6, points 7, masks 8.
     */
    public synchronized void process(String materialDir, final boolean processHair, final boolean processMakeup, final boolean processFilter, boolean processBackground, ProcessCallback processCallback) {
        if (materialDir == null) {
            if (processCallback != null) {
                processCallback.onError(3);
            }
        } else if (this.sourceBitmap == null) {
            if (processCallback != null) {
                processCallback.onError(2);
            }
        } else if (this.faceData == null) {
            if (processCallback != null) {
                processCallback.onError(6);
            }
        } else if (this.interPoint == null) {
            if (processCallback != null) {
                processCallback.onError(7);
            }
        } else if (this.hairMaskOne != null && this.hairMaskTwo != null && this.hairMaskThree != null) {
            // The material folder must hold zaldemex.plist with a ZaldeMexParam list of
            // steps.
            MteDict parseZaldeMexPlist = parseZaldeMexPlist(materialDir + "/zaldemex.plist", processCallback);
            if (parseZaldeMexPlist != null) {
                MteDict dictForKey = parseZaldeMexPlist.dictForKey("ZaldeMexParam");
                if (dictForKey != null) {
                    // Auto skin is written into resultBitmap itself, so it happens once per source
                    // and every later run starts from its output.
                    if (!this.filterPrepared) {
                        this.makeupEngine.applyAutoSkin(this.resultBitmap, this.faceData);
                        this.makeupEngine.setHairBodyMask(this.hairMaskTwo);
                        this.filterPrepared = true;
                    }
                    // A copy is dispatched so that no run's steps touch resultBitmap, which keeps
                    // repeated process calls from stacking effects.
                    dispatchCloudFilters(materialDir, this.resultBitmap.copy(), dictForKey, processHair, processMakeup, processFilter, processBackground, processCallback);
                } else if (processCallback != null) {
                    processCallback.onError(5);
                }
            }
        } else if (processCallback != null) {
            processCallback.onError(8);
        }
    }

}
