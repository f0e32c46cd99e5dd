/*
 * Keeps one ImageProcessProcedure per puzzle slot, keyed by slot index, plus a cache of the
 * preview bitmaps handed out. initWarehouse stores the config, builds a procedure for each
 * ImageInfo (in parallel through TaskBatch or one by one), attaches the error callback and
 * notifies the listener. A video item is first reduced to a cover-frame JPEG in cacheDir, and its
 * procedure keeps a ProcessItem with the video's path and crop data. When useMemoryCopy is on, a
 * slot whose image matches an existing procedure's original path starts from a copy of that
 * procedure's fit-preview bitmap instead of decoding the file. cleanUpWarehouse destroys the
 * procedures and drops the config, so initWarehouse must run again before any replace or load
 * call.
 */
package com.renvozo.puzzle.core;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ImageProcessCallback;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.ProcessItem;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.mtxx.global.config.BitmapSaver;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.MemoryUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.effect.CoverFrameUtils;
import async.task.TaskBatch;
import logging.Logger2;
import ui.BitmapUtils;
import display.DensityUtils;
import files.FileUtils;

/**
 * 相比于普通的拼图，会多处理视频数据。
 */
@EssenceEvaluable(dimensions = "content")
public class ImagePipelineWarehouse {
    private static final String TAG = "ImagePipelineWarehouse";

    /**
     * The numbers do not follow memory order (HIGH is 3, NORMAL is 0), so compare levels by
     * constant, not by magnitude.
     */
    public static final int MEMORY_LEVEL_NORMAL = 0;
    public static final int MEMORY_LEVEL_LOW = 1;
    public static final int MEMORY_LEVEL_EXTRA_LOW = 2;
    public static final int MEMORY_LEVEL_HIGH = 3;
    public static final int FREESTYLE_BACKGROUND_MIN_SIDE = 360;

    public static final int MAX_SIZE_FOR_PREVIEW_PHOTO_FOR_NORMAL_DEVICE = 1080;
    public static final int MAX_SIZE_FOR_PREVIEW_PHOTO_FOR_LOW_MEMORY_DEVICE = 720;
    public static final int MAX_SIZE_FOR_PREVIEW_PHOTO_FOR_EXTRA_LOW_MEMORY_DEVICE = 640;
    public static final int PATCH_MAX_LENGTH = 1600;

    /**
     * replaceImage with TAG_REPLACE_ALL_PHOTOS walks slots 0 through 8, and replaceImageImpl skips
     * any slot that has no procedure.
     */
    public static final int WAREHOUSE_MAX_PIC_AMOUNT = 9;
    public static final int TAG_REPLACE_ALL_PHOTOS = Integer.MAX_VALUE;
    public static final float SCALE_RATIO_WHEN_SAVING_PHOTO_FOR_EXTRA_LOW_MEMORY_DEVICE = 0.4f;
    public static final float SCALE_RATIO_WHEN_SAVING_PHOTO_FOR_HIGH_MEMORY_DEVICE = 1.5f;
    public static final float SCALE_RATIO_WHEN_SAVING_PHOTO_FOR_LOW_MEMORY_DEVICE = 0.8f;
    public static final float SCALE_RATIO_WHEN_SAVING_PHOTO_FOR_NORMAL_MEMORY_DEVICE = 1.0f;

    /**
     * Set by initWarehouse and set to null by cleanUpWarehouse; createImageProcedure,
     * processIfVideoType and replaceImageImpl read it.
     */
    private WarehouseConfig mWarehouseConfig;

    /**
     * Attached to each procedure at the end of initWarehouse. replaceImageImpl reuses the existing
     * procedure object, so a replaced slot keeps this callback.
     */
    private ImageProcessCallback mErrorCallback;

    @FieldDimensions(dimensions = "content")
    private final Map<Integer, ImageProcessProcedure> mProcedureMap = new HashMap<>();
    /**
     * 预览图片缓存
     */
    private final Map<Integer, Bitmap> mPreviewProcessedBitmapMap = new HashMap<>();

    public ImagePipelineWarehouse(@NonNull ImageProcessCallback errorCallback) {
        this.mErrorCallback = errorCallback;
    }

    /**
     * maxPreviewSize defaults to the screen width at the moment the config is constructed.
     */
    public static class WarehouseConfig {
        public String summary = "default_summary";
        public String cacheDir;
        public String tempDir;
        public List<ImageInfo> imageInfos;
        public boolean isSingleSource;
        public int maxPreviewSize = DensityUtils.getScreenWidth();
        public boolean multiThreadLoad = true;
        public boolean useMemoryCopy = true;
    }

