/*
 * Manages one image editing session on top of an ImageProcessPipeline. It loads a starting image
 * from a file, a cache index or another procedure, runs caller-supplied pipeline callbacks on the
 * full-size or preview image, and writes each result to disk through a CacheIndex. The original
 * and current cache indexes, an optional undo/redo stack of cache indexes and a set of state flags
 * record what has been processed and saved; reset, undo and redo restore pipeline images from
 * those indexes. A start method must run before processing, because it creates the original cache
 * index that adjustProcess and resetProcess read. Processing callbacks are wrapped so their errors
 * are logged and reported through a weakly held error callback, and state can be written to and
 * restored from a Bundle.
 */
package com.renvozo.image_process;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.abtest.AdConfig;
import app.AppHolder;
import app.async.BackgroundExecutor;
import app.media.DirUtils;
import com.renvozo.common.AppConfigDialog;
import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.types.CacheIndex;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import logging.Logger2;
import display.DensityUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Owns one pipeline for its whole life. Mode flags are fixed at construction from an option bit
 * mask, while the cache indexes, the undo/redo stack and the state flags change with each
 * operation.
 */
@EssenceEvaluable(dimensions = "content")
public class ImageProcessProcedure {
    private static final String TAG = "ImageProcessProcedure";

    /**
     * Stash key for the adjust base image. appendProcess stores a new base under it, adjustProcess
     * in append mode reloads from it, and undo and redo call pipeline_stash_pop with it in append
     * plus adjust mode.
     */
    private static final String PROCESS_STASH_TAG__ADJUST_PROCESS_BASE = "process_stash_tag__adjust_process_base";

    /**
     * Bundle keys shared by saveInstanceState and restoreInstanceState; a value written under one
     * key is read back only under that same key.
     */
    private static final String STATE_KEY_ORIGINAL_IMAGE_CACHE = "state_key_original_image_cache";
    private static final String STATE_KEY_PROCESSED_IMAGE_CACHE = "state_key_processed_image_cache";
    private static final String STATE_KEY_UNDO_REDO_STACK = "state_key_undo_redo_stack";
    private static final String STATE_KEY_STATE_FLAGS = "state_key_state_data";
    private static final String STATE_KEY_RECOGNIZED_IMAGE_CLASSIFICATION = "state_key_recognized_image_classification";

    /**
     * Holds every image state this class works with (ORIGINAL, PROCESSED, FIT_PREVIEW,
     * PREVIEW_PROCESSED); startFromProcedure reads another procedure's pipeline through this
     * field.
     */
    @FieldDimensions(dimensions = "content")
    public final ImageProcessPipeline mProcessPipeline;
    /**
     * Set from outside; in this class it is only cleared, by destroy.
     */
    public ProcessItem mPuzzleVideoInfo;
    /**
     * All mode flags are final and decoded once in the constructor from the option bits, so a
     * procedure's modes never change after creation.
     */
    private final boolean mModeUndoAble;
    private final boolean mModeRedoAble;
    private final boolean mModeAdjust;
    private final boolean mModeAppend;
    private final boolean mModeExhibition;
    private final boolean mModePreserveExtraData;
    /**
     * True only when bit 0x20 is set and undo, redo, append and exhibition modes are all off.
     */
    private final boolean mModeProcessPreview;
    private final boolean mModeAsyncInitialize;
    private final boolean mModeForceUsePreviewSizeForResultImage;
    private final boolean mFunctionWithFace;
    private final boolean mFunctionWithImageClassification;
    /**
     * Set by option bit 0x800; gates the fallback paths in the image getters, undo, redo and the
     * processing wrapper.
     */
    private final boolean mHasCachedImageAsBackup;

    /**
     * Filled by startFromFile with the given path, or copied from the source procedure by
     * startFromProcedure.
     */
    private String mOriginalFilePath;
    private String mProcedureId;

    /**
     * Directory under which every new cache index gets a time-based unique path.
     */
    private String mCacheDir;
    /**
     * Index of the starting image; created by the start methods, moved to a fresh path by
     * resetProcess in undo mode, and replaced by restoreInstanceState.
     */
    private CacheIndex mCacheIndexForOriginalImage;
    /**
     * Index of the latest result. It is the same object as the original index right after a start
     * method or resetProcess, and it is replaced by a new index after every successful process,
     * accept, undo or redo.
     */
    private CacheIndex mCacheIndexForCurrentProcessedImage;
    /**
     * Null unless undo mode is on, although restoreInstanceState may replace it with whatever the
     * Bundle holds.
     */
    private UndoRedoCacheIndexStack mUndoRedoCacheImageStack;
    /**
     * Parcelable flags that travel through saveInstanceState; they decide whether a save is needed
     * and whether processing happened.
     */
    private ImageStateFlags mStateFlags;

    /**
     * Defaults to true, so the preview getters read the preview states; when false and no preview
     * was generated explicitly, they read the full-size states instead.
     */
    private boolean mIgnorePreviewCost = true;
    /**
     * Set only by generatePreview, and only when ORIGINAL holds a valid bitmap.
     */
    private boolean mPreviewExplicitlyGenerated = false;
    private int mPresupposedInitialFaceCount = 0;
    private boolean mNeedPresupposedInitialFaceCount = false;
    /**
     * Passed to pipeline_start in startFromFile.
     */
    private boolean mReportImageLabel = true;
    private String watermarkPath = null;
    /**
     * Volatile so a change made on one thread is visible to a thread that later calls
     * isCleanJobNotDelegated.
     */
    private volatile boolean mCleanJobDelegatedToOtherObject;
    /**
     * Held weakly, so this class never keeps the callback alive; getErrorCallback returns null
     * once it has been collected.
     */
    private WeakReference<ImageProcessCallback> mErrorCallback;
    /**
     * Read once at construction. Code 2 turns on process-result recording in the wrapper, and code
     * 3 turns on the fallback in undo, undoPop and redo, in each case only together with backup
     * mode.
     */
    private int beautifulCrashAbCode;
    /**
     * 统计调用{@link #getOriginalImage()}、{@link #getProcessedImage()}、{@link #getPreviewOriginalImage()}、
     * {@link #getPreviewProcessedImage()}不同变体方法的次数
     * <p>
     * 用于兜底策略：兜底策略开启且有缓存图片作为备份时，调用次数达到3次后，
     * 直接回调{@link ImageProcessCallback#onImageState(ImageState)}接口并返回空图
     */
    private int hitOriginal = 0, hitProcessed = 0, hitPreviewProcessed = 0, hitOriginalPreview = 0;

    /**
     * Same as the six-argument constructor with forceAdjustable set to false.
     */
    public ImageProcessProcedure(String pCacheRegion,
                                 String savePath,
                                 int options,
                                 int maxUndoRedoStackLength,
                                 boolean withFaceData) {
        this(pCacheRegion, savePath, options, maxUndoRedoStackLength, withFaceData, false);
    }

    public ImageProcessProcedure(String pCacheRegion,
                                 String savePath,
                                 int options,
                                 int maxUndoRedoStackLength,
                                 boolean withFaceData,
                                 boolean forceAdjustable) {
        // Creates the save directory first, because every cache index created later lives under
        // this path.
        DirUtils.ensureDirectory(savePath);

        // Each mode is one bit of options: 0x1 append, 0x2 adjust, 0x4 undo, 0x8 redo, 0x10
        // exhibition, 0x20 preview, 0x40 preserve extra data, 0x80 async initialize, 0x200 force
        // preview size and 0x800 backup. For example, options 0x26 turn on adjust, undo and the
        // preview bit, but preview mode stays false because undo is on.
        mModeUndoAble = (0 != (options & 0x4));
        mModeRedoAble = (0 != (options & 0x8));
        // Uses a non-short-circuit OR of two booleans, so forceAdjustable enables adjust mode even
        // when bit 0x2 is clear.
        mModeAdjust = (0 != (options & 0x2)) | forceAdjustable;
        mModeAppend = (0 != (options & 0x1));
        mModeExhibition = (0 != (options & 0x10));
        mModePreserveExtraData = (0 != (options & 0x40));
        // For example, options 0x20 alone give true, while 0x21 give false because append mode is
        // on.
        mModeProcessPreview = (0 != (options & 0x20))
                && !mModeUndoAble
                && !mModeAppend
                && !mModeRedoAble
                && !mModeExhibition;
        mModeAsyncInitialize = (0 != (options & 0x80));
        mModeForceUsePreviewSizeForResultImage = (0 != (options & 0x200));
        mFunctionWithFace = withFaceData;
        // Fixed to true, so isNeedPresupposedImageClassification always returns true and
        // startFromProcedure always passes on a non-negative classification.
        mFunctionWithImageClassification = true;
        mHasCachedImageAsBackup = (0 != (options & 0x800));

        mCacheDir = savePath;
        mStateFlags = new ImageStateFlags();
        // Combines the cache region with this instance's hash code, so two procedures in the same
        // region normally get different ids.
        mProcedureId = pCacheRegion + "@" + hashCode();

        // The stack exists only in undo mode. Every method that touches it checks it for null,
        // except undo and undoPop, which rely on the undo-mode check at their start.
        if (mModeUndoAble) {
            mUndoRedoCacheImageStack = new UndoRedoCacheIndexStack(
                    maxUndoRedoStackLength,
                    savePath,
                    mModeRedoAble);
        }

        // The last argument is true only when option bit 0x100 is clear.
        mProcessPipeline =
                new ImageProcessPipeline(
                        savePath,
                        pCacheRegion,
                        withFaceData,
                        true,
                        (0 == (options & 0x100))
                );

        beautifulCrashAbCode = AdConfig.beautifulCrash.getAbCode();
        // Record tracking is enabled only when backup mode is on and the code is 2; otherwise the
        // records keep whatever enabled state the pipeline gave them.
        if (mHasCachedImageAsBackup) {
            mProcessPipeline.mLastProcessRecords.setEnabled(beautifulCrashAbCode == 2);
        }
    }

    /**
     * Same as adjustProcess with forceCache set to true.
     */
    public boolean adjustProcess(@NonNull PipelineCallback processCallback) {
        return adjustProcess(processCallback, true);
    }

