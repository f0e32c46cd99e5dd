/*
 * Wraps a native AR kernel. It loads effect configuration plists into five slots, queues the work
 * of applying them, and draws frames through the kernel. The config entry points (applyArConfig,
 * applyFaceliftConfig, applyFilterArConfig) parse a plist into pendingPlists through loadPlist,
 * then scheduleApply queues a Runnable in pendingTasks under queueLock. renderFrame drains that
 * queue before each draw, so pending plists become active and get their layers and parameter
 * values before the frame is drawn. Per-frame inputs such as face data, orientation, camera side
 * and gyroscope quaternion are kept in fields and pushed to the kernel inside renderFrame. Most
 * calls do nothing until initialize has run, and release deletes every loaded configuration and
 * drops queued tasks.
 */
package com.renvozo.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.text.TextUtils;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import app.bitmap.BitmapUtil;
import camera.effect.PictureData;
import com.renvozo.core.openglView.MTOpenGLUtil;
import com.renvozo.core.processor.FilterProcessor;
import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.libmt3dface.data.MTFace2DMesh;
import com.renvozo.libmt3dface.data.MTFace3DReconstructData;
import com.renvozo.libmt3dface.data.MTFaceInfo;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.mtlab.arkernelinterface.callback.ARKernelCallback;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelAnimalInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelBodyInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelFace2DReconstructorInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelFace3DReconstructorInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelFaceInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelGlobalInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelHandInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelPartControlInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelPlistDataInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ParamControl.ARKernelParamControlJNI;
import com.renvozo.mtlab.arkernelinterface.core.ParamControl.ARKernelParamSliderControlJNI;
import com.renvozo.mtlab.arkernelinterface.core.ParamControl.ARKernelParamStringControlJNI;
import com.renvozo.mtlab.arkernelinterface.core.ParamControl.ARKernelParamType;
import com.renvozo.mtlab.arkernelinterface.core.PartControl.ARKernelStaticPartControlInterfaceJNI;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;
import com.renvozo.debug.Logger;
import app.network.ArActivityApi;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps three plist maps keyed by slot. plistPaths holds the path last parsed, pendingPlists holds
 * parsed data waiting to be applied, and activePlists holds what the kernel is using now.
 */
public class ARKernelFilter {

    /**
     * Path recorded per slot. loadPlist compares against it to skip reparsing a path that is
     * already loaded.
     */
    private ConcurrentHashMap<PlistDataTypeEnum, String> plistPaths = new ConcurrentHashMap();
    /**
     * Written by loadPlist through putPendingPlist and removePendingPlist. Its monitor also guards
     * the pending-to-active swap in applyPendingPlists.
     */
    private ConcurrentHashMap<PlistDataTypeEnum, ARKernelPlistDataInterfaceJNI> pendingPlists = new ConcurrentHashMap();
    /**
     * Changed only by applyPendingPlists and cleared by release. layoutPlist, scheduleApply and
     * resetStates read it.
     */
    private ConcurrentHashMap<PlistDataTypeEnum, ARKernelPlistDataInterfaceJNI> activePlists = new ConcurrentHashMap();
    /**
     * The raw path last passed to applyArConfig. Together with deviceIsFront and previewRatio, it
     * lets a repeat call with the same three values return early.
     */
    private String currentPlistPath = "";
    private boolean deviceIsFront = false;
    /**
     * Sent to the kernel every frame, and used to rotate the bitmap captured in renderJalroTro.
     */
    private int deviceOrientation = 1;
    /**
     * Stays -1 until setPreviewResolution is called. renderFrame passes it to the kernel on every
     * frame.
     */
    private int previewWidth = -1;
    private int previewHeight = -1;
    private ARPreviewRatioEnum previewRatio = ARPreviewRatioEnum.ARPreviewTypeUnspecified;
    /**
     * One-shot flag. renderFrame consumes it by setting internal timer type 1 and a zero outside
     * delta time, then clears it.
     */
    private boolean timerReset = false;
    /**
     * When false, type 17 parts of the AR effect still take a layer but are switched off during
     * relayout.
     */
    private boolean partType17Enabled = false;
    /**
     * Gates startSound and every BGM play, stop and replay call in this class.
     */
    private boolean bgmEnabled = false;
    /**
     * Slider values keyed by param flag. applyParamValues writes them into parts of types 5, 97,
     * 94, 100 and 124.
     */
    private ConcurrentHashMap<ARKernelParamType.ParamFlagEnum, Float> paramFlagValues = new ConcurrentHashMap();

    /**
     * Filled by addJalroTroMessage and drained only by a flush task. Its own monitor guards both
     * sides.
     */
    private final List<String> jalroTroMessages = new LinkedList<>();


    /**
     * Set during relayout, and only when a filter-AR plist is active. When true, applyParamValues
     * sets gender type 2 on makeup parts and applyFaceData remaps gender 3 to 1.
     */
    private boolean genderOverride = false;
    /**
     * -1 means no override, so resolveSliderValue uses each slider's default.
     */
    protected float sliderOverride = -1f;
    /**
     * When false, renderFrame returns the source texture at once and does not drain queued tasks.
     */
    private boolean renderEnabled = true;
    /**
     * Set by applyFilterArConfig. When true, the filter-AR plist is applied even if the AR effect
     * has parts outside types 5, 100 and 124.
     */
    private boolean filterArSpecial = false;
    /**
     * Passed to the kernel as the capture flag. It also enables renderJalroTro and is passed as
     * isImageData to the 3D face fill.
     */
    private boolean imageCapture = false;
    /**
     * Guards pendingTasks. renderFrame holds it while the tasks run, so scheduleApply and release
     * on another thread wait until the drain ends.
     */
    protected final Object queueLock = new Object();
    /**
     * Serializes the kernel initialize and release sequences.
     */
    private final Object stateLock = new Object();
    private ARFilterTypeEnum filterType = ARFilterTypeEnum.Normal;
    private boolean jalroTroActive = false;
    /**
     * Last non-null value given to applyFaceData. fillFaceData3D reads it.
     */
    public MTFaceData faceData;
    /**
     * Both reconstructor wrappers are created on first use and then reused on every later call.
     */
    private ARKernelFace3DReconstructorInterfaceJNI face3DReconstructor = null;
    private ARKernelFace2DReconstructorInterfaceJNI face2DReconstructor = null;
    /**
     * Refilled by applyFaceData and pushed to the kernel each frame. After the draw its face count
     * is set to 0, so a frame with no new applyFaceData call sends zero faces.
     */
    private ARKernelFaceInterfaceJNI faceInterface;

    /**
     * Static, so it is shared by every instance. The constructor resets keys 10 and 11 to false,
     * setCameraFlag writes key AppConfig.retryLimit, and renderJalroTro reads key 11.
     */
    static public HashMap<Integer, Boolean> featureFlags = new HashMap<>(2);


    /**
     * Chooses the configuration and background file suffix in applyArConfig, and carries an int
     * code for each ratio.
     */
    public enum ARPreviewRatioEnum {
        ARPreviewTypeUnspecified(0),
        ARPreviewType1V1(1),
        ARPreviewType4V3(2),
        ARPreviewType16V9(3),
        ARPreviewTypeFull(4);

        ARPreviewRatioEnum(int type) {
            this.type = type;
        }

        int type;

        int getType() {
            return type;
        }
    }

    /**
     * JalroTro, together with imageCapture and jalroTroActive, turns on the capture pre-pass in
     * renderJalroTro.
     */
    public enum ARFilterTypeEnum {
        Normal,
        JalroTro
    }