    /**
     * Destroys every procedure with the given flag before emptying the map; callers hold the
     * mProcedureMap lock.
     */
    private static void clearImageMap(@NonNull Map<Integer, ImageProcessProcedure> map,
                                      boolean isCacheBitmap) {
        for (Integer k : map.keySet()) {
            ImageProcessProcedure imageProcessProcedure = map.get(k);
            imageProcessProcedure.destroy(isCacheBitmap);
        }
        map.clear();
    }

    /**
     * Either copies another procedure's fit-preview bitmap when the paths match and memory copy is
     * on, or decodes the file at a size capped by maxPreviewSize. The values 160 and 0 are passed
     * to the constructor as they stand.
     */
    @NonNull
    private ImageProcessProcedure createImageProcedure(@NonNull String summary,
                                                       @NonNull String workingDir,
                                                       @NonNull ImageInfo info, boolean isSingle, int maxPreviewSize) {
        ImageProcessProcedure imageProcessProcedure = new ImageProcessProcedure(
                summary, workingDir, 160, 0, isSingle)
                .setNeedPresupposedInitialFaceCount(true);
        // For a video, filePath is the cover JPEG path, so both the copy lookup and the decode act
        // on the still frame.
        String filePath = processIfVideoType(info, imageProcessProcedure);

        // Takes the first procedure whose original path equals filePath and whose FIT_PREVIEW
        // bitmap is valid. In the single-threaded load, the lock is held across all slots, so a
        // duplicate later in the list can copy an earlier slot. In the multi-threaded load, the
        // map is filled only after every task ends, so only entries already present can match.
        if (mWarehouseConfig.useMemoryCopy) {//内存拷贝
            synchronized (mProcedureMap) {
                boolean flag = false;
                for (Map.Entry<Integer, ImageProcessProcedure> entry : mProcedureMap.entrySet()) {
                    ImageProcessProcedure imageProcedure = entry.getValue();
                    String originalImageFilePath = imageProcedure
                            .mProcessPipeline
                            .getOriginalImageFilePath();
                    NativeBitmap nativeBitmap;
                    if (filePath.equals(originalImageFilePath)) {
                        nativeBitmap = imageProcedure.mProcessPipeline.fetch(ImageState.FIT_PREVIEW);
                        if (BitmapUtil.isBitmapValid(nativeBitmap)) {
                            imageProcessProcedure.mProcessPipeline
                                    .pipeline_start(nativeBitmap.copy(),
                                            null,
                                            imageProcedure.mProcessPipeline.fetchComment(ImageState.FIT_PREVIEW),
                                            ImageState.FIT_PREVIEW
                                    );
                            // Records filePath as this procedure's original path, so later lookups
                            // can match it too.
                            imageProcessProcedure.mProcessPipeline.setOriginalImageFilePath(filePath);
                            flag = true;
                            break;
                        }
                    }
                }
                if (flag) {
                    return imageProcessProcedure;
                }
            }
        }
        // Fallback decode: the image is fitted to the screen, and the longer fitted side is capped
        // by maxPreviewSize. For example, a 1080×1440 fit with maxPreviewSize 720 gives 720.
        int[] imageBounds = app.bitmap.BitmapUtil.getImageBounds(filePath);
        int[] fitSize = BitmapUtil.calculateFitSize(imageBounds[0], imageBounds[1],
                DensityUtils.getScreenWidth(),
                DensityUtils.getScreenHeight());
        int size = Math.max(fitSize[0], fitSize[1]);
        int maxScaleSize = size <= maxPreviewSize ? size : maxPreviewSize;
        Log.d(TAG, "createImageProcedure: imageFilePath = " + filePath);

        imageProcessProcedure.mProcessPipeline
                .pipeline_start(filePath, maxScaleSize, null, ImageState.FIT_PREVIEW);

        return imageProcessProcedure;
    }

    /**
     * Thresholds are inclusive: up to 512 MB is EXTRA_LOW, 513–1024 is LOW, 1025–2048 is NORMAL,
     * and anything larger is HIGH. For example, 1024 gives LOW and 1536 gives NORMAL.
     */
    public static int getMemoryLevel() {
        int memory = MemoryUtils.getTotalMemoryMb();
        if (memory <= 512) {
            return MEMORY_LEVEL_EXTRA_LOW;
        } else if (memory <= 1024) {
            return MEMORY_LEVEL_LOW;
        } else if (memory <= 2048) {
            return MEMORY_LEVEL_NORMAL;
        } else {
            return MEMORY_LEVEL_HIGH;
        }
    }


