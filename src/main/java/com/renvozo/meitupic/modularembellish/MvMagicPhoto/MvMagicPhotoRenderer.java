/*
 * Applies beauty, makeup and AR sticker effects to a picture track of an MV timeline, one frame at
 * a time, on the player's render thread. initialize must run first: it takes the player from the
 * host and builds the per-frame callback that createTimeline attaches to the track. onGlReady then
 * builds the GL and AR resources on the render thread. Later setters queue their work there
 * through runInGl and fill the shared FrameTextureCache with masks, backgrounds and the source
 * bitmap, and syncTextures passes these to the AR component. The frame callback copies each frame
 * into a working texture, runs the passes on a swapped input/output texture pair, and writes the
 * result back. State shared between the caller's thread and the render thread is guarded by lock,
 * and glReady marks whether render-thread work may be queued.
 */
package com.renvozo.meitupic.modularembellish.MvMagicPhoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;

import app.effect.BeautyFilter;
import app.effect.FilterController;
import app.media.timeline2.MVEditor;
import app.player.dispatch.MVPlayer;

import com.renvozo.core.MTFilterGLRender;
import com.renvozo.core.MvMagicPhotoJni.MvMagicPhotoJni;
import com.renvozo.core.MvOpenGLUtil.MvOpenGLUtil;
import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.media.mtmvcore.MTITrack;
import com.renvozo.media.mtmvcore.MTMVConfig;
import com.renvozo.media.mtmvcore.MTMVGroup;
import com.renvozo.media.mtmvcore.MTMVTimeLine;
import com.renvozo.media.mtmvcore.MTSpriteTrack;
import com.renvozo.meitupic.modularembellish.MvMagicPhoto.FrameTextureCache.FrameTexture;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelGlobalInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelInterfaceJNI;
import com.renvozo.pug.core.a_2;
import com.renvozo.render.MTBeautyRender;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Renders magic photo effects onto an MV timeline track.
 */
public class MvMagicPhotoRenderer
{
    private static final String TAG = "MvMagicPhoto";
    /** Time value passed to the AR component for every frame after the first one. */
    private static final float STICKER_ROTATION_DEGREES = 41.666668f;
    /** Keys passed to ARKernel when updating textures/intensity. */
    private final String fluidFilterKey = "FLUIDFILTER";
    private final String updateBackgroundKey = "UPDATEBACKGROUND";
    private final String updateSrcBmpKey = "UPDATESRCBMP";
    private final String updatePixelKey = "UPDATEPIXEL";
    /**
     * Path of the loaded AR sticker; an empty string means no sticker, which hasActiveSticker and
     * the frame callback's redraw check both test.
     */
    private String effectPath = "";
    private String beautyPath = "";
    private String beautyExtra = "";
    private BeautyFilter beautyEngine;
    private FilterController makeupTrack;
    /**
     * Makeup index set by setMakeupTrack; -1 means no makeup, and resetBeautyTrack puts it back to
     * -1.
     */
    private int beautyIndex = -1;
    private MTBeautyRender.BeautyType beautyType = MTBeautyRender.BeautyType.Beauty_Meiyan_Anatta;
    /**
     * Despite its name, this value scales the effect's loop length: recomputeDuration sets
     * durationMs to this value times frameRate, so the default 6.0 gives 6.0 * 24 = 144 frames.
     */
    private float beautyIntensity = 6.0f;
    private long frameRate = 24L;
    /**
     * Loop length in frames, kept equal to beautyIntensity * frameRate. The time counter wraps
     * back to 0 once it passes this value.
     */
    private long durationMs = (long) (6.0f * 24L);
    /**
     * Frame counter inside the loop. It is advanced once for each frame the callback handles and
     * reported with durationMs to progressListener.
     */
    private long timeMs;
    private TimeRangeListener progressListener;
    /**
     * Set after the first fully processed frame. While rendering is paused, the frame callback
     * uses it to decide whether to redraw the cached frame texture.
     */
    private boolean effectApplied;
    private long effectStartMs;
    /**
     * Gates all enter/leave tracing and timing logs; when false, the time-stamp and fps helpers
     * return without doing anything.
     */
    private boolean loggingEnabled;
    private long frameCount;
    private long fpsStartMs;
    private long castStartMs;
    private float opacity;
    /**
     * Frames are processed only while this is true. enableRendering sets it, and pauseRendering,
     * release and resetEffectState clear it, so a new effect stays hidden until enableRendering is
     * called again.
     */
    private boolean rendering;
    private int viewWidth;
    private int viewHeight;
    private int pendingFrames;
    /**
     * Only its right and bottom edges are written, by createTimeline, which sets them to the MV
     * size.
     */
    private Rect renderRect = new Rect(0, 0, 0, 0);
    /**
     * False until the first AR frame after a load or reset; renderEffects uses it to choose the
     * timer value it passes.
     */
    private boolean beautyRendered;
    private MvArComponent arComponent;
    private MVPlayer glExecutor;
    /**
     * 1 when initialize got fullEffectHost, else 0; setFluidPoints passes the comparison mode == 1
     * on to allocateTexture.
     */
    private int mode = 0;
    private MTITrack.VFXFuncCallback vfxCallback;
    private Context context;
    /**
     * Owns every GL texture this renderer uploads or allocates, plus the source bitmap and its
     * lazily built RGBA buffer. It is touched only under lock on the render thread.
     */
    private FrameTextureCache textureSlots = new FrameTextureCache();
    /**
     * Frame buffer generated once in initGlResources; it is paired with the host's destination
     * texture as the output frame buffer for each frame.
     */
    private int frameBuffer = GLES20.GL_NONE;
    /**
     * Flags set by syncTextures when the loaded effect needs a texture that has not been supplied
     * yet; see there for which missing texture sets which flag. resetEffectState clears all of
     * them.
     */
    private boolean faceReady;
    private boolean eyeReady;
    private boolean browReady;
    private boolean headReady;
    private boolean mouthReady;
    private boolean skinReady;
    private boolean skyReady;
    private boolean fluidReady;
    /**
     * Intensity for the fluid filter message; -1 until setFluidIntensity supplies a value.
     */
    private float fluidIntensity = -1;
    /**
     * When false, refreshFaceData prefers overrideFaceData (the face matched to the chosen body
     * mask) over the full detected face data.
     */
    private boolean useFaceData = true;
    private boolean useSourceBitmap = false;
    private boolean pixelReady = false;
    /**
     * Left, top, width and height of the chosen body mask's bounding box, scaled to the source
     * bitmap's pixels by setBodyMasks.
     */
    private int[] maskRect = new int[4];
    /**
     * True once the beautified base image of the current source has been cached in sourceFrame;
     * later frames start from that cache instead of redoing beauty and makeup.
     */
    private boolean sourceRendered;
    /**
     * Ping-pong texture pair for the current frame. Each pass reads the input and writes the
     * output, and swapTextureIds swaps the two when a pass wrote into the output, so the input
     * always holds the latest result.
     */
    private int inputTextureId = GLES20.GL_NONE;
    private int inputFrameBuffer = GLES20.GL_NONE;
    private int outputTextureId = GLES20.GL_NONE;
    private int outputFrameBuffer = GLES20.GL_NONE;
    private int textureWidth = 0;
    private int textureHeight = 0;
    /**
     * Deep copy of the detected faces, set by setFaceData.
     */
    private MTFaceData faceData = null;
    /**
     * Single-face data holding only the face whose body mask was chosen in setBodyMasks.
     */
    private MTFaceData overrideFaceData = null;
    /**
     * One list of contour point pairs for each body mask that yielded contours, rebuilt by
     * storeBodyMasks.
     */
    private ArrayList<ArrayList<PointPairHolder>> maskContours;
    private MVEditor hostConfig;

    /**
     * Threshold passed to calMaskContours2 for each body mask; changing it affects only the next
     * setBodyMasks.
     */
    private float contourThreshold = 0.02f;
    /**
     * True between the end of onGlReady's render-thread setup and release. Every queued operation
     * checks it before posting work.
     */
    private final AtomicBoolean glReady = new AtomicBoolean();
    /**
     * Guards shared state between the caller's thread (setFaceData, setFaceTrackingEnabled) and
     * the render-thread tasks and frame callback.
     */
    private final Object lock = new Object();
    private MvMagicPhotoJni nativeJni;