    /**
     * Returns null in three cases. First, the same non-empty path is already recorded for this
     * slot, so nothing changes. Second, the path is empty, so the slot is cleared. Third, parsing
     * fails, so the slot is cleared. On success the data is prepared, its path recorded and it is
     * stored as pending. Example: calling twice with /a/configuration.plist for kAREffect parses
     * once, and the second call returns null.
     */
    private ARKernelPlistDataInterfaceJNI loadPlist(String plistPath, PlistDataTypeEnum type) {
        // An unchanged path leaves the pending and active entries for the slot as they are.
        if (!TextUtils.isEmpty(plistPaths.get(type)) && !TextUtils.isEmpty(plistPath) && plistPaths.get(type).equals(plistPath)) {
            return null;
        }
        if (!TextUtils.isEmpty(plistPath)) {
            ARKernelPlistDataInterfaceJNI plistData = kernel.parserConfiguration(plistPath);
            if (plistData != null) {
                // The data is prepared before it is stored, so a task that activates it finds it
                // ready.
                plistData.prepare();
                Logger.log("alex_AR", "ar parserConfiguration " + plistPath + "; plistDataInterfaceJNI: " + plistData);
                putOrRemove(plistPaths, type, plistPath);
                putPendingPlist(type, plistData);
            } else {
                // Clearing the pending entry makes the next applyPendingPlists delete the active
                // plist of this slot.
                plistPaths.remove(type);
                removePendingPlist(type);
            }
            return plistData;
        }
        plistPaths.remove(type);
        removePendingPlist(type);
        return null;

    }

    /**
     * Native kernel instance. The constructor builds it only after the process-wide global setup.
     */
    protected ARKernelInterfaceJNI kernel;


    /**
     * Bound to this filter and registered on the kernel by initialize.
     */
    ARKernelFilterCallback kernelCallback;
    /**
     * Set true only by initialize and false only by release.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private FilterCallback callback;

    /**
     * Holds what startSoundService returned, so a failed start leaves it false. It gates BGM calls
     * and setMusicVolume.
     */
    private AtomicBoolean soundPlaying = new AtomicBoolean(false);


    /**
     * Holds the caller's array by reference. setGyroscopeQuaternion ensures it has at least four
     * elements before renderFrame reads indices 0 to 3.
     */
    private final AtomicReference<float[]> gyroscopeQuaternion = new AtomicReference<>();

    /**
     * FIFO of apply tasks. Every add, remove and clear happens under queueLock, since LinkedList
     * is not thread-safe.
     */
    protected List<Runnable> pendingTasks;

    /**
     * The global kernel setup runs before the kernel instance is built. The kernel is not
     * initialized here, so initialize must be called before configs or frames take effect.
     */
    public ARKernelFilter(Context context) {
        initKernel(context);
        kernel = new ARKernelInterfaceJNI();
        initialized.set(false);
        pendingTasks = new LinkedList<>();
        featureFlags.put(10, false);
        featureFlags.put(11, false);

        kernelCallback = new ARKernelFilterCallback();
        kernelCallback.setFilter(this);
    }

    /**
     * Maps orientation codes in pairs to an EXIF rotation code: 2 or 6 use 6, 3 or 7 use 3, and 4
     * or 8 use 8. Any other code, including 1, returns the bitmap unchanged.
     */
    private Bitmap rotateBitmapForOrientation(Bitmap bitmap, int orientation) {
        switch (orientation) {
            case 2:
            case 6:
                return BitmapUtil.rotateByExif(bitmap, 6, false);
            case 3:
            case 7:
                return BitmapUtil.rotateByExif(bitmap, 3, false);
            case 4:
            case 8:
                return BitmapUtil.rotateByExif(bitmap, 8, false);
            default:
                return bitmap;
        }
    }

    /**
     * Process-wide kernel settings. The application context is passed rather than the given one,
     * the internal log level is 0, and the builtin directory name is fixed.
     */
    private void initKernel(Context context) {
        ARKernelGlobalInterfaceJNI.setContext(context.getApplicationContext());
        ARKernelGlobalInterfaceJNI.setInternalLogLevel(0);
        ARKernelGlobalInterfaceJNI.setBuiltinDirectory("ARKernelBuiltin");
    }

    /**
     * Part types 35, 30, 55 and 56. During relayout they take layers from the separate
     * specialLayer range when makeup handling is in effect.
     */
    private boolean isLayerSpecialPart(ARKernelPartControlInterfaceJNI part) {
        int partType = part.getPartType();
        return partType == 35 ||
                partType == 30 ||
                partType == 55 ||
                partType == 56;
    }

    /**
     * Does nothing when BGM is disabled or sound is already playing.
     */
    private void startSound() {
        if (this.bgmEnabled && !soundPlaying.get()) {
            soundPlaying.set(ARKernelGlobalInterfaceJNI.startSoundService());
        }
    }

    /**
     * Only a running service is stopped, so repeated calls are harmless.
     */
    private void stopSound() {
        if (soundPlaying.get()) {
            ARKernelGlobalInterfaceJNI.stopSoundService();
            soundPlaying.set(false);
        }
    }