    @Nullable
    private Bitmap getPreviewBitmapFromCache(int id) {
        return mPreviewProcessedBitmapMap.get(id);
    }

    /**
     * 针对视频类型，第一步会将视频转为静态图
     */
    private String processIfVideoType(@NonNull ImageInfo info, ImageProcessProcedure imageProcessProcedure) {
        // Type 1 is handled as a video and every other type as a still image.
        boolean isVideoType = info.getType() == 1;
        String targetPath = info.getImagePath();
        if (isVideoType) {
            // The cover is cached as cacheDir/imageId, and an existing file is reused, so the
            // frame is extracted once per image id.
            targetPath = mWarehouseConfig.cacheDir + File.separator + info.getImageId();
            if (!FileUtils.exists(targetPath)) {
                final Bitmap bmp = CoverFrameUtils.getCoverFrame(info.getImagePath(), -1);
                if (BitmapUtils.isAvailable(bmp)) {
                    // Extraction or save failures are only logged; the target path is still
                    // returned and checked below.
                    if (!BitmapSaver.saveBitmap(bmp, targetPath, Bitmap.CompressFormat.JPEG)) {
                        PugLog.recordLevel4(TAG, "processIfVideoType saveBitmap2SD failed " + info.getImagePath());
                    }
                } else {
                    PugLog.recordLevel4(TAG, "processIfVideoType getCoverFrame failed " + info.getImagePath());
                }
            }
        }
        // mPuzzleVideoInfo changes only when the target file exists; if it is missing, the
        // previous value is kept and the path is logged. A video gets a ProcessItem with the
        // original video path, its crop window and its sound and loop flags, plus the ImageInfo
        // that updateVideoInfoCropInfo reads later.
        if (FileUtils.exists(targetPath)) {
            if (isVideoType) {
                //如果是视频的话，需要return的targetPath使用视频的封面
                imageProcessProcedure.mPuzzleVideoInfo = new ProcessItem(info.getImagePath(), info.getCropStart(), info.getCropDuration(), info.isOriginalSoundOpen, info.isLoopOpen);
                imageProcessProcedure.mPuzzleVideoInfo.setImageInfo(info);
            } else {
                imageProcessProcedure.mPuzzleVideoInfo = null;
            }
        } else {
            PugLog.recordLevel4(TAG, "processIfVideoType NOT EXIST " + targetPath);
        }
        // Returns the image path for a photo and the cover path for a video, even when that file
        // does not exist.
        return targetPath;
    }

    /**
     * A slot with no procedure is ignored. Otherwise, its procedure is destroyed with true and
     * then restarted in place, so the map entry and the error callback stay the same.
     */
    private void replaceImageImpl(int imageIndex, @NonNull ImageInfo imageInfo) {
        Logger2.log(TAG, "replaceImage: index: " + imageIndex + " ; imageInfo: " + imageInfo.getImagePath());

        ImageProcessProcedure originProcedure = getProcedureFor(imageIndex);
        if (originProcedure == null) {
            return;
        }
        originProcedure.destroy(true);
        boolean isAttachVideo = false;
        if (mWarehouseConfig.useMemoryCopy) {
            synchronized (mProcedureMap) {
                for (Map.Entry<Integer, ImageProcessProcedure> entry : mProcedureMap.entrySet()) {
                    ImageProcessProcedure imageProcedure = entry.getValue();
                    Logger2.log(TAG, "遍历到的图像例程图片地址： " + imageProcedure.mProcessPipeline.getOriginalImageFilePath());
                    // Matches on the raw image path. When a copy is made, processIfVideoType is
                    // still called, so mPuzzleVideoInfo follows the new image.
                    if (imageInfo.getImagePath().equals(imageProcedure.mProcessPipeline.getOriginalImageFilePath())) {
                        Logger2.log(TAG, "启用内存拷贝替换图片");
                        NativeBitmap nativeBitmap = imageProcedure.mProcessPipeline.fetch(ImageState.FIT_PREVIEW);
                        // 路径匹配时直接拷贝一份bitmap
                        if (BitmapUtil.isBitmapValid(nativeBitmap)) {
                            originProcedure.mProcessPipeline
                                    .pipeline_start(nativeBitmap.copy(),
                                            null, imageProcedure.mProcessPipeline.fetchComment(ImageState.FIT_PREVIEW),
                                            ImageState.FIT_PREVIEW);
                            // This records the raw image path, whereas createImageProcedure's copy
                            // path records filePath, which is the cover path for a video.
                            originProcedure.mProcessPipeline.setOriginalImageFilePath(imageInfo.getImagePath());
                            processIfVideoType(imageInfo, originProcedure);
                            isAttachVideo = true;
                            break;
                        }
                    }
                }
                if (isAttachVideo) {
                    return;
                }
            }
        }

        // Same sizing as createImageProcedure, but the cap comes from the stored config's
        // maxPreviewSize.
        String filePath = processIfVideoType(imageInfo, originProcedure);
        int[] imageBounds = app.bitmap.BitmapUtil.getImageBounds(filePath);
        int[] fitSize = BitmapUtil.calculateFitSize(imageBounds[0], imageBounds[1], DensityUtils.getScreenWidth(), DensityUtils.getScreenHeight());
        int size = Math.max(fitSize[0], fitSize[1]);
        int maxPreviewSize = mWarehouseConfig.maxPreviewSize;

        int maxScaleSize = size <= maxPreviewSize ? size : maxPreviewSize;
        Log.d(TAG, "replaceImageImpl: imageFilePath = " + filePath);
        originProcedure.mProcessPipeline
                .pipeline_start(filePath, maxScaleSize, null, ImageState.FIT_PREVIEW);
    }