    /**
     * Builds the native helper, the beauty engine and the makeup controller that wraps it. No GL
     * work happens here; onGlReady does that later.
     */
    public MvMagicPhotoRenderer()
    {
        nativeJni = new MvMagicPhotoJni();
        beautyEngine = new BeautyFilter(true, true, true, false);
        makeupTrack = new FilterController(beautyEngine);
        maskContours = new ArrayList<>();
    }

    public interface CompleteCallback
    {
        void complete();
    }

    public interface BitmapCallback
    {
        /**
         * Invoked with the computed bitmap result; null indicates failure.
         */
        void complete(Bitmap result);
    }

    public interface MaskBitmapCallback
    {
        /**
         * Receives the bitmap read back from the current frame texture, or null.
         */
        void complete(Bitmap result);
    }

    public interface BooleanCallback
    {
        /**
         * Boolean callback used when success needs to be reported.
         */
        void complete(boolean success);
    }

    public interface ContoursCallback
    {
        /**
         * Returns human contours extracted from body masks.
         */
        void onContours(ArrayList<ArrayList<PointPairHolder>> pointPairs);
    }


    /**
     * Must be called before any GL method: it takes the player that runInGl posts to, and builds
     * vfxCallback, which createTimeline attaches to the track. A fullEffectHost of true sets mode
     * to 1.
     */
    public void initialize(MVEditor hostConfig, Context context, boolean fullEffectHost)
    {
        logEnter();
        this.context = context;
        this.mode = fullEffectHost ? 1 : 0;
        this.hostConfig = hostConfig;
        this.glExecutor = hostConfig.getPlayerControl();
        initVfxCallback();
        logLeave();
    }

    public void enableRendering()
    {
        logEnter();
        rendering = true;
        logLeave();
    }

    public boolean isFaceReady()
    {
        return faceReady;
    }

    public boolean isHeadReady()
    {
        return headReady;
    }

    public boolean isEyeReady()
    {
        return eyeReady;
    }

    public boolean isMouthReady()
    {
        return mouthReady;
    }

    public boolean isPixelReady()
    {
        return pixelReady;
    }

    public boolean isBrowReady()
    {
        return browReady;
    }

    public boolean isSkinReady()
    {
        return skinReady;
    }

    /**
     * Sets up GL and AR state on the render thread. When queued, the callback runs there after
     * glReady is set. When nothing could be queued, the callback runs at once on the calling
     * thread and glReady stays false, so every later GL method just completes its callback without
     * doing any work.
     */
    public void onGlReady(CompleteCallback callback)
    {
        logEnter();
        boolean queued = runInGl(new Runnable()
        {
            @Override
            /**
             * Prepares GPU textures and native pipelines, then flags readiness.
             */
            public void run()
            {
                a_2.a(TAG, "onInitGLResource: enter2.");
                // The MV size is read on the render thread and later feeds the fluid texture's
                // aspect ratio.
                viewWidth = MTMVConfig.getMVSizeWidth();
                viewHeight = MTMVConfig.getMVSizeHeight();
                initGlResources();
                initArKernel();
                applyBeautyType();
                // glReady is set only after the AR component and frame buffer exist, so that
                // setters cannot queue work that would find them missing.
                glReady.set(true);
                if (callback != null)
                {
                    callback.complete();
                }
            }
        });
        if (!queued && callback != null)
        {
            callback.complete();
        }
        logLeave();
    }