    /**
     * Runs at the end of every scheduled task, after any relayout. Parts of types 5, 97, 94, 100
     * and 124 take slider values from paramFlagValues by flag. Other parts pass through only if
     * isMakeupPart holds: they may get gender type 2 and have their flag-4133 sliders of param
     * type 1 set from resolveSliderValue. Each new value is applied by setCurrentValue followed by
     * dispatch. Nothing happens before initialize or when no parts are loaded.
     */
    private void applyParamValues() {
        if (!isInitialized() || kernel.getLoadedPartControl() == null) {
            return;
        }
        final ARKernelPartControlInterfaceJNI[] loadedPartControl = kernel.getLoadedPartControl();
        if (loadedPartControl == null || loadedPartControl.length <= 0) {
            return;
        }
        for (int i = 0; i < loadedPartControl.length; i++) {
            final ARKernelPartControlInterfaceJNI part = loadedPartControl[i];
            if (part == null) {
                continue;
            }
            final int partType = part.getPartType();

            // these part types take their slider values from paramFlagValues
            if (partType == 5 ||
                    partType == 97 ||
                    partType == 94 ||
                    partType == 100 ||
                    partType == 124) {
                final ARKernelParamControlJNI[] paramControl = part.getParamControl();
                if (paramControl != null && paramControl.length > 0) {
                    for (int s = 0; s < paramControl.length; s++) {
                        ARKernelParamControlJNI arKernelParamControlJNI = paramControl[s];
                        if (arKernelParamControlJNI instanceof ARKernelParamSliderControlJNI) {
                            final ARKernelParamSliderControlJNI paramSlider = (ARKernelParamSliderControlJNI) arKernelParamControlJNI;
                            final int paramFlag = paramSlider.getParamFlag();
                            // Sliders with flag 0 are never matched.
                            if (paramFlag != 0) {
                                final Float value = paramFlagValues.get(paramFlag);
                                // A flag with no stored value leaves the slider at its current
                                // value.
                                if (value != null) {
                                    paramSlider.setCurrentValue(value);
                                    paramSlider.dispatch();
                                }
                            }
                        }
                    }
                }
            } else {
                // Non-makeup parts outside the five listed types get no values.
                if (!isMakeupPart(part)) {
                    continue;
                }
                if (genderOverride)
                    part.setGenderType(2);
                final ARKernelParamControlJNI[] paramControls = part.getParamControl();
                if (paramControls != null && paramControls.length != 0) {
                    for (int j = 0; j < paramControls.length; j++) {
                        final ARKernelParamControlJNI paramControl = paramControls[j];
                        if (paramControl instanceof ARKernelParamSliderControlJNI) {
                            final ARKernelParamSliderControlJNI paramSlider = (ARKernelParamSliderControlJNI) paramControl;
                            if (paramSlider.getParamType() == 1 && paramSlider.getParamFlag() == 4133) {
                                paramSlider.setCurrentValue(resolveSliderValue(paramSlider));
                                paramSlider.dispatch();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: sliderOverride 0.6 returns 0.6 whatever the default is. An override of -1 returns
     * the slider's own default. The test is an exact float comparison against the -1 sentinel.
     */
    protected float resolveSliderValue(final ARKernelParamSliderControlJNI slider) {
        final float value = slider.getDefaultValue();
        return (this.sliderOverride != -1f) ? this.sliderOverride : value;
    }

    /**
     * True for type 14, or for a static-control part of type 1 whose MU type is mouth, eyebrow,
     * eye or cheek. A type 1 part that is not static-control returns false.
     */
    private boolean isMakeupPart(ARKernelPartControlInterfaceJNI part) {
        int partType = part.getPartType();
        if (partType == 14) {
            return true;
        }
        if (partType == 1 &&
                part instanceof ARKernelStaticPartControlInterfaceJNI) {
            ARKernelStaticPartControlInterfaceJNI.MUTypeEnum muType = ((ARKernelStaticPartControlInterfaceJNI) part).getMUType();
            if (muType == ARKernelStaticPartControlInterfaceJNI.MUTypeEnum.MU_MOUTH ||
                    muType == ARKernelStaticPartControlInterfaceJNI.MUTypeEnum.MU_EYEBROW ||
                    muType == ARKernelStaticPartControlInterfaceJNI.MUTypeEnum.MU_EYE ||
                    muType == ARKernelStaticPartControlInterfaceJNI.MUTypeEnum.MU_CHEEK) {
                return true;
            }
        }
        return false;
    }


    /**
     * Read only during relayout, so it takes effect when the next config task runs.
     */
    public void setPartType17Enabled(boolean enable) {
        this.partType17Enabled = enable;
    }

    /**
     * A null value removes the key instead of being stored, which ConcurrentHashMap would reject.
     * A null map or key does nothing.
     */
    private void putOrRemove(ConcurrentHashMap map, Object key, Object value) {
        if (map == null || key == null) {
            return;
        }
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    /**
     * For each slot whose pending entry is a different object from its active one, this stops the
     * old active plist's BGM if it is playing and deletes it. The pending entry then becomes
     * active, or the slot is emptied when pending is null. Pending entries are not removed, so
     * afterwards both maps point at the same object. putPendingPlist, removePendingPlist and
     * release check that identity so a live configuration is not deleted.
     */
    private void applyPendingPlists() {
        synchronized (pendingPlists) {
            for (PlistDataTypeEnum key : PlistDataTypeEnum.values()) {
                final ARKernelPlistDataInterfaceJNI pending = pendingPlists.get(key);
                final ARKernelPlistDataInterfaceJNI active = activePlists.get(key);
                // The same object in both maps means the slot did not change.
                if (!(active == pending)) {
                    if (active != null) {
                        if (active.hasBGM() && bgmEnabled && soundPlaying.get()) {
                            active.stopBGM();
                        }
                        kernel.deleteConfiguration(active);
                    }
                    putOrRemove(activePlists, key, pending);
                }
            }
        }
    }

    /**
     * The replaced pending plist is deleted only if it is neither the new one nor the active one.
     * Example: loading A and then B before any frame deletes A, which was never activated. If A
     * was already active, it is kept until applyPendingPlists swaps it out.
     */
    private void putPendingPlist(PlistDataTypeEnum type, ARKernelPlistDataInterfaceJNI interfaceJNI) {
        synchronized (pendingPlists) {
            ARKernelPlistDataInterfaceJNI previous = pendingPlists.get(type);
            if (previous != null && previous != interfaceJNI && previous != activePlists.get(type)) {
                kernel.deleteConfiguration(previous);
            }
            putOrRemove(pendingPlists, type, interfaceJNI);
        }
    }

    /**
     * False when no AR effect is active. Relayout uses the result to decide whether the default
     * facelift plist is applied.
     */
    private boolean isSpecialFaceliftActive() {
        if (activePlists.get(PlistDataTypeEnum.kAREffect) != null) {
            return activePlists.get(PlistDataTypeEnum.kAREffect).isSpecialFacelift();
        }
        return false;
    }

    /**
     * A removed pending plist that is also active is left for applyPendingPlists to delete.
     */
    private void removePendingPlist(PlistDataTypeEnum type) {
        synchronized (pendingPlists) {
            ARKernelPlistDataInterfaceJNI previous = pendingPlists.remove(type);
            if (previous != null && previous != activePlists.get(type)) {
                kernel.deleteConfiguration(previous);
            }
        }
    }

    /**
     * Builds one MTFaceInfo per detected face and hands the array to the 3D interface, but only
     * when the kernel needs 3D reconstruction and the face model is loaded. A failed fill is
     * logged, not thrown.
     */
    private void fillFaceData3D(int dataWidth, int dataHeight, boolean isImageData) {
        if (!needsFace3DReconstructor() || faceData == null)
            return;
        final ArrayList<MTFaceFeature> faceFeautures = faceData.getFaceFeautures();
        if (faceFeautures == null || faceFeautures.isEmpty())
            return;
        MTFaceInfo[] faces = new MTFaceInfo[faceFeautures.size()];
        for (int f = 0; f < faceFeautures.size(); f++) {
            MTFaceInfo faceInfo = new MTFaceInfo();
            final PointF[] facePoints = faceFeautures.get(f).facePoints;
            // A face with fewer than 106 points keeps Face2DPoints unset but still passes its ID
            // and bounds.
            if (facePoints.length >= 106) {
                faceInfo.Face2DPoints = new float[212];
                // Points are interleaved as x then y. Example: point 10 goes to indices 20 and 21,
                // and point 105 fills 210 and 211.
                for (int i = 0, j = 0; i < 106; ++i, j += 2) {
                    faceInfo.Face2DPoints[j] = facePoints[i].x;
                    faceInfo.Face2DPoints[j + 1] = facePoints[i].y;
                }
            }
            faceInfo.FaceID = faceFeautures.get(f).ID;
            faceInfo.FaceWidth = (int) faceFeautures.get(f).faceBounds.width();
            faceInfo.FaceHeight = (int) faceFeautures.get(f).faceBounds.height();
            faces[f] = faceInfo;
        }
        if (FaceModelManager.getInstance(BaseApplication.getApplication()).isModelLoaded()) {
            boolean result = FaceModelManager.getInstance(BaseApplication.getApplication()).
                    get3DInterface().fillFADataByFrame(faces, dataWidth, dataHeight, isImageData);
            if (!result) {
                PugLog.recordLevel4("3DFace", "3DFace FillFADataByFrame fail!");
            }
        }
    }

    /**
     * Runs only for image capture with the JalroTro filter type active, before the main draw in
     * renderFrame.
     */
    private void renderJalroTro(int srcFrameBuffer, int dstFrameBuffer, int srcTexture, int dstTexture, int width, int height) {
        if (imageCapture && filterType == ARFilterTypeEnum.JalroTro && jalroTroActive) {
            // Only the background position is used here. The reload command is posted before the
            // draw.
            final JalroTroHelper.JalroTroPosition position = JalroTroHelper.JalroTroPosition.BG;
            final String resetMessage = JalroTroHelper.buildReloadCommand(position);
            kernel.postMessage("JALROTRO", resetMessage);

            // Attaches srcTexture to srcFrameBuffer and clears it to transparent black before the
            // kernel draw.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, srcFrameBuffer);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, srcTexture, 0);
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // Output sync is turned off before this draw, as it is in renderFrame.
            kernel.setIsSyncToTextureOut(false);
            boolean result = kernel.onDrawFrame(srcTexture, dstTexture, width, height, srcFrameBuffer, dstFrameBuffer);
            int resultTexture = srcTexture;
            int resultFramebuffer = srcFrameBuffer;
            // Reads back from dstTexture and dstFrameBuffer only when the draw succeeded and the
            // kernel's result is dstTexture. Otherwise it reads from the source pair.
            if (result && kernel.getResult() == dstTexture) {
                resultTexture = dstTexture;
                resultFramebuffer = dstFrameBuffer;
            }
            if (result) {
                // Reads the full width by height region of the chosen texture.
                Bitmap bitmap = MTOpenGLUtil.getBitmapFromTexture(resultTexture, 0, 0, width, height, resultFramebuffer);
                if (BitmapUtil.isValid(bitmap)) {
                    bitmap = rotateBitmapForOrientation(bitmap, deviceOrientation);
                    // The second cutout argument depends on AppConfig.retryLimit and featureFlags
                    // key 11. The result goes into previewCustomizedBitmap.
                    if (AppConfig.retryLimit == 11 && !featureFlags.get(11)) {
                        PictureData.getInstance().previewCustomizedBitmap.value = FilterProcessor.renderBitmapCutoutRegionProcess(bitmap, 13);
                    } else {
                        PictureData.getInstance().previewCustomizedBitmap.value = FilterProcessor.renderBitmapCutoutRegionProcess(bitmap, 5);
                    }

                }
                // Posted after every successful draw, even when the bitmap was not valid.
                postJalroTroMessage(position);
            }
        }
    }

    /**
     * When the kernel reports total face state 2, the AR effect and background plists have their
     * state reset. This runs every frame just before the draw.
     */
    private void resetStates() {
        if (kernel.getTotalFaceState() == 2) {
            if (activePlists.get(PlistDataTypeEnum.kAREffect) != null) {
                activePlists.get(PlistDataTypeEnum.kAREffect).resetState();
            }
            if (activePlists.get(PlistDataTypeEnum.kBackgroundEffect) != null) {
                activePlists.get(PlistDataTypeEnum.kBackgroundEffect).resetState();
            }
        }
    }

    /**
     * When not initialized, this calls onNoConfig and queues nothing. Otherwise the task runs at
     * the start of the next renderFrame. With reset and flush both false it swaps in pending
     * plists and redoes the layout. Reset restarts plist state and BGM, and flush posts queued
     * messages. Every mode reapplies param values. onPlistApplied fires only for a non-empty path
     * and a non-null type, so reloadPlists never triggers it.
     */
    private void scheduleApply(final boolean reset, final boolean flush, final String plistPath, final PlistDataTypeEnum type) {
        if (!isInitialized()) {
            if (callback != null) {
                callback.onNoConfig();
            }
            return;
        }
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!reset && !flush) {
                    applyPendingPlists();
                    // Parts are unloaded before layers are reassigned and reloaded at the end by
                    // reloadPartControl.
                    kernel.unloadPart();
                    // Queried after the swap, so it reflects the AR effect that has just become
                    // active.
                    boolean specialFaceliftActive = isSpecialFaceliftActive();
                    // layer设置
                    final int backgroundLayer = 5;
                    // Example: background parts 3 take layers 5 to 7 (returns 8). Debug starts at
                    // 48 with 2 parts, 48 and 49 (returns 50). Facelift then uses 50 to 53
                    // (returns 54). AR effect parts start at 54, special parts at 38 and makeup
                    // parts at 8. An empty slot returns its start unchanged, so with no background
                    // the debug range starts at 45.
                    final int backgroundLayers = layoutPlist(PlistDataTypeEnum.kBackgroundEffect, backgroundLayer, true);
                    final int alwaysLastLayers = layoutPlist(PlistDataTypeEnum.kARDebug, backgroundLayers + 40, true);
                    // The facelift plist is laid out either way but applied only when the AR
                    // effect is not a special facelift.
                    final int faceliftLayers = layoutPlist(PlistDataTypeEnum.kDefaultFacelift, alwaysLastLayers, !specialFaceliftActive);
                    ARKernelPlistDataInterfaceJNI activeARPlistData = activePlists.get(PlistDataTypeEnum.kAREffect);
                    int currentLayer = faceliftLayers;
                    // special parts are layered between the background and the debug layers
                    int specialLayer = backgroundLayers + 30;
                    int basePartLayer = backgroundLayers;
                    // Stays true only if every AR part is of type 5, 100 or 124, or if there is no
                    // AR plist or no parts.
                    boolean needsMakeup = true;
                    if (activeARPlistData != null) {
                        activeARPlistData.setApply(true);
                        activeARPlistData.setLayer(currentLayer);
                        ARKernelPartControlInterfaceJNI[] parts = activeARPlistData.getPartControl();
                        if (parts != null) {
                            boolean hasFaceliftPlist = activePlists.get(PlistDataTypeEnum.kDefaultFacelift) != null;
                            boolean force3DEffectUnderFacelift = !specialFaceliftActive && hasFaceliftPlist;
                            // Turns true at the first type 5, 100 or 124 part and stays true.
                            // Parts before it are classified with it false, so part order changes
                            // the result.
                            boolean hasMakeupPart = false;
                            for (int i = 0; i < parts.length; i++) {
                                ARKernelPartControlInterfaceJNI part = parts[i];
                                int partType = part.getPartType();
                                if (!hasMakeupPart && (partType == 5 ||
                                        partType == 100 ||
                                        partType == 124)) {
                                    hasMakeupPart = true;
                                }
                                if (!(partType == 5 ||
                                        partType == 100 ||
                                        partType == 124)) {
                                    needsMakeup = false;
                                }
                                // Under a facelift, parts of types 5, 100 and 124 are switched
                                // off. Makeup parts go to the basePartLayer range when a facelift
                                // or an earlier 5, 100 or 124 part is present.
                                if (force3DEffectUnderFacelift && (partType == 5 ||
                                        partType == 100 ||
                                        partType == 124)) {
                                    part.setApply(false);
                                } else if ((force3DEffectUnderFacelift || hasMakeupPart) && isMakeupPart(part)) {
                                    part.setApply(true);
                                    part.setPartControlLayer(basePartLayer);
                                    basePartLayer++;
                                } else if (!force3DEffectUnderFacelift && !hasMakeupPart || !isLayerSpecialPart(part)) {
                                    part.setApply(true);
                                    part.setPartControlLayer(currentLayer);
                                    currentLayer++;
                                    // A disabled type 17 part still consumes a layer number.
                                    if (!partType17Enabled && partType == 17) {
                                        part.setApply(false);
                                    }
                                } else {
                                    part.setApply(true);
                                    part.setPartControlLayer(specialLayer);
                                    specialLayer++;
                                }
                            }
                        }
                    }
                    // The filter-AR plist is switched off only when it is not special, an AR
                    // effect is active, and that effect has a part outside types 5, 100 and 124.
                    // Otherwise it is applied after the AR parts. genderOverride changes only when
                    // a filter-AR plist exists.
                    if (!filterArSpecial && activeARPlistData != null && !needsMakeup) {
                        ARKernelPlistDataInterfaceJNI activeFilterPlistData = activePlists.get(PlistDataTypeEnum.kFilterAR);
                        if (activeFilterPlistData != null) {
                            genderOverride = false;
                            activeFilterPlistData.setApply(false);
                        }
                    } else {
                        ARKernelPlistDataInterfaceJNI activeFilterPlistData = activePlists.get(PlistDataTypeEnum.kFilterAR);
                        if (activeFilterPlistData != null) {
                            genderOverride = true;
                            activeFilterPlistData.setApply(true);
                            activeFilterPlistData.setLayer(currentLayer);
                            ARKernelPartControlInterfaceJNI[] parts = activeFilterPlistData.getPartControl();
                            if (parts != null) {
                                for (int i = 0; i < parts.length; i++) {
                                    ARKernelPartControlInterfaceJNI part = parts[i];
                                    // 美妆类创建特定部位
                                    if (isMakeupPart(part)) {
                                        part.setApply(true);
                                        // Filter makeup parts continue the same basePartLayer
                                        // range as the AR makeup parts.
                                        part.setPartControlLayer(basePartLayer);
                                        basePartLayer++;
                                    } else {
                                        part.setApply(true);
                                        part.setPartControlLayer(currentLayer);
                                        currentLayer++;
                                    }
                                }
                            }
                        }
                    }


                    // BGM starts only if the sound service is already running. startSound itself
                    // is called only from setMusicEnabled.
                    if (activeARPlistData != null && activeARPlistData.hasBGM() && bgmEnabled && soundPlaying.get()) {
                        activeARPlistData.playBGM();
                    }

                    ARKernelPlistDataInterfaceJNI activeBackgroundPlist = activePlists.get(PlistDataTypeEnum.kBackgroundEffect);
                    if (activeBackgroundPlist != null && activeBackgroundPlist.hasBGM() && bgmEnabled && soundPlaying.get()) {
                        activeBackgroundPlist.playBGM();
                    }
                    // Called once, after every plist and part has its layer and apply flag.
                    kernel.reloadPartControl();
                }

                if (reset) {
                    ARKernelPlistDataInterfaceJNI[] plists = {
                            activePlists.get(PlistDataTypeEnum.kAREffect),
                            activePlists.get(PlistDataTypeEnum.kBackgroundEffect),
                            activePlists.get(PlistDataTypeEnum.kFilterAR),
                    };

                    for (ARKernelPlistDataInterfaceJNI plist : plists) {
                        if (plist != null) {
                            plist.resetState();
                            // The filter-AR plist has its state reset but its BGM is never
                            // replayed.
                            if (plist != activePlists.get(PlistDataTypeEnum.kFilterAR)
                                    && plist.hasBGM() && bgmEnabled && soundPlaying.get()) {
                                plist.replayBGM();
                            }
                        }
                    }
                }

                // Runs after the layout, so newly loaded parts receive the stored slider values.
                applyParamValues();
                if (flush) {
                    // Drains every queued JalroTro message in arrival order.
                    synchronized (jalroTroMessages) {
                        while (!jalroTroMessages.isEmpty()) {
                            kernel.postMessage("JALROTRO", jalroTroMessages.remove(0));
                        }
                    }
                }
                if (callback != null && !TextUtils.isEmpty(plistPath) && type != null) {
                    callback.onPlistApplied(type);
                }
            }
        };
        // Queued under the same lock renderFrame drains with, so tasks run in the order they were
        // scheduled.
        synchronized (queueLock) {
            pendingTasks.add(task);
        }
    }

    /**
     * Gives the slot's plist the start layer and the apply flag, then gives its parts consecutive
     * layers. It returns the next free layer. Example: start 5 with 3 parts gives layers 5, 6 and
     * 7 and returns 8. An empty slot or a plist with no parts returns the start value.
     */
    private int layoutPlist(PlistDataTypeEnum type, int startLayer, boolean apply) {
        ARKernelPlistDataInterfaceJNI plist = activePlists.get(type);
        if (plist == null) {
            return startLayer;
        }
        int layer = startLayer;
        plist.setLayer(layer);
        plist.setApply(apply);
        ARKernelPartControlInterfaceJNI[] parts = plist.getPartControl();
        if (parts != null) {
            for (ARKernelPartControlInterfaceJNI part : parts) {
                part.setPartControlLayer(layer);
                layer++;
            }
        }
        return layer;
    }

    /**
     * For the background position, a known background path gives a reload-path command. A missing
     * path, or any other position, gives a restore command.
     */
    private void postJalroTroMessage(JalroTroHelper.JalroTroPosition position) {
        String message;
        if (position == JalroTroHelper.JalroTroPosition.BG) {
            String backgroundPath = JalroTroHelper.getBackgroundPath();
            if (backgroundPath != null) {
                message = JalroTroHelper.buildReloadPathCommand(position, backgroundPath);
            } else {
                message = JalroTroHelper.buildRestoreCommand(position);
            }
        } else {
            message = JalroTroHelper.buildRestoreCommand(position);
        }
        kernel.postMessage("JALROTRO", message);
    }


    /**
     * Only stored here. renderFrame sends it to the kernel on the next frame.
     */
    public void setPreviewResolution(int width, int height) {
        if (previewWidth != width
                || previewHeight != height) {
            previewWidth = width;
            previewHeight = height;
        }
    }

    /**
     * Does nothing unless the face model is loaded. The kernel receives the reconstructor only
     * when FaceUtil fills it successfully.
     */
    public void setFace2DMesh(final int textureId, final long timestamp, final int width, final int height, final float mirror) {
        if (FaceModelManager.getInstance(BaseApplication.getApplication()).isModelLoaded()) {
            MTFace2DMesh face2DMesh = FaceModelManager.getInstance(BaseApplication.getApplication())
                    .get2DInterface()
                    .getFace2DMesh(timestamp, width, height, mirror);
            if (face2DReconstructor == null) {
                face2DReconstructor = new ARKernelFace2DReconstructorInterfaceJNI();
            }
            if (FaceUtil.fillFace2DMesh(face2DMesh, textureId, face2DReconstructor)) {
                kernel.setNativeFace2DReconstructorData(face2DReconstructor);
            }
        }
    }


    /**
     * Guarded only by a non-null kernel, not by initialization. initialize calls it with source 4.
     */
    public void setSlamDataSource(int slamType) {
        if (kernel != null) {
            kernel.setSlamDataSource(slamType);
        }
    }

    /**
     * Mirrors setFace2DMesh for 3D data: the reconstructor is created lazily, and the kernel is
     * updated only on a successful fill.
     */
    void setFace3DData(final int textureId, final int width, final int height, final boolean hasMatrix, final boolean isImageData, final long frameTime) {
        if (FaceModelManager.getInstance(BaseApplication.getApplication()).isModelLoaded()) {
            MTFace3DReconstructData face3DData = FaceModelManager.getInstance(BaseApplication.getApplication())
                    .get3DInterface()
                    .get3DReconstructData(textureId, width, height,
                            frameTime, hasMatrix, isImageData);
            if (face3DReconstructor == null) {
                face3DReconstructor = new ARKernelFace3DReconstructorInterfaceJNI();
            }
            if (FaceUtil.fillFace3DReconstruct(face3DData, textureId, width, hasMatrix, face3DReconstructor)) {
                kernel.setNativeFace3DReconstructorData(face3DReconstructor);
            }
        }
    }


    /**
     * Ignored unless initialized and the sound service is running.
     */
    public void setMusicVolume(float musicVolume) {
        if (isInitialized()) {
            if (soundPlaying.get()) {
                kernel.setMusicVolume(musicVolume);
            }
        }
    }

    /**
     * Does nothing if either string is empty. parameter must parse as an int, or Integer.parseInt
     * throws NumberFormatException before any request is sent. Only success is logged.
     */
    public void sendLuaMessage(String ar_id, String parameter) {
        if (!TextUtils.isEmpty(ar_id) && !TextUtils.isEmpty(parameter)) {
            PugLog.recordLevel1("LuaMessageCallback", "type: " + ar_id
                    + ", what: " + parameter);
            new ArActivityApi().requestArActivity(ar_id, Integer.parseInt(parameter),
                    new BaseResponseCallback() {
                        @Override
                        public void handleResponseSuccess(Object data, boolean isNeedSaveCache) {
                            super.handleResponseSuccess(data, isNeedSaveCache);
                            PugLog.recordLevel1("LuaMessageCallback", "handleResponseSuccess ");
                        }
                    });
        }
    }

    public void setSourceImageBuffer(final ByteBuffer sourceImage, final int width, final int height, final int bytesPerRow, final int pixelFormat, final int orientation) {
        // The last two kernel arguments are always passed as null.
        kernel.setSourceImageDataWithByteBuffer(sourceImage, width, height, bytesPerRow, pixelFormat, orientation, null, null);
    }

    public void setValidRect(final int srcX, final int srcY, final int validWidth, final int validHeight, final int bufferWidth, final int bufferHeight) {
        kernel.setValidRect(srcX, srcY, validWidth, validHeight, bufferWidth, bufferHeight);
    }


    /**
     * Returns at once if already initialized. The kernel setup, flag and callback registration run
     * under stateLock. Slam source 4 and the makeup public param config are set afterwards,
     * outside the lock. Because kernelCallback is registered here, a callback set earlier through
     * setFilterCallback is replaced.
     */
    public void initialize() {
        if (isInitialized()) {
            return;
        }
        synchronized (stateLock) {
            kernel.initialize();
            initialized.set(true);
            kernel.setCallbackObject(kernelCallback);
        }
        setSlamDataSource(4);

        kernel.loadPublicParamConfiguration("MakeupPublicParamConfiguration.plist");
    }

    public void setViewSize(final int viewWidth, final int viewHeight) {
        kernel.setViewSize(viewWidth, viewHeight);
    }


    /**
     * This and the other need* queries return false before initialize, so detectors are not run
     * for an uninitialized kernel.
     */
    public boolean needsMivoRio() {
        return isInitialized() && kernel.needMivoRio();
    }


    public boolean isInitialized() {
        return initialized.get();
    }

    public void onTouchBegin(int tx, int ty, int pointerId) {
        if (isInitialized()) {
            kernel.onTouchBegin(tx, ty, pointerId);
        }
    }

    public boolean needsFaceDetect() {
        return isInitialized() && kernel.needFaceDetect();
    }

    public void onTouchEnd(int tx, int ty, int pointerId) {
        if (isInitialized()) {
            kernel.onTouchEnd(tx, ty, pointerId);
        }
    }

    public boolean needsHandDetect() {
        return isInitialized() && kernel.needHandDetect();
    }

    public void onTouchMove(int tx, int ty, int pointerId) {
        if (isInitialized()) {
            kernel.onTouchMove(tx, ty, pointerId);
        }
    }

    public boolean needsHandPoseDetect() {
        return isInitialized() && kernel.needHandPoseDetect();
    }

    public boolean needsFace3DReconstructor() {
        return isInitialized() && kernel.needFace3DReconstructor();
    }

    /**
     * Unlike the other queries, this checks only that the kernel exists, not that it is
     * initialized.
     */
    public boolean needsTouchListener() {
        return kernel != null && kernel.needTouchListener();
    }

    public boolean needsSkySegment() {
        return isInitialized() && kernel.needSkySegment();
    }

    public boolean needsBodySegment() {
        return isInitialized() && kernel.needBodySegment();
    }

    public boolean needsHairSegment() {
        return isInitialized() && kernel.needHairSegment();
    }

    public boolean needsBodyDetect() {
        return isInitialized() && kernel.needBodyDetect();
    }

    /**
     * This and the hand and body setters ignore null data and any call made before initialize.
     */
    public void setAnimalData(ARKernelAnimalInterfaceJNI animalData) {
        if (isInitialized() && animalData != null) {
            kernel.setNativeAnimalData(animalData);
        }
    }

    /**
     * Same as applyFaceData.
     */
    public void setFaceData(MTFaceData faceInfo) {
        applyFaceData(faceInfo);
    }

    public void setHandData(ARKernelHandInterfaceJNI handData) {
        if (isInitialized() && handData != null) {
            kernel.setNativeHandData(handData);
        }
    }

    public void setBodyData(ARKernelBodyInterfaceJNI bodyData) {
        if (isInitialized() && bodyData != null) {
            kernel.setNativeBodyData(bodyData);
        }
    }

    public void setSkyMask(int maskTexture, int maskWidth, int maskHeight) {
        if (isInitialized()) {
            kernel.setSkySegmentMask(maskTexture, maskWidth, maskHeight);
        }
    }

    public void setBodyMask(int maskTexture, int maskWidth, int maskHeight) {
        if (isInitialized()) {
            kernel.setBodySegmentMask(maskTexture, maskWidth, maskHeight);
        }
    }

    public void setHairMask(int maskTexture, int maskWidth, int maskHeight) {
        if (isInitialized()) {
            kernel.setHairSegmentMask(maskTexture, maskWidth, maskHeight);
        }
    }

    /**
     * Clears the flag first so guarded calls stop, then unloads parts and deletes each
     * configuration once. Active is skipped when it is the same object as pending. It clears the
     * maps, releases the kernel and resets the applyArConfig state so the next call is not skipped
     * as unchanged. paramFlagValues, sliderOverride and jalroTroMessages are kept. It waits for
     * queueLock, so it cannot clear the queue during a drain.
     */
    public void release() {
        synchronized (stateLock) {
            initialized.set(false);
            kernel.clearCallbackObject();
            kernel.unloadPart();
            for (PlistDataTypeEnum type : PlistDataTypeEnum.values()) {
                ARKernelPlistDataInterfaceJNI plist = pendingPlists.get(type);
                if (plist != null) {
                    kernel.deleteConfiguration(plist);
                }
                ARKernelPlistDataInterfaceJNI active = activePlists.get(type);
                if (active != null && active != plist) {
                    kernel.deleteConfiguration(active);
                }
            }
            pendingPlists.clear();
            activePlists.clear();
            plistPaths.clear();
            kernel.release();
            faceInterface = null;
            deviceIsFront = false;
            timerReset = false;
            currentPlistPath = "";
            previewRatio = ARPreviewRatioEnum.ARPreviewTypeUnspecified;
        }
        synchronized (queueLock) {
            stopSound();
            pendingTasks.clear();
        }
    }

    /**
     * Returns the kernel's result texture after a successful draw, or srcTexture when rendering is
     * disabled, the filter is uninitialized or the draw fails. Queued tasks run before the
     * initialized check, then the JalroTro pre-pass. Next the stored per-frame state is pushed, 3D
     * face data is filled, caches are updated and states reset before drawing. onFrameRendered is
     * called whether or not the draw succeeded.
     */
    public int renderFrame(int srcFrameBuffer, int dstFrameBuffer, int srcTexture, int dstTexture, int width, int height) {
        if (!renderEnabled)
            return srcTexture;
        // Run pending tasks
        synchronized (queueLock) {
            while (!pendingTasks.isEmpty()) {
                Runnable runnable = pendingTasks.remove(0);
                runnable.run();
            }
        }
        if (!isInitialized()) {
            return srcTexture;
        }
        renderJalroTro(srcFrameBuffer, dstFrameBuffer, srcTexture, dstTexture, width, height);
        int textureId = srcTexture;

        if (faceInterface != null) {
            kernel.setNativeFaceData(faceInterface);
        }
        kernel.setCurrentRenderIsForImageCapture(imageCapture);
        kernel.setDeviceIsFrontCamera(deviceIsFront);
        kernel.setDeviceOrientationType(deviceOrientation);
        kernel.setPreviewResolution(previewWidth, previewHeight);
        kernel.setPreviewSize(width, height);

        final AtomicReference<float[]> quaternion = gyroscopeQuaternion;
        // The field is final and set at construction, so only the array inside can be null.
        if (quaternion != null) {
            float[] quatArray = quaternion.get();
            if (quatArray != null) {
                kernel.setGyroscopeQuaternionData(quatArray[0], quatArray[1], quatArray[2], quatArray[3]);
            }
        }

        fillFaceData3D(width, height, imageCapture);

        // Consumed here, so the timer reset reaches the kernel on exactly one frame.
        if (timerReset) {
            kernel.setInternalTimerType(1);
            kernel.setOutsideDeltaTime(0f);
            timerReset = false;
        }

        kernel.updateCacheData();
        // Runs after updateCacheData, so it acts on the face state cached for this frame.
        resetStates();
        // Sync to the output texture is turned off before each draw, as in renderJalroTro.
        kernel.setIsSyncToTextureOut(false);
        boolean result = kernel.onDrawFrame(srcTexture, dstTexture, width, height, srcFrameBuffer, dstFrameBuffer);
        if (result) {
            textureId = kernel.getResult();
        }
        if (faceInterface != null) {
            // The count is cleared after each draw, so faces are resent only when applyFaceData is
            // called again.
            faceInterface.setFaceCount(0);
        }
        if (callback != null) {
            callback.onFrameRendered(srcFrameBuffer, dstFrameBuffer, srcTexture, dstTexture, width, height);
        }
        return textureId;
    }


    /**
     * Sets every string param whose key equals identifier across all parts of the given plist, and
     * dispatches each one. plistData and identifier must be non-null, since both are dereferenced.
     * Parts with no params are skipped.
     */
    public void applyStringParam(ARKernelPlistDataInterfaceJNI plistData, final String identifier, final String stringValue) {
        final ARKernelPartControlInterfaceJNI[] parts = plistData.getPartControl();
        if (parts == null) {
            return;
        }
        for (int i = 0; i < parts.length; i++) {
            ARKernelPartControlInterfaceJNI part = parts[i];
            final ARKernelParamControlJNI[] params = part.getParamControl();
            if (params == null)
                continue;
            for (int j = 0; j < params.length; j++) {
                final ARKernelParamControlJNI param = params[j];
                if (param instanceof ARKernelParamStringControlJNI) {
                    final ARKernelParamStringControlJNI stringParam = (ARKernelParamStringControlJNI) param;
                    if (identifier.equals(stringParam.getStringKey())) {
                        stringParam.setCurrentValue(stringValue);
                        stringParam.dispatch();
                    }
                }
            }
        }
    }

    /**
     * Read only by renderJalroTro. Both values must be set for the capture pre-pass to run.
     */
    public void setFilterType(ARFilterTypeEnum filterType, boolean hasJalroTro) {
        this.filterType = filterType;
        this.jalroTroActive = hasJalroTro;
    }

    /**
     * Declaration order is the iteration order in applyPendingPlists and release. Draw layers are
     * set by the relayout task, not by this order.
     */
    public enum PlistDataTypeEnum {
        kDefaultFacelift,
        kFilterAR,
        kBackgroundEffect,
        kAREffect,
        kARDebug
    }

    /**
     * onPlistApplied and onFrameRendered run on the thread that calls renderFrame. onStringParams
     * and most onNoConfig calls run on the thread that calls the config methods.
     */
    public interface FilterCallback {
        void onFrameRendered(int srcFrameBuffer, int dstFrameBuffer, int srcTexture, int dstTexture, int width, int height);

        void onPlistApplied(ARKernelFilter.PlistDataTypeEnum type);

        void onStringParams(ARKernelPlistDataInterfaceJNI plistDataInterfaceJNI, ArrayList<String> stringParamKeys);

        void onNoConfig();
    }


    /**
     * The key is whatever AppConfig.retryLimit holds at call time. renderJalroTro reads key 11.
     */
    public void setCameraFlag(boolean isLianGanJi) {
        featureFlags.put(AppConfig.retryLimit, isLianGanJi);
    }

    /**
     * Replaces the kernel callback registered by initialize. If called before initialize,
     * initialize will register kernelCallback over it.
     */
    public void setFilterCallback(FilterCallback callback, final ARKernelCallback kernelCallback) {
        this.callback = callback;
        if (kernel != null) {
            kernel.setCallbackObject(kernelCallback);
        }
    }

    /**
     * Takes effect on the next renderFrame.
     */
    public void setImageCapture(boolean isImageCapture) {
        imageCapture = isImageCapture;
    }

    /**
     * Returns without change when uninitialized, or when path, camera side and ratio all match the
     * last call. A side or ratio change arms the timer reset. Front cameras use configuration plus
     * the ratio suffix and .plist. Back cameras prefer the ratio-specific _backcamera file, then
     * configuration_backcamera.plist, then the plain ratio file. configuration.plist is the final
     * fallback, else null. Background files follow the same steps.
     */
    public void applyArConfig(String plistPath, final boolean isFrontCamera, final ARPreviewRatioEnum ratio) {
        PugLog.recordLevel2("alex_AR", "effect_jd applyARConfig plist[" + plistPath + "] isFront[" + isFrontCamera + "] previewType[" + ratio + "]");
        if (plistPath == null) {
            plistPath = "";
        }
        if (!isInitialized()) {
            return;
        }
        if (plistPath.equals(currentPlistPath) && isFrontCamera == deviceIsFront && ratio == previewRatio) {
            return;
        }
        // 只有摄像头发生变化，索引才需要重置
        if (isFrontCamera != deviceIsFront || ratio != previewRatio) {
            timerReset = true;
        }
        // State is recorded before the file checks, so a later return through onNoConfig still
        // counts as the current config.
        currentPlistPath = plistPath;
        deviceIsFront = isFrontCamera;
        previewRatio = ratio;
        String bgPath = null;
        if (!TextUtils.isEmpty(plistPath)) {
            File arKernelConfig = new File(plistPath);
            // A path that does not exist is passed to loadPlist unchanged, with no background, so
            // the background slot is cleared.
            if (arKernelConfig.exists()) {
                File pathRoot = arKernelConfig.getParentFile();
                if (pathRoot == null) {
                    if (callback != null) {
                        callback.onNoConfig();
                    }
                    return;
                }

                String filterPath = pathRoot.getAbsolutePath();
                String configPath = filterPath + "/configuration";
                bgPath = filterPath + "/background";
                switch (ratio) {
                    case ARPreviewType1V1:
                        configPath = filterPath + "/configuration_1_1";
                        bgPath = filterPath + "/background_1_1";
                        break;

                    case ARPreviewType4V3:
                        configPath = filterPath + "/configuration_4_3";
                        bgPath = filterPath + "/background_4_3";
                        break;

                    case ARPreviewType16V9:
                        configPath = filterPath + "/configuration_16_9";
                        bgPath = filterPath + "/background_16_9";
                        break;

                    case ARPreviewTypeFull:
                        configPath = filterPath + "/configuration_full";
                        bgPath = filterPath + "/background_full";
                        break;

                    default:
                        break;
                }
                if (isFrontCamera) {
                    configPath += ".plist";
                    bgPath += ".plist";
                } else {
                    // Example: 4:3 ratio, back camera, and a folder holding only
                    // configuration_backcamera.plist. configuration_4_3_backcamera.plist is
                    // missing, so configuration_backcamera.plist is used.
                    if (new File(configPath + "_backcamera.plist").exists()) {
                        configPath += "_backcamera.plist";
                    } else if (new File(filterPath + "/configuration_backcamera.plist").exists()) {
                        configPath = filterPath + "/configuration_backcamera.plist";
                    } else {
                        configPath += ".plist";
                    }
                    if (new File(bgPath + "_backcamera.plist").exists()) {
                        bgPath += "_backcamera.plist";
                    } else if (new File(filterPath + "/background_backcamera.plist").exists()) {
                        bgPath = filterPath + "/background_backcamera.plist";
                    } else {
                        bgPath += ".plist";
                    }
                }

                if (!new File(configPath).exists()) {
                    configPath = filterPath + "/configuration.plist";
                    if (!new File(configPath).exists()) {
                        configPath = null;
                    }
                }

                if (!new File(bgPath).exists()) {
                    bgPath = filterPath + "/background.plist";
                    if (!new File(bgPath).exists()) {
                        bgPath = null;
                    }
                }
                plistPath = configPath;
            }
        } else {
            plistPath = null;
        }
        // A null or empty resolved path clears the AR effect slot. A repeat of the already-loaded
        // path returns null, so no string params are reported.
        final ARKernelPlistDataInterfaceJNI plistDataInterfaceJNI = loadPlist(plistPath, PlistDataTypeEnum.kAREffect);
        loadPlist(bgPath, PlistDataTypeEnum.kBackgroundEffect);
        // String param keys are collected in part order, duplicates included. The callback fires
        // only when at least one key exists.
        if (plistDataInterfaceJNI != null && plistDataInterfaceJNI.getPartControl() != null) {
            ArrayList<String> stringParams = new ArrayList<>();
            final ARKernelPartControlInterfaceJNI[] parts = plistDataInterfaceJNI.getPartControl();
            for (int i = 0; i < parts.length; i++) {
                final ARKernelParamControlJNI[] params = parts[i].getParamControl();

                if (params == null)
                    continue;
                for (int j = 0; j < params.length; j++) {
                    final ARKernelParamControlJNI param = params[j];
                    if (param instanceof ARKernelParamStringControlJNI) {
                        final ARKernelParamStringControlJNI stringParam = (ARKernelParamStringControlJNI) param;
                        final String identifier = stringParam.getStringKey();
                        stringParams.add(identifier);
                    }
                }
            }
            if (callback != null && stringParams.size() > 0) {
                callback.onStringParams(plistDataInterfaceJNI, stringParams);
            }
        }
        // The resolved path is passed on, so onPlistApplied fires only when a configuration file
        // was found or the given path was kept.
        scheduleApply(false, false, plistPath, PlistDataTypeEnum.kAREffect);
    }


    /**
     * Logs only on change. The new value reaches the kernel on the next frame.
     */
    public void setDeviceOrientation(int orientation) {
        if (deviceOrientation != orientation) {
            PugLog.recordLevel1("alex_AR", "setDeviceOrientation deviceOrientationEnum = " + orientation);
            deviceOrientation = orientation;
        }
    }

    /**
     * Null input is ignored and keeps the previous interface and faceData. The object returned by
     * fillFaceInterface replaces the field. When genderOverride is true, gender 3 is remapped to
     * 1. Example: two faces with genders 3 and 2 become 1 and 2. genderOverride reflects the last
     * relayout.
     */
    public void applyFaceData(MTFaceData faceFeaturesHolder) {
        if (faceFeaturesHolder != null) {
            if (faceInterface == null) {
                faceInterface = new ARKernelFaceInterfaceJNI();
            }
            faceInterface = FaceUtil.fillFaceInterface(faceFeaturesHolder, faceInterface);
            if (genderOverride) {
                for (int i = 0; i < faceFeaturesHolder.getFaceCounts(); i++) {
                    if (faceInterface.getGender(i) == 3) {
                        faceInterface.setGender(i, 1);
                    }
                }
            }
            this.faceData = faceFeaturesHolder;
        }
    }

    /**
     * Null becomes empty, which clears the facelift slot. A relayout is queued even when the path
     * is unchanged.
     */
    public void applyFaceliftConfig(String plistPath) {
        PugLog.recordLevel2("alex_AR", "effect_jd applyFaceliftConfig :" + plistPath);

        if (plistPath == null) {
            plistPath = "";
        }
        if (!isInitialized()) {
            return;
        }
        loadPlist(plistPath, PlistDataTypeEnum.kDefaultFacelift);
        scheduleApply(false, false, plistPath, PlistDataTypeEnum.kDefaultFacelift);
    }

    /**
     * The value is applied only when a later scheduled task runs applyParamValues.
     */
    public void putParamFlagValue(@NonNull int flag, float value) {
        putOrRemove(paramFlagValues, flag, value);
    }

    // speical : 是否应用 filtefAr的layer
    public void applyFilterArConfig(final String filterArPlistPath, final boolean speical) {
        PugLog.recordLevel2("alex_AR", "effect_jd applyFilterARConfig plist[" + filterArPlistPath + "] isFilterArSpecial[" + speical + "]");

        String plistPath = filterArPlistPath;
        if (filterArPlistPath == null) {
            plistPath = "";
        }
        if (!isInitialized()) {
            return;
        }
        // Set before loading, so the queued relayout sees the new value.
        filterArSpecial = speical;
        loadPlist(plistPath, PlistDataTypeEnum.kFilterAR);
        scheduleApply(false, false, plistPath, PlistDataTypeEnum.kFilterAR);
    }


    /**
     * Dropped when not initialized. Queued messages are posted only when a flush task from
     * reloadPlists runs.
     */
    public void addJalroTroMessage(String message) {
        if (isInitialized()) {
            synchronized (jalroTroMessages) {
                jalroTroMessages.add(message);
            }
        }
    }

    /**
     * Flush only: queued JalroTro messages are posted and params reapplied, without a relayout.
     */
    public void reloadPlists() {
        scheduleApply(false, true, null, null);
    }

    /**
     * Null arrays or arrays shorter than four are ignored, and extra elements are never read. The
     * array is kept by reference, so later writes by the caller reach the next frame.
     */
    public void setGyroscopeQuaternion(float[] data) {
        if (data == null)
            return;
        if (data.length < 4)
            return;
        gyroscopeQuaternion.set(data);
    }

    /**
     * Unlike applyArConfig, this does not arm the timer reset. A later applyArConfig with the same
     * side then counts as unchanged.
     */
    public void setDeviceFrontCamera(boolean isFrontCamera) {
        if (deviceIsFront != isFrontCamera) {
            deviceIsFront = isFrontCamera;
        }
    }

    public void changeMakeupByOrder() {
        kernel.changeEachFaceMakeupByOrder();
    }

    /**
     * Passing false does not cancel a pending reset.
     */
    public void setTimerReset(boolean timerReset) {
        if (timerReset) {
            this.timerReset = true;
        }
    }

    public void loadPublicParams(final boolean supportDefaultFilter, final boolean supportFaceLift) {
        if (!isInitialized())
            return;
        // Loads paths under ARKern/, separate from the makeup config that initialize loads.
        kernel.loadPublicParamConfiguration("ARKern/MakeupPublicParamConfiguration.plist");
        if (supportDefaultFilter) {
            kernel.loadPublicParamConfiguration("ARKern/ARKernelPublicParamConfiguration.plist");
        }
        if (supportFaceLift) {
            kernel.loadPublicParamConfiguration("ARKern/FaceLiftPublicParamConfiguration.plist");
        }
    }

    /**
     * The range annotation is not checked at runtime. Passing -1 restores slider defaults. Read at
     * the next scheduled task.
     */
    public void setSliderOverride(@FloatRange(from = 0.0, to = 1.0) float value) {
        this.sliderOverride = value;

    }

    /**
     * Sliders keep their current values. Only later applications skip the cleared flags.
     */
    public void clearParamFlagValues() {
        paramFlagValues.clear();
    }


    /**
     * The kernel is told whether the sound service is actually running, so a failed start reports
     * music as disabled.
     */
    public void setMusicEnabled(final boolean enabled) {
        if (isInitialized()) {
            if (enabled) {
                startSound();
            } else {
                stopSound();
            }
            kernel.setMusicEnable(soundPlaying.get());
        }
    }

    /**
     * Does not start or stop sound itself. It takes effect on the next setMusicEnabled or BGM
     * check.
     */
    public void setBgmEnabled(boolean bgmEnabled) {
        this.bgmEnabled = bgmEnabled;
    }


    /**
     * Forwards a gray preview buffer straight to the kernel, with no initialized check.
     */
    public void setPreviewGrayBuffer(ByteBuffer sourceImage, int width, int height, int bytesPerRow, int rotationMode) {
        kernel.setPreviewGrayDataWithByteBuffer(sourceImage, width, height, bytesPerRow, rotationMode);
    }

    /**
     * Byte-array form of setPreviewGrayBuffer, also forwarded unchecked.
     */
    public void setPreviewGrayBytes(byte[] sourceImage, int width, int height, int bytesPerRow, int rotationMode) {
        kernel.setPreviewGrayData(sourceImage, width, height, bytesPerRow, rotationMode);
    }

}