    private void updatePreviewBitmapToCache(int index, @NonNull Bitmap bitmap) {
        mPreviewProcessedBitmapMap.put(index, bitmap);
    }

    /**
     * Also drops the config, so the replace and load paths need initWarehouse again. The preview
     * bitmap cache is emptied as well.
     */
    public void cleanUpWarehouse(boolean cacheBitmap) {
        Logger2.log(TAG, "clean up warehouse");
        synchronized (mProcedureMap) {
            // cacheBitmap is passed through to each procedure's destroy.
            clearImageMap(mProcedureMap, cacheBitmap);
        }
        mPreviewProcessedBitmapMap.clear();
        mWarehouseConfig = null;
    }

    /**
     * When isRepalceImage is true, the cache is skipped so a just-replaced slot is read again from
     * its pipeline. Otherwise, a cached bitmap is returned only if it is still valid.
     */
    @Nullable
    public Bitmap getPreviewImageFromPipeline(int imageIndex, boolean isRepalceImage) {
        //不是更换图片
        if (!isRepalceImage) {
            Bitmap cacheBitmap = getPreviewBitmapFromCache(imageIndex);
            if (app.bitmap.BitmapUtil.isValid(cacheBitmap)) {
                return cacheBitmap;
            }
        }
        return updatePreviewImageForPipeline(imageIndex);
    }

    @Nullable
    public ImageProcessProcedure getProcedureFor(int imageIndex) {
        synchronized (mProcedureMap) {
            return mProcedureMap.get(imageIndex);
        }
    }

    public WarehouseConfig getWarehouseConfig() {
        return mWarehouseConfig;
    }

    /**
     * Blocks until every procedure is built, then calls the listener on the calling thread. The
     * map is not cleared first, so slots beyond the new list's size keep their old procedures.
     */
    public void initWarehouse(@NonNull final WarehouseConfig config,
                              @Nullable OnWarehouseReadyListener onWarehouseReadyListener) {
        long startTime = System.currentTimeMillis();
        mWarehouseConfig = config;
        int size = config.imageInfos.size();
        if (config.multiThreadLoad) {
            TaskBatch<ImageProcessProcedure> taskBatch = new TaskBatch<>();
            for (int i = 0; i < size; i++) {
                taskBatch.addTask(new TaskBatch.Task<ImageProcessProcedure, ImageInfo>(config.imageInfos.get(i)) {
                    @Override
                    public ImageProcessProcedure run(@NonNull ImageInfo imageInfo) {
                        return createImageProcedure(config.summary, config.cacheDir, imageInfo, false, config.maxPreviewSize);
                    }
                });
            }
            // Results are stored by position, with list entry i going to slot i.
            List<ImageProcessProcedure> imageProcessProcedures = taskBatch.runAll();

            synchronized (mProcedureMap) {
                for (int i = 0; i < imageProcessProcedures.size(); i++) {
                    mProcedureMap.put(i, imageProcessProcedures.get(i));
                }
            }
        } else {
            // Holding the lock for the whole loop lets each createImageProcedure see the slots
            // added before it; the nested synchronized in createImageProcedure is reentrant on
            // this thread.
            synchronized (mProcedureMap) {
                for (int i = 0; i < size; i++) {
                    ImageProcessProcedure imageProcessProcedure = createImageProcedure(
                            config.summary, config.cacheDir, config.imageInfos.get(i),
                            false,
                            config.maxPreviewSize);

                    mProcedureMap.put(i, imageProcessProcedure);
                }
            }
        }
        // Attaches the callback to every entry in the map, including any left from an earlier
        // initWarehouse.
        synchronized (mProcedureMap) {
            for (Map.Entry<Integer, ImageProcessProcedure> entry : mProcedureMap.entrySet()) {
                entry.getValue().setErrorCallback(mErrorCallback);
            }
        }
        if (onWarehouseReadyListener != null) {
            onWarehouseReadyListener.onReady(this);
        }
        long endTime = System.currentTimeMillis();
        Logger2.log(TAG, "是否使用多线程加载：" + config.multiThreadLoad+ " ；使用内存拷贝:  " + config.useMemoryCopy + " ; 耗时： " + (endTime - startTime));
    }