    /**
     * Runs the callback again from a fixed base instead of stacking it on the last result, so
     * repeated adjustments replace one another. Returns false when adjust mode is off or the
     * processed bitmap is invalid afterwards.
     */
    public boolean adjustProcess(@NonNull PipelineCallback processCallback,
                                 boolean forceCache) {
        if (!mModeAdjust) {
            Logger2.error(TAG, "You shouldn't call adjustProcess without image process mode set adjustable.");
            return false;
        }

        /* 处理回调包装 */
        final ProcessCallbackWrapper processCallbackWrapper =
                new ProcessCallbackWrapper(processCallback);

        // In append mode the base is the stash saved by the last appendProcess. If there is no
        // stash yet, PROCESSED (seeded from ORIGINAL when invalid) becomes the base and is stashed
        // for the next call.
        if (mModeAppend) {
            // When the stash exists, the callback runs directly on the restored base.
            if (mProcessPipeline.fromStash(PROCESS_STASH_TAG__ADJUST_PROCESS_BASE)) {
                processCallbackWrapper.configure(mProcessPipeline);

            } else {
                if (!BitmapUtil.isBitmapValid(
                        mProcessPipeline.fetch(ImageState.PROCESSED))) {
                    mProcessPipeline
                            .pipeline_to_state(ImageState.ORIGINAL)
                            .pipeline_copyTo(ImageState.PROCESSED)
                            .pipeline_to_state__fast(ImageState.PROCESSED);
                }

                // Stashes the current PROCESSED image so the next adjust call starts from this
                // same image.
                mProcessPipeline
                        .pipeline_to_state(ImageState.PROCESSED)
                        .pipeline_stash_apply(PROCESS_STASH_TAG__ADJUST_PROCESS_BASE);

                processCallbackWrapper.configure(mProcessPipeline);
            }

        } else {
            // Outside append mode every adjustment restarts from a fresh copy of ORIGINAL, so
            // earlier adjustments are not compounded.
            mProcessPipeline
                    .pipeline_to_state(ImageState.ORIGINAL)
                    .pipeline_copyTo(ImageState.PROCESSED)
                    .pipeline_to_state__fast(ImageState.PROCESSED);

            processCallbackWrapper.configure(mProcessPipeline);
        }

        // A callback that also implements ExifPipelineCallback supplies an EXIF comment manager,
        // which is written into the pipeline after the callback has run.
        final ExifPipelineCallback exifPipelineCallback;
        if (processCallback instanceof ExifPipelineCallback) {
            exifPipelineCallback = (ExifPipelineCallback) processCallback;
        } else {
            exifPipelineCallback = null;
        }
        if (exifPipelineCallback != null) {
            MTExifUserCommentManager exifString =
                    exifPipelineCallback.createExifCommentManager(mProcessPipeline);
            mProcessPipeline.pipeline_comment(exifString, true);
        }

        // Success depends only on the processed bitmap being valid after the callback has run.
        if (BitmapUtil.isBitmapValid(
                mProcessPipeline.processed())) {
            // 调整图片堆栈，压入一个点
            CacheIndex undoCacheIndex = null;
            // The undo push happens once per pending flag. appendProcess and undo/redo set the
            // flag, and this branch clears it. So after one append, the first adjust pushes an
            // undo entry and later adjusts only mark the image as processed.
            if (null != mUndoRedoCacheImageStack
                    && mStateFlags.adjustProcessShouldPushUndoStack) {
                // Copied because mCacheIndexForCurrentProcessedImage is replaced by a new index a
                // few lines below.
                undoCacheIndex = CacheIndex.copy(mCacheIndexForCurrentProcessedImage);
                mUndoRedoCacheImageStack.appendNewCacheIndexToUndo(undoCacheIndex, false);
                mStateFlags.adjustProcessShouldPushUndoStack = false;

            } else {
                // This flag is what hasValidProcessFromOriginal reads when there is no undo stack.
                mStateFlags.imageProcessed = true;
            }

            // Read before the current index is replaced, so this Bundle holds the previous
            // result's extras.
            Bundle tempExtraDataSeparate = getExtraData();

            // Class loaders are set on both Bundles so their Parcelable values can be unparceled
            // during putAll. The undo entry's keys override those of the current extras, and the
            // merged Bundle becomes the undo entry's extras.
            if (undoCacheIndex != null && undoCacheIndex.getExtraData() != null && tempExtraDataSeparate != null) {
                tempExtraDataSeparate.setClassLoader(getClass().getClassLoader());
                undoCacheIndex.getExtraData().setClassLoader(getClass().getClassLoader());
                tempExtraDataSeparate.putAll(undoCacheIndex.getExtraData());
                undoCacheIndex.setExtraData(tempExtraDataSeparate);
            }
            // 设置最新处理图的缓存地址
            mCacheIndexForCurrentProcessedImage = CacheIndex
                    .create(CacheIndex.getTimeBasedUniqueCachePath(mCacheDir))
                    .setExifComment(mProcessPipeline.processedExifComment());

            // Ensures the original index has a Bundle, because the merge just below writes into
            // it.
            if (mCacheIndexForOriginalImage.getExtraData() == null) {
                mCacheIndexForOriginalImage.setExtraData(new Bundle());
            }
            // Extras of the entry just pushed are also copied into the original index, so they
            // survive a later reset.
            if (null != undoCacheIndex && undoCacheIndex.getExtraData() != null) {
                mCacheIndexForOriginalImage.getExtraData().setClassLoader(getClass().getClassLoader());
                undoCacheIndex.getExtraData().setClassLoader(getClass().getClassLoader());
                mCacheIndexForOriginalImage.getExtraData().putAll(undoCacheIndex.getExtraData());
            }
            // adjust后缓存处理图
            if ((forceCache || mModeUndoAble)
                    && mCacheIndexForCurrentProcessedImage != null) {
                if (mFunctionWithFace && mProcessPipeline.getFaceData() != null) {
                    mCacheIndexForCurrentProcessedImage.cacheWithFaceData(
                            mProcessPipeline.processed(), mProcessPipeline.getFaceData());
                } else {
                    mCacheIndexForCurrentProcessedImage.cache(
                            mProcessPipeline.processed());
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Same as adjustProcessOnPreview with forceCache set to true.
     */
    public boolean adjustProcessOnPreview(@NonNull final PipelineCallback processCallback) {
        return adjustProcessOnPreview(processCallback, true);
    }

    /**
     * Preview counterpart of adjustProcess: it always restarts from FIT_PREVIEW and never touches
     * the undo stack or the adjust stash. It works in any mode, since it does not check
     * mModeAdjust.
     */
    public boolean adjustProcessOnPreview(@NonNull final PipelineCallback processCallback,
                                          boolean forceCache) {
        mProcessPipeline
                .pipeline_to_state(ImageState.FIT_PREVIEW)
                .pipeline_copyTo(ImageState.PREVIEW_PROCESSED)
                .pipeline_to_state__fast(ImageState.PREVIEW_PROCESSED);

        /* 处理回调包装 */
        final ProcessCallbackWrapper processCallbackWrapper =
                new ProcessCallbackWrapper(processCallback);

        processCallbackWrapper.configure(mProcessPipeline);

        final ExifPipelineCallback exifPipelineCallback;
        if (processCallback instanceof ExifPipelineCallback) {
            exifPipelineCallback = (ExifPipelineCallback) processCallback;
        } else {
            exifPipelineCallback = null;
        }
        if (exifPipelineCallback != null) {
            MTExifUserCommentManager exifString =
                    exifPipelineCallback.createExifCommentManager(mProcessPipeline);
            mProcessPipeline.pipeline_comment(exifString, true);
        }

        if (BitmapUtil.isBitmapValid(
                mProcessPipeline.fetch(ImageState.PREVIEW_PROCESSED))) {

            // Only the preview flag is set; imageProcessed stays unchanged.
            mStateFlags.previewProcessed = true;

            // 设置最新处理图的缓存地址
            mCacheIndexForCurrentProcessedImage = CacheIndex
                    .create(CacheIndex.getTimeBasedUniqueCachePath(mCacheDir))
                    .setExifComment(mProcessPipeline.fetchComment(
                            ImageState.PREVIEW_PROCESSED));

            // The preview bitmap, not the full-size one, is what gets written to this index's
            // file.
            if ((forceCache || mModeUndoAble) && null != mCacheIndexForCurrentProcessedImage) {
                if (mFunctionWithFace && mProcessPipeline.getFaceData() != null) {
                    mCacheIndexForCurrentProcessedImage.cacheWithFaceData(
                            mProcessPipeline.fetch(ImageState.PREVIEW_PROCESSED),
                            mProcessPipeline.getFaceData());
                } else {
                    mCacheIndexForCurrentProcessedImage.cache(
                            mProcessPipeline.fetch(ImageState.PREVIEW_PROCESSED));
                }
            }

            return true;
        }

        return false;
    }

    public boolean isModeProcessOnPreview() {
        return mModeProcessPreview;
    }

    public boolean isModeAsyncInitialize() {
        return mModeAsyncInitialize;
    }

    /**
     * Same as appendProcess with forceCache true and forAdjust false.
     */
    public boolean appendProcess(@NonNull PipelineCallback processCallback) {
        return appendProcess(processCallback, true);
    }

    /**
     * Appends for an adjust step: the result is not stashed as a new adjust base, and the undo
     * push waits on the pending flag.
     */
    public boolean appendProcessForAdjust(@NonNull PipelineCallback processCallback) {
        return appendProcess(processCallback, true, true);
    }

    /**
     * Same as appendProcessOnPreview with forceCache set to true.
     */
    public boolean appendProcessOnPreview(PipelineCallback processCallback) {
        return appendProcessOnPreview(processCallback, true);
    }

    public boolean appendProcess(@NonNull PipelineCallback processCallback,
                                 boolean forceCache) {
        return appendProcess(processCallback, forceCache, false);
    }

    /**
     * Stacks the callback on top of the current PROCESSED image, so each call builds on the
     * previous result. Returns false when the processed bitmap is invalid afterwards.
     */
    public boolean appendProcess(@NonNull PipelineCallback processCallback,
                                 boolean forceCache,
                                 boolean forAdjust) {

        // The first append seeds PROCESSED from ORIGINAL when PROCESSED is not yet valid.
        if (!BitmapUtil.isBitmapValid(
                mProcessPipeline.fetch(ImageState.PROCESSED))) {
            mProcessPipeline
                    .pipeline_to_state(ImageState.ORIGINAL)
                    .pipeline_copyTo(ImageState.PROCESSED)
                    .pipeline_to_state__fast(ImageState.PROCESSED);
        }

        // Makes PROCESSED the working state before the callback runs.
        mProcessPipeline
                .pipeline_to_state(ImageState.PROCESSED);


        /* 处理回调包装 */
        final ProcessCallbackWrapper processCallbackWrapper =
                new ProcessCallbackWrapper(processCallback);

        // 设置实际的处理回调
        processCallbackWrapper.configure(mProcessPipeline);

        // 如果图片正处于调节模式且不是调节直接操作，则将当前结果保存为调节基准图像
        if (mModeAdjust && !forAdjust) {
            mProcessPipeline.pipeline_stash_apply(PROCESS_STASH_TAG__ADJUST_PROCESS_BASE);
            // Tells the next adjustProcess to push an undo entry for the new base that was just
            // stashed.
            mStateFlags.adjustProcessShouldPushUndoStack = true;
        }

        final ExifPipelineCallback exifPipelineCallback;
        if (processCallback instanceof ExifPipelineCallback) {
            exifPipelineCallback = (ExifPipelineCallback) processCallback;
        } else {
            exifPipelineCallback = null;
        }
        if (exifPipelineCallback != null) {
            MTExifUserCommentManager exifString =
                    exifPipelineCallback.createExifCommentManager(mProcessPipeline);
            mProcessPipeline.pipeline_comment(exifString, true);
        }

        // The undo push and the new cache index happen only for a valid result; on failure the
        // previous index stays current.
        if (BitmapUtil.isBitmapValid(mProcessPipeline.processed())) {
            // A plain append always pushes; an adjust append pushes only while the flag is
            // pending. The current index itself is pushed, not a copy, because it is replaced
            // right after. When the stack exists but the current index is null, nothing is pushed
            // and imageProcessed is left unchanged.
            if (null != mUndoRedoCacheImageStack
                    && (!forAdjust || mStateFlags.adjustProcessShouldPushUndoStack)) {
                if (null != mCacheIndexForCurrentProcessedImage) {
                    mUndoRedoCacheImageStack.appendNewCacheIndexToUndo(mCacheIndexForCurrentProcessedImage, false);
                    if (forAdjust) {
                        // Clears the flag so the following adjust appends in the same step do not
                        // push again.
                        mStateFlags.adjustProcessShouldPushUndoStack = false;
                    }
                }

            } else {
                mStateFlags.imageProcessed = true;
            }

            // 设置最新处理图的缓存地址
            mCacheIndexForCurrentProcessedImage = CacheIndex
                    .create(CacheIndex.getTimeBasedUniqueCachePath(mCacheDir))
                    .setExifComment(mProcessPipeline.fetchComment(ImageState.PROCESSED));

            // Written to disk when forceCache is true or undo mode is on, with face data when
            // available.
            if ((forceCache || mModeUndoAble) && null != mCacheIndexForCurrentProcessedImage) {
                if (mFunctionWithFace && mProcessPipeline.getFaceData() != null) {
                    mCacheIndexForCurrentProcessedImage.cacheWithFaceData(
                            mProcessPipeline.processed(), mProcessPipeline.getFaceData());
                } else {
                    mCacheIndexForCurrentProcessedImage.cache(
                            mProcessPipeline.processed());
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Unlike the other process methods, this one calls the callback directly without
     * ProcessCallbackWrapper, so no results are recorded and any exception thrown by the callback
     * is not caught here. A null callback returns false at once.
     */
    public boolean appendProcessOnPreview(PipelineCallback previewProcessCallback,
                                          boolean forceCache) {

        if (previewProcessCallback == null) {
            return false;
        }

        // PREVIEW_PROCESSED is seeded from FIT_PREVIEW only when it is not yet valid, so preview
        // appends accumulate.
        if (!BitmapUtil.isBitmapValid(
                mProcessPipeline.fetch(ImageState.PREVIEW_PROCESSED))) {
            mProcessPipeline
                    .pipeline_to_state(ImageState.FIT_PREVIEW)
                    .pipeline_copyTo(ImageState.PREVIEW_PROCESSED)
                    .pipeline_to_state__fast(ImageState.PREVIEW_PROCESSED);
        }

        // Makes PREVIEW_PROCESSED the working state for the callback.
        mProcessPipeline
                .pipeline_to_state(ImageState.PREVIEW_PROCESSED);

        // 设置实际的处理回调
        previewProcessCallback.configure(mProcessPipeline);

        final ExifPipelineCallback exifPipelineCallback;
        if (previewProcessCallback instanceof ExifPipelineCallback) {
            exifPipelineCallback = (ExifPipelineCallback) previewProcessCallback;
        } else {
            exifPipelineCallback = null;
        }
        if (exifPipelineCallback != null) {
            MTExifUserCommentManager exifString =
                    exifPipelineCallback.createExifCommentManager(mProcessPipeline);
            mProcessPipeline.pipeline_comment(exifString, true);
        }

        if (BitmapUtil.isBitmapValid(mProcessPipeline.fetch(ImageState.PREVIEW_PROCESSED))) {
            // Only the preview flag is set; the undo stack is not touched.
            mStateFlags.previewProcessed = true;

            // 设置最新处理图的缓存地址
            mCacheIndexForCurrentProcessedImage = CacheIndex
                    .create(CacheIndex.getTimeBasedUniqueCachePath(mCacheDir))
                    .setExifComment(mProcessPipeline.fetchComment(ImageState.PREVIEW_PROCESSED));

            // Written to disk when forceCache is true or undo mode is on; the cache holds the
            // preview bitmap.
            if ((forceCache || mModeUndoAble) && null != mCacheIndexForCurrentProcessedImage) {
                if (mFunctionWithFace && mProcessPipeline.getFaceData() != null) {
                    mCacheIndexForCurrentProcessedImage.cacheWithFaceData(
                            mProcessPipeline.fetch(ImageState.PREVIEW_PROCESSED),
                            mProcessPipeline.getFaceData());
                } else {
                    mCacheIndexForCurrentProcessedImage.cache(
                            mProcessPipeline.fetch(ImageState.PREVIEW_PROCESSED));
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns the pipeline and the cache indexes to the starting image. In undo mode the
     * original's cache is moved to a fresh path, and then the stack's cached images are discarded.
     * Without a stack, only the pipeline and the flag are reset.
     */
    public void resetProcess() {
        if (null != mUndoRedoCacheImageStack) {
            CacheIndex cacheIndexForOriginalImage = mCacheIndexForOriginalImage;
            mCacheIndexForOriginalImage = CacheIndex
                    .create(CacheIndex.getTimeBasedUniqueCachePath(mCacheDir));
            mCacheIndexForOriginalImage.moveCache(cacheIndexForOriginalImage);
            mUndoRedoCacheImageStack.discardCachedImages();
        }

        // After a reset, the current and original indexes are the same object, which is what
        // commitRecoverBackup checks to detect that nothing was processed.
        mCacheIndexForCurrentProcessedImage = mCacheIndexForOriginalImage;

        mProcessPipeline
                .pipeline_to_state(ImageState.ORIGINAL)
                .pipeline_copyTo(ImageState.PROCESSED)
                .pipeline_to_state__fast(ImageState.PROCESSED);

        // Only imageProcessed is cleared; previewProcessed and the save flags keep their values.
        mStateFlags.imageProcessed = false;
    }

    public String getProcedureId() {
        return mProcedureId;
    }

    /**
     * Leaves the count unchanged when the index is null or holds no face data.
     */
    public void setPresupposedInitialFaceCount(CacheIndex cacheIndex) {
        if (cacheIndex != null) {
            final MTFaceData faceData = cacheIndex.loadFaceData();
            if (faceData != null) {
                mPresupposedInitialFaceCount = faceData.getFaceCounts();
            }
        }
    }

    public void setPresupposedInitialFaceCount(int presupposedInitialFaceCount) {
        mPresupposedInitialFaceCount = presupposedInitialFaceCount;
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public ImageProcessProcedure setNeedPresupposedInitialFaceCount(boolean needPresupposedInitialFaceCount) {
        mNeedPresupposedInitialFaceCount = needPresupposedInitialFaceCount;
        return this;
    }

    public int getPresupposedInitialFaceCount() {
        return mPresupposedInitialFaceCount;
    }

    public boolean isNeedPresupposedInitialFaceCount() {
        return mNeedPresupposedInitialFaceCount;
    }

    /**
     * Always true, because mFunctionWithImageClassification is fixed to true in the constructor.
     */
    public boolean isNeedPresupposedImageClassification() {
        return mFunctionWithImageClassification;
    }

    public void setPresupposedImageClassification(int imageClassification) {
        mProcessPipeline.setImageClassification(imageClassification);
    }

    /**
     * Preview reset: it rebuilds PREVIEW_PROCESSED from FIT_PREVIEW and points the current index
     * at the original, but leaves the undo stack alone.
     */
    public void resetProcessOnPreview() {
        mCacheIndexForCurrentProcessedImage = mCacheIndexForOriginalImage;

        mProcessPipeline
                .pipeline_to_state(ImageState.FIT_PREVIEW)
                .pipeline_copyTo(ImageState.PREVIEW_PROCESSED)
                .pipeline_to_state__fast(ImageState.PREVIEW_PROCESSED);

        mStateFlags.previewProcessed = false;
    }

    /**
     * Like undo, but it takes the latest undo entry with popLatestCachedUndo instead of handing
     * the current index to the stack. Returns false when undo mode is off, there is no current
     * index, the stack is empty, the fallback fires or loading fails.
     */
    public boolean undoPop() {
        if (!mModeUndoAble)
            return false;

        boolean result = false;
        final ImageProcessCallback imageProcessCallback = getErrorCallback();
        if (mCacheIndexForCurrentProcessedImage != null) {
            final CacheIndex fromCacheIndex = mUndoRedoCacheImageStack.popLatestCachedUndo();
            if (null != fromCacheIndex) {
                // 兜底策略命中时不再从缓存加载，直接回调
                if (hasCachedImageAsBackup() && beautifulCrashAbCode == 3
                        && mUndoRedoCacheImageStack.undoListSize() >= 4) {
                    if (null != imageProcessCallback) {
                        imageProcessCallback.onImageState(ImageState.FROM_CACHE);
                    }
                    return false;
                }
                // Loads the entry's cached image into the pipeline. On failure the entry is marked
                // corrupted and the error callback gets FROM_CACHE.
                result = mProcessPipeline.fromCache(fromCacheIndex);
                if (result) {
                    mStateFlags.imageChangedFromLastSave = true;
                    mCacheIndexForCurrentProcessedImage = fromCacheIndex;
                    // In append mode the flag is set so the next adjust pushes the restored image.
                    // In adjust mode the adjust stash is popped as well.
                    if (mModeAppend) {
                        mStateFlags.adjustProcessShouldPushUndoStack = true;
                        if (mModeAdjust) {
                            mProcessPipeline.pipeline_stash_pop(PROCESS_STASH_TAG__ADJUST_PROCESS_BASE);
                        }
                    }
                } else {
                    fromCacheIndex.markCacheCorrupted();
                    if (null != imageProcessCallback) {
                        imageProcessCallback.onImageState(ImageState.FROM_CACHE);
                    }

                }
            }
        }
        return result;
    }

    /**
     * Steps back one entry. A copy of the current index goes to the stack's undo call, which
     * returns the index to restore, or null when there is nothing to undo.
     */
    public boolean undo() {
        if (!mModeUndoAble)
            return false;

        boolean result = false;
        final ImageProcessCallback imageProcessCallback = getErrorCallback();
        if (mCacheIndexForCurrentProcessedImage != null) {
            CacheIndex cacheIndexToUndo = mUndoRedoCacheImageStack.undo(
                    CacheIndex.copy(mCacheIndexForCurrentProcessedImage));
            if (null != cacheIndexToUndo) {
                // 兜底策略命中时不再从缓存加载，直接回调
                if (hasCachedImageAsBackup()
                        && beautifulCrashAbCode == 3
                        && mUndoRedoCacheImageStack.undoListSize() >= 4) {
                    if (null != imageProcessCallback) {
                        imageProcessCallback.onImageState(ImageState.FROM_CACHE);
                    }
                    return false;
                }
                // A failed load marks the returned index as corrupted and reports FROM_CACHE; the
                // current index then stays unchanged.
                result = mProcessPipeline.fromCache(cacheIndexToUndo);
                if (result) {
                    mStateFlags.imageChangedFromLastSave = true;
                    mCacheIndexForCurrentProcessedImage = cacheIndexToUndo;
                    if (mModeAppend) {
                        mStateFlags.adjustProcessShouldPushUndoStack = true;
                        if (mModeAdjust) {
                            mProcessPipeline.pipeline_stash_pop(PROCESS_STASH_TAG__ADJUST_PROCESS_BASE);
                        }
                    }
                } else {
                    cacheIndexToUndo.markCacheCorrupted();
                    if (null != imageProcessCallback) {
                        imageProcessCallback.onImageState(ImageState.FROM_CACHE);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Needs both redo and undo modes. Here the fallback has no size threshold, and a failed load
     * just returns false without marking the index or calling back.
     */
    public boolean redo() {
        if (!mModeRedoAble || !mModeUndoAble)
            return false;

        boolean result = false;
        if (mCacheIndexForCurrentProcessedImage != null) {
            CacheIndex cacheIndexToRedo = mUndoRedoCacheImageStack.redo(
                    CacheIndex.copy(mCacheIndexForCurrentProcessedImage));
            if (null != cacheIndexToRedo) {
                // 兜底策略命中时不再从缓存加载，直接回调
                if (hasCachedImageAsBackup() && beautifulCrashAbCode == 3) {
                    final ImageProcessCallback imageProcessCallback = getErrorCallback();
                    if (null != imageProcessCallback) {
                        imageProcessCallback.onImageState(ImageState.FROM_CACHE);
                    }
                    return false;
                }
                result = mProcessPipeline.fromCache(cacheIndexToRedo);
                if (result) {
                    mStateFlags.imageChangedFromLastSave = true;
                    mCacheIndexForCurrentProcessedImage = cacheIndexToRedo;
                    // Same append and adjust handling as undo, so the next adjust starts from the
                    // restored image.
                    if (mModeAppend) {
                        mStateFlags.adjustProcessShouldPushUndoStack = true;
                        if (mModeAdjust) {
                            mProcessPipeline.pipeline_stash_pop(PROCESS_STASH_TAG__ADJUST_PROCESS_BASE);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * False when there is no undo stack.
     */
    public boolean canUndo() {
        return mUndoRedoCacheImageStack != null && mUndoRedoCacheImageStack.canUndo();
    }

    public boolean canRedo() {
        return mModeRedoAble && mUndoRedoCacheImageStack != null
                && mUndoRedoCacheImageStack.canRedo();
    }

    /**
     * True when there is no stack at all; with a stack, it turns false once the stack has
     * discarded its first cached image.
     */
    public boolean canUndoToOriginal() {
        return mUndoRedoCacheImageStack == null
                || !mUndoRedoCacheImageStack.hasFirstCacheImageDiscarded();
    }

    /**
     * Does nothing unless ORIGINAL is valid. It takes ORIGINAL through the full transition when
     * processing has happened, or through the fast one otherwise. It then scales it into
     * FIT_PREVIEW, updates the inter points and copies the result to PREVIEW_PROCESSED, so any
     * earlier preview processing is replaced.
     */
    public void generatePreview(int previewWidth, int previewHeight) {
        if (null != mProcessPipeline
                && BitmapUtil.isBitmapValid(mProcessPipeline.fetch(ImageState.ORIGINAL))) {
            if (hasValidProcessFromOriginal()) {
                mProcessPipeline.pipeline_to_state(ImageState.ORIGINAL);
            } else {
                mProcessPipeline.pipeline_to_state__fast(ImageState.ORIGINAL);
            }
            mProcessPipeline
                    .pipeline_scaleTo(ImageState.FIT_PREVIEW, previewWidth, previewHeight)
                    .pipeline_to_state__fast(ImageState.FIT_PREVIEW)
                    .pipeline_updateInterPoint()
                    .pipeline_copyTo(ImageState.PREVIEW_PROCESSED)
                    .pipeline_to_state__fast(ImageState.PREVIEW_PROCESSED);

            mPreviewExplicitlyGenerated = true;
        }
    }

    public boolean isPreviewExplicitlyGenerated() {
        return mPreviewExplicitlyGenerated;
    }

    /**
     * Returns the whole flag word of the newest entry that shares a bit with the mask. It checks
     * the current index first, then the undo list from last to first. For example, with mask 0x4,
     * a current flag of 0x3 and an undo list of [0x4, 0x1], the scan passes 0x1 and returns 0x4.
     * Returns 0 when nothing matches.
     */
    public int getLastConcernedImageProcessedState(int pConcernedFlag) {
        int imageProcessedState = 0;

        if (null != mCacheIndexForCurrentProcessedImage) {
            imageProcessedState = mCacheIndexForCurrentProcessedImage.getLastProcessStateFlag();
        }

        if ((imageProcessedState & pConcernedFlag) != 0)
            return imageProcessedState;

        ArrayList<CacheIndex> tempUndoCacheIndexList = null;
        if (null != mUndoRedoCacheImageStack) {
            tempUndoCacheIndexList = mUndoRedoCacheImageStack.getUndoCacheIndexList();
        }

        if (null != tempUndoCacheIndexList) {
            for (int index = tempUndoCacheIndexList.size() - 1; index >= 0; index--) {
                final CacheIndex tempCacheIndex = tempUndoCacheIndexList.get(index);
                if (tempCacheIndex != null) {
                    if ((tempCacheIndex.getLastProcessStateFlag() & pConcernedFlag) != 0)
                        return tempCacheIndex.getLastProcessStateFlag();
                }
            }
        }

        return 0;
    }

    /**
     * 65535 sets all 16 low bits, so any entry with a non-zero flag in those bits matches.
     */
    public int getLastConcernedImageProcessedState() {
        return getLastConcernedImageProcessedState(65535);
    }

    private ImageProcessCallback getErrorCallback() {
        return null != mErrorCallback ? mErrorCallback.get() : null;
    }

    private boolean isModeForceUsePreviewSizeForResultImage() {
        return mModeForceUsePreviewSizeForResultImage;
    }

    /**
     * A null argument is ignored, so the previously set callback stays in place.
     */
    public void setErrorCallback(ImageProcessCallback imageProcessCallback) {
        if (null != imageProcessCallback)
            mErrorCallback = new WeakReference<>(imageProcessCallback);
    }

    /**
     * 获得编辑操作的缓存文件目录
     */
    public String getCacheDir() {
        return mCacheDir;
    }

    /**
     * 获取原图的预览图
     */
    public NativeBitmap getPreviewOriginalImage() {
        // The counter grows only when both the force-hit check and backup mode are true
        // (short-circuit), and it is never reset, so every such call from the third on returns an
        // empty bitmap. Otherwise it returns FIT_PREVIEW, or ORIGINAL when the preview cost is not
        // ignored and no preview was generated. If the result is invalid or an exception is
        // thrown, the callback gets FIT_PREVIEW and an empty bitmap is returned, never null.
        final ImageProcessCallback imageProcessCallback = getErrorCallback();
        // 兜底策略：调用次数达到阈值后直接回调并返回空图
        if (AppConfigDialog.isForceHitAbCode(AppHolder.Companion.get())
                && hasCachedImageAsBackup()
                && ++hitOriginalPreview >= 3) {
            if (null != imageProcessCallback) {
                imageProcessCallback.onImageState(ImageState.FIT_PREVIEW);
            }
            return NativeBitmap.createBitmap();
        }
        try {
            if (null != mProcessPipeline) {
                NativeBitmap tempNativeBitmap;
                if (mIgnorePreviewCost || mPreviewExplicitlyGenerated) {
                    tempNativeBitmap = mProcessPipeline.fetch(ImageState.FIT_PREVIEW);
                } else {
                    tempNativeBitmap = mProcessPipeline.fetch(ImageState.ORIGINAL);
                }
                if (BitmapUtil.isBitmapValid(tempNativeBitmap)) {
                    return tempNativeBitmap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != imageProcessCallback) {
            imageProcessCallback.onImageState(ImageState.FIT_PREVIEW);
        }

        return NativeBitmap.createBitmap();
    }

    /**
     * 获取用户调节后的预览图
     */
    public NativeBitmap getPreviewProcessedImage() {
        // Same fallback rules with its own counter. It returns PREVIEW_PROCESSED, or PROCESSED
        // when the preview cost is not ignored and no preview was generated; on failure the
        // callback gets PREVIEW_PROCESSED and an empty bitmap is returned.
        final ImageProcessCallback imageProcessCallback = getErrorCallback();
        // 兜底策略：调用次数达到阈值后直接回调并返回空图
        if (AppConfigDialog.isForceHitAbCode(AppHolder.Companion.get())
                && hasCachedImageAsBackup()
                && ++hitPreviewProcessed >= 3) {
            if (null != imageProcessCallback) {
                imageProcessCallback.onImageState(ImageState.PREVIEW_PROCESSED);
            }
            return NativeBitmap.createBitmap();
        }
        try {
            if (null != mProcessPipeline) {
                NativeBitmap tempNativeBitmap;
                if (mIgnorePreviewCost || mPreviewExplicitlyGenerated) {
                    tempNativeBitmap = mProcessPipeline.fetch(ImageState.PREVIEW_PROCESSED);
                } else {
                    tempNativeBitmap = mProcessPipeline.fetch(ImageState.PROCESSED);
                }
                if (BitmapUtil.isBitmapValid(tempNativeBitmap)) {
                    return tempNativeBitmap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != imageProcessCallback) {
            imageProcessCallback.onImageState(ImageState.PREVIEW_PROCESSED);
        }

        return NativeBitmap.createBitmap();
    }

    /**
     * Same fallback rules with the hitOriginal counter. It returns ORIGINAL when valid; otherwise
     * the callback gets ORIGINAL and an empty bitmap is returned.
     */
    public NativeBitmap getOriginalImage() {
        final ImageProcessCallback imageProcessCallback = getErrorCallback();
        // 兜底策略：调用次数达到阈值后直接回调并返回空图
        if (AppConfigDialog.isForceHitAbCode(AppHolder.Companion.get())
                && hasCachedImageAsBackup()
                && ++hitOriginal >= 3) {
            if (null != imageProcessCallback) {
                imageProcessCallback.onImageState(ImageState.ORIGINAL);
            }
            return NativeBitmap.createBitmap();
        }
        try {
            if (null != mProcessPipeline) {
                NativeBitmap tempNativeBitmap = mProcessPipeline.fetch(ImageState.ORIGINAL);
                if (BitmapUtil.isBitmapValid(tempNativeBitmap)) {
                    return tempNativeBitmap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != imageProcessCallback) {
            imageProcessCallback.onImageState(ImageState.ORIGINAL);
        }

        return NativeBitmap.createBitmap();
    }

    /**
     * Same fallback rules with the hitProcessed counter. It returns the pipeline's processed
     * bitmap when valid; otherwise the callback gets PROCESSED and an empty bitmap is returned.
     */
    public NativeBitmap getProcessedImage() {
        final ImageProcessCallback imageProcessCallback = getErrorCallback();
        // 兜底策略：调用次数达到阈值后直接回调并返回空图
        if (AppConfigDialog.isForceHitAbCode(AppHolder.Companion.get())
                && hasCachedImageAsBackup()
                && ++hitProcessed >= 3) {
            if (null != imageProcessCallback) {
                imageProcessCallback.onImageState(ImageState.PROCESSED);
            }
            return NativeBitmap.createBitmap();
        }
        try {
            if (null != mProcessPipeline) {
                NativeBitmap tempNativeBitmap = mProcessPipeline.processed();
                if (BitmapUtil.isBitmapValid(tempNativeBitmap)) {
                    return tempNativeBitmap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != imageProcessCallback) {
            imageProcessCallback.onImageState(ImageState.PROCESSED);
        }

        return NativeBitmap.createBitmap();
    }

    /**
     * Ratio of widths, for example 4000 / 1000 = 4.0. It is 1 when only the original is valid and
     * -1 when neither is. The second check goes through getOriginalImage, so it adds to the
     * hitOriginal counter and can fire the error callback.
     */
    public float getScaleBetweenOriginalAndPreview() {
        if (BitmapUtil.isBitmapValid(mProcessPipeline.fetch(ImageState.ORIGINAL))
                && BitmapUtil.isBitmapValid(mProcessPipeline.fetch(ImageState.PREVIEW_PROCESSED))) {
            return (float) mProcessPipeline.fetch(ImageState.ORIGINAL).getWidth() / (float)
                    mProcessPipeline.fetch(ImageState.PREVIEW_PROCESSED).getWidth();

        } else if (BitmapUtil.isBitmapValid(getOriginalImage())) {
            return 1f;
        }

        return -1f;
    }

    /**
     * 为当前处理图追加处理状态
     *
     * @param imageProcessedState : 要追加的处理状态
     */
    public void appendImageProcessedState(int imageProcessedState) {
        // Does nothing when there is no current index.
        if (null != mCacheIndexForCurrentProcessedImage)
            mCacheIndexForCurrentProcessedImage.appendProcessedState(imageProcessedState);
    }

    /**
     * 获取最新处理图的缓存索引
     */
    public CacheIndex getLastProcessedImageCacheIndex() {
        return mCacheIndexForCurrentProcessedImage;
    }

    /**
     * 用户保存图片的File路径
     */
    public String getLastImageSaveFilePath() {
        return mStateFlags.lastImageSaveFilePath;
    }

    /**
     * 为用户照片标记本次保存路径，此后即便是重复调用{@link #saveProcessedImage(String, boolean)}
     * 方法，图片无修改且文件存在时不会被执行保存操作
     */
    public void markImageSaveState(String lastImageSaveFilePath) {
        // Clears the changed flag. While no valid processing exists, it also marks the original as
        // saved, so isNeedSaveImage stops asking for a save of the unprocessed image.
        mStateFlags.lastImageSaveFilePath = lastImageSaveFilePath;
        mStateFlags.imageChangedFromLastSave = false;

        if (!hasValidProcessFromOriginal() && !mStateFlags.originalImageSaved) {
            mStateFlags.originalImageSaved = true;
        }
    }

    /**
     * 图片自上次保存后是否发生变化
     */
    public boolean isImageChangedFromLastSave() {
        return mStateFlags.imageChangedFromLastSave;
    }

    /**
     * 是否存在尚未保存的可用图片
     */
    public boolean hasAvailableUnsavedImage() {
        // For example, an unprocessed third-party image counts until the original is marked saved;
        // a processed image counts only while it has changed since the last save.
        return (mStateFlags.fromThirdParty && !hasValidProcessFromOriginal() && !mStateFlags.originalImageSaved)
                || (hasValidProcessFromOriginal() && mStateFlags.imageChangedFromLastSave);
    }

    public boolean hasCachedImageAsBackup() {
        return mHasCachedImageAsBackup;
    }

    public void setPreviewProcessState(boolean previewProcessed) {
        mStateFlags.previewProcessed = previewProcessed;
    }

    public void setImageProcessed(boolean imageProcessed, boolean isPreview) {
        if (isPreview) {
            mStateFlags.previewProcessed = imageProcessed;
        } else {
            mStateFlags.imageProcessed = imageProcessed;
        }
    }

    /**
     * 标记图片自上次保存后已发生变化，此后再次调用{@link #saveProcessedImage(String, boolean)}
     * 方法会重新执行保存操作
     */
    public void setImageChangedFromLastSave() {
        mStateFlags.imageChangedFromLastSave = true;
    }

    /**
     * ORs the current index's state with every state in the undo list. For example, 0x1 in the
     * current index and 0x4 in the list give 0x5.
     */
    public int getImageProcessedState() {
        int imageProcessedState = 0;
        if (mCacheIndexForCurrentProcessedImage != null) {
            imageProcessedState = mCacheIndexForCurrentProcessedImage.getProcessedState();
        }

        imageProcessedState |= mUndoRedoCacheImageStack != null
                ? mUndoRedoCacheImageStack.getProcessedStateInUndoList() : 0;

        return imageProcessedState;
    }

    /**
     * 指定检索的状态是否已经产生：
     * 1、当前缓存索引存在相应状态
     * 2、撤销堆栈中存在相应状态
     *
     * @param processedState : 要查询的状态
     * @return true 是，false 不是
     */
    public boolean hasProcessedStateFromOriginal(int processedState) {
        // True when the current index has the state, or when any undo entry has it.
        boolean hasState = mCacheIndexForCurrentProcessedImage != null
                && mCacheIndexForCurrentProcessedImage.hasProcessedState(processedState);

        return hasState || (mUndoRedoCacheImageStack != null
                && mUndoRedoCacheImageStack.hasProcessedStateInUndoList(processedState));
    }

    /**
     * In undo mode, this is false only when the undo list is empty, the first cached image has not
     * been discarded and an adjust push is still pending. For example, undoing back to an empty
     * list in append mode sets the flag and makes this false. Without a stack, it is
     * imageProcessed, except that exhibition mode always gives false.
     */
    public boolean hasValidProcessFromOriginal() {
        if (mModeUndoAble && mUndoRedoCacheImageStack != null) {
            return !(mUndoRedoCacheImageStack.isUndoListEmpty()
                    && !mUndoRedoCacheImageStack.hasFirstCacheImageDiscarded()
                    && mStateFlags.adjustProcessShouldPushUndoStack);

        } else {
            return !(mModeExhibition) && mStateFlags.imageProcessed;
        }
    }

    public boolean hasValidProcessFromPreview() {
        return mStateFlags.previewProcessed;
    }

    /**
     * No image: false. Unprocessed image: true until the original has been marked saved. Processed
     * image: true only while it has changed since the last save.
     */
    public boolean isNeedSaveImage() {
        if (!mProcessPipeline.hasImage()) {
            return false;

        } else if (!hasValidProcessFromOriginal()) {
            if (!mStateFlags.originalImageSaved) {
                return true;
            } else {
                return false;
            }

        } else if (mStateFlags.imageChangedFromLastSave) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Falls back to ORIGINAL's comment when PROCESSED's comment is null or empty.
     */
    public String getLastProcessedImageExifComment() {
        final String lastProcessedImageExifComment = mProcessPipeline.fetchComment(ImageState.PROCESSED);
        return TextUtils.isEmpty(lastProcessedImageExifComment)
                ? mProcessPipeline.fetchComment(ImageState.ORIGINAL)
                : lastProcessedImageExifComment;
    }

    /**
     * Replays a cached result: it loads the bitmap, face data, extras, the JSON EXIF comment and
     * the processed state, with load set to false so the comment is used as stored. A delegated
     * index is discarded afterwards, since its content now lives in a new cache.
     */
    public void accept(@NonNull CacheIndex cacheIndex) {
        accept(cacheIndex.loadNativeBitmap(),
                cacheIndex.loadFaceData(),
                cacheIndex.getExtraData(),
                ExifCommentLoader.fromJson(cacheIndex.getExifComment()),
                false,
                cacheIndex.getProcessedState(),
                false);

        // 检测：自身是否是代理，如果是直接释放
        if (cacheIndex.isDelegated()) {
            cacheIndex.discard();
        }
    }

    /**
     * The null matches the MTExifUserCommentManager overload, because a boolean parameter cannot
     * take null.
     */
    public void accept(NativeBitmap newNativeBitmap) {
        accept(newNativeBitmap, null);
    }

    /**
     * Passes no face data, no extras and an empty comment manager, forwarding the exhibition push
     * flag to the undo stack.
     */
    public void accept(NativeBitmap newNativeBitmap, boolean pushOldInstanceToUndoStackForExhibition) {
        accept(newNativeBitmap,
                null,
                null,
                ExifCommentLoader.fromManager(null),
                true,
                0,
                pushOldInstanceToUndoStackForExhibition);
    }

    public void accept(NativeBitmap newNativeBitmap,
                       @Nullable MTExifUserCommentManager faceInfoManager) {
        accept(newNativeBitmap,
                null,
                null,
                ExifCommentLoader.fromManager(faceInfoManager),
                true,
                0,
                false);
    }

    public void accept(NativeBitmap newNativeBitmap,
                       MTFaceData faceData,
                       @Nullable Bundle extraData,
                       @Nullable MTExifUserCommentManager faceInfoManager) {
        accept(newNativeBitmap,
                faceData,
                extraData,
                ExifCommentLoader.fromManager(faceInfoManager),
                true,
                0,
                false);
    }

    /**
     * The JSON comment is used as given (load false) instead of being merged into the last
     * comment.
     */
    public void accept(NativeBitmap newNativeBitmap,
                       MTFaceData faceData,
                       @Nullable Bundle extraData,
                       @Nullable String exifComment) {
        accept(newNativeBitmap,
                faceData,
                extraData,
                ExifCommentLoader.fromJson(exifComment),
                false,
                0,
                false);
    }

    /**
     * Replaces PROCESSED with a new bitmap. In order, it pushes the old result onto the undo
     * stack, works out the EXIF comment, appends the bitmap, creates and fills a new current
     * index, and caches it. An invalid bitmap changes nothing.
     */
    private void accept(NativeBitmap newNativeBitmap,
                        MTFaceData faceData,
                        @Nullable Bundle extraData,
                        @Nullable ExifCommentLoader exifCommentLoader,
                        boolean load,
                        int processedStateFlag,
                        boolean pushOldInstanceToUndoStackForExhibition) {
        // The merge is built before the current index is replaced, so the old extras carry forward
        // and the caller's keys override them; for example, old {a:1} and new {a:2, b:3} give
        // {a:2, b:3}.
        Bundle tempExtraDataSeparate = new Bundle();
        tempExtraDataSeparate.setClassLoader(ImageProcessProcedure.class.getClassLoader());
        if (getExtraData() != null) {
            getExtraData().setClassLoader(ImageProcessProcedure.class.getClassLoader());
            tempExtraDataSeparate.putAll(getExtraData());
        }

        if (extraData != null) {
            extraData.setClassLoader(ImageProcessProcedure.class.getClassLoader());
            tempExtraDataSeparate.putAll(extraData);
        }

        if (BitmapUtil.isBitmapValid(newNativeBitmap)) {
            // 图片变换状态
            mStateFlags.imageChangedFromLastSave = true;

            Logger2.debug(TAG, "accept mUndoRedoCacheImageStack:" + mUndoRedoCacheImageStack);
            // The undo entry takes processedCopy and processedFaceDataCopy before pipeline_append
            // replaces PROCESSED, so it keeps the old image and faces already loaded.
            if (mUndoRedoCacheImageStack != null && mCacheIndexForCurrentProcessedImage != null) {
                Logger2.debug(TAG, "accept processedCopy");
                NativeBitmap oldProcessedBitmap = mProcessPipeline.processedCopy();
                Logger2.debug(TAG, "accept processedFaceDataCopy");
                MTFaceData oldProcessedFaceData = mProcessPipeline.processedFaceDataCopy();
                InterPoint oldProcessedFaceInterPoint = null;
                // Inter points are computed only when both the old bitmap is valid and face data
                // exists; otherwise the entry gets null inter points.
                if (BitmapUtil.isBitmapValid(oldProcessedBitmap) && oldProcessedFaceData != null) {
                    oldProcessedFaceInterPoint = new InterPoint();
                    oldProcessedFaceInterPoint.run(
                            oldProcessedBitmap,
                            FaceUtil.toEffectFaceData(
                                    oldProcessedFaceData));
                }
                Logger2.debug(TAG, "accept appendNewCacheIndexToUndo");
                mUndoRedoCacheImageStack.appendNewCacheIndexToUndo(
                        CacheIndex.copy(mCacheIndexForCurrentProcessedImage)
                                .setLoadedNativeBitmap(oldProcessedBitmap)
                                .setLoadedFaceData(
                                        oldProcessedFaceData, oldProcessedFaceInterPoint),
                        pushOldInstanceToUndoStackForExhibition);
            }

            // With no loader, the last comment is kept. With load, the manager is merged into the
            // last comment. Otherwise the loader's key is used as the comment.
            String newImageExifComment;
            if (exifCommentLoader == null) {
                newImageExifComment = getLastProcessedImageExifComment();
            } else if (load) {
                newImageExifComment = MTExifUserCommentManager.parseExifInfoFromManager(
                        getLastProcessedImageExifComment(), exifCommentLoader.getManager());
            } else {
                newImageExifComment = exifCommentLoader.getKey();
            }

            Logger2.debug(TAG, "## accept new exif comment: " + newImageExifComment);

            // With face data, inter points are computed on the new bitmap and appended together
            // with it.
            if (faceData != null) {
                InterPoint interPoint = new InterPoint();
                interPoint.run(newNativeBitmap,
                        FaceUtil.toEffectFaceData(faceData));

                Logger2.debug(TAG, "accept pipeline_append");
                mProcessPipeline.pipeline_append(ImageState.PROCESSED,
                        newNativeBitmap, faceData, interPoint, newImageExifComment);
            } else {
                Logger2.debug(TAG, "accept pipeline_append");
                mProcessPipeline.pipeline_append(ImageState.PROCESSED,
                        newNativeBitmap, newImageExifComment);
            }

            Logger2.debug(TAG, "accept 生成新的缓存索引并缓存");
            // getExtraData still reads the old current index here. In preserve mode, those extras
            // are copied onto the new index before it replaces the old one.
            if (mModePreserveExtraData && getExtraData() != null) {
                CacheIndex tempCacheIndex =
                        CacheIndex.create(
                                CacheIndex.getTimeBasedUniqueCachePath(mCacheDir))
                                .setExifComment(newImageExifComment);
                tempCacheIndex.copyExtraData(getExtraData());
                mCacheIndexForCurrentProcessedImage = tempCacheIndex;
            } else {
                mCacheIndexForCurrentProcessedImage =
                        CacheIndex.create(
                                CacheIndex.getTimeBasedUniqueCachePath(mCacheDir))
                                .setExifComment(newImageExifComment);
            }

            // Zero means no state to add; accept(CacheIndex) passes the cached index's state here.
            if (processedStateFlag != 0) {
                mCacheIndexForCurrentProcessedImage.appendProcessedState(processedStateFlag);
            }

            if (null != mCacheIndexForCurrentProcessedImage) {
                Logger2.debug(TAG, "accept appendExtraData");
                // Merges the combined extras into the new index, on top of any preserved extras.
                appendExtraData(tempExtraDataSeparate);

                if (mFunctionWithFace && mProcessPipeline.getFaceData() != null) {
                    Logger2.debug(TAG, "accept cacheWithFaceData");
                    mCacheIndexForCurrentProcessedImage.cacheWithFaceData(
                            mProcessPipeline.processed(), mProcessPipeline.getFaceData());
                } else {
                    Logger2.debug(TAG, "accept cache");
                    mCacheIndexForCurrentProcessedImage.cache(
                            mProcessPipeline.processed());
                }
            }

            Logger2.debug(TAG, "accept finish");
        }
    }

    /**
     * Same as the two-argument form with linkCache true, discarding its result.
     */
    public void startFromProcedure(ImageProcessProcedure pPreviewProcedure) {
        startFromProcedure(pPreviewProcedure, true);
    }

    /**
     * Starts from another procedure's latest result: processed image, face data, EXIF comment,
     * classification, processed-state flags and cache file. Returns whether the original image is
     * valid afterwards, and false when either pipeline is missing or there is no processed image.
     */
    public boolean startFromProcedure(ImageProcessProcedure pPreviewProcedure, boolean linkCache) {
        if (null != pPreviewProcedure
                && null != pPreviewProcedure.mProcessPipeline
                && null != mProcessPipeline) {
            mOriginalFilePath = pPreviewProcedure.mOriginalFilePath;

            NativeBitmap processedImage = pPreviewProcedure.mProcessPipeline.processedCopy();
            String exifComment = pPreviewProcedure.mProcessPipeline.processedExifComment();

            if (null != processedImage) {
                // Scales the copy to fit the screen size and recycles the unscaled copy, so only
                // the scaled bitmap is used.
                if (isModeForceUsePreviewSizeForResultImage()) {
                    final int[] scaleInfo = BitmapUtil.getScaleInfo(processedImage, DensityUtils.getScreenWidth(), DensityUtils.getScreenHeight());
                    final NativeBitmap scaledCopy = processedImage.scale(scaleInfo[0], scaleInfo[1]);

                    processedImage.recycle();

                    processedImage = scaledCopy;
                }

                // Face data is copied only in face mode, and only when this pipeline lacks gender
                // detection or the source pipeline has it.
                MTFaceData faceData =
                        (!mProcessPipeline.isFunctionWithGenderDetection()
                                || pPreviewProcedure.mProcessPipeline.isFunctionWithGenderDetection())
                                && mFunctionWithFace
                                ? pPreviewProcedure.mProcessPipeline.processedFaceDataCopy() : null;

                mProcessPipeline
                        .pipeline_start(processedImage, faceData, exifComment)
                        .pipeline_copyTo(ImageState.PROCESSED)
                        .pipeline_to_state__fast(ImageState.PROCESSED);

                mProcessPipeline.setOriginalImageFilePath(pPreviewProcedure.getLastImageSaveFilePath());


                // 传递图像分类
                final int imageClassification = pPreviewProcedure.mProcessPipeline.getImageClassification();
                // A negative source classification is not passed on.
                if (mFunctionWithImageClassification && imageClassification >= 0) {
                    mProcessPipeline.setImageClassification(imageClassification);
                }

                // 设置处理图缓存地址
                mCacheIndexForCurrentProcessedImage = mCacheIndexForOriginalImage =
                        CacheIndex.create(CacheIndex.getTimeBasedUniqueCachePath(mCacheDir))
                                .setExifComment(mProcessPipeline.fetchComment(ImageState.ORIGINAL));

                final CacheIndex previewCacheIndex = pPreviewProcedure.getLastProcessedImageCacheIndex();
                // linkCache links to the source's cache file; otherwise the file is moved over to
                // this index.
                if (linkCache) {
                    mCacheIndexForCurrentProcessedImage.linkCache(previewCacheIndex);
                } else {
                    mCacheIndexForCurrentProcessedImage.moveCache(previewCacheIndex);
                }
                // Both flag words come from the source, so state queries on this procedure also
                // see what the source processed.
                mCacheIndexForCurrentProcessedImage.setProcessedStateFlag(
                        pPreviewProcedure.getImageProcessedState());
                mCacheIndexForCurrentProcessedImage.setLastProcessStateFlag(
                        pPreviewProcedure.getLastConcernedImageProcessedState());


                try {
                    // Goes through getOriginalImage, so the fallback counter and error callback
                    // apply; an exception leads to false.
                    return BitmapUtil.isBitmapValid(getOriginalImage());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }


    public void setReportImageLabel(boolean reportImageLabel) {
        mReportImageLabel = reportImageLabel;
    }

    /**
     * Returns false when the file does not exist. A second call still updates mOriginalFilePath
     * but returns true without reloading, because loadedFromFile stays set until destroy.
     */
    public boolean startFromFile(String imageFilePath,
                                 int reqMaxSize,
                                 boolean fromThirdParty) {
        File originalFile = new File(imageFilePath);
        if (!originalFile.exists()) {
            return false;
        }

        mOriginalFilePath = imageFilePath;
        if (mStateFlags.loadedFromFile) {
            return true;
        }

        if (null != mProcessPipeline) {
            mProcessPipeline
                    .pipeline_start(
                            imageFilePath,
                            reqMaxSize,
                            mReportImageLabel)
                    .pipeline_copyTo(ImageState.PROCESSED)
                    .pipeline_to_state__fast(ImageState.PROCESSED);

            // 设置处理图缓存地址
            mCacheIndexForCurrentProcessedImage = mCacheIndexForOriginalImage =
                    CacheIndex.create(CacheIndex.getTimeBasedUniqueCachePath(mCacheDir))
                            .setExifComment(mProcessPipeline.fetchComment(ImageState.ORIGINAL));
            // The starting image is cached at once, so resetProcess and undo have a file to go
            // back to.
            if (mFunctionWithFace && mProcessPipeline.getFaceData() != null) {
                mCacheIndexForCurrentProcessedImage.cacheWithFaceData(
                        mProcessPipeline.processed(), mProcessPipeline.getFaceData());
            } else {
                mCacheIndexForCurrentProcessedImage.cache(
                        mProcessPipeline.processed());
            }

            // Marks the original as not yet saved; isNeedSaveImage and hasAvailableUnsavedImage
            // read these flags.
            mStateFlags.loadedFromFile = true;
            mStateFlags.originalImageSaved = false;
            mStateFlags.fromThirdParty = fromThirdParty;
            return true;
        }

        return false;
    }

    /**
     * Starts from a cached image. A delegated index has its file moved over and a non-delegated
     * one has it copied, with an info log in that case. Nothing happens when the index or its
     * bitmap is null.
     */
    public void startFromCacheIndex(CacheIndex cacheIndex) {
        if (null != cacheIndex && null != mProcessPipeline) {
            if (!cacheIndex.isDelegated()) {
                Logger2.info(TAG, "## CacheIndex as start of an image process procedure is not delegated.");
            }

            NativeBitmap cacheBitmap = cacheIndex.loadNativeBitmap();
            String cacheBitmapExifComment = cacheIndex.getExifComment();
            MTFaceData cacheFaceData =
                    mFunctionWithFace ? cacheIndex.loadFaceData() : null;

            if (null != cacheBitmap) {
                mProcessPipeline
                        .pipeline_start(cacheBitmap,
                                mFunctionWithFace ? cacheFaceData : null,
                                cacheBitmapExifComment)
                        .pipeline_copyTo(ImageState.PROCESSED)
                        .pipeline_to_state__fast(ImageState.PROCESSED);

                mCacheIndexForCurrentProcessedImage = mCacheIndexForOriginalImage =
                        CacheIndex.create(CacheIndex.getTimeBasedUniqueCachePath(mCacheDir))
                                .setExifComment(mProcessPipeline.fetchComment(ImageState.ORIGINAL));

                if (cacheIndex.isDelegated()) {
                    mCacheIndexForCurrentProcessedImage.moveCache(cacheIndex);
                } else {
                    mCacheIndexForCurrentProcessedImage.copyCache(cacheIndex);
                }

                try {
                    // Called only for its side effect: an invalid original triggers the error
                    // callback.
                    BitmapUtil.isBitmapValid(getOriginalImage());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This returns true without writing when the file exists and isNeedSaveImage() is false.
     * Otherwise it writes PROCESSED and marks the save state only when the write succeeded.
     */
    public boolean saveProcessedImage(String imageFilePath, boolean isTempSave) {
        // For example, an unprocessed third-party image whose original has not been marked saved
        // needs a save, so it is written even when the file already exists.
        File saveFile = new File(imageFilePath);
        boolean saveFileExist = saveFile.exists();
        boolean needSaveImage = isNeedSaveImage();

        Logger2.debug(TAG, "file exist: " + saveFileExist);
        Logger2.debug(TAG, "need save image:" + needSaveImage);

        if (saveFileExist && !needSaveImage) {
            return true;

        } else {
            Logger2.debug(TAG, "start saving picture...");
            boolean success = mProcessPipeline.save(ImageState.PROCESSED, imageFilePath, isTempSave);
            Logger2.debug(TAG, "finish saving picture, successful? " + success);
            if (success) {
                markImageSaveState(imageFilePath);
            }
            return success;
        }
    }

    /**
     * Writes PROCESSED without checking isNeedSaveImage and without updating any save flag.
     */
    public void saveProcessedImageForce(String imageFilePath) {
        mProcessPipeline.save(ImageState.PROCESSED, imageFilePath, false);
    }

    public CacheIndex commitProcessedCache() {
        CacheIndex tempCacheIndex = null;
        if (null != mProcessPipeline) {
            // Extras from the current index are copied onto the committed cache index.
            tempCacheIndex = mProcessPipeline.commitProcessedAsCache(true);
            tempCacheIndex.copyExtraData(getExtraData());
        }
        return tempCacheIndex;
    }

    /**
     * Takes the processed bitmap out of the pipeline. After a valid commit the stack's cached
     * files are discarded, and the current index's file is discarded whenever it is cached.
     */
    public NativeBitmap commitProcessedImage() {
        NativeBitmap processedImage = null;
        if (null != mProcessPipeline) {
            processedImage = mProcessPipeline.commitProcessed();
        }

        if (BitmapUtil.isBitmapValid(processedImage) && null != mUndoRedoCacheImageStack) {
            mUndoRedoCacheImageStack.discardCachedImages();
        }

        if (null != mCacheIndexForCurrentProcessedImage
                && mCacheIndexForCurrentProcessedImage.isCached()) {
            mCacheIndexForCurrentProcessedImage.discard();
        }

        return processedImage;
    }

    /**
     * Returns null when the current index equals the original one, meaning nothing was processed.
     * Otherwise it prefers a copy of the current index when it is cached and falls back to the
     * latest undo entry. The index is turned delegated, so startFromCacheIndex moves its file,
     * accept discards it, and discardWildCacheIfExist leaves it alone.
     */
    public CacheIndex commitRecoverBackup() {
        if (null != mCacheIndexForCurrentProcessedImage
                && null != mCacheIndexForOriginalImage
                && mCacheIndexForCurrentProcessedImage.equals(mCacheIndexForOriginalImage)) {
            return null;
        }

        CacheIndex tempCacheIndex = null;
        if (null != mCacheIndexForCurrentProcessedImage
                && mCacheIndexForCurrentProcessedImage.isCached()) {
            tempCacheIndex = CacheIndex.copy(mCacheIndexForCurrentProcessedImage);
        }

        if (null == tempCacheIndex && null != mUndoRedoCacheImageStack
                && mUndoRedoCacheImageStack.canUndo()) {
            tempCacheIndex = mUndoRedoCacheImageStack.popLatestCachedUndo();
        }

        if (null != tempCacheIndex) {
            tempCacheIndex.turnToDelegated();
        }

        return tempCacheIndex;
    }

    /**
     * 重置保存状态并释放处理管线；clearCache为true时清除堆栈关联的缓存文件，
     * 清除后，原来指向缓存文件的缓存索引都处于无效状态
     */
    public void destroy(boolean clearCache) {
        // Only the load and save flags are reset; imageProcessed and previewProcessed keep their
        // values.
        Logger2.debug(TAG, "destroy ImageProcessProcedure" + toString());
        if (null != mStateFlags) {
            mStateFlags.loadedFromFile = false;
            mStateFlags.imageChangedFromLastSave = false;
            mStateFlags.originalImageSaved = false;
            mStateFlags.lastImageSaveFilePath = null;
        }

        if (null != mProcessPipeline) {
            mProcessPipeline.flush();
        }

        // With clearCache, both the stack's files and every non-delegated file under the cache
        // directory are removed, the latter on a background thread.
        if (clearCache) {
            if (null != mUndoRedoCacheImageStack) {
                mUndoRedoCacheImageStack.discardCachedImages();
            }

            if (null != mCacheDir) {
                discardWildCacheIfExist(mCacheDir);
            }
        }

        mPuzzleVideoInfo = null;
    }

    /**
     * 确认处理，此后后续操作以处理后的图片为基准
     */
    public void ensureProcess() {
        // Copies PROCESSED into ORIGINAL and writes its comment onto the original index, so later
        // resets and adjusts start from the confirmed result.
        mProcessPipeline
                .pipeline_to_state__fast(ImageState.PROCESSED)
                .pipeline_copyTo(ImageState.ORIGINAL)
                .pipeline_commentOnCacheIndex(mCacheIndexForOriginalImage);

        mStateFlags.imageProcessed = true;
    }

    public void setPipelineAutoUpdateFaceData(boolean updateFaceDataOnFaceChanged) {
        mProcessPipeline.setUpdateFaceDataOnFaceChanged(updateFaceDataOnFaceChanged);
    }

    public boolean ignorePreviewCost() {
        return mIgnorePreviewCost;
    }

    /**
     * Returns this so calls can be chained.
     */
    public ImageProcessProcedure setIgnorePreviewCost(boolean pIgnorePreviewCost) {
        mIgnorePreviewCost = pIgnorePreviewCost;
        return this;
    }

    /**
     * Extras live on the current index, so they change whenever undo, redo, reset or a new result
     * switches that index.
     */
    public Bundle getExtraData() {
        return mCacheIndexForCurrentProcessedImage != null ? mCacheIndexForCurrentProcessedImage.getExtraData() : null;
    }

    /**
     * Merges into the existing Bundle, or adopts the given Bundle itself when there is none.
     */
    public void appendExtraData(Bundle extraData) {
        if (extraData != null) {
            if (mCacheIndexForCurrentProcessedImage.getExtraData() != null) {
                mCacheIndexForCurrentProcessedImage.getExtraData().putAll(extraData);
            } else {
                mCacheIndexForCurrentProcessedImage.setExtraData(extraData);
            }
        }
    }

    public void setExtraData(Bundle extraData) {
        if (mCacheIndexForCurrentProcessedImage != null) {
            mCacheIndexForCurrentProcessedImage.setExtraData(extraData);
        }
    }

    public boolean isCleanJobNotDelegated() {
        return !mCleanJobDelegatedToOtherObject;
    }

    public void setCleanJobDelegatedToOtherObject(boolean cleanJobDelegatedToOtherObject) {
        mCleanJobDelegatedToOtherObject = cleanJobDelegatedToOtherObject;
    }

    /**
     * A classification is saved only when it is greater than zero.
     */
    public void saveInstanceState(Bundle outState) {
        if (outState != null) {
            if (null != mCacheIndexForOriginalImage)
                outState.putParcelable(STATE_KEY_ORIGINAL_IMAGE_CACHE, mCacheIndexForOriginalImage);

            if (null != mCacheIndexForCurrentProcessedImage)
                outState.putParcelable(STATE_KEY_PROCESSED_IMAGE_CACHE, mCacheIndexForCurrentProcessedImage);

            if (null != mUndoRedoCacheImageStack)
                outState.putParcelable(STATE_KEY_UNDO_REDO_STACK, mUndoRedoCacheImageStack);

            if (null != mStateFlags)
                outState.putParcelable(STATE_KEY_STATE_FLAGS, mStateFlags);

            if (mProcessPipeline != null && mProcessPipeline.getImageClassification() > 0) {
                outState.putInt(STATE_KEY_RECOGNIZED_IMAGE_CLASSIFICATION, mProcessPipeline.getImageClassification());
            }
        }
    }

    /**
     * The pipeline reloads ORIGINAL and PROCESSED from the two restored indexes before the stack
     * and flags are replaced. Keys missing from the Bundle leave those fields null.
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            mCacheIndexForOriginalImage = savedInstanceState.getParcelable(STATE_KEY_ORIGINAL_IMAGE_CACHE);
            mCacheIndexForCurrentProcessedImage = savedInstanceState.getParcelable(STATE_KEY_PROCESSED_IMAGE_CACHE);

            if (null != mProcessPipeline) {
                mProcessPipeline.restoreOriginalAndProcessed(
                        mCacheIndexForOriginalImage,
                        mCacheIndexForCurrentProcessedImage);

                // Defaults to -1 when absent, and only a value greater than zero is applied.
                int imageClassification = savedInstanceState.getInt(STATE_KEY_RECOGNIZED_IMAGE_CLASSIFICATION, -1);
                if (imageClassification > 0) {
                    mProcessPipeline.setImageClassification(imageClassification);
                }
            }

            mUndoRedoCacheImageStack = savedInstanceState.getParcelable(STATE_KEY_UNDO_REDO_STACK);
            mStateFlags = savedInstanceState.getParcelable(STATE_KEY_STATE_FLAGS);
        }
    }

    /**
     * Each directory is scanned on the background executor, and each subdirectory is handed to
     * another background task. Delegated files are kept, and directories themselves are not
     * deleted.
     */
    private void discardWildCacheIfExist(final String savePathInput) {
        if (TextUtils.isEmpty(savePathInput))
            return;

        BackgroundExecutor.execute(() -> {
            File fileWildCacheDir = new File(savePathInput);
            if (fileWildCacheDir.exists() && fileWildCacheDir.isDirectory()) {
                File[] fileWildCacheDirList = fileWildCacheDir.listFiles();
                if (null != fileWildCacheDirList) {
                    for (File tempWildCacheDir : fileWildCacheDirList) {
                        if (tempWildCacheDir.isDirectory()) {
                            discardWildCacheIfExist(tempWildCacheDir.getAbsolutePath());
                        } else if (!CacheIndex.isDelegated(tempWildCacheDir.getAbsolutePath())) {
                            tempWildCacheDir.delete();
                        }
                    }
                }
            }
        });
    }

    public String getOriginalFilePath() {
        return mOriginalFilePath;
    }

    /**
     * 处理回调包装器：
     * 记录处理结果，处理出错时通知错误回调
     */
    class ProcessCallbackWrapper implements PipelineCallback {
        /**
         * The caller's callback, run inside the recording and error handling of configure.
         */
        @NonNull
        PipelineCallback callback;

        ProcessCallbackWrapper(@NonNull PipelineCallback callback) {
            this.callback = callback;
        }

        /**
         * 执行实际的处理回调，并记录处理结果
         *
         * @param imageProcessPipeline : ImageProcessPipeline类型入参
         */
        @Override
        public void configure(@NonNull ImageProcessPipeline imageProcessPipeline) {
            // Fetched once up front, so the same callback instance is used in both the catch and
            // finally blocks.
            final ImageProcessCallback imageProcessCallback = getErrorCallback();
            try {
                // The recording key is this wrapper's own hash code, since the unqualified
                // hashCode call resolves to the inner object.
                imageProcessPipeline.startRecordingProcessResult(String.valueOf(hashCode()));
                callback.configure(imageProcessPipeline);

            } catch (Throwable throwable) {
                // Any Throwable is logged and handed to the error callback with the records, and
                // it is not rethrown; the calling method then decides success from the bitmap's
                // validity.
                Logger2.logThrowable(TAG, throwable);
                throwable.printStackTrace();
                if (null != imageProcessCallback) {
                    imageProcessCallback.onPipelineReady(callback, imageProcessPipeline.mLastProcessRecords);
                }
            } finally {
                // With code 2 and backup mode, each run is recorded. Once the count exceeds 5, for
                // example on the sixth record, the error callback is notified and recording stops.
                // In every other case recording stops after each run.
                if (beautifulCrashAbCode == 2 && mHasCachedImageAsBackup) {
                    imageProcessPipeline.mLastProcessRecords.record();
                    // 记录次数超过5次时通知回调并停止记录
                    if (imageProcessPipeline.mLastProcessRecords.getCount() > 5) {
                        if (null != imageProcessCallback) {
                            imageProcessCallback.onPipelineReady(callback, imageProcessPipeline.mLastProcessRecords);
                            imageProcessPipeline.stopRecordingProcessResult();
                        } else {
                            imageProcessPipeline.stopRecordingProcessResult();
                        }
                    }

                } else {
                    imageProcessPipeline.stopRecordingProcessResult();
                }
            }
        }
    }
}