    /**
     * Drops references and empties the cached contour lists. GL objects are not freed here;
     * release does that on the render thread.
     */
    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            logEnter();
            nativeJni = null;
            arComponent = null;
            makeupTrack = null;
            beautyEngine = null;
            vfxCallback = null;
            progressListener = null;
            overrideFaceData = null;
            faceData = null;
            for (int i = 0; i < maskContours.size(); ++i)
            {
                maskContours.get(i).clear();
            }
            maskContours.clear();
            maskContours = null;
            maskRect = null;
        } finally
        {
            super.finalize();
        }
        super.finalize();
        logLeave();
    }

    /**
     * glReady is cleared at once on the calling thread, so setters called after this point
     * complete their callbacks without queuing work. The queued teardown stops rendering and frees
     * the AR component, beauty engine, frame buffer and every cached texture, all under lock.
     */
    public void release()
    {
        logEnter();
        glReady.set(false);
        Runnable releaseTask = new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    rendering = false;
                    releaseArComponent();
                    releaseBeautyEngine();
                    uninitGlResources();
                    if (textureSlots != null)
                    {
                        textureSlots.releaseAll();
                        textureSlots.bitmap = null;
                        if (textureSlots.buffer != null)
                        {
                            textureSlots.buffer.clear();
                            textureSlots.buffer = null;
                        }
                    }
                }
            }
        };
        // GL objects are deleted on the GL thread; without a player the work runs here.
        if (!runInGl(releaseTask))
        {
            releaseTask.run();
        }
        logLeave();
    }


    public void pauseRendering()
    {
        logEnter();
        rendering = false;
        logLeave();
    }

    /**
     * Reloads the current sticker from effectPath and re-sends every cached texture. Together with
     * the timer reset, this makes a save start from time 0 with the first-frame timer value.
     * resetEffectState also clears rendering, so enableRendering has to follow before frames are
     * drawn.
     */
    public void prepareSave(final CompleteCallback callback)
    {
        logEnter();
        boolean queued = glReady.get() && runInGl(new Runnable()
        {
            @Override
            /**
             * Resets the effect state so the next playback/save starts cleanly.
             */
            public void run()
            {
                a_2.a(TAG, "prepare to save");
                beautyRendered = false;
                if (arComponent != null)
                {
                    resetEffectState();
                    arComponent.loadPlist(effectPath);
                    syncTextures();
                    resetFrameTimer();
                }
                if (callback != null)
                {
                    callback.complete();
                }
            }
        });
        if (!queued && callback != null)
        {
            callback.complete();
        }
        logLeave();
    }

    /**
     * Stores the makeup index, path and extra data that hasBeautyTrack checks, and configures the
     * makeup controller with them. The alpha scale 30.0f is passed through unchanged.
     */
    public void setMakeupTrack(final int makeupId, final String trackPath, final String configData, final int mouthIndex,
            final int skinIndex, final CompleteCallback callback)
    {
        logEnter();
        boolean queued = glReady.get() && runInGl(new Runnable()
        {
            @Override
            /**
             * Configures beauty/makeup layers and reports completion.
             */
            public void run()
            {
                beautyIndex = makeupId;
                beautyPath = trackPath;
                beautyExtra = configData;
                if (makeupTrack != null)
                {
                    makeupTrack.setFilter(makeupId, beautyPath, beautyExtra, mouthIndex, skinIndex);
                    makeupTrack.setAlphaScale(30.0f);
                }
                if (callback != null)
                {
                    callback.complete();
                }
            }
        });
        if (!queued && callback != null)
        {
            callback.complete();
        }
        logLeave();
    }

    /**
     * Loads a new sticker. The ready flags and loop timer are reset, beautyRendered is cleared so
     * the next AR frame gets the first-frame timer value, and syncTextures then re-sends the
     * textures the new sticker asks for. The path is stored even when no AR component exists, so
     * hasActiveSticker stays false until one does.
     */
    public void addEffect(final String trackPath, final CompleteCallback callback)
    {
        logEnter();
        boolean queued = glReady.get() && runInGl(new Runnable()
        {
            @Override
            /**
             * Loads the requested AR sticker and triggers texture sync.
             */
            public void run()
            {
                // Recorded outside the lock; it only feeds timing logs.
                markEffectStart();
                synchronized (lock)
                {
                    a_2.a(TAG, "addMagicPhotoEffect: enter2.");
                    beautyRendered = false;
                    effectApplied = false;
                    effectPath = trackPath;
                    if (arComponent != null)
                    {
                        resetEffectState();
                        arComponent.loadPlist(trackPath);
                        syncTextures();
                    }
                }
                if (callback != null)
                {
                    callback.complete();
                }
            }
        });
        if (!queued && callback != null)
        {
            callback.complete();
        }
        logLeave();
    }

    /**
     * Uploads the bitmap into the body background slot and sends it to AR as the background. A
     * null bitmap or a renderer that is not ready only completes the callback.
     */
    public void setBackgroundImage(final Bitmap bitmap, final CompleteCallback callback)
    {
        logEnter();
        boolean queued = false;
        if (glReady.get() && bitmap != null)
        {
            queued = runInGl(() -> applyBackgroundBitmap(bitmap, callback));
        }
        if (!queued && callback != null)
        {
            callback.complete();
        }
        logLeave();
    }

    /**
     * Stores the bitmap as the source image used for masking and as RGBA input. Unlike the other
     * setters, it queues even for a null bitmap, and the callback always gets the same bitmap
     * back.
     */
    public void setSourceImage(final Bitmap bitmap, final BitmapCallback callback)
    {
        logEnter();
        boolean queued = false;
        if (glReady.get())
        {
            queued = runInGl(() -> storeSourceBitmap(bitmap, callback));
        }
        if (!queued && callback != null)
        {
            callback.complete(bitmap);
        }
        logLeave();
    }

    public void setPixelImage(final Bitmap bitmap, final CompleteCallback callback)
    {
        logEnter();
        // Short-circuit order matters: with a null bitmap or before onGlReady, nothing is posted
        // and the callback runs immediately.
        boolean queued = (glReady.get() && bitmap != null) && runInGl(() -> updatePixelBitmap(bitmap, callback));
        if (!queued && callback != null)
        {
            callback.complete();
        }
        logLeave();
    }

    /**
     * Computes contours for every mask and picks the mask that covers the largest detected face.
     * It uploads that mask and cuts out the source pixels under it, then reports true only if a
     * body mask texture now exists.
     */
    public void setBodyMasks(final ArrayList<Bitmap> bodyMasks, final BooleanCallback callback)
    {
        logEnter();
        boolean queued = glReady.get() && runInGl(new Runnable()
        {
            @Override
            /**
             * Uploads body silhouette masks, matches them against the detected
             * faces and notifies whether a body mask texture was uploaded.
             */
            public void run()
            {
                markCastStart();
                boolean replaced = false;
                synchronized (lock)
                {
                    a_2.a(TAG, "setBodyMaskBitmap: enter.");
                    // The do/while(false) blocks act as early exits; each break skips the
                    // remaining steps but still reaches the timing log and the callback.
                    do
                    {
                        if (bodyMasks == null || bodyMasks.size() <= 0)
                        {
                            break;
                        }
                        // Contours are cached for all masks before face matching, so they are
                        // cached even when no faces are known.
                        storeBodyMasks(bodyMasks);
                        do
                        {
                            if (faceData == null || faceData.getFaceCounts() <= 0)
                            {
                                break;
                            }
                            Bitmap targetMask = null;
                            int faces = faceData.getFaceCounts();
                            int selectedIndex = -1;
                            float largestArea = 0;
                            // Face centres, packed as x,y pairs. For example, bounds left 100,
                            // right 300, top 50, bottom 250 give centre (200, 150) at slots 2i and
                            // 2i+1.
                            float[] centers = new float[faces * 2];
                            ArrayList<MTFaceFeature> features = faceData.getFaceFeautures();
                            for (int i = 0; i < faceData.getFaceCounts(); i++)
                            {
                                MTFaceFeature feature = features.get(i);
                                centers[i * 2 + 0] = (feature.faceBounds.left + feature.faceBounds.right) / 2;
                                centers[i * 2 + 1] = (feature.faceBounds.top + feature.faceBounds.bottom) / 2;
                            }
                            for (int i = 0; i < bodyMasks.size(); i++)
                            {
                                Bitmap mask = bodyMasks.get(i);
                                // A non-negative result is used as an index into the face list;
                                // masks that return a negative value are skipped.
                                int match = nativeJni.getPointIndexOnMask(mask, centers, faces);
                                if (match >= 0)
                                {
                                    MTFaceFeature feature = features.get(match);
                                    float area = (feature.faceBounds.right - feature.faceBounds.left) *
                                            (feature.faceBounds.bottom - feature.faceBounds.top);
                                    // The strict comparison keeps the first mask when two match
                                    // faces of equal area. A mask whose face has area 0 is never
                                    // chosen, because largestArea starts at 0.
                                    if (area > largestArea)
                                    {
                                        selectedIndex = match;
                                        largestArea = area;
                                        targetMask = mask;
                                    }
                                }
                            }
                            if (selectedIndex >= 0)
                            {
                                MTFaceData selectedData = new MTFaceData();
                                ArrayList<MTFaceFeature> selectedFeatures = new ArrayList<>();
                                selectedFeatures.add(features.get(selectedIndex));
                                selectedData.setFeatures(selectedFeatures);
                                // The override holds only the chosen face. refreshFaceData uses it
                                // only while face tracking is disabled.
                                overrideFaceData = selectedData;
                            }
                            if (targetMask != null)
                            {
                                textureSlots.uploadBitmap(textureSlots.bodyMask, targetMask);
                                if (arComponent != null)
                                {
                                    arComponent.setBodyMask(textureSlots.bodyMask.textureId, textureSlots.bodyMask.width, textureSlots.bodyMask.height);
                                }
                                // Reports whether a body mask texture now exists in the slot. This
                                // can be a texture left from an earlier call, because the slot is
                                // not released before uploading.
                                replaced = textureSlots.bodyMask != null && textureSlots.bodyMask.textureId != GLES20.GL_NONE;
                                if (textureSlots.bitmap != null)
                                {
                                    // The cut-out step only runs when a source bitmap has been
                                    // set; without one, only the mask texture and the face choice
                                    // are updated.
                                    nativeJni.emergenceMask(targetMask, 8);
                                    int[] rect = nativeJni.getMaskRect(targetMask);
                                    if (rect != null && rect.length == 4)
                                    {
                                        // The mask rect is scaled by the width ratio alone. For
                                        // example, a 1080-wide source and a 540-wide mask give
                                        // scale 2.0, so rect [10, 20, 100, 200] becomes left 20,
                                        // top 40, width 200, height 400.
                                        float scale = (textureSlots.bitmap.getWidth() * 1.0f) / targetMask.getWidth();
                                        int left = (int)(rect[0] * scale);
                                        int top = (int)(rect[1] * scale);
                                        int width = (int)(rect[2] * scale);
                                        int height = (int)(rect[3] * scale);
                                        maskRect[0] = left;
                                        maskRect[1] = top;
                                        maskRect[2] = width;
                                        maskRect[3] = height;

                                        // Both temporary textures exist only for the native
                                        // cut-out call and are released right after it.
                                        FrameTexture maskTexture = textureSlots.new FrameTexture();
                                        textureSlots.uploadBitmap(maskTexture, targetMask);

                                        FrameTexture srcTexture = textureSlots.new FrameTexture();
                                        textureSlots.uploadBitmap(srcTexture, textureSlots.bitmap);

                                        // sourceOnMask is sized to the scaled rect, and the source
                                        // pixels inside that rect at (left, top) are drawn into it
                                        // through the mask.
                                        textureSlots.ensureTexture(textureSlots.sourceOnMask, width, height);
                                        nativeJni.getSrcTexOnMask(textureSlots.sourceOnMask.textureId, textureSlots.sourceOnMask.width, textureSlots.sourceOnMask.height, textureSlots.sourceOnMask.frameBuffer,
                                                srcTexture.textureId, maskTexture.textureId, srcTexture.width, srcTexture.height, left, top);
                                        textureSlots.releaseTexture(srcTexture);
                                        textureSlots.releaseTexture(maskTexture);

                                        if (useSourceBitmap && textureSlots.bitmap != null)
                                        {
                                            updateSrcBitmapTexture(updateSrcBmpKey, -1.0f, textureSlots.sourceOnMask.textureId,
                                                    textureSlots.sourceOnMask.width, textureSlots.sourceOnMask.height,
                                                    maskRect[0], maskRect[1], textureSlots.bitmap.getWidth(), textureSlots.bitmap.getHeight());
                                        }
                                    }
                                }
                            }
                            // Pushes the new choice of face (the override) to makeup and AR. It
                            // also runs when no mask matched, in which case the face data is
                            // unchanged.
                            refreshFaceData();
                        } while (false);
                    }
                    while (false);
                }
                logCastTime("setBodyMaskTexture");
                if (callback != null)
                {
                    callback.complete(replaced);
                }
            }
        });
        if (!queued && callback != null)
        {
            callback.complete(false);
        }
        logLeave();
    }

    /**
     * Stores a clone so that later changes by the caller do not reach the renderer. Null data
     * leaves the previous faces in place, and a failed clone clears them.
     */
    public void setFaceData(MTFaceData data)
    {
        logEnter();
        // New data reaches makeup and AR only on the next refreshFaceData, which setFaceTrackingEnabled
        // and setBodyMasks trigger.
        synchronized (lock)
        {
            if (data != null)
            {
                try
                {
                    faceData = (MTFaceData) data.clone();
                } catch (CloneNotSupportedException e)
                {
                    e.printStackTrace();
                    faceData = null;
                }
            }
        }
        logLeave();
    }

    /**
     * Fills the background behind the active mask kind and sends it to AR. Unlike the other
     * methods, a null callback means nothing is queued at all.
     */
    public void calMaskFill(final CompleteCallback callback)
    {
        logEnter();
        boolean queued = (glReady.get() && callback != null) && runInGl(new Runnable()
        {
            @Override
            /**
             * Fills the background texture for the active body, hair or sky
             * mask, then notifies the caller.
             */
            public void run()
            {
                markCastStart();
                synchronized (lock)
                {
                    int modelType = 0;
                    // The variable name does not limit this to heads: any loaded AR component lets
                    // the checks below run.
                    boolean isHeadFill = arComponent != null;
                    FrameTexture srcTexture = null;
                    FrameTexture targetTexture = null;
                    do
                    {
                        if (!isHeadFill)
                        {
                            break;
                        }
                        do
                        {
                            // Body is checked before hair and hair before sky, so an effect that
                            // needs more than one kind gets only the first. Only body uses model
                            // type 1 for the native fill.
                            if (arComponent.needsBodySegment())
                            {
                                modelType = 1;
                                srcTexture = textureSlots.bodyMask;
                                targetTexture = textureSlots.bodyBackground;
                            } else if (arComponent.needsHairSegment())
                            {
                                srcTexture = textureSlots.hairMask;
                                targetTexture = textureSlots.hairBackground;
                            } else if (arComponent.needsSkySegment())
                            {
                                srcTexture = textureSlots.skyMask;
                                targetTexture = textureSlots.skyBackground;
                            } else
                            {
                                break;
                            }
                            do
                            {
                                // There is nothing to fill from until the matching mask has been
                                // uploaded.
                                if (srcTexture.textureId == GLES20.GL_NONE)
                                {
                                    break;
                                }
                                do
                                {
                                    // An existing background texture is only sent to AR again and
                                    // is not recomputed, so a new mask does not change a
                                    // background computed earlier. A new fill is computed only
                                    // when a source bitmap exists, at the bitmap's size.
                                    if (targetTexture.textureId != GLES20.GL_NONE)
                                    {
                                        updateBackgroundTexture(updateBackgroundKey, -1, targetTexture.textureId, targetTexture.width, targetTexture.height);
                                    } else if (textureSlots.bitmap != null)
                                    {
                                        textureSlots.ensureTexture(targetTexture, textureSlots.bitmap.getWidth(), textureSlots.bitmap.getHeight());
                                        nativeJni.calMaskFillTex(textureSlots.bitmap, srcTexture.textureId, srcTexture.width, srcTexture.height, srcTexture.frameBuffer,
                                                targetTexture.textureId, targetTexture.width, targetTexture.height, targetTexture.frameBuffer, modelType);
                                        updateBackgroundTexture(updateBackgroundKey, -1, targetTexture.textureId, targetTexture.width, targetTexture.height);
                                    }
                                } while (false);
                            } while (false);
                        } while (false);
                    } while (false);
                    logCastTime("calMaskFillTex");
                    if (callback != null)
                    {
                        callback.complete();
                    }
                }
            }
        });
        if (!queued && callback != null)
        {
            callback.complete();
        }
        logLeave();
    }

    /**
     * Stores the value as a float.
     */
    public void setOpacity(int value)
    {
        opacity = value;
    }

    public void setHairMaskImage(final Bitmap bitmap, final CompleteCallback callback)
    {
        logEnter();
        boolean queued = glReady.get() && bitmap != null && runInGl(new Runnable()
        {
            @Override
            /**
             * Swaps in a new hair mask and hands it to the AR component before
             * notifying the caller.
             */
            public void run()
            {
                markCastStart();
                synchronized (lock)
                {
                    // The old hair mask is freed before the upload. The new texture's id and size
                    // are then passed to the AR component.
                    textureSlots.releaseTexture(textureSlots.hairMask);
                    textureSlots.uploadBitmap(textureSlots.hairMask, bitmap);
                    if (arComponent != null)
                    {
                        arComponent.setHairMask(textureSlots.hairMask.textureId, textureSlots.hairMask.width, textureSlots.hairMask.height);
                    }
                }
                logCastTime("setHairMaskTexture");
                if (callback != null)
                {
                    callback.complete();
                }
            }
        });
        if (!queued && callback != null)
        {
            callback.complete();
        }
        logLeave();
    }

    /**
     * Clears the makeup and restores the default beauty type, skin level 20 and alpha scale 30.0f.
     * Setting beautyIndex to -1 makes hasBeautyTrack false, so the makeup passes stop until
     * setMakeupTrack is called again.
     */
    public void resetBeautyTrack()
    {
        logEnter();
        if (glReady.get())
        {
            runInGl(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (lock)
                    {
                        if (hasBeautyTrack())
                        {
                            makeupTrack.reset();
                            beautyIndex = -1;
                            beautyEngine.setBeautyType(beautyType);
                            makeupTrack.setSkinLevel(20);
                            makeupTrack.setAlphaScale(30.0f);
                        }
                    }
                }
            });
        }
        logLeave();
    }

    /**
     * Calls the makeup controller directly on the calling thread, without queuing and without the
     * lock.
     */
    public void setBeautyLevel(int strength)
    {
        if (makeupTrack != null)
        {
            makeupTrack.setSkinLevel(strength);
        }
    }

    /**
     * Unloads the sticker and forgets its path. Clearing sourceRendered forces the next frame to
     * rebuild the cached base image from the host source.
     */
    public void clearEffect()
    {
        logEnter();
        if (glReady.get())
        {
            runInGl(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (lock)
                    {
                        resetEffectState();
                        beautyRendered = false;
                        effectApplied = false;
                        effectPath = "";
                        sourceRendered = false;
                        if (arComponent != null)
                        {
                            arComponent.unloadPart(true);
                        }
                    }
                }
            });
        }
        logLeave();
    }

    /**
     * Read by setBodyMasks and syncTextures, which decide whether to send the masked source
     * texture to AR.
     */
    public void setUseSourceBitmap(boolean value)
    {
        useSourceBitmap = value;
    }

    /**
     * Builds a one-group timeline with a single picture track filling the MV size, with the frame
     * callback attached. It returns null unless info describes a video-type entry with a positive
     * duration and a non-empty path. initialize must have run first, or a null callback is
     * attached.
     */
    public MTMVTimeLine createTimeline(PhotoInfo info)
    {
        logEnter();
        if (info != null && info.getDuration() > 0L && info.getTrackType() == PhotoInfo.TrackType.TT_VIDEO
                && !info.getPath().isEmpty())
        {
            float width = MTMVConfig.getMVSizeWidth();
            float height = MTMVConfig.getMVSizeHeight();
            a_2.a(TAG, "createMagicPhotoTimeline: here1.");
            viewWidth = (int) width;
            viewHeight = (int) height;
            // The MV size is also kept in viewWidth and viewHeight, which setFluidPoints uses for
            // its aspect ratio.
            renderRect.right = viewWidth;
            renderRect.bottom = viewHeight;
            a_2.a(TAG, "createMagicPhotoTimeline: here2.");
            MTMVTimeLine timeLine = new MTMVTimeLine();
            MTMVGroup group = MTMVGroup.a(info.getDuration());
            a_2.a(TAG, "createMagicPhotoTimeline: here3.");
            MTITrack track = MTSpriteTrack.CreatePictureTrack(info.getPath(), info.getStartTime(), info.getDuration());
            track.setWidthAndHeight(width, height);
            track.setCenter(width / 2.0f, height / 2.0f);
            a_2.a(TAG, "createMagicPhotoTimeline: here4.");
            track.setVFXFuncA(vfxCallback);
            group.c(track);
            timeLine.pushBackGroup(group);
            // The local track handle is released only after the group has taken the track and the
            // group has been added to the timeline.
            track.release();
            group.e();
            logLeave();
            return timeLine;
        }
        a_2.a(TAG, "createMagicPhotoTimeline: error return.");
        return null;
    }

    /**
     * 0 disables face tracking, which lets the body-mask face override take effect; any other
     * value enables it. refreshFaceData runs on the calling thread under lock.
     */
    public void setFaceTrackingEnabled(int value)
    {
        logEnter();
        if (value == 0)
        {
            useFaceData = false;
        } else
        {
            useFaceData = true;
        }
        refreshFaceData();
        logLeave();
    }

    public void setProgressListener(TimeRangeListener listener)
    {
        this.progressListener = listener;
    }

    /**
     * Reads the body mask texture back into a bitmap on the render thread. The callback gets null
     * when no mask was uploaded or when nothing could be queued.
     */
    public void getBodyMaskBitmap(final BitmapCallback callback)
    {
        logEnter();
        boolean queued = glReady.get() && runInGl(new Runnable()
        {
            @Override
            /**
             * Copies the current body mask texture back to Android land and
             * delivers it to the supplied callback.
             */
            public void run()
            {
                markCastStart();
                Bitmap resultBitmap = null;
                synchronized (lock)
                {
                    a_2.a(TAG, "getBodyMaskBitmap: enter2.");
                    if (textureSlots.bodyMask.textureId != GLES20.GL_NONE)
                    {
                        resultBitmap = MvOpenGLUtil.getBitmapFromTexture(textureSlots.bodyMask.textureId, 0, 0, textureSlots.bodyMask.width, textureSlots.bodyMask.height, textureSlots.bodyMask.frameBuffer);
                    }
                }
                logCastTime("getBodyMaskBitmap");
                if (callback != null)
                {
                    callback.complete(resultBitmap);
                }
            }
        });
        if (!queued && callback != null)
        {
            callback.complete(null);
        }
        logLeave();
    }

    public void setFluidPoints(final ArrayList<PointPairHolder> loopPoints)
    {
        logEnter();
        if (glReady.get())
        {
            runInGl(new Runnable()
            {
                @Override
                /**
                 * Converts the point pairs into a GPU texture consumed by
                 * the fluid sticker bundle.
                 */
                public void run()
                {
                    markCastStart();
                    synchronized (lock)
                    {
                        // The fluid texture is 160 pixels high and keeps the view's aspect ratio.
                        // For example, a 720 by 1280 view gives (int)(160 * 0.5625) = 90 pixels
                        // wide.
                        final int glFluidWidth = (int)(160 * (viewWidth * 1.0f / viewHeight));
                        final int glFluidHeight = 160;
                        int screenFluidWidth = glFluidWidth;
                        int screenFluidHeight = glFluidHeight;
                        textureSlots.allocateTexture(textureSlots.fluidTexture, glFluidWidth, glFluidHeight, mode == 1);
                        int touches = loopPoints != null ? loopPoints.size() : 0;
                        // Four floats for each pair, in the order start x, start y, end x, end y.
                        // A null list gives zero touches and an empty array.
                        float[] touchPoints = new float[touches * 4];
                        for (int i = 0; i < touches; i++)
                        {
                            PointPairHolder point = loopPoints.get(i);
                            touchPoints[i * 4 + 0] = point.startPoint.x;
                            touchPoints[i * 4 + 1] = point.startPoint.y;
                            touchPoints[i * 4 + 2] = point.endPoint.x;
                            touchPoints[i * 4 + 3] = point.endPoint.y;
                        }
                        nativeJni.calFluidTex(touchPoints, touches, textureSlots.fluidTexture.textureId, textureSlots.fluidTexture.width, textureSlots.fluidTexture.height, textureSlots.fluidTexture.frameBuffer);
                        // The fluid texture is announced with the intensity -1; setFluidIntensity
                        // later sends the real intensity on its own.
                        updateFluidTexture(fluidFilterKey, -1, textureSlots.fluidTexture.textureId, screenFluidWidth, screenFluidHeight);
                    }
                    logCastTime("setPixelLoopPoints");
                }
            });
        }
        logLeave();
    }

    public void setFluidIntensity(final float intensity)
    {
        logEnter();
        if (glReady.get())
        {
            runInGl(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (lock)
                    {
                        fluidIntensity = intensity;
                        // Texture id -1 and size 0 send only the new intensity, leaving the fluid
                        // texture the AR component already has.
                        updateFluidTexture(fluidFilterKey, fluidIntensity, -1, 0, 0);
                    }
                }
            });
        }
        logLeave();
    }

    /**
     * The callback runs on the render thread under lock and receives the cached list itself, not a
     * copy. When nothing is queued, it gets a new empty list instead.
     */
    public void getMaskContours(final ContoursCallback callback)
    {
        logEnter();
        boolean queued = glReady.get() && callback != null && runInGl(new Runnable()
        {
            @Override
            /**
             * Delivers the cached mask contours.
             */
            public void run()
            {
                markCastStart();
                synchronized (lock)
                {
                    if (callback != null)
                    {
                        callback.onContours(maskContours);
                    }
                }
            }
        });
        if (!queued && callback != null)
        {
            callback.onContours(new ArrayList<>());
        }
        logLeave();
    }

    public void setContourThreshold(float value)
    {
        logEnter();
        contourThreshold = value;
        logLeave();
    }

    public void setSkyMaskImage(final Bitmap bitmap, final CompleteCallback callback)
    {
        logEnter();
        boolean queued = glReady.get() && bitmap != null && runInGl(new Runnable()
        {
            @Override
            /**
             * Swaps in a new sky mask and lets the AR component refresh its
             * state before notifying the caller.
             */
            public void run()
            {
                markCastStart();
                synchronized (lock)
                {
                    // The old sky mask is freed before the upload. The new texture's id and size
                    // are then passed to the AR component.
                    textureSlots.releaseTexture(textureSlots.skyMask);
                    textureSlots.uploadBitmap(textureSlots.skyMask, bitmap);
                    if (arComponent != null)
                    {
                        arComponent.setSkyMask(textureSlots.skyMask.textureId, textureSlots.skyMask.width, textureSlots.skyMask.height);
                    }
                }
                logCastTime("setSkyMaskTexture");
                if (callback != null)
                {
                    callback.complete();
                }
            }
        });
        if (!queued && callback != null)
        {
            callback.complete();
        }
        logLeave();
    }

    /**
     * Reads the working frame texture, which holds the copy of the last frame the callback
     * processed.
     */
    public void getSourceBitmap(final MaskBitmapCallback callback)
    {
        logEnter();
        boolean queued = glReady.get() && runInGl(new Runnable()
        {
            @Override
            /**
             * Reads the current frame texture back into a bitmap.
             */
            public void run()
            {
                synchronized (lock)
                {
                    Bitmap portraitBitmap = textureSlots.readBitmap(textureSlots.frameTexture);
                    if (callback != null)
                    {
                        callback.complete(portraitBitmap);
                    }
                }
            }
        });
        if (!queued && callback != null)
        {
            callback.complete(null);
        }
        logLeave();
    }

    public float getBeautyIntensity()
    {
        logEnter();
        logLeave();
        return beautyIntensity;
    }

    /**
     * Changing this value restarts the loop timer and recomputes its length. For example, 3.0 at
     * 24 gives 72 frames, and the listener is notified at once.
     */
    public void setBeautyIntensity(float value)
    {
        logEnter();
        beautyIntensity = value;
        recomputeDuration();
        logLeave();
    }

    /**
     * Names the traced method by reading a fixed depth of the current stack; the depth skips the
     * stack-walking frames and this helper itself.
     */
    private void logEnter()
    {
        if (loggingEnabled)
        {
            String method = callerMethodName(4);
            a_2.b(TAG, "%s enter.", method);
        }
    }

    private void logLeave()
    {
        if (loggingEnabled)
        {
            String method = callerMethodName(4);
            a_2.b(TAG, "%s leave.", method);
        }
    }

    private void markCastStart()
    {
        if (loggingEnabled)
        {
            castStartMs = System.currentTimeMillis();
        }
    }

    /**
     * Queues the action on the GL thread; returns false if it cannot be queued.
     */
    private boolean runInGl(Runnable action)
    {
        // Both failure paths return false without posting, and every caller then completes its
        // callback on the current thread with a default result.
        if (action == null)
        {
            logLeave();
            a_2.d(TAG, "runInGL error.");
            return false;
        }
        MVPlayer executor = glExecutor;
        if (executor == null)
        {
            logLeave();
            a_2.d(TAG, "runInGL error.");
            return false;
        }
        executor.postToRenderThread(action);
        return true;
    }

    /**
     * Pushes the selected face data to the makeup and AR pipelines.
     */
    private void refreshFaceData()
    {
        logEnter();
        synchronized (lock)
        {
            // The full face data is the default. The single-face override is used only when face
            // tracking is off and setBodyMasks has chosen a face.
            MTFaceData targetData = faceData;
            if (!useFaceData && overrideFaceData != null)
            {
                targetData = overrideFaceData;
            }
            if (beautyEngine != null && makeupTrack != null)
            {
                // Makeup receives the data even when it is null, while the AR component is updated
                // only with non-null data.
                makeupTrack.updateFace(targetData, 0);
            }
            if (targetData != null && arComponent != null)
            {
                arComponent.setFaceData(targetData);
            }
        }
        logLeave();
    }

    /**
     * Computes contour point pairs for the provided masks.
     */
    private void storeBodyMasks(ArrayList<Bitmap> bitmaps)
    {
        // An empty or null list returns before the clear, so the previous contours stay cached.
        if (bitmaps == null || bitmaps.size() <= 0)
        {
            return;
        }
        int count = bitmaps.size();
        maskContours.clear();
        for (int i = 0; i < count; i++)
        {
            Bitmap mask = bitmaps.get(i);
            // The native result is read as flat groups of four floats (start x, start y, end x,
            // end y).
            float[] contours = nativeJni.calMaskContours2(contourThreshold, mask);
            if (contours == null || contours.length <= 0)
            {
                continue;
            }
            ArrayList<PointPairHolder> pointPairs = new ArrayList<>();
            // Integer division drops leftover floats. For example, 10 floats give 2 pairs, and the
            // last 2 floats are ignored.
            int pairCount = contours.length / 4;
            for (int j = 0; j < pairCount; j++)
            {
                PointPairHolder pair = new PointPairHolder();
                pair.startPoint.x = contours[j * 4 + 0];
                pair.startPoint.y = contours[j * 4 + 1];
                pair.endPoint.x = contours[j * 4 + 2];
                pair.endPoint.y = contours[j * 4 + 3];
                pointPairs.add(pair);
            }
            // Masks without contours add no entry, so entry positions in maskContours need not
            // match mask positions in the input list.
            if (pointPairs.size() > 0)
            {
                maskContours.add(pointPairs);
            }
        }
    }

    /**
     * Passes the cached textures the loaded effect needs to the AR component
     * and flags the ones that are still missing.
     */
    private void syncTextures()
    {
        logEnter();
        do
        {
            if (arComponent == null)
            {
                break;
            }
            // Decides whether the effect also needs a filled background besides the mask.
            boolean needVirtualBackground = arComponent.hasFillBackground();
            FrameTexture virtualBackground = null;
            do
            {
                // Only the first kind of mask the effect needs is checked, in the order body,
                // hair, sky. Each missing texture sets its own flag: a missing body mask sets
                // headReady and a missing body background sets faceReady; for hair they set
                // mouthReady and eyeReady; for sky they set skinReady and browReady.
                if (arComponent.needsBodySegment())
                {
                    if (textureSlots.bodyMask.textureId == GLES20.GL_NONE)
                    {
                        headReady = true;
                    }
                    if (!needVirtualBackground)
                    {
                        break;
                    }
                    if (textureSlots.bodyBackground.textureId == GLES20.GL_NONE)
                    {
                        faceReady = true;
                    } else
                    {
                        virtualBackground = textureSlots.bodyBackground;
                    }
                } else if (arComponent.needsHairSegment())
                {
                    if (textureSlots.hairMask.textureId == GLES20.GL_NONE)
                    {
                        mouthReady = true;
                    }
                    if (!needVirtualBackground)
                    {
                        break;
                    }
                    if (textureSlots.hairBackground.textureId == GLES20.GL_NONE)
                    {
                        eyeReady = true;
                    } else
                    {
                        virtualBackground = textureSlots.hairBackground;
                    }
                } else if (arComponent.needsSkySegment())
                {
                    if (textureSlots.skyMask.textureId == GLES20.GL_NONE)
                    {
                        skinReady = true;
                    }
                    if (!needVirtualBackground)
                    {
                        break;
                    }
                    if (textureSlots.skyBackground.textureId == GLES20.GL_NONE)
                    {
                        browReady = true;
                    } else
                    {
                        virtualBackground = textureSlots.skyBackground;
                    }
                }
            } while (false);
            do
            {
                if (!arComponent.hasPixelImage() || textureSlots.pixelTexture == null)
                {
                    break;
                }
                // pixelReady here means the pixel texture has not been uploaded yet. The message
                // is sent either way, so it may carry an empty texture id.
                pixelReady = textureSlots.pixelTexture.textureId == GLES20.GL_NONE;
                updatePixelTexture(updatePixelKey, textureSlots.pixelTexture.textureId, textureSlots.pixelTexture.width, textureSlots.pixelTexture.height);
            } while (false);
            do
            {
                if (virtualBackground == null)
                {
                    break;
                }
                updateBackgroundTexture(updateBackgroundKey, -1, virtualBackground.textureId, virtualBackground.width, virtualBackground.height);
            } while (false);
            do
            {
                // The fluid texture is sent only to effects whose path contains the
                // "/fluidFilter/" directory, and only after setFluidPoints has built the texture.
                if (effectPath == null || !effectPath.contains("/fluidFilter/"))
                {
                    break;
                }
                if (textureSlots.fluidTexture.textureId == GLES20.GL_NONE)
                {
                    break;
                }
                fluidReady = true;
                updateFluidTexture(fluidFilterKey, fluidIntensity, textureSlots.fluidTexture.textureId, textureSlots.fluidTexture.width, textureSlots.fluidTexture.height);
            } while (false);
            do
            {
                if (!useSourceBitmap)
                {
                    break;
                }
                if (textureSlots.bitmap == null)
                {
                    break;
                }
                // Re-sends the masked source cut-out with its offset in the source bitmap. This
                // relies on sourceOnMask and maskRect having been filled by an earlier
                // setBodyMasks.
                updateSrcBitmapTexture(updateSrcBmpKey, -1.0f, textureSlots.sourceOnMask.textureId, textureSlots.sourceOnMask.width, textureSlots.sourceOnMask.height,
                        maskRect[0], maskRect[1], textureSlots.bitmap.getWidth(), textureSlots.bitmap.getHeight());
            } while (false);
        } while (false);
        logLeave();
    }

    /**
     * Also stops rendering, so every caller that reloads or clears an effect leaves the renderer
     * paused until enableRendering is called.
     */
    private void resetEffectState()
    {
        logEnter();
        rendering = false;
        faceReady = false;
        eyeReady = false;
        browReady = false;
        headReady = false;
        mouthReady = false;
        skinReady = false;
        skyReady = false;
        pixelReady = false;
        fluidReady = false;
        recomputeDuration();
        logLeave();
    }

    /**
     * Restarts the loop at 0 with length beautyIntensity * frameRate, truncated to a whole number.
     * For example, 6.0 * 24 gives 144, and the listener is told at once.
     */
    private void recomputeDuration()
    {
        timeMs = 0;
        durationMs = (long)(beautyIntensity * frameRate);
        notifyTimeChanged();
    }

    /**
     * The counter wraps after passing durationMs, so it takes durationMs + 1 values. With 144, it
     * counts 0 to 144 and then returns to 0.
     */
    private void advanceEffectTime()
    {
        timeMs++;
        if (timeMs > durationMs)
        {
            timeMs = 0;
        }
    }

    private void notifyTimeChanged()
    {
        if (progressListener != null)
        {
            progressListener.onTimeRange(timeMs, durationMs);
        }
    }

    private void markEffectStart()
    {
        if (loggingEnabled)
        {
            effectStartMs = System.currentTimeMillis();
        }
    }

    private void logCastTime(String label)
    {
        if (!loggingEnabled)
        {
            return;
        }
        long elapsed = System.currentTimeMillis() - castStartMs;
        if (elapsed > 0)
        {
            a_2.c(TAG, "%s cast %dms", label, elapsed);
        }
    }

    private void resetFrameTimer()
    {
        if (!loggingEnabled)
        {
            return;
        }
        fpsStartMs = System.currentTimeMillis();
        frameCount = 1;
    }

    /**
     * Average fps since the last reset, computed as frames * 1000 / elapsed ms; the window
     * restarts after 600 frames.
     */
    private void logFrameRate()
    {
        if (!loggingEnabled)
        {
            return;
        }
        long elapsed = System.currentTimeMillis() - fpsStartMs;
        a_2.c(TAG, "fps %d, index %d, cast %dms", frameCount * 1000 / elapsed, frameCount, elapsed);
        frameCount++;
        if (frameCount > 10 * 60)
        {
            resetFrameTimer();
        }
    }

    /**
     * Sends a texture to the AR component as a comma-separated key=value message. For example, -1
     * for intensity, id 5 and size 1080 by 1920 give
     * "time=-1.0,texid=5,width=1080,height=1920,isABType=1".
     */
    private void updateBackgroundTexture(String key, float intensity, int textureId, int width, int height)
    {
        logEnter();
        if (arComponent != null)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("time=").append(intensity);
            builder.append(",texid=").append(textureId);
            builder.append(",width=").append(width);
            builder.append(",height=").append(height);
            builder.append(",isABType=1");
            arComponent.postMessage(key, builder.toString());
        }
        logLeave();
    }

    /**
     * Same message format as updateBackgroundTexture, but without the isABType field.
     */
    private void updateFluidTexture(String key, float intensity, int textureId, int width, int height)
    {
        logEnter();
        if (arComponent != null)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("time=").append(intensity);
            builder.append(",texid=").append(textureId);
            builder.append(",width=").append(width);
            builder.append(",height=").append(height);
            arComponent.postMessage(key, builder.toString());
        }
        logLeave();
    }

    /**
     * Adds the offset of the cut-out inside the source and the full source size, so the AR
     * component can place the cut-out texture back over the source.
     */
    private void updateSrcBitmapTexture(String key, float intensity, int textureId, int texWidth, int texHeight,
            int rectX, int rectY, int rectWidth, int rectHeight)
    {
        logEnter();
        if (arComponent != null)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("time=").append(intensity);
            builder.append(",texid=").append(textureId);
            builder.append(",width=").append(texWidth);
            builder.append(",height=").append(texHeight);
            builder.append(",offsetX=").append(rectX);
            builder.append(",offsetY=").append(rectY);
            builder.append(",srcWidth=").append(rectWidth);
            builder.append(",srcHeight=").append(rectHeight);
            arComponent.postMessage(key, builder.toString());
        }
        logLeave();
    }

    /**
     * This message has no time field; it carries only the texture id and size.
     */
    private void updatePixelTexture(String key, int textureId, int width, int height)
    {
        logEnter();
        if (arComponent != null)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("texid=").append(textureId);
            builder.append(",width=").append(width);
            builder.append(",height=").append(height);
            arComponent.postMessage(key, builder.toString());
        }
        logLeave();
    }

    private void initVfxCallback()
    {
        logEnter();
        // Called by the track for each frame on the render thread. It returns true when this
        // callback wrote the destination texture and false to leave the frame to the host.
        vfxCallback = new MTITrack.VFXFuncCallback()
        {
            @Override
            /**
             * Copies the source frame into the working texture, runs the beauty,
             * makeup and AR passes on it, then writes the result to the output texture.
             */
            public boolean func(int srcTextureId, int dstTextureId, int width, int height, Object bufferObj, Map<String, String> extra)
            {
                markCastStart();
                boolean handled = false;
                boolean result = true;
                // Work is done only after onGlReady and while rendering is on; otherwise only the
                // fps window is reset.
                if (glReady.get() && rendering)
                {
                    synchronized (lock)
                    {
                        if (hasActiveSticker() || hasBeautyTrack())
                        {
                            // The working texture and the cached source are reallocated whenever
                            // the host's frame size changes. A source size change also forces the
                            // base image to be rebuilt.
                            if (textureSlots.frameTexture.textureId != GLES20.GL_NONE &&
                                    (textureSlots.frameTexture.width != width || textureSlots.frameTexture.height != height))
                            {
                                textureSlots.releaseTexture(textureSlots.frameTexture);
                            }
                            if (textureSlots.frameTexture.textureId == GLES20.GL_NONE)
                            {
                                textureSlots.ensureTexture(textureSlots.frameTexture, width, height);
                            }
                            if (textureSlots.sourceFrame.textureId != GLES20.GL_NONE &&
                                    (textureSlots.sourceFrame.width != width || textureSlots.sourceFrame.height != height))
                            {
                                textureSlots.releaseTexture(textureSlots.sourceFrame);
                                sourceRendered = false;
                            }
                            if (textureSlots.sourceFrame.textureId == GLES20.GL_NONE)
                            {
                                textureSlots.ensureTexture(textureSlots.sourceFrame, width, height);
                            }
                            // sourceFrame is copied in place of the host's source once it has been
                            // filled. sourceRendered is cleared by clearEffect or a frame size
                            // change, so until then every frame starts from the cached, already
                            // beautified image.
                            if (!sourceRendered)
                            {
                                nativeJni.copyTexture(textureSlots.frameTexture.textureId, srcTextureId,
                                        textureSlots.frameTexture.width, textureSlots.frameTexture.height, textureSlots.frameTexture.frameBuffer);
                            } else
                            {
                                nativeJni.copyTexture(textureSlots.frameTexture.textureId, textureSlots.sourceFrame.textureId,
                                        textureSlots.frameTexture.width, textureSlots.frameTexture.height, textureSlots.frameTexture.frameBuffer);
                            }
                            // The host's destination is paired with this renderer's own frame
                            // buffer, and the working texture acts as the first input of the
                            // ping-pong pair.
                            outputTextureId = dstTextureId;
                            outputFrameBuffer = frameBuffer;
                            inputTextureId = textureSlots.frameTexture.textureId;
                            inputFrameBuffer = textureSlots.frameTexture.frameBuffer;
                            textureWidth = width;
                            textureHeight = height;
                            // The output is seeded with the input first, so that a pass which
                            // leaves the image unchanged still leaves a valid output.
                            nativeJni.copyTexture(outputTextureId, inputTextureId, width, height, outputFrameBuffer);
                            if (!sourceRendered)
                            {
                                // Beauty and makeup run only when the fluid effect is not ready.
                                // The makeup LUT pass runs only when a makeup track is set.
                                if (!fluidReady)
                                {
                                    renderFrame();
                                }
                                if (hasBeautyTrack())
                                {
                                    renderFallback();
                                }
                                sourceRendered = true;
                                // The beautified base image is cached, so later frames skip the
                                // beauty and makeup passes and only redraw the sticker.
                                nativeJni.copyTexture(textureSlots.sourceFrame.textureId, inputTextureId, width, height, textureSlots.sourceFrame.frameBuffer);
                            }
                            if (hasActiveSticker())
                            {
                                renderEffects();
                            }
                            if (inputTextureId >= 0 && outputTextureId >= 0)
                            {
                                // The final copy writes the latest result (the current input) into
                                // whichever texture is the output after the swaps. The loop time
                                // then advances one frame.
                                nativeJni.copyTexture(outputTextureId, inputTextureId, width, height, outputFrameBuffer);
                                effectApplied = true;
                                advanceEffectTime();
                                notifyTimeChanged();
                                handled = true;
                            }
                        }
                    }
                    logFrameRate();
                } else
                {
                    resetFrameTimer();
                }
                // While rendering is paused but an effect or makeup path is set and a frame has
                // been processed, the working texture is drawn into the destination instead, so
                // the last result stays on screen. The callback then returns true.
                if (glReady.get() && effectApplied && !rendering
                        && (effectPath != null && !effectPath.equals("") || beautyPath != null && !beautyPath.equals(""))
                        && textureSlots.frameTexture != null && textureSlots.frameTexture.textureId != GLES20.GL_NONE)
                {
                    nativeJni.copyTexture(dstTextureId, textureSlots.frameTexture.textureId, textureSlots.frameTexture.width,
                            textureSlots.frameTexture.height, textureSlots.frameTexture.frameBuffer);
                } else
                {
                    result = handled;
                }
                logCastTime("mVFXFuncA");
                return result;
            }
        };
        logLeave();
    }

    private void applyBeautyType()
    {
        logEnter();
        if (beautyEngine != null)
        {
            beautyEngine.applyBeauty(beautyType);
        }
        logLeave();
    }

    /**
     * Requires both a loaded AR component and a non-empty sticker path.
     */
    private boolean hasActiveSticker()
    {
        return arComponent != null && effectPath != null && !effectPath.equals("");
    }

    private boolean hasBeautyTrack()
    {
        // Makeup needs a non-negative index and a non-empty path; resetBeautyTrack clears only the
        // index.
        return beautyEngine != null && makeupTrack != null && beautyIndex >= 0 &&
                beautyPath != null && !beautyPath.equals("");
    }

    /**
     * Sets the AR library's global context and builtin directory, then creates and initializes a
     * new AR component; it runs once for each onGlReady.
     */
    private void initArKernel()
    {
        logEnter();
        ARKernelGlobalInterfaceJNI.setContext(context);
        ARKernelGlobalInterfaceJNI.setInternalLogLevel(0);
        ARKernelGlobalInterfaceJNI.setBuiltinDirectory("ARKernelBuiltin");
        ARKernelInterfaceJNI interfaceJNI = new ARKernelInterfaceJNI();
        arComponent = new MvArComponent(interfaceJNI);
        arComponent.initialize();
        logLeave();
    }

    private void initGlResources()
    {
        if (nativeJni != null)
        {
            nativeJni.initGL();
        }
        // The frame buffer is generated only once and kept until uninitGlResources deletes it.
        if (frameBuffer == GLES20.GL_NONE)
        {
            int[] fboHolder = new int[1];
            GLES20.glGenFramebuffers(1, fboHolder, 0);
            frameBuffer = fboHolder[0];
        }
    }

    /**
     * The whole pass is skipped when the engine's white alpha is 0.0f. Otherwise the beauty filter
     * runs first; the input is copied into the output between passes so that makeup starts from a
     * matching pair; then makeup runs.
     */
    private void renderFrame()
    {
        if (beautyEngine == null || beautyEngine.getWhiteAlpha() == 0.0f)
        {
            return;
        }
        MTFilterGLRender beautyRender = beautyEngine.beautyRender;
        if (beautyRender != null)
        {
            int resultTextureId = beautyRender.renderToTexture(inputFrameBuffer, inputTextureId, outputFrameBuffer, outputTextureId, textureWidth, textureHeight);
            if (resultTextureId == outputTextureId)
            {
                swapTextureIds(resultTextureId);
            }
        }
        nativeJni.copyTexture(outputTextureId, inputTextureId, textureWidth, textureHeight, outputFrameBuffer);
        int makeupResult = beautyEngine.renderToTexture(inputFrameBuffer, inputTextureId, outputFrameBuffer, outputTextureId, textureWidth, textureHeight);
        if (makeupResult == outputTextureId)
        {
            swapTextureIds(makeupResult);
            // The makeup controller is marked clean only when the makeup pass actually wrote into
            // the output texture.
            makeupTrack.setDirty(false);
        }
    }

    private void renderFallback()
    {
        // Applies the engine's LUT filter; swapTextureIds itself ignores results that are not the
        // output texture.
        MTFilterGLRender renderer = beautyEngine.lutFilter;
        if (renderer != null)
        {
            int resultTextureId = renderer.renderToTexture(inputFrameBuffer, inputTextureId,
                    outputFrameBuffer, outputTextureId, textureWidth, textureHeight);
            swapTextureIds(resultTextureId);
        }
    }

    private void renderEffects()
    {
        // The AR timer is called with 1 as its first argument and with time 0 on the first frame
        // after a load or reset.
        int faceIndex = 1;
        float dt = 0.0f;
        arComponent.setPreviewSize(textureWidth, textureHeight);
        // The first frame after an effect load or reset gets time 0, and every later frame gets
        // the fixed constant. beautyRendered is cleared by addEffect, prepareSave and
        // clearEffect.
        if (!beautyRendered)
        {
            arComponent.setTimerType(faceIndex, dt);
        } else
        {
            dt = STICKER_ROTATION_DEGREES;
            arComponent.setTimerType(faceIndex, dt);
        }
        beautyRendered = true;
        arComponent.applyBodyMask();
        arComponent.applyHairMask();
        arComponent.applySkyMask();
        arComponent.applyFaceData();

        // The RGBA copy of the source bitmap is built on the first frame that needs it and reused
        // until storeSourceBitmap or release drops it. A 1080 by 1920 bitmap needs 1080 * 1920 * 4
        // = 8,294,400 bytes.
        if (arComponent.needsOriginRgba())
        {
            do
            {
                if (textureSlots.buffer != null)
                {
                    break;
                }
                if (textureSlots.bitmap == null)
                {
                    break;
                }
                try
                {
                    textureSlots.buffer = ByteBuffer.allocateDirect(textureSlots.bitmap.getWidth() * textureSlots.bitmap.getHeight() * 4);
                    textureSlots.bitmap.copyPixelsToBuffer(textureSlots.buffer);
                } catch (Throwable t)
                {
                    textureSlots.buffer = null;
                }
            } while (false);
            do
            {
                if (textureSlots.buffer == null)
                {
                    break;
                }
                arComponent.setSourceImage(textureSlots.buffer, textureSlots.bitmap.getWidth(), textureSlots.bitmap.getHeight());
            } while (false);
        }
        arComponent.updateCache();
        // Depth writes are turned on before the AR draw.
        GLES20.glDepthMask(true);
        int resultTextureId = arComponent.drawFrame(inputTextureId, outputTextureId,
                textureWidth, textureHeight, inputFrameBuffer, outputFrameBuffer);
        swapTextureIds(resultTextureId);
    }

    /**
     * Swaps only when the pass wrote into the output. For example, with input 3 and output 7, a
     * result of 7 makes 7 the input and 3 the next output; a result of 3 leaves the pair
     * unchanged. The frame buffers are swapped along with the textures.
     */
    private void swapTextureIds(int resultTextureId)
    {
        if (resultTextureId == outputTextureId)
        {
            int temp = inputTextureId;
            inputTextureId = outputTextureId;
            outputTextureId = temp;
            temp = inputFrameBuffer;
            inputFrameBuffer = outputFrameBuffer;
            outputFrameBuffer = temp;
        }
    }

    /**
     * The frame buffer is reset to GL_NONE after deletion, so a later onGlReady generates a new
     * one.
     */
    private void uninitGlResources()
    {
        if (nativeJni != null)
        {
            nativeJni.uinitGL();
        }
        if (frameBuffer != GLES20.GL_NONE)
        {
            GLES20.glDeleteFramebuffers(1, new int[] { frameBuffer }, 0);
            frameBuffer = GLES20.GL_NONE;
        }
    }

    private void releaseBeautyEngine()
    {
        logEnter();
        if (beautyEngine != null)
        {
            beautyEngine.release();
        }
        logLeave();
    }

    private void releaseArComponent()
    {
        logEnter();
        if (arComponent != null)
        {
            arComponent.release();
            // Nulling the component makes every AR-dependent check skip its work until onGlReady
            // creates a new one.
            arComponent = null;
        }
        logLeave();
    }



    /**
     * The stack depth is passed in by the tracing helpers.
     */
    private static String callerMethodName(int index)
    {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        return stack[index].getMethodName();
    }

    private void applyBackgroundBitmap(Bitmap bitmap, CompleteCallback callback)
    {
        markCastStart();
        synchronized (lock)
        {
            // The bitmap always goes into the body background slot, whichever kind of mask the
            // effect uses.
            textureSlots.uploadBitmap(textureSlots.bodyBackground, bitmap);
            FrameTexture texture = textureSlots.bodyBackground;
            updateBackgroundTexture(updateBackgroundKey, -1.0f, texture.textureId, texture.width, texture.height);
        }
        if (callback != null)
        {
            callback.complete();
        }
    }

    private void storeSourceBitmap(Bitmap bitmap, BitmapCallback callback)
    {
        synchronized (lock)
        {
            // A new bitmap drops the cached RGBA buffer, so renderEffects rebuilds it from the new
            // pixels. A null bitmap leaves the previous source in place.
            if (bitmap != null)
            {
                if (textureSlots.buffer != null)
                {
                    textureSlots.buffer.clear();
                    textureSlots.buffer = null;
                }
                textureSlots.bitmap = null;
                textureSlots.bitmap = bitmap;
            }
            if (callback != null)
            {
                // The callback runs inside the lock, on the render thread.
                callback.complete(bitmap);
            }
        }
    }

    private void updatePixelBitmap(Bitmap bitmap, CompleteCallback callback)
    {
        markCastStart();
        synchronized (lock)
        {
            // The pixel texture is sent to AR right after upload; syncTextures sends it again when
            // an effect that uses it is loaded.
            textureSlots.uploadBitmap(textureSlots.pixelTexture, bitmap);
            FrameTexture texture = textureSlots.pixelTexture;
            updatePixelTexture(updatePixelKey, texture.textureId, texture.width, texture.height);
        }
        if (callback != null)
        {
            callback.complete();
        }
    }
}