    /**
     * TAG_REPLACE_ALL_PHOTOS puts the same image into each slot from 0 to 8. The listener is
     * called afterwards on the calling thread.
     */
    public void replaceImage(final int imageIndex, @NonNull final ImageInfo imageInfo,
                             @Nullable OnWarehouseReadyListener onWarehouseReadyListener) {
        if (imageIndex == TAG_REPLACE_ALL_PHOTOS) {
            for (int index = 0; index < WAREHOUSE_MAX_PIC_AMOUNT; index++) {
                replaceImageImpl(index, imageInfo);
            }
        } else {
            replaceImageImpl(imageIndex, imageInfo);
        }

        if (onWarehouseReadyListener != null) {
            onWarehouseReadyListener.onReady(this);
        }
    }

    /**
     * Prefers the PREVIEW_PROCESSED bitmap and falls back to FIT_PREVIEW. The bitmap found is
     * cached under id. Returns null when the slot has no procedure or neither bitmap is valid.
     */
    @Nullable
    public Bitmap updatePreviewImageForPipeline(int id) {
        synchronized (mProcedureMap) {
            ImageProcessProcedure procedure = mProcedureMap.get(id);
            if (procedure == null) {
                PugLog.recordLevel4(TAG, "updatePreviewImageForPipeline imageProcessProcedure NULL~");
                return null;
            }
            NativeBitmap nativeBitmap = procedure.mProcessPipeline.fetch(ImageState.PREVIEW_PROCESSED);
            if (!BitmapUtil.isBitmapValid(nativeBitmap)) {
                PugLog.recordLevel4(TAG, "updatePreviewImageForPipeline nativeBitmap NULL~");
                nativeBitmap = procedure.mProcessPipeline.fetch(ImageState.FIT_PREVIEW);
            }
            if (BitmapUtil.isBitmapValid(nativeBitmap)) {
                Bitmap image = nativeBitmap.getImage();

                updatePreviewBitmapToCache(id, image);

                return image;
            }
            return null;
        }
    }

    /**
     * 更新视频可能需要裁剪的信息
     */
    public void updateVideoInfoCropInfo() {
        // Copies the crop start and crop duration from each video's ImageInfo back into its
        // ProcessItem, so crop edits made on the ImageInfo reach the procedure. The duration is
        // stored as the end time as it is.
        if (mProcedureMap.size() > 0) {
            for (ImageProcessProcedure procedure : mProcedureMap.values()) {
                if (procedure != null && procedure.mPuzzleVideoInfo != null) {
                    ImageInfo info = procedure.mPuzzleVideoInfo.getImageInfo();
                    if (info != null) {
                        procedure.mPuzzleVideoInfo.setStartTime(info.getCropStart());
                        procedure.mPuzzleVideoInfo.setEndTime(info.getCropDuration());
                        Logger2.log(TAG, "updateVideoInfoCropInfo "
                                + procedure.mPuzzleVideoInfo.hashCode()
                                + " "
                                + procedure.mPuzzleVideoInfo.getStartTime()
                                + " - "
                                + procedure.mPuzzleVideoInfo.getEndTime());
                    }
                }
            }
        }
    }

    /**
     * Called on the thread that ran initWarehouse or replaceImage, after that work is done.
     */
    public interface OnWarehouseReadyListener {

        void onReady(ImagePipelineWarehouse warehouse);
    }
}
