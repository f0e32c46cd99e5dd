/*
 * Holds one working image at a time, which can be loaded from a file or folder, a byte array, a
 * NativeBitmap, a cache index or a stash tag, together with its face data, its InterPoint and an
 * EXIF comment. Effect steps run native processors on that current bitmap and return this, so
 * calls can be chained. Snapshots of the current slot are kept in maps keyed by ImageState and by
 * string tags, and pipeline_append, pipeline_to_state, pipeline_copyTo and pop move data between
 * the slot and those maps, while flush recycles what they hold. After an edit, face data is either
 * detected again at once or marked dirty and refreshed lazily by the next face step or getter. A
 * branch runs a callback on a child pipeline in its own thread and joins the result back under a
 * child state, which wait can poll for. While recording is on, each step logs its name, state,
 * session id and success into mLastProcessRecords.
 */
package com.renvozo.image_process;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.core.classifier.MTImageClassifier;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.processor.AdjustSkinProcessor;
import com.renvozo.core.processor.BeautyProcessor;
import com.renvozo.core.processor.EyeBrightProcessor;
import com.renvozo.core.processor.EyeZoomProcessor;
import com.renvozo.core.processor.FaceSlimProcessor;
import com.renvozo.core.processor.ImageEditProcessor;
import com.renvozo.core.processor.MteEliminatePenProcessor;
import com.renvozo.core.processor.RemoveBlackEyeProcessor;
import com.renvozo.core.processor.RemoveSpotsProcessor;
import com.renvozo.core.processor.WrinkleSmoothProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.core.util.MixingUtil;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.detect.fr.MTFRExtractor;
import com.renvozo.face.detect.fr.bean.MTFaceRecognition;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.types.CacheIndex;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.image_process.types.ImageTagHelper;
import com.renvozo.library.analytics.sdk.observer.param.EventParam;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.library.uxkit.util.codingUtil.ObservableValue;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.BeautyFileManager;

import app.async.BackgroundExecutor;
import app.media.MediaScanner;
import logging.Logger2;
import toast.ToastUtil;
import ui.BitmapUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 图片处理管道
 * <p>
 */
@EssenceEvaluable(dimensions = "content")
public class ImageProcessPipeline {
    private static final String TAG = "ImageProcessPipeline";

    /**
     * Set by the path-based pipeline_start after a folder path has been resolved to an image file,
     * or by setOriginalImageFilePath; the other start methods leave it unchanged.
     */
    @FieldDimensions(dimensions = "content")
    private String mOriginalImageFilePath;

    /**
     * Created on the first detection in updateFaceDataAndInterPoint and reused for every later
     * detection.
     */
    private MTFRExtractor extractor;

    /**
     * One worker thread per child state started by branch. While an entry exists, a second branch
     * into the same child is refused, and wait removes the entry when it finishes.
     */
    private EnumMap<ImageState, Thread> mImageStateToBranchPipelineMap = new EnumMap<>(ImageState.class);
    /**
     * Snapshot bitmaps per state. The start and append methods store the current bitmap object
     * itself, so in-place edits on the current image also change the snapshot of the current
     * state.
     */
    private EnumMap<ImageState, NativeBitmap> mImageStateToNativeBitmapMap = new EnumMap<>(ImageState.class);
    /**
     * EXIF comment per state. It is copied alongside the bitmap by copyTo, scaleTo, drawTo and
     * append, and it is rewritten by pipeline_comment.
     */
    private EnumMap<ImageState, String> mImageStateToExifCommentMap = new EnumMap<>(ImageState.class);
    /**
     * Face data per state. The start methods store the current object, while append, copyTo,
     * scaleTo, drawTo and join store clones.
     */
    private EnumMap<ImageState, MTFaceData> mImageStateToFaceDataMap = new EnumMap<>(ImageState.class);
    /**
     * Stash bitmaps keyed by tag, filled with copies by pipeline_stash_apply. fromStash copies
     * them again, so a stash entry outlives the edits made after it.
     */
    private HashMap<String, NativeBitmap> mCustomStateTagToNativeBitmapMap = new HashMap<>();
    private HashMap<String, String> mCustomStateTagToExifCommentMap = new HashMap<>();
    private HashMap<String, MTFaceData> mCustomStateTagToFaceDataMap = new HashMap<>();

    /**
     * Leashed bitmaps, compared by value through containsValue. flush, pipeline_append and
     * pipeline_recycle skip recycling any bitmap found here, and pipeline_unleash takes the bitmap
     * out again.
     */
    private final Map<ImageState, NativeBitmap> mRetainedImageMap = Collections.synchronizedMap(new EnumMap<ImageState, NativeBitmap>(ImageState.class));

    /**
     * Recorded by the start methods that run detection: true when the first detection found at
     * least one face. When it is false and mFocusOnSingleFigure is true,
     * updateFaceDataAndInterPoint skips detection.
     */
    private boolean mDetectFaceSuccessFirstTime = true;
    /**
     * The current slot (state, image, comment, face data, InterPoint) is what every pipeline_ step
     * reads and edits; pipeline_to_state and pipeline_append reload it from the maps.
     */
    private ImageState mCurrentState = null;
    private NativeBitmap mCurrentImage = null;
    private String mCurrentExifComment = null;
    private MTFaceData mCurrentFaceData = null;
    /**
     * Built from the current bitmap and face data by InterPoint.run; it is set to null when
     * detection finds no face.
     */
    private InterPoint mInterPoint = null;

    /**
     * Set by the file and byte-array start methods to 5 when the current face data has faces, or
     * else to the classifier's result when classification is on; otherwise it keeps its earlier
     * value.
     */
    private int mImageClassification = 0;

    /**
     * Setting TRUE also marks the InterPoint dirty, so getInterPoint recomputes it; setting FALSE
     * leaves the InterPoint flag as it was.
     */
    private final ObservableValue<Boolean> mFaceDataCouldBeDirty = new ObservableValue<Boolean>(newValue -> {
        if (newValue == Boolean.TRUE) {
            mInterPointDataCouldBeDirty = true;
        }
    }) {
        // getValue never yields null: an unset value reads as FALSE, so the Boolean.TRUE checks
        // stay false until an edit or markFaceDataCouldBeDirty sets TRUE.
        @NonNull
        @Override
        public Boolean getValue() {
            return super.getValue() != null ? super.getValue() : Boolean.FALSE;
        }
    };

    /**
     * Used for the file name in commitProcessedAsCache and passed on to branch pipelines.
     */
    private String mCacheDir;
    /**
     * Part of the cache file name; a branch pipeline gets this tag with the child state's name
     * appended, e.g. "abc" plus PROCESSED gives "abcPROCESSED".
     */
    private String mProcessSummaryTag;

    /**
     * Classification runs only when the start finds no faces, because faces force the value 5.
     */
    private boolean mFunctionWithClassification = false;
    /**
     * Chooses detectGender or detectFace in updateFaceDataAndInterPoint; on by default.
     */
    private boolean mFunctionWithGenderDetection = true;
    /**
     * Fixed by the constructor. It enables detection at start and after crops, and it gates the
     * InterPoint rebuild in the start and fromCache paths.
     */
    private boolean mFunctionWithFace = false;
    /**
     * When true, a first detection that found no face turns off every later detection.
     */
    private boolean mFocusOnSingleFigure = true;
    private boolean mInterPointDataCouldBeDirty = false;
    /**
     * The initializer reads mFunctionWithFace while it is still false; the constructor then sets
     * both fields. When true, edits re-detect faces at once; when false, they only mark face data
     * dirty.
     */
    private boolean mUpdateFaceDataOnFaceChanged = mFunctionWithFace;
    /**
     * While true, every step records its outcome under mCurrentProcessRecordSessionId.
     */
    private boolean mIsRecordingProcessRecords = false;
    private String mCurrentProcessRecordSessionId = null;
    /**
     * Public and non-null; stopRecordingProcessResult clears it.
     */
    @NonNull
    public FailureRecorder mLastProcessRecords = new FailureRecorder();

    /**
     * 创建一个处理管道
     *
     * @param cacheDir            管道的缓存文件加路径
     * @param summaryTag          处理过的图片摘要（用作缓存文件名）
     * @param functionWithFace    管道中是否使用人脸检测
     * @param focusOnSingleFigure 首次未检测到人脸时是否不再检测
     */
    public ImageProcessPipeline(String cacheDir, String summaryTag, boolean functionWithFace, boolean focusOnSingleFigure) {
        // Classification stays off.
        this(cacheDir, summaryTag, functionWithFace, false, focusOnSingleFigure);
    }

    /**
     * 创建一个处理管道
     *
     * @param cacheDir         管道的缓存文件加路径
     * @param summaryTag       处理过的图片摘要（用作缓存文件名）
     * @param functionWithFace 管道中是否使用人脸检测
     */
    public ImageProcessPipeline(String cacheDir, String summaryTag, boolean functionWithFace) {
        // Delegates with focusOnSingleFigure false, so detection keeps running after a first miss,
        // and classification stays off.
        this(cacheDir, summaryTag, functionWithFace, false);
    }

    /**
     * @param cacheDir             cache path
     * @param summaryTag           process tag
     * @param functionWithFace     need detect face
     * @param functionWithClassify need classify image
     * @param focusOnSingleFigure  skip further face detection once the first detection found no face
     */
    public ImageProcessPipeline(String cacheDir, String summaryTag, boolean functionWithFace, boolean functionWithClassify, boolean focusOnSingleFigure) {
        mCacheDir = cacheDir;
        mProcessSummaryTag = summaryTag;
        mFunctionWithFace = functionWithFace;
        // Keeps update-on-change in step with face support; later, setUpdateFaceDataOnFaceChanged
        // can change it only when face support is on.
        mUpdateFaceDataOnFaceChanged = functionWithFace;
        mFocusOnSingleFigure = focusOnSingleFigure;
        mFunctionWithClassification = functionWithClassify;
        // Setting FALSE explicitly makes getValue return a stored value; the observer does nothing
        // for FALSE.
        mFaceDataCouldBeDirty.setValue(Boolean.FALSE);
    }

    /**
     * 载入一张缓存图片
     *
     * @param index 缓存索引
     * @return 管道运行是否成功
     */
    public synchronized boolean fromCache(CacheIndex index) {
        // Defaults the target state to PROCESSED.
        return fromCache(index, ImageState.PROCESSED);
    }

    /**
     * 载入一张缓存图片
     *
     * @param index 缓存索引
     * @param state 放入状态
     * @return 管道运行是否成功
     */
    public synchronized boolean fromCache(@Nullable CacheIndex index, ImageState state) {
        if (index == null) {
            return false;
        }
        // The loaded bitmap is appended without a copy, so it becomes the current image and the
        // state's snapshot, and flush may later recycle it.
        NativeBitmap bitmap = index.loadNativeBitmap();
        String exifComment = index.getExifComment();
        if (BitmapUtil.isBitmapValid(bitmap)) {
            // Face data is read from the cache only with face support on. The plain append further
            // down passes no face data, so with update-on-change on, pipeline_append detects faces
            // again.
            if (mFunctionWithFace) {
                MTFaceData faceData = index.loadFaceData();
                InterPoint point = index.getLoadedFaceDataInterPoint();

                // The cached InterPoint is passed on; if it is null and update-on-change is on,
                // pipeline_append rebuilds it from the face data.
                if (faceData != null) {
                    // 当存在 faceData 时填入相关参数
                    pipeline_append(state, bitmap, faceData, point, exifComment);
                } else {
                    // 当不存在 faceData 时填入空值
                    pipeline_append(state, bitmap, null, null, exifComment);
                }
            } else {
                pipeline_append(state, bitmap, exifComment);
            }
            // True means a valid bitmap was appended, even when no face data was found.
            return true;
        }
        return false;
    }

    /**
     * 载入已经标记的图片
     *
     * @param tag 获取图片的标记
     * @return 管道运行是否成功
     */
    public synchronized boolean fromStash(String tag) {
        // Defaults the target state to PROCESSED.
        return fromStash(tag, ImageState.PROCESSED);
    }

    /**
     * 载入已经标记的图片
     *
     * @param tag   图片的标记位
     * @param state 放入状态
     * @return 管道运行是否成功
     */
    public synchronized boolean fromStash(String tag, ImageState state) {
        // Null or empty tags load nothing.
        if (TextUtils.isEmpty(tag)) {
            return false;
        }
        NativeBitmap bitmap = mCustomStateTagToNativeBitmapMap.get(tag);
        String comment = mCustomStateTagToExifCommentMap.get(tag);
        // state must be non-null, since it is logged through toString before any other use.
        Logger2.debug(TAG, "## get stashed comment: " + comment + " for state: " + state.toString());
        if (BitmapUtil.isBitmapValid(bitmap)) {
            if (mFunctionWithFace) {
                MTFaceData faceData = mCustomStateTagToFaceDataMap.get(tag);
                if (faceData != null) {
                    // Stash maps keep no InterPoint, so it is rebuilt from the stashed bitmap and
                    // face data.
                    InterPoint point = new InterPoint();
                    point.run(bitmap, FaceUtil.toEffectFaceData(faceData));
                    try {
                        // Both the face data and the bitmap are copied, so the stash entry stays
                        // intact for later fromStash calls while the copy becomes the current
                        // image.
                        final MTFaceData data = (MTFaceData) faceData.clone();
                        pipeline_append(state, bitmap.copy(), data, point, comment);
                    } catch (CloneNotSupportedException e) {
                        // If cloning fails, the trace is printed and nothing is appended; the
                        // return value below does not depend on it.
                        e.printStackTrace();
                    }
                } else {
                    pipeline_append(state, bitmap.copy(), null, null, comment);
                }
            } else {
                pipeline_append(state, bitmap.copy(), comment);
            }
            return true;
        }
        return false;
    }

    /**
     * A valid current bitmap and a non-null state are both needed; nearly every step returns
     * without work when this is false.
     */
    public boolean currentImageAvailable() {
        return BitmapUtil.isBitmapValid(mCurrentImage) && mCurrentState != null;
    }

    /**
     * @param originalImageFilePath path
     * @param maxSize               image process max size
     * @param scan                  conduct scan and upload or not
     * @param faceData
     * @return this
     */
    public synchronized ImageProcessPipeline pipeline_start(String originalImageFilePath, int maxSize, boolean scan, MTFaceData faceData) {
        // Uses ORIGINAL as the state.
        return pipeline_start(originalImageFilePath, maxSize, scan, faceData, ImageState.ORIGINAL);
    }

    /**
     * @param originalImageFilePath path
     * @param maxSize               image process max size
     * @param faceData
     * @return this
     */
    public synchronized ImageProcessPipeline pipeline_start(String originalImageFilePath, int maxSize, MTFaceData faceData, ImageState state) {
        // Always scans.
        return pipeline_start(originalImageFilePath, maxSize, true, faceData, state);
    }

    /**
     * @param originalImageFilePath path
     * @param maxSize               image process max size
     * @param scan                  conduct scan and upload or not
     * @return this
     */
    public synchronized ImageProcessPipeline pipeline_start(String originalImageFilePath, int maxSize, boolean scan) {
        // No face data is supplied, so detection runs when face support is on.
        return pipeline_start(originalImageFilePath, maxSize, scan, null);
    }


    /**
     * 根据文件路径载入一张图片
     *
     * @param originalImageFilePath 图片文件路径
     * @param maxSize               图像处理管道处理图像的最大边长（后期可能有放大或缩小正式处理图的尺寸）
     * @param scan                  是否将图像数据传给后台
     * @param faceData
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_start(String originalImageFilePath, int maxSize, boolean scan, MTFaceData faceData, ImageState state) {
        // Starting over recycles every unleashed state bitmap and every stash bitmap and clears
        // all the maps. Bitmaps obtained earlier through fetch or current may therefore be
        // recycled, unless they were leashed or popped.
        if (hasImage()) {
            flush();
        }
        Log.d(TAG, "pipeline_start: filePath1 = " + originalImageFilePath);

        // A folder path is replaced by a child whose name ends in png, jpg or jpeg. The suffix
        // check is case-sensitive, so "a.JPG" does not match.
        File thisFile = new File(originalImageFilePath);
        if (thisFile.isDirectory()) {
            File[] files = thisFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String imgName = pathname.getName();
                    if (!TextUtils.isEmpty(imgName)) {
                        return imgName.endsWith("png") || imgName.endsWith("jpg") || imgName.endsWith("jpeg");
                    }
                    return false;
                }
            });
            // The filter already rejects empty names, so the first accepted entry in listFiles
            // order is taken; with no match, the path stays the folder path.
            for (int i = 0; i < files.length; i++) {
                if (!TextUtils.isEmpty(files[i].getName())) {
                    // For example, "/pics" with "a.jpg" becomes "/pics/a.jpg".
                    originalImageFilePath += "/" + files[i].getName();
                    break;
                }
            }
        }

        Log.d(TAG, "pipeline_start: filePath2 = " + originalImageFilePath);
        // The result becomes current even when loading fails; a null image makes
        // currentImageAvailable false, and the later steps then do nothing.
        mCurrentImage = MteImageLoader.loadImageFromFileToNativeBitmap(originalImageFilePath, maxSize, true, false);
        // Under this config check, a long toast shows the source and working sizes, e.g. "src size
        // = 4000 * 3000" over "process size = 1600 * 1200".
        if (AppConfig.isNotRestricted()) {
            if (mCurrentImage != null) {
                int width_height[] = BitmapUtils.getImageSize(originalImageFilePath);
                String originalSize = "src size = " + width_height[0] + " * " + width_height[1];
                String currentSize = "process size = " + mCurrentImage.getWidth() + " * " + mCurrentImage.getHeight();

                ToastUtil.showLongToast(originalSize + "\n" + currentSize);
            }
        }

        // The state is set even if loading failed.
        mCurrentState = state;
        mOriginalImageFilePath = originalImageFilePath;


        // The file's EXIF user comment is merged with a new manager. Any error is logged, and
        // mCurrentExifComment then keeps its earlier value, because flush does not reset it.
        try {
            MTExifUserCommentManager userMgr = new MTExifUserCommentManager();
            userMgr.setAppProcessed(2);
            String comment = MTExifUserCommentManager.readExifUserCommentJsonFromImage(originalImageFilePath);
            mCurrentExifComment = MTExifUserCommentManager.parseExifInfoFromManager(comment, userMgr);
            Logger2.debug(TAG, "## 读取 exif comment: " + mCurrentExifComment);
        } catch (Throwable e) {
            Logger2.error(TAG, e);
        }

        // Supplied face data is taken as current and clean; the InterPoint is rebuilt only with
        // face support on.
        if (faceData != null) {
            mCurrentFaceData = faceData;
            mFaceDataCouldBeDirty.setValue(Boolean.FALSE);
            if (mFunctionWithFace) {
                updateInterPoint();
            }
        } else if (mFunctionWithFace) {
            // updateFaceDataAndInterPoint reads mDetectFaceSuccessFirstTime as the previous start
            // left it. So on a reused pipeline with focusOnSingleFigure and an earlier miss, no
            // detection runs here.
            updateFaceDataAndInterPoint();

            // The outcome sets the gate used by every later detection.
            if (mCurrentFaceData != null && mCurrentFaceData.getFaceCounts() > 0) {
                mDetectFaceSuccessFirstTime = true;
            } else {
                mDetectFaceSuccessFirstTime = false;
            }
        }

        // 检测到人脸时分类固定为 5
        if (mCurrentFaceData != null && mCurrentFaceData.getFaceCounts() > 0) {
            // With neither branch taken, the classification keeps its previous value.
            mImageClassification = 5;
        } else if (mFunctionWithClassification) {
            mImageClassification = new MTImageClassifier().detectWithNativeBitmap(mCurrentImage);
        }
        if (scan && mImageClassification > 0) {
            String[] categoryStrings = ImageTagHelper.buildCategoryStrings(mImageClassification);
            if (categoryStrings != null) {
                ArrayList<EventParam.Param> params = new ArrayList<>();
                params.add(new EventParam.Param("object", categoryStrings));
                if (mImageClassification == 5 && mCurrentFaceData != null) {
                    String[] genderStrings = ImageTagHelper.getGenders(mCurrentFaceData);
                    if (genderStrings != null) {
                        params.add(new EventParam.Param("face", genderStrings));
                    }
                }
            }
        }

        // The current objects themselves go into the maps, so this state's snapshot and the
        // current slot share one bitmap and one face data object.
        mImageStateToNativeBitmapMap.put(state, mCurrentImage);
        mImageStateToFaceDataMap.put(state, mCurrentFaceData);
        mImageStateToExifCommentMap.put(state, mCurrentExifComment);
        return this;
    }

    /**
     * 运行管道（使用 NativeBitmap 构造管道）
     *
     * @param nativeBitmap NativeBitmap 类型的图像
     * @param faceData     图像人脸数据
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_start(NativeBitmap nativeBitmap, MTFaceData faceData, String exifComment) {
        // Uses ORIGINAL as the state.
        return pipeline_start(nativeBitmap, faceData, exifComment, ImageState.ORIGINAL);
    }

    /**
     * 运行管道（使用 NativeBitmap 构造管道）
     *
     * @param nativeBitmap NativeBitmap 类型的图像
     * @param faceData     图像人脸数据
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_start(NativeBitmap nativeBitmap, MTFaceData faceData, String exifComment, ImageState state) {
        if (hasImage()) {
            flush();
        }
        // The bitmap is taken without validation or copy; flush, or a later append into this
        // state, may recycle it.
        mCurrentImage = nativeBitmap;
        mCurrentExifComment = exifComment;
        mCurrentState = state;

        // Supplied face data is marked clean; the InterPoint is rebuilt only with face support on.
        if (faceData != null) {
            mCurrentFaceData = faceData;
            mFaceDataCouldBeDirty.setValue(Boolean.FALSE);

            if (mFunctionWithFace) {
                updateInterPoint();
            }

        } else if (mFunctionWithFace) {
            // The detection outcome sets the gate for later detections, as in the path-based
            // start.
            updateFaceDataAndInterPoint();

            if (mCurrentFaceData != null && mCurrentFaceData.getFaceCounts() > 0) {
                mDetectFaceSuccessFirstTime = true;
            } else {
                mDetectFaceSuccessFirstTime = false;
            }
        }

        // Stores the live current objects, not copies.
        mImageStateToNativeBitmapMap.put(state, mCurrentImage);
        mImageStateToFaceDataMap.put(state, mCurrentFaceData);
        mImageStateToExifCommentMap.put(state, mCurrentExifComment);
        return this;
    }

    /**
     * Pipeline start user introduced byte[] version
     *
     * @param imageData    image data
     * @param imageMaxSize image process max size
     * @param exifComment  exif comment
     * @return pipeline
     */
    public synchronized ImageProcessPipeline pipeline_start(byte[] imageData, int imageMaxSize, String exifComment) {
        // No face data, so detection runs when face support is on.
        return pipeline_start(imageData, imageMaxSize, null, exifComment);
    }

    /**
     * 根据数组载入一张图片
     *
     * @param imageData    数组
     * @param imageMaxSize 图像处理管道处理图像的最大边长（后期可能有放大或缩小正式处理图的尺寸）
     * @param faceData     图像人脸数据
     * @param exifComment  exif
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_start(byte[] imageData, int imageMaxSize, MTFaceData faceData, String exifComment) {
        if (hasImage()) {
            flush();
        }

        // The decoded image becomes current, null or not, under ORIGINAL.
        mCurrentImage = MteImageLoader.loadImageFromMemoryToNativeBitmap(imageData, imageMaxSize, true, true);
        mCurrentExifComment = exifComment;
        mCurrentState = ImageState.ORIGINAL;

        // Supplied face data becomes current; the InterPoint is rebuilt only with face support on.
        if (faceData != null) {
            mCurrentFaceData = faceData;

            if (mFunctionWithFace) {
                updateInterPoint();
            }

        } else if (mFunctionWithFace) {
            // The detection outcome sets the gate for later detections.
            updateFaceDataAndInterPoint();

            if (mCurrentFaceData != null && mCurrentFaceData.getFaceCounts() > 0) {
                mDetectFaceSuccessFirstTime = true;
            } else {
                mDetectFaceSuccessFirstTime = false;
            }
        }

        // 检测到人脸时分类固定为 5
        if (mCurrentFaceData != null && mCurrentFaceData.getFaceCounts() > 0) {
            // As in the file start: 5 when faces are present, else the classifier result when
            // enabled, else unchanged.
            mImageClassification = 5;
        } else if (mFunctionWithClassification) {
            mImageClassification = new MTImageClassifier().detectWithNativeBitmap(mCurrentImage);
        }
        // Always stored under ORIGINAL, sharing objects with the current slot.
        mImageStateToNativeBitmapMap.put(ImageState.ORIGINAL, mCurrentImage);
        mImageStateToFaceDataMap.put(ImageState.ORIGINAL, mCurrentFaceData);
        mImageStateToExifCommentMap.put(ImageState.ORIGINAL, mCurrentExifComment);
        return this;
    }

    /**
     * When the pipeline is garbage-collected, this recycles its remaining unleashed bitmaps.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        flush();
    }

    /**
     * Recycle all unleashed bitmaps.
     */
    public synchronized void flush() {
        if (mImageStateToNativeBitmapMap != null && mImageStateToNativeBitmapMap.size() > 0) {
            for (NativeBitmap bitmap : mImageStateToNativeBitmapMap.values()) {
                if (BitmapUtil.isBitmapValid(bitmap)) {
                    // Leashed bitmaps stay alive in mRetainedImageMap. After this clear,
                    // pipeline_unleash finds no valid bitmap for their state and recycles them
                    // then.
                    if (!isImageLeashed(bitmap)) {
                        BitmapUtil.recycleBitmap(bitmap);
                    }
                }
            }
            mImageStateToNativeBitmapMap.clear();
        }
        // Stash bitmaps are recycled without a leash check.
        if (mCustomStateTagToNativeBitmapMap != null && mCustomStateTagToNativeBitmapMap.size() > 0) {
            for (NativeBitmap bitmap : mCustomStateTagToNativeBitmapMap.values()) {
                if (BitmapUtil.isBitmapValid(bitmap)) {
                    BitmapUtil.recycleBitmap(bitmap);
                }
            }
            mCustomStateTagToNativeBitmapMap.clear();
        }
        // The current slot fields are not reset, so mCurrentImage can still refer to a recycled
        // bitmap until a start or append replaces it.
        mImageStateToFaceDataMap.clear();
        mImageStateToExifCommentMap.clear();
        mCustomStateTagToFaceDataMap.clear();
        mCustomStateTagToExifCommentMap.clear();
    }

    /**
     * 判断管道中是否含有图像
     *
     * @return 否含有图像
     */
    public synchronized boolean hasImage() {
        // Counts only state snapshots; stash entries do not count.
        return mImageStateToNativeBitmapMap.size() > 0;
    }

    /**
     * 对当前图片数据进行增加不透明度的叠加操作
     *
     * @param target 叠加的图片
     * @param value  图片叠加值 value∈(0.0f, 1.0f)
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_alphaMix(NativeBitmap target, float value) {
        // The step is skipped unless both the current image and the overlay are valid.
        if (!currentImageAvailable() || !BitmapUtil.isBitmapValid(target)) {
            return this;
        }

        boolean result = false;
        try {
            // Exceptions are caught and printed, so result stays false and that is what gets
            // recorded.
            result = MixingUtil.alphaMix(mCurrentImage, target, value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each step records in finally: its name, the current state's name (or null), the
            // session id, and whether the processor reported success.
            if (mIsRecordingProcessRecords) {
                mLastProcessRecords.record("alphaMix", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, result);
            }
        }
        return this;
    }

    /**
     * 去斑
     *
     * @param appConfig    配置，为空则使用默认参数
     * @param progress     未使用
     * @param detectBitmap 检测图
     * @return 执行结果
     */
    public synchronized ImageProcessPipeline pipeline_autoRemoveSpots(MteDict appConfig, int progress, NativeBitmap detectBitmap) {
        // progress fills the thread-count slot of the main overload, which does not read it.
        return pipeline_autoRemoveSpots(true, appConfig, progress, detectBitmap);
    }

    /**
     * 去斑
     *
     * @param appConfig    配置，为空则使用默认参数
     * @param detectBitmap 检测图
     * @return 执行结果
     */
    public synchronized ImageProcessPipeline pipeline_autoRemoveSpots(MteDict appConfig, NativeBitmap detectBitmap) {
        // Passes 0 in the unused thread-count slot.
        return pipeline_autoRemoveSpots(true, appConfig, 0, detectBitmap);
    }

    /**
     * 去斑，逐个人脸处理，记录最后一张人脸的处理结果
     *
     * @param needRemoveSpots 是否执行
     * @param appConfig       配置，为空则使用默认参数
     * @param maxThreadNm     未使用
     * @param detectBitmap    检测图
     * @return 执行结果
     */
    public synchronized ImageProcessPipeline pipeline_autoRemoveSpots(boolean needRemoveSpots, MteDict appConfig, int maxThreadNm, NativeBitmap detectBitmap) {
        // Needs a current image and at least one face in the current face data.
        if (!currentImageAvailable() || getFaceCount() < 1) {
            return this;
        }

        if (needRemoveSpots) {
            boolean succeed = false;
            try {
                // Runs once per face index. succeed is overwritten on each pass, so with 3 faces
                // the record shows only face 2's result.
                for (int i = 0, faceCount = mCurrentFaceData.getFaceCounts(); i < faceCount; i++) {
                    if (appConfig != null) {
                        // With a config, strength 1.0f is passed with it; both calls give the
                        // whole face data and the face index.
                        succeed = RemoveSpotsProcessor.autoRemoveSpots2(mCurrentImage, detectBitmap, FaceUtil.toEffectFaceData(mCurrentFaceData), mInterPoint, appConfig, 1.0f, i);
                    } else {
                        succeed = RemoveSpotsProcessor.autoRemoveSpots2(mCurrentImage, detectBitmap, FaceUtil.toEffectFaceData(mCurrentFaceData), mInterPoint, i);
                    }
                }

            } finally {

                // Recorded even when a processor throws; the exception still propagates.
                if (mIsRecordingProcessRecords) {
                    mLastProcessRecords.record("autoRemoveSpots", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, succeed);
                }
            }
        }

        return this;
    }

    /**
     * Runs the multithreaded variant with the step enabled.
     */
    public synchronized ImageProcessPipeline pipeline_autoRemoveSpotsExper(MteDict appConfig, int maxThreadNum, NativeBitmap detectBitmap) {
        return pipeline_autoRemoveSpotsExper(true, appConfig, maxThreadNum, detectBitmap);
    }

    /**
     * @param isNeedRemoveSpots 是否执行
     * @param appConfig         配置，为空则使用默认参数
     * @param maxThreadNum      最大线程数
     * @param detectBitmap      检测图
     * @return this
     */
    public synchronized ImageProcessPipeline pipeline_autoRemoveSpotsExper(boolean isNeedRemoveSpots, MteDict appConfig, int maxThreadNum, NativeBitmap detectBitmap) {
        // Needs a current image and at least one face.
        if (!currentImageAvailable() || getFaceCount() < 1) {
            return this;
        }

        if (isNeedRemoveSpots) {
            boolean result = false;
            try {
                if (appConfig != null) {
                    // Processes all faces in one call with maxThreadNum; without a config, false
                    // is passed in place of it.
                    result = RemoveSpotsProcessor.autoRemoveSpots3(mCurrentImage, detectBitmap,
                            FaceUtil.toEffectFaceData(mCurrentFaceData), mInterPoint, appConfig, maxThreadNum);
                } else {
                    result = RemoveSpotsProcessor.autoRemoveSpots3(mCurrentImage, detectBitmap,
                            FaceUtil.toEffectFaceData(mCurrentFaceData), mInterPoint, false, maxThreadNum);
                }

            } finally {
                if (mIsRecordingProcessRecords) {
                    // Recorded under the same name as pipeline_autoRemoveSpots.
                    mLastProcessRecords.record("autoRemoveSpots", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, result);
                }
            }
        }
        return this;
    }


    /**
     * 自动对比度
     *
     * @param strengthOfWhiting 强度
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_autoContrast(float strengthOfWhiting) {
        // Runs with the step enabled.
        return pipeline_autoContrast(strengthOfWhiting, true);
    }

    /**
     * 自动对比度
     *
     * @param strengthOfWhiting 强度
     * @param needAutoContrast  是否执行
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_autoContrast(float strengthOfWhiting, boolean needAutoContrast) {
        if (!currentImageAvailable()) {
            return this;
        }

        if (needAutoContrast) {
            boolean result = false;
            try {
                // Current face data is passed even when it is null or has no faces; no face-count
                // gate applies here.
                result = BeautyProcessor.autoContrast(mCurrentImage, strengthOfWhiting, FaceUtil.toEffectFaceData(mCurrentFaceData));
            } finally {
                if (mIsRecordingProcessRecords) {
                    mLastProcessRecords.record("autoContrast", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, result);
                }
            }
        }
        return this;
    }


    /**
     * 肤色调整
     *
     * @param degree 程度
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_skinColorAdjust(float degree) {
        // Runs with the step enabled.
        return pipeline_skinColorAdjust(degree, true);
    }

    /**
     * 肤色调整
     *
     * @param degree         程度
     * @param needChangeGray 是否执行
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_skinColorAdjust(float degree, boolean needChangeGray) {
        if (!currentImageAvailable()) {
            return this;
        }

        if (needChangeGray) {
            boolean result = false;
            try {
                // Works on the whole image with null as the second argument; face data is not
                // used.
                result = AdjustSkinProcessor.adjustSkin(mCurrentImage, null, degree);
            } finally {
                if (mIsRecordingProcessRecords) {
                    mLastProcessRecords.record("skinColorAdjust", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, result);
                }
            }
        }
        return this;
    }

    /**
     * @param strength
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_skinWhitening(float strength) {
        // Runs with the step enabled.
        return pipeline_skinWhitening(strength, true);
    }

    /**
     * 美白
     *
     * @param strength
     * @param needSkinWhiting
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_skinWhitening(float strength, boolean needSkinWhiting) {
        if (!currentImageAvailable()) {
            return this;
        }

        if (needSkinWhiting) {
            boolean result = false;
            try {
                // Uses only the image and the strength; face data is not consulted.
                result = AdjustSkinProcessor.skinWhitening(mCurrentImage, strength);
            } finally {
                if (mIsRecordingProcessRecords) {
                    mLastProcessRecords.record("skinWhitening", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, result);
                }
            }
        }

        return this;
    }

    /**
     * 根据当前人物的脸部信息，在数据包中的人像范围内进行肌肤磨皮
     *
     * @param appConfig      配置，为空则使用默认参数
     * @param strengthOfSkin 设置磨皮效果的强度
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_skinBeauty(MteDict appConfig, float strengthOfSkin) {
        // Runs with the step enabled.
        return pipeline_skinBeauty(appConfig, strengthOfSkin, true);
    }

    /**
     * 根据当前人物的脸部信息，在数据包中的人像范围内进行肌肤磨皮
     *
     * @param appConfig      配置，为空则使用默认参数
     * @param strengthOfSkin 设置磨皮效果的强度
     * @param needSkinBeauty 是否执行
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_skinBeauty(MteDict appConfig, float strengthOfSkin, boolean needSkinBeauty) {
        if (!currentImageAvailable()) {
            return this;
        }

        if (needSkinBeauty) {
            boolean result = false;
            try {
                // Face data and the InterPoint are passed only when there is at least one face,
                // else both are null, so the step also runs on images without faces.
                if (appConfig != null) {
                    result = BeautyProcessor.skinBeauty(mCurrentImage,
                            getFaceCount() > 0 ? FaceUtil.toEffectFaceData(mCurrentFaceData) : null,
                            getFaceCount() > 0 ? mInterPoint : null,
                            appConfig, strengthOfSkin);
                } else {
                    result = BeautyProcessor.skinBeauty(mCurrentImage,
                            getFaceCount() > 0 ? FaceUtil.toEffectFaceData(mCurrentFaceData) : null,
                            getFaceCount() > 0 ? mInterPoint : null,
                            false, strengthOfSkin);
                }

            } finally {
                if (mIsRecordingProcessRecords) {
                    mLastProcessRecords.record("skinBeauty", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, result);
                }
            }
        }

        return this;
    }

    /**
     * 根据当前人物的脸部信息，在数据包中的人像范围内进行自动瘦脸
     *
     * @param appConfig          配置，为空则使用默认参数
     * @param strengthOfSlimFace 瘦脸强度
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_autoSlimFace(MteDict appConfig, float strengthOfSlimFace) {
        // Enables the step and the slim call, with 0 as the thread count.
        return pipeline_autoSlimFace(appConfig, strengthOfSlimFace, true, 0, true);
    }

    /**
     * 根据当前人物的脸部信息，在数据包中的人像范围内进行自动瘦脸
     *
     * @param appConfig          配置，为空则使用默认参数
     * @param strengthOfSlimFace 瘦脸强度
     * @param maxThreadNm        能够接受的最大线程
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_autoSlimFace(MteDict appConfig, float strengthOfSlimFace, int maxThreadNm) {
        return pipeline_autoSlimFace(appConfig, strengthOfSlimFace, true, maxThreadNm, true);
    }

    /**
     * 根据当前人物的脸部信息，在数据包中的人像范围内进行自动瘦脸
     *
     * @param appConfig          配置，为空则使用默认参数
     * @param strengthOfSlimFace 瘦脸强度
     * @param needSlimFace       是否执行自动瘦脸
     * @param maxThreadNm        能够接受的最大线程
     * @param needToSlim         是否实际调用瘦脸，否则视为成功
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_autoSlimFace(MteDict appConfig, float strengthOfSlimFace, boolean needSlimFace, int maxThreadNm, boolean needToSlim) {
        // The face count is read from the current face data before the refresh below, so possibly
        // stale data decides whether the step runs at all.
        if (!currentImageAvailable() || getFaceCount() < 1) {
            return this;
        }

        if (needSlimFace) {
            // Slimming uses only the InterPoint, so dirty face data is detected again first.
            if (Boolean.TRUE.equals(mFaceDataCouldBeDirty.getValue())) {
                updateFaceDataAndInterPoint();
            }

            boolean result = false;
            try {
                if (appConfig != null) {
                    // With needToSlim false, nothing is processed but success is recorded.
                    result = needToSlim ?
                            FaceSlimProcessor.autoSlimFace(mCurrentImage, mInterPoint, appConfig, strengthOfSlimFace, maxThreadNm) :
                            true;
                } else {
                    result = needToSlim ?
                            FaceSlimProcessor.autoSlimFace(mCurrentImage, mInterPoint, strengthOfSlimFace, maxThreadNm) :
                            true;
                }

            } finally {
                if (mIsRecordingProcessRecords) {
                    mLastProcessRecords.record("autoSlimFace", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, result);
                }
            }
        }

        return this;
    }

    /**
     * 根据当前人物的脸部信息，在数据包中的人像范围内进行自动眼睛放大
     *
     * @param appConfig         配置，为空则使用默认参数
     * @param strengthOfZoomEye 调整力度
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_autoZoomEye(MteDict appConfig, float strengthOfZoomEye) {
        // Enables the step with 0 as the thread count.
        return pipeline_autoZoomEye(appConfig, strengthOfZoomEye, true, 0);
    }

    /**
     * 根据当前人物的脸部信息，在数据包中的人像范围内进行自动眼睛放大
     *
     * @param appConfig                    配置，为空则使用默认参数
     * @param strengthOfZoomEye            调整力度
     * @param singleThreadProcessingNumber 最大线程数
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_autoZoomEye(MteDict appConfig, float strengthOfZoomEye, int singleThreadProcessingNumber) {
        return pipeline_autoZoomEye(appConfig, strengthOfZoomEye, true, singleThreadProcessingNumber);
    }

    /**
     * 根据当前人物的脸部信息，在数据包中的人像范围内进行自动眼睛放大
     *
     * @param appConfig                    配置，为空则使用默认参数
     * @param strengthOfZoomEye            调整力度
     * @param doZoomEye                    是否执行自动眼睛放大
     * @param singleThreadProcessingNumber 最大线程数
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_autoZoomEye(MteDict appConfig, float strengthOfZoomEye, boolean doZoomEye, int singleThreadProcessingNumber) {
        boolean success = false;

        // Needs a current image and at least one face.
        if (!currentImageAvailable() || getFaceCount() < 1) {
            return this;
        }

        if (doZoomEye) {
            // Like slimming, this refreshes dirty face data first, because it depends on the
            // InterPoint.
            if (Boolean.TRUE.equals(mFaceDataCouldBeDirty.getValue())) {
                updateFaceDataAndInterPoint();
            }

            try {
                if (appConfig != null) {
                    // The config variant passes appConfig; both pass strength and thread count.
                    success = EyeZoomProcessor.autoZoomEye(mCurrentImage, mInterPoint, appConfig, strengthOfZoomEye, singleThreadProcessingNumber);
                } else {
                    success = EyeZoomProcessor.autoZoomEye(mCurrentImage, mInterPoint, strengthOfZoomEye, singleThreadProcessingNumber);
                }
            } finally {
                if (mIsRecordingProcessRecords) {
                    mLastProcessRecords.record("autoZoomEye", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, success);
                }
            }
        }

        return this;
    }

    /**
     * 根据当前人物的脸部信息，在数据包中的人像范围内进行自动亮眼
     *
     * @param appConfig           配置，为空则使用默认参数
     * @param strengthOfBrightEye 执行程度 0 ~ 1
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_autoBrightEye(MteDict appConfig, float strengthOfBrightEye) {
        // Enables the step with 0 as the thread count.
        return pipeline_autoBrightEye(appConfig, strengthOfBrightEye, true, 0);
    }

    /**
     * 根据当前人物的脸部信息，在数据包中的人像范围内进行自动亮眼
     *
     * @param appConfig                    配置，为空则使用默认参数
     * @param strengthOfBrightEye          执行程度 0 ~ 1
     * @param singleThreadProcessingNumber 最大线程数
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_autoBrightEye(MteDict appConfig, float strengthOfBrightEye, int singleThreadProcessingNumber) {
        return pipeline_autoBrightEye(appConfig, strengthOfBrightEye, true, singleThreadProcessingNumber);
    }

    /**
     * 根据当前人物的脸部信息，在数据包中的人像范围内进行自动亮眼
     *
     * @param appConfig                    配置，为空则使用默认参数
     * @param strengthOfBrightEye          执行程度 0 ~ 1
     * @param doBrightEye                  是否执行自动亮眼
     * @param singleThreadProcessingNumber 最大线程数
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_autoBrightEye(MteDict appConfig, float strengthOfBrightEye, boolean doBrightEye, int singleThreadProcessingNumber) {
        boolean success = false;

        // Needs a current image and at least one face.
        if (!currentImageAvailable() || getFaceCount() < 1) {
            return this;
        }

        if (doBrightEye) {
            // Unlike slimming and zooming, no dirty-data refresh happens here; the current face
            // data and InterPoint are used as they are.
            try {
                if (appConfig != null) {
                    success = EyeBrightProcessor.autoBrightEyeOstu(mCurrentImage,
                            FaceUtil.toEffectFaceData(mCurrentFaceData),
                            mInterPoint,
                            appConfig,
                            strengthOfBrightEye,
                            singleThreadProcessingNumber);
                } else {
                    success = EyeBrightProcessor.autoBrightEyeOstu(mCurrentImage,
                            FaceUtil.toEffectFaceData(mCurrentFaceData),
                            mInterPoint,
                            strengthOfBrightEye,
                            singleThreadProcessingNumber);
                }
            } finally {
                if (mIsRecordingProcessRecords) {
                    mLastProcessRecords.record("autoBrightEye", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, success);
                }
            }

        }

        return this;
    }


    public synchronized ImageProcessPipeline pipeline_autoRemoveBlackEye(MteDict dict, float strength) {
        // Enables the step with 0 as the thread count.
        return pipeline_autoRemoveBlackEye(dict, strength, true, 0);
    }

    public synchronized ImageProcessPipeline pipeline_autoRemoveBlackEye(MteDict dict, float strength, int maxThreadNum) {
        return pipeline_autoRemoveBlackEye(dict, strength, true, maxThreadNum);
    }

    public synchronized ImageProcessPipeline pipeline_autoRemoveBlackEye(MteDict appConfig, float strength, boolean needRemoveBlackEye, int maxThreadNum) {
        boolean success = false;

        // Needs a current image and at least one face.
        if (!currentImageAvailable() || getFaceCount() < 1) {
            return this;
        }

        if (needRemoveBlackEye) {
            try {
                if (appConfig != null) {
                    success = RemoveBlackEyeProcessor.autoRemoveBlackEyeOpt(mCurrentImage,
                            FaceUtil.toEffectFaceData(mCurrentFaceData),
                            mInterPoint,
                            appConfig,
                            strength,
                            maxThreadNum);
                } else {
                    // Without a config, fixed parameters 0.4f, 0.2f and 1 surround the caller's
                    // strength.
                    success = RemoveBlackEyeProcessor.autoRemoveBlackEyeOpt(mCurrentImage,
                            FaceUtil.toEffectFaceData(mCurrentFaceData),
                            mInterPoint,
                            0.4f,
                            strength,
                            0.2f,
                            1,
                            maxThreadNum);
                }
            } finally {
                if (mIsRecordingProcessRecords) {
                    mLastProcessRecords.record("autoRemoveBlackEye", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, success);
                }
            }
        }

        return this;
    }


    public synchronized ImageProcessPipeline pipeline_autoRemoveBlackEyeExper(MteDict dict, float strength, int maxThreadNum) {
        return pipeline_autoRemoveBlackEyeExper(dict, strength, true, maxThreadNum);
    }

    public synchronized ImageProcessPipeline pipeline_autoRemoveBlackEyeExper(MteDict appConfig, float strength, boolean needRemoveBlackEye, int maxThreadNum) {
        boolean success = false;

        // Needs a current image and at least one face.
        if (!currentImageAvailable() || getFaceCount() < 1) {
            return this;
        }

        if (needRemoveBlackEye) {
            try {
                if (appConfig != null) {
                    // The branch depends on appConfig, and the call passes 1.0f, strength, 0.2f, 1
                    // and the thread count.
                    success = RemoveBlackEyeProcessor.autoRemoveTTPtBlackEyeOpt(mCurrentImage,
                            FaceUtil.toEffectFaceData(mCurrentFaceData),
                            mInterPoint,
                            1.0f,
                            strength,
                            0.2f,
                            1,
                            maxThreadNum);

                } else {
                    success = RemoveBlackEyeProcessor.autoRemoveTTPtBlackEyeOpt(mCurrentImage,
                            FaceUtil.toEffectFaceData(mCurrentFaceData),
                            mInterPoint,
                            1.0f,
                            strength,
                            0.2f,
                            1,
                            maxThreadNum);
                }
            } finally {
                if (mIsRecordingProcessRecords) {
                    // Recorded under the same name as pipeline_autoRemoveBlackEye.
                    mLastProcessRecords.record("autoRemoveBlackEye", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, success);
                }
            }
        }

        return this;
    }

    /**
     * 人像美化管道，根据当前人物的脸部信息，在数据包中的人像范围内进行自动美化
     *
     * @param type           美化主功能设置
     * @param strengthOfSkin 美化强度
     * @param needAutoBigEye 是否同时自动瘦脸
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_scenarioBeautify(int type, float strengthOfSkin,
                                                                       boolean needAutoBigEye) {
        // Declared before the guard; stays false unless the shape step succeeds.
        boolean result = false;
        if (!currentImageAvailable()) {
            return this;
        }

        try {
            // Only type 2 runs the shape step first.
            if (type == 2) {
                result = scenarioBeautyShape(mCurrentImage,
                        mCurrentFaceData,
                        mInterPoint,
                        needAutoBigEye);
            }

            // scenarioBeautify runs in both branches, but its result is kept only after a
            // successful shape step. For type 1, result stays false and false is recorded whatever
            // scenarioBeautify returns.
            if (result) {
                result = BeautyProcessor.scenarioBeautify(mCurrentImage,
                        FaceUtil.toEffectFaceData(mCurrentFaceData),
                        mInterPoint,
                        type,
                        strengthOfSkin);
            } else {
                BeautyProcessor.scenarioBeautify(
                        mCurrentImage,
                        FaceUtil.toEffectFaceData(mCurrentFaceData),
                        mInterPoint,
                        type,
                        strengthOfSkin);
            }

        } finally {
            if (mIsRecordingProcessRecords) {
                mLastProcessRecords.record("scenarioBeautify", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, result);
            }
        }

        return this;

    }

    /**
     * 去黑眼圈，可选同时自动瘦脸
     *
     * @param originalBitmap 图像
     * @param detectFaceData 人脸数据
     * @param interPoint     人脸交互点
     * @param needBigEye     是否同时自动瘦脸
     * @return 是否成功
     */
    public static synchronized boolean scenarioBeautyShape(NativeBitmap originalBitmap,
                                                           MTFaceData detectFaceData,
                                                           InterPoint interPoint,
                                                           boolean needBigEye) {
        // Static and synchronized, so it locks on the class, not on a pipeline.
        boolean result = false;

        // Needs face data with at least one face and an InterPoint; otherwise nothing runs and
        // false is returned.
        if (detectFaceData != null
                && detectFaceData.getFaceCounts() > 0
                && interPoint != null) {

            // Dark-circle removal with fixed parameters (0.4f, 0.5f, 0.2f, 1) runs first and
            // always.
            boolean resultB = RemoveBlackEyeProcessor.autoRemoveBlackEyeOpt(originalBitmap,
                    FaceUtil.toEffectFaceData(detectFaceData),
                    interPoint,
                    0.4f,
                    0.5f,
                    0.2f,
                    1);

            // The flag triggers autoSlimFace with fixed parameters; success then needs both steps
            // to succeed.
            if (needBigEye) {
                boolean resultA = FaceSlimProcessor.autoSlimFace(originalBitmap,
                        interPoint,
                        1.0f,
                        0.35f,
                        0.7f,
                        0.6f,
                        0.2f,
                        0.4f,
                        0.34f,
                        -0.5f);
                if (resultA && resultB) {
                    result = true;
                }

            } else {
                // Without the second step, the result is the dark-circle result alone.
                result = resultB;
            }

        } else {
            result = false;
        }

        return result;
    }

    /**
     * 去黑眼圈，可选同时自动瘦脸
     *
     * @param originalBitmap 图像
     * @param detectFaceData 人脸数据
     * @param interPoint     人脸交互点
     * @param needBigEye     是否同时自动瘦脸
     * @return 是否成功
     */
    public static synchronized boolean scenarioBeautyShape(Bitmap originalBitmap,
                                                           MTFaceData detectFaceData,
                                                           InterPoint interPoint,
                                                           boolean needBigEye) {
        // Same flow as the NativeBitmap overload, applied to an Android Bitmap.
        boolean result = false;

        if (detectFaceData != null
                && detectFaceData.getFaceCounts() > 0
                && interPoint != null) {

            boolean resultB = RemoveBlackEyeProcessor.autoRemoveBlackEyeOpt(originalBitmap,
                    FaceUtil.toEffectFaceData(detectFaceData),
                    interPoint,
                    0.4f,
                    0.5f,
                    0.2f,
                    1);

            if (needBigEye) {
                boolean resultA = FaceSlimProcessor.autoSlimFace(originalBitmap,
                        interPoint,
                        1.0f,
                        0.35f,
                        0.7f,
                        0.6f,
                        0.2f,
                        0.4f,
                        0.34f,
                        -0.5f);
                if (resultA && resultB) {
                    result = true;
                }

            } else {
                result = resultB;
            }

        } else {
            result = false;
        }

        return result;
    }

    /**
     * 纵向拉伸
     *
     * @param top
     * @param bottom
     * @param strength
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_stretchVertical(float top, float bottom, float strength) {
        if (!currentImageAvailable()) {
            return this;
        }

        boolean result = false;
        try {
            // Changes image geometry, so face positions may no longer match.
            result = ImageEditProcessor.stretchVerticle(mCurrentImage, top, bottom, strength);
        } finally {
            if (mIsRecordingProcessRecords) {
                mLastProcessRecords.record("stretchVertical", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, result);
            }
        }

        // After a geometry change, faces are detected again at once, or marked dirty so that face
        // steps and getFaceData refresh them later; the dirty mark also flags the InterPoint.
        if (mUpdateFaceDataOnFaceChanged) {
            updateFaceDataAndInterPoint();
        } else {
            mFaceDataCouldBeDirty.setValue(Boolean.TRUE);
        }

        return this;
    }


    /**
     * 涂画（人工瘦脸）
     *
     * @param start
     * @param end
     * @param radius
     * @param strength
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_manualSlimFace(PointF start, PointF end,
                                                                     float radius, float strength) {
        if (!currentImageAvailable()) {
            return this;
        }

        boolean result = false;
        try {
            // Warps along the stroke from start to end within radius.
            result = FaceSlimProcessor.renderProc(mCurrentImage, start, end, radius, strength);
        } finally {
            if (mIsRecordingProcessRecords) {
                mLastProcessRecords.record("manualSlimFace", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, result);
            }
        }

        // Re-detect now or mark dirty, as after stretching.
        if (mUpdateFaceDataOnFaceChanged) {
            updateFaceDataAndInterPoint();
        } else {
            mFaceDataCouldBeDirty.setValue(Boolean.TRUE);
        }

        return this;
    }

    /**
     * 亮眼 的人工调整指令
     *
     * @param appConfig   配置
     * @param brushBitmap 涂抹遮罩
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_manualBrightEye(MteDict appConfig, Bitmap brushBitmap) {
        if (currentImageAvailable() && BitmapUtils.isBitmapValid(brushBitmap)) {
            // Brightening runs on a copy, which is then blended into the current image through the
            // brush mask at 0.6f.
            NativeBitmap brightBitmap = mCurrentImage.copy();
            boolean needBright = false;
            try {
                needBright = EyeBrightProcessor.brightProc(brightBitmap, appConfig);
                // Success needs both the brightening and the masked blend to report true.
                if (MixingUtil.mixingWidthMask(brightBitmap, mCurrentImage, brushBitmap, 0.6f) && needBright) {
                    needBright = true;
                } else {
                    needBright = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                if (mIsRecordingProcessRecords) {
                    mLastProcessRecords.record("manualBrightEye", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, needBright);
                }
            }

            // The temporary copy is recycled whatever the result; face data is not marked dirty by
            // this step.
            BitmapUtil.recycleBitmap(brightBitmap);

        }
        return this;
    }

    /**
     * 去黑眼圈 的人工调整指令
     *
     * @param ddBitmap 涂抹遮罩
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_manualRemoveBlackEye(Bitmap ddBitmap) {
        // Runs only with a valid current image and a valid mask.
        if (currentImageAvailable() && BitmapUtils.isBitmapValid(ddBitmap)) {
            boolean result = false;
            try {
                result = RemoveBlackEyeProcessor.removeBlackEye(mCurrentImage, ddBitmap);
            } finally {
                if (mIsRecordingProcessRecords) {
                    mLastProcessRecords.record("manualRemoveBlackEye", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, result);
                }
            }

            // Re-detect now or mark dirty.
            if (mUpdateFaceDataOnFaceChanged) {
                updateFaceDataAndInterPoint();
            } else {
                mFaceDataCouldBeDirty.setValue(Boolean.TRUE);
            }
        }

        return this;
    }


    /**
     * 去斑 的人工调整指令
     *
     * @param ddBitmap 涂抹遮罩
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_manualRemoveSpots(Bitmap ddBitmap, int seachMax, int expandMax) {
        // The mask and both search limits are logged before any check.
        PugLog.recordLevel1("dev", "pipeline_manualRemoveSpots mask = [" + ddBitmap + "], maxFirstSearch = [" + seachMax + "], maxOtherSearch = [" + expandMax + "]");
        if (currentImageAvailable() && BitmapUtils.isBitmapValid(ddBitmap)) {
            boolean needRemoveSpots = false;
            try {
                PugLog.recordLevel1("dev", "removeSpots before");
                // seachMax and expandMax are forwarded as the first and the further search limits.
                needRemoveSpots = RemoveSpotsProcessor.removeSpots(mCurrentImage, ddBitmap, seachMax, expandMax);
                PugLog.recordLevel1("dev", "removeSpots processResult = " + needRemoveSpots);
            } finally {

                if (mIsRecordingProcessRecords) {
                    mLastProcessRecords.record("manualRemoveSpots", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, needRemoveSpots);
                }
            }

            // Re-detect now or mark dirty.
            if (mUpdateFaceDataOnFaceChanged) {
                updateFaceDataAndInterPoint();
            } else {
                mFaceDataCouldBeDirty.setValue(Boolean.TRUE);
            }

            PugLog.recordLevel1("dev", "pipeline_manualRemoveSpots end");
        }
        return this;
    }

    /**
     * 祛皱
     *
     * @param ddBitmap
     * @param strength
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_removeWrinkle(Bitmap ddBitmap, int strength) {
        // Runs only with a valid current image and a valid mask.
        if (currentImageAvailable() && BitmapUtils.isBitmapValid(ddBitmap)) {
            boolean result = false;

            try {
                // The last argument is fixed to false.
                result = WrinkleSmoothProcessor.wrinkleSmooth(mCurrentImage, ddBitmap, strength, false);
            } finally {

                if (mIsRecordingProcessRecords) {
                    mLastProcessRecords.record("removeWrinkle", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, result);
                }
            }

            // Re-detect now or mark dirty.
            if (mUpdateFaceDataOnFaceChanged) {
                updateFaceDataAndInterPoint();
            } else {
                mFaceDataCouldBeDirty.setValue(Boolean.TRUE);
            }
        }

        return this;
    }

    /**
     * 消除笔
     *
     * @param ddBitmap 涂抹遮罩
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_remover(Bitmap ddBitmap) {
        // Runs only with a valid current image and a valid mask.
        if (currentImageAvailable() && BitmapUtils.isBitmapValid(ddBitmap)) {
            boolean result = false;

            try {
                result = MteEliminatePenProcessor.eliminatePen(mCurrentImage, ddBitmap);
            } finally {

                if (mIsRecordingProcessRecords) {
                    mLastProcessRecords.record("remover", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, result);
                }
            }

            // Re-detect now or mark dirty.
            if (mUpdateFaceDataOnFaceChanged) {
                updateFaceDataAndInterPoint();
            } else {
                mFaceDataCouldBeDirty.setValue(Boolean.TRUE);
            }
        }

        return this;
    }

    /**
     * 画笔涂画的人工调整指令（大眼）
     *
     * @param start
     * @param radius
     * @param strength
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_manualZoomEye(PointF start, float radius, int strength) {
        if (!currentImageAvailable()) {
            return this;
        }

        boolean result = false;


        try {
            // Enlarges the area around start within radius, at an integer strength.
            result = EyeZoomProcessor.renderProc(mCurrentImage, start, radius, strength);
        } finally {
            if (mIsRecordingProcessRecords) {
                mLastProcessRecords.record("manualZoomEye", mCurrentState != null ? mCurrentState.toString() : null, mCurrentProcessRecordSessionId, result);
            }
        }

        // Re-detect now or mark dirty.
        if (mUpdateFaceDataOnFaceChanged) {
            updateFaceDataAndInterPoint();
        } else {
            mFaceDataCouldBeDirty.setValue(Boolean.TRUE);
        }

        return this;
    }


    /**
     * 将数据包当前载入的图片数据压缩并拷贝至数据包的@stateName状态
     *
     * @param stateName
     * @param width
     * @param height
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_scaleTo(ImageState stateName, int width, int height) {
        if (!currentImageAvailable()) {
            return this;
        }

        // The target state's old bitmap is recycled unless it is the current image, compared by
        // hashCode; the leash map is not consulted here.
        NativeBitmap bitmap = mImageStateToNativeBitmapMap.get(stateName);
        if (BitmapUtil.isBitmapValid(bitmap) && bitmap.hashCode() != mCurrentImage.hashCode()) {
            BitmapUtil.recycleBitmap(bitmap);
        }

        // A scaled copy is stored under the state while the current slot stays on the full-size
        // image, e.g. current 2000x1500 scaled to 400x300.
        NativeBitmap bitmapCopy = mCurrentImage.scale(width, height);
        mImageStateToNativeBitmapMap.put(stateName, bitmapCopy);
        mImageStateToFaceDataMap.put(stateName, currentFaceDataCopy());
        mImageStateToExifCommentMap.put(stateName, mCurrentExifComment);

        return this;
    }

    /**
     * 按 exif 方向裁剪当前图片
     *
     * @param rect
     * @param exifOrientation
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_cutWithExif(RectF rect, int exifOrientation) {
        if (!currentImageAvailable()) {
            return this;
        }

        // The crop result is neither checked nor recorded.
        ImageEditProcessor.cutWithExif(mCurrentImage, rect, exifOrientation);

        // With face support on, faces are detected again regardless of update-on-change, since
        // cropping moves them.
        if (mFunctionWithFace) {
            updateFaceDataAndInterPoint();
        }

        return this;
    }

    /**
     * 将管道正在载入过~的图片数据拷贝至数据包的@stateName状态
     *
     * @param stateName
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_copyTo(ImageState stateName) {
        if (!currentImageAvailable()) {
            return this;
        }

        // The target's old bitmap is recycled unless it is the current image, compared by
        // hashCode.
        NativeBitmap bitmap = mImageStateToNativeBitmapMap.get(stateName);
        if (BitmapUtil.isBitmapValid(bitmap) && bitmap.hashCode() != mCurrentImage.hashCode()) {
            BitmapUtil.recycleBitmap(bitmap);
        }

        // A copy is stored, so later edits on the current image do not change this snapshot.
        NativeBitmap bitmapCopy = mCurrentImage.copy();
        mImageStateToNativeBitmapMap.put(stateName, bitmapCopy);
        mImageStateToFaceDataMap.put(stateName, currentFaceDataCopy());
        mImageStateToExifCommentMap.put(stateName, mCurrentExifComment);

        return this;
    }

    /**
     * 将管道正在载入过~的图片数据绘制至数据包的@stateName状态
     *
     * @param stateName
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_drawTo(ImageState stateName) {
        if (!currentImageAvailable()) {
            return this;
        }

        NativeBitmap bitmap = mImageStateToNativeBitmapMap.get(stateName);
        // An existing valid bitmap is reused by drawing the current image into it, so references
        // to it already held elsewhere see the new pixels.
        if (BitmapUtil.isBitmapValid(bitmap)) {
            NativeBitmap.drawBitmap(mCurrentImage, bitmap);

            mImageStateToFaceDataMap.put(stateName, currentFaceDataCopy());
            mImageStateToExifCommentMap.put(stateName, mCurrentExifComment);

        } else {
            // Without a valid target, this falls back to storing a copy, as pipeline_copyTo does.
            NativeBitmap bitmapNew = mCurrentImage.copy();

            mImageStateToNativeBitmapMap.put(stateName, bitmapNew);
            mImageStateToFaceDataMap.put(stateName, currentFaceDataCopy());
            mImageStateToExifCommentMap.put(stateName, mCurrentExifComment);
        }

        return this;
    }

    /**
     * 暂存@stateName状态的图像引用，防止其被回收
     *
     * @param stateName
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_leash(ImageState stateName) {
        // The same object stays in the state map; leashing only makes flush, append and recycle
        // skip it.
        NativeBitmap bitmap = mImageStateToNativeBitmapMap.get(stateName);
        if (BitmapUtil.isBitmapValid(bitmap)) {
            mRetainedImageMap.put(stateName, bitmap);
        }

        return this;
    }

    /**
     * 释放@stateName状态的图像引用，允许回收该状态信息
     *
     * @param stateName
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_unleash(ImageState stateName) {
        // the state no longer holds a valid bitmap (e.g. after flush()), so recycle the retained one
        if (!BitmapUtil.isBitmapValid(mImageStateToNativeBitmapMap.get(stateName))) {
            BitmapUtil.recycleBitmap(mRetainedImageMap.remove(stateName));
        } else {
            // The state still holds the bitmap, so it is only unmarked and stays subject to normal
            // recycling.
            mRetainedImageMap.remove(stateName);
        }

        return this;
    }

    /**
     * 将图像的状态切换为指定状态
     *
     * @param stateName 预处理状态的字符串
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_to_state(ImageState stateName) {
        // An absent state loads nulls, and currentImageAvailable then turns false.
        mCurrentImage = mImageStateToNativeBitmapMap.get(stateName);
        mCurrentFaceData = mImageStateToFaceDataMap.get(stateName);
        mCurrentExifComment = mImageStateToExifCommentMap.get(stateName);
        // The InterPoint belongs to the previous image, so it is flagged for getInterPoint.
        mInterPointDataCouldBeDirty = true;

        // It is rebuilt at once only on a real state change with update-on-change on; otherwise
        // getInterPoint rebuilds it on demand.
        if (mCurrentState == null || mCurrentState.equals(stateName)) {
            mCurrentState = stateName;
        } else {
            mCurrentState = stateName;

            if (mUpdateFaceDataOnFaceChanged) {
                updateInterPoint();
            }
        }
        return this;
    }

    /**
     * 更新当前的人物位置信息
     */
    public ImageProcessPipeline pipeline_updateInterPoint() {
        // Not synchronized, unlike most steps.
        updateInterPoint();
        return this;
    }

    /**
     * Fast toggle, without point checking which is really time consuming
     *
     * @param stateName 预处理状态的字符串
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_to_state__fast(ImageState stateName) {
        // The InterPoint is neither rebuilt nor flagged, so face steps keep using the previous
        // state's InterPoint until it is updated.
        mCurrentImage = mImageStateToNativeBitmapMap.get(stateName);
        mCurrentFaceData = mImageStateToFaceDataMap.get(stateName);
        mCurrentExifComment = mImageStateToExifCommentMap.get(stateName);
        mCurrentState = stateName;
        return this;
    }

    /**
     * 向数据包中填充一组数据并切换为当前状态
     *
     * @param stateName 填入状态
     * @param image     图像数据
     * @param faceData  人脸信息
     * @param point     脸部特征区域数据
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_append(ImageState stateName,
                                                             NativeBitmap image,
                                                             MTFaceData faceData,
                                                             InterPoint point,
                                                             String exifComment) {
        // A null image leaves everything unchanged.
        if (image == null) {
            return this;
        }

        NativeBitmap bitmap = mImageStateToNativeBitmapMap.get(stateName);
        // The bitmap previously held by this state is recycled, unless it is the image being
        // appended (compared by hashCode) or is leashed.
        if (BitmapUtil.isBitmapValid(bitmap) && image.hashCode() != bitmap.hashCode() && !isImageLeashed(bitmap)) {
            BitmapUtil.recycleBitmap(bitmap);
        }

        // The appended image becomes current without a copy.
        mCurrentImage = image;
        mCurrentState = stateName;
        mCurrentExifComment = exifComment;

        // Supplied face data is marked clean. A null point is rebuilt only with update-on-change
        // on; otherwise mInterPoint takes point, even when point is null.
        if (faceData != null) {
            mCurrentFaceData = faceData;
            mFaceDataCouldBeDirty.setValue(Boolean.FALSE);

            if (mUpdateFaceDataOnFaceChanged && point == null) {
                updateInterPoint();
            } else {
                mInterPoint = point;
            }

        } else if (mUpdateFaceDataOnFaceChanged) {
            // Without face data and with update-on-change off, the previous face data and
            // InterPoint stay current.
            updateFaceDataAndInterPoint();
        }

        mImageStateToNativeBitmapMap.put(stateName, mCurrentImage);
        // A clone of the face data is stored, so later changes to the current face data leave the
        // snapshot alone.
        mImageStateToFaceDataMap.put(stateName, currentFaceDataCopy());
        mImageStateToExifCommentMap.put(stateName, mCurrentExifComment);

        Logger2.debug(TAG, "## append exif comment: " + mCurrentExifComment + " on state: " + stateName.toString());
        return this;
    }

    /**
     * 向数据包中填充一组数据（无人脸信息）
     *
     * @param stateName   填入状态
     * @param image       图像数据
     * @param exifComment
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_append(ImageState stateName,
                                                             NativeBitmap image,
                                                             String exifComment) {
        // Appends without face data or InterPoint.
        return pipeline_append(stateName, image, null, null, exifComment);
    }

    /**
     * 向数据包中填充一组数据（无人脸信息及 exif comment）
     *
     * @param stateName 填入状态
     * @param image     图像数据
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_append(ImageState stateName,
                                                             NativeBitmap image) {
        // Appends without face data, InterPoint or comment.
        return pipeline_append(stateName, image, null, null, null);
    }

    /**
     * Lets go of the PROCESSED image once a step's result was taken (processed().getImage() is a
     * copy the caller keeps): the pipeline holds no second copy until the next step appends one,
     * and processed() falls back to the original meanwhile.
     */
    public synchronized ImageProcessPipeline pipeline_recycle() {
        // PROCESSED is always removed from the map, but its bitmap is recycled only when it is
        // distinct from ORIGINAL and not leashed.
        NativeBitmap bitmap = mImageStateToNativeBitmapMap.remove(ImageState.PROCESSED);
        NativeBitmap original = mImageStateToNativeBitmapMap.get(ImageState.ORIGINAL);
        if (bitmap != null && bitmap != original && !isImageLeashed(bitmap)) {
            // If it was current, the current image moves to ORIGINAL so later steps do not touch a
            // recycled bitmap; mCurrentState keeps its value.
            if (mCurrentImage == bitmap) {
                mCurrentImage = original;
            }
            BitmapUtil.recycleBitmap(bitmap);
        }
        return this;
    }

    /**
     * 获取处理后的图片，不存在时返回原图
     *
     * @return NativeBitmap类型的图像数据
     */
    public NativeBitmap processed() {
        // Returns the live snapshot, not a copy, and falls back to ORIGINAL when PROCESSED is
        // missing or invalid.
        NativeBitmap nativeBitmap = mImageStateToNativeBitmapMap.get(ImageState.PROCESSED);
        if (!BitmapUtil.isBitmapValid(nativeBitmap)) {
            nativeBitmap = mImageStateToNativeBitmapMap.get(ImageState.ORIGINAL);
        }
        return nativeBitmap;
    }

    /**
     * 产出当前管道中载入的图片数据副本
     *
     * @return
     */
    public NativeBitmap processedCopy() {
        // The copy belongs to the caller; the pipeline never recycles it.
        if (BitmapUtil.isBitmapValid(processed())) {
            return processed().copy();
        }
        return null;
    }


    public String processedExifComment() {
        // Returns PROCESSED's comment only, without the ORIGINAL fallback that processed() has.
        return mImageStateToExifCommentMap.get(ImageState.PROCESSED);
    }

    public MTFaceData processedFaceDataCopy() {
        // Returns null when no face data is stored or when cloning fails.
        final MTFaceData faceData = mImageStateToFaceDataMap.get(ImageState.PROCESSED);
        if (faceData == null) {
            return null;
        }

        MTFaceData copy = null;
        try {
            copy = (MTFaceData) faceData.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }

    /**
     * 取出处理后状态的图片数据
     *
     * @return
     */
    public NativeBitmap commitProcessed() {
        // The bitmap leaves the map, so flush will not recycle it; PROCESSED's comment stays
        // stored.
        return pop(ImageState.PROCESSED);
    }

    /**
     * 从数据包中取出一组数据
     *
     * @param stateName 取出的状态
     * @return
     */
    public NativeBitmap pop(ImageState stateName) {
        // Removes bitmap and face data but not the comment, which popExifComment takes; not
        // synchronized.
        mImageStateToFaceDataMap.remove(stateName);
        return mImageStateToNativeBitmapMap.remove(stateName);
    }


    /**
     * 从数据包中取出一组数据
     *
     * @param stateName 取出的状态
     * @return
     */
    public String popExifComment(ImageState stateName) {
        return mImageStateToExifCommentMap.remove(stateName);
    }

    /**
     * 替换当前状态的图片数据及人脸数据
     *
     * @param bitmap
     * @param newData
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_replace(NativeBitmap bitmap, MTFaceData newData) {
        // The bitmap held by the current state is recycled before the new one takes its place; the
        // comment and the InterPoint stay as they were.
        NativeBitmap local = mImageStateToNativeBitmapMap.get(mCurrentState);
        if (BitmapUtil.isBitmapValid(local)) {
            BitmapUtil.recycleBitmap(local);
        }

        mImageStateToNativeBitmapMap.put(mCurrentState, bitmap);
        mCurrentImage = bitmap;
        mImageStateToFaceDataMap.put(mCurrentState, newData);
        mCurrentFaceData = mImageStateToFaceDataMap.get(mCurrentState);
        return this;
    }

    /**
     * 将图片数据保存至指定路径
     *
     * @param savePath
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_save(String savePath) {
        // Scans after saving.
        return pipeline_save(savePath, true);
    }


    /**
     * 将图片数据保存至指定路径
     *
     * @param savePath
     * @return 管道运行是否成功
     */
    public synchronized ImageProcessPipeline pipeline_save(String savePath, boolean scan) {
        // Saves the current image only when currentImageAvailable holds.
        if (!currentImageAvailable()) {
            return this;
        }

        // scan is passed to the save call and, on success, also triggers a media scan of the file.
        if (BitmapUtil.saveBitmap(mCurrentImage, savePath, scan)) {
            if (scan) {
                MediaScanner.scanFile(savePath, BaseApplication.getApplication());
            }
        }

        return this;
    }


    /**
     * 更新当前状态的 exif comment
     *
     * @param appComment
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_comment(MTExifUserCommentManager appComment, boolean remainOld) {
        // Applies to the current state, which must be non-null.
        return pipeline_comment(mCurrentState, appComment, remainOld);
    }

    /**
     * 更新指定状态的 exif comment
     *
     * @param state
     * @param appComment
     * @param remainOld
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_comment(@NonNull ImageState state,
                                                              MTExifUserCommentManager appComment,
                                                              boolean remainOld) {
        String oldComment = mImageStateToExifCommentMap.get(state);
        Logger2.debug(TAG, "## 旧的 exif comment: " + oldComment + " for state: " + state.toString());
        String newComment = null;
        // remainOld merges the manager into the existing comment; otherwise the comment is built
        // from the manager alone.
        if (remainOld) {
            newComment = MTExifUserCommentManager.parseExifInfoFromManager(oldComment, appComment);
        } else {
            newComment = MTExifUserCommentManager.parseExifInfoFromManager(appComment);
        }
        // Logs through mCurrentState, so a current state must exist even when a different state is
        // targeted.
        Logger2.debug(TAG, "## 新的 exif comment: " + newComment + " for state: " + mCurrentState.toString());

        mImageStateToExifCommentMap.put(state, newComment);
        // Keeps mCurrentExifComment in sync when the current state was edited.
        if (state.equals(mCurrentState)) {
            mCurrentExifComment = mImageStateToExifCommentMap.get(mCurrentState);
            Logger2.debug(TAG, "## 更新当前 exif comment: " + mCurrentExifComment + " for state: " + mCurrentState.toString());
        }

        return this;
    }

    /**
     * 将当前状态的 exif comment 写入缓存索引
     *
     * @param index
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_commentOnCacheIndex(@Nullable CacheIndex index) {
        if (index == null) {
            return this;
        }
        // Uses the current state's comment.
        return pipeline_commentOnCacheIndex(mCurrentState, index);
    }

    /**
     * 将指定状态的 exif comment 写入缓存索引
     *
     * @param state
     * @param index
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_commentOnCacheIndex(ImageState state, @Nullable CacheIndex index) {
        if (index == null) {
            return this;
        }

        // Sets whatever the state holds, including null.
        index.setExifComment(fetchComment(state));
        return this;
    }


    /**
     * 将当前的图片数据存储至缓存
     *
     * @param cacheFileName 缓存文件名（包含文件路径）
     * @return
     */
    public synchronized CacheIndex cacheCurrent(String cacheFileName, boolean withFaceData) {
        // The current image and face data are cached directly, with the current comment attached.
        CacheIndex index = CacheIndex.create(cacheFileName)
                .setExifComment(mCurrentExifComment);
        if (withFaceData) {
            index.cacheWithFaceData(mCurrentImage, mCurrentFaceData);
        } else {
            index.cache(mCurrentImage);
        }
        return index;
    }

    /**
     * 将制定NativeBitmap数据存储至缓存
     * 提供缓存的目录地址，以及待存入缓存的文件名
     *
     * @param targetCacheFile 缓存文件名（包含文件路径）
     * @return
     */
    public synchronized CacheIndex cache(NativeBitmap bitmap, MTFaceData faceData, String targetCacheFile) {
        // Returns null when the cache write reports failure.
        CacheIndex index = CacheIndex.create(targetCacheFile);
        if (faceData != null) {
            if (index.cacheWithFaceData(bitmap, faceData)) {
                return index;
            }
        } else {
            if (index.cache(bitmap)) {
                return index;
            }
        }
        return null;
    }

    /**
     * 将指定状态的图片数据保存至指定路径
     *
     * @param state
     * @param savePath
     * @param scan
     * @return 是否保存成功
     */
    public boolean save(ImageState state, String savePath, boolean scan) {
        // Not synchronized; it saves the state's snapshot, not the current image.
        Logger2.debug(TAG, "save bitmap to path: + " + savePath + " from pipeline");
        NativeBitmap bitmap = fetch(state);
        if (!BitmapUtil.isBitmapValid(bitmap)) {
            Logger2.debug(TAG, "opps~ native bitmap is missing, return...");
            return false;
        }
        Logger2.debug(TAG, "start saving picture...");
        // scan is passed to the save call and, on success, also triggers a media scan.
        boolean saved = BitmapUtil.saveBitmap(bitmap, savePath, scan);
        Logger2.debug(TAG, "finish saving picture... successful?  " + saved);
        if (saved && scan) {
            MediaScanner.scanFile(savePath, BaseApplication.getApplication());
        }
        return saved;
    }

    /**
     * 将处理后状态的图片数据存入缓存
     *
     * @param withFaceData 是否同时缓存人脸数据
     * @return
     */
    public CacheIndex commitProcessedAsCache(boolean withFaceData) {
        // For cache dir "/c" and tag "abc", the file is "/c/abc_PROCESSED".
        final String fileName = mCacheDir + File.separator + mProcessSummaryTag + "_" + ImageState.PROCESSED.name();
        CacheIndex index = CacheIndex.createDelegated(fileName);
        // The branch is chosen by the face data of whatever state is current now. Taking it
        // switches the current slot to PROCESSED, which may rebuild the InterPoint.
        if (withFaceData && mCurrentFaceData != null) {
            pipeline_to_state(ImageState.PROCESSED);
            index.setExifComment(fetchComment(ImageState.PROCESSED))
                    .cacheWithFaceData(mCurrentImage, mCurrentFaceData);
        } else {
            // processed() falls back to ORIGINAL, so without PROCESSED the original image is
            // cached under the PROCESSED name.
            index.setExifComment(fetchComment(ImageState.PROCESSED))
                    .cache(processed());
        }
        return index;
    }

    /**
     * 读取缓存并恢复原图及处理后的图
     *
     * @param originalIndex  原始图片的缓存索引
     * @param processedIndex 处理后图片的缓存索引
     * @return
     */
    public void restoreOriginalAndProcessed(CacheIndex originalIndex,
                                            CacheIndex processedIndex) {
        // 读取原始图片缓存
        if (originalIndex != null) {
            // Loaded objects are appended without copies, so the pipeline holds them from then on.
            NativeBitmap originalBitmap = originalIndex.loadNativeBitmap();
            MTFaceData originalFaceData = originalIndex.loadFaceData();
            String originalComment = originalIndex.getExifComment();
            if (BitmapUtil.isBitmapValid(originalBitmap)) {
                if (originalFaceData != null) {
                    // Cache indexes give no InterPoint here, so it is rebuilt from the loaded
                    // bitmap and face data.
                    final InterPoint interPoint = new InterPoint();
                    interPoint.run(originalBitmap, FaceUtil.toEffectFaceData(originalFaceData));

                    pipeline_append(ImageState.ORIGINAL, originalBitmap, originalFaceData, interPoint, originalComment);
                } else {
                    pipeline_append(ImageState.ORIGINAL, originalBitmap, null, null, originalComment);
                }
            }
        }
        // 读取处理图片缓存
        if (processedIndex != null) {
            // Appended after ORIGINAL, so PROCESSED ends up current when both loads succeed.
            NativeBitmap processedBitmap = processedIndex.loadNativeBitmap();
            MTFaceData processedFaceData = processedIndex.loadFaceData();
            String processedComment = processedIndex.getExifComment();
            if (BitmapUtil.isBitmapValid(processedBitmap)) {
                if (processedFaceData != null) {
                    InterPoint interPoint = new InterPoint();
                    interPoint.run(processedBitmap, FaceUtil.toEffectFaceData(processedFaceData));

                    pipeline_append(ImageState.PROCESSED, processedBitmap, processedFaceData, interPoint, processedComment);
                } else {
                    pipeline_append(ImageState.PROCESSED, processedBitmap, null, null, processedComment);
                }
            }
        }
    }

    /**
     * 获取数据包中的图片数据
     *
     * @param stateName
     * @return
     */
    public synchronized NativeBitmap fetch(ImageState stateName) {
        // Returns the live snapshot, which flush or a later append may recycle.
        return mImageStateToNativeBitmapMap.get(stateName);
    }

    public String fetchComment(ImageState stateName) {
        return mImageStateToExifCommentMap.get(stateName);
    }

    /**
     * 获取数据包已经标记的图片数据
     *
     * @param tag
     * @return
     */
    public NativeBitmap fetchStash(String tag) {
        // Returns the live stash bitmap, which pipeline_stash_pop or flush may recycle.
        return mCustomStateTagToNativeBitmapMap.get(tag);
    }

    /**
     * 获取数据包已经标记的图片数据
     *
     * @param tag
     * @return
     */
    public NativeBitmap fetchStashComment(String tag) {
        return mCustomStateTagToNativeBitmapMap.get(tag);
    }


    /**
     * 标记数据包当前载入的图片
     *
     * @param tag
     * @return
     */
    public synchronized ImageProcessPipeline pipeline_stash_apply(String tag) {
        // Needs a non-empty tag and a current image.
        if (TextUtils.isEmpty(tag) || !currentImageAvailable()) {
            return this;
        }

        NativeBitmap bitmap = mCustomStateTagToNativeBitmapMap.get(tag);
        // The tag's old bitmap is recycled unless it matches the current image's hashCode.
        if (BitmapUtil.isBitmapValid(bitmap) && bitmap.hashCode() != mCurrentImage.hashCode()) {
            BitmapUtil.recycleBitmap(bitmap);
        }

        // A copy is stashed, so later edits to the current image do not reach it.
        NativeBitmap bitmapCopy = mCurrentImage.copy();
        mCustomStateTagToNativeBitmapMap.put(tag, bitmapCopy);
        mCustomStateTagToFaceDataMap.put(tag, currentFaceDataCopy());
        mCustomStateTagToExifCommentMap.put(tag, mCurrentExifComment);
        Logger2.debug(TAG, "## stash exif comment: " + mCurrentExifComment + " on tag: " + tag);

        return this;
    }

    /**
     * 清除数据包中对应的标记图片
     *
     * @param tag
     * @return
     */

    public synchronized ImageProcessPipeline pipeline_stash_pop(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return this;
        }

        NativeBitmap bitmap = mCustomStateTagToNativeBitmapMap.get(tag);
        // The stash bitmap is recycled unless it is the current image; a null current image needs
        // the explicit check before hashCode.
        if (BitmapUtil.isBitmapValid(bitmap) && (mCurrentImage == null || bitmap.hashCode() != mCurrentImage.hashCode())) {
            BitmapUtil.recycleBitmap(bitmap);
        }

        // All three entries are removed even if the bitmap was not valid.
        mCustomStateTagToNativeBitmapMap.remove(tag);
        mCustomStateTagToFaceDataMap.remove(tag);
        mCustomStateTagToExifCommentMap.remove(tag);

        return this;
    }

    /**
     * Forces detection, still subject to the first-detection gate, and returns 0 when there are no
     * faces.
     */
    public synchronized int faceDetect() {
        updateFaceDataAndInterPoint();

        if (mCurrentFaceData != null) {
            return mCurrentFaceData.getFaceCounts();
        }
        return 0;
    }

    public NativeBitmap current() {
        // Live reference; in-place steps change it, and flush may recycle it.
        return mCurrentImage;
    }

    public String currentExifComment() {
        return mCurrentExifComment;
    }

    public InterPoint getInterPoint() {
        // Rebuilt only when flagged, e.g. after a state switch or a dirty mark.
        if (mInterPointDataCouldBeDirty) {
            updateInterPoint();
        }
        return mInterPoint;
    }

    public MTFaceData getFaceData() {
        // Re-detects only when an edit marked the data dirty.
        if (Boolean.TRUE.equals(mFaceDataCouldBeDirty.getValue())) {
            updateFaceDataAndInterPoint();
        }
        return mCurrentFaceData;
    }

    public void setFaceData(MTFaceData faceData) {
        // Null or face-less data is ignored, so this cannot clear faces; the dirty flag is left
        // unchanged.
        if (faceData != null && faceData.getFaceCounts() > 0) {
            mCurrentFaceData = faceData;
            updateInterPoint();
        }
    }

    /**
     * 复制一份人脸数据作为当前人脸数据，并更新人脸交互点
     *
     * @param faceData
     */
    public void copyFaceDataAsCurrent(MTFaceData faceData) {
        // Needs a valid current image and data with at least one face.
        if (BitmapUtil.isBitmapValid(mCurrentImage) && faceData != null && faceData.getFaceCounts() > 0) {
            try {
                mCurrentFaceData = (MTFaceData) faceData.clone();
            } catch (CloneNotSupportedException e) {
                // If cloning fails, the previous face data stays, and the InterPoint is rebuilt
                // from it.
                e.printStackTrace();
            }
            if (mInterPoint == null) {
                mInterPoint = new InterPoint();
            }
            // The InterPoint is rebuilt here even with face support off.
            mInterPoint.run(mCurrentImage, FaceUtil.toEffectFaceData(mCurrentFaceData));
        }
    }

    public int getImageClassification() {
        return mImageClassification;
    }

    public void setImageClassification(int imageClassification) {
        mImageClassification = imageClassification;
    }

    /**
     * Reads the current data without refreshing it, so a dirty mark is not honoured here.
     */
    public int getFaceCount() {
        if (mCurrentFaceData != null) {
            return mCurrentFaceData.getFaceCounts();
        }
        return 0;
    }

    public String getOriginalImageFilePath() {
        return mOriginalImageFilePath;
    }

    public void setOriginalImageFilePath(@NonNull String originalImageFilePath) {
        this.mOriginalImageFilePath = originalImageFilePath;
    }

    public String getCacheDir() {
        return mCacheDir;
    }

    public String getSummaryTag() {
        return mProcessSummaryTag;
    }

    public void markFaceDataCouldBeDirty() {
        // Also flags the InterPoint through the observer.
        mFaceDataCouldBeDirty.setValue(Boolean.TRUE);
    }

    public void setFunctionWithGenderDetection(boolean functionWithGenderDetection) {
        mFunctionWithGenderDetection = functionWithGenderDetection;
    }

    public boolean isFunctionWithGenderDetection() {
        return mFunctionWithGenderDetection;
    }

    public void setUpdateFaceDataOnFaceChanged(boolean updateFaceDataOnFaceChanged) {
        // Ignored when face support is off, so such a pipeline never re-detects on edits.
        if (mFunctionWithFace) {
            this.mUpdateFaceDataOnFaceChanged = updateFaceDataOnFaceChanged;
        }
    }

    public synchronized void startRecordingProcessResult(String sessionId) {
        // Later steps record under this session id until stopped.
        mIsRecordingProcessRecords = true;
        mCurrentProcessRecordSessionId = sessionId;
    }

    public synchronized void stopRecordingProcessResult() {
        mIsRecordingProcessRecords = false;
        mCurrentProcessRecordSessionId = null;
        // Stopping also discards the records gathered so far.
        mLastProcessRecords.clear();
    }


    private boolean isImageLeashed(NativeBitmap nativeBitmap) {
        // Matches by equals against every leashed bitmap.
        return mRetainedImageMap.containsValue(nativeBitmap);
    }

    /**
     * Runs on the branch thread and locks this pipeline while storing.
     */
    private synchronized void join(ImageState state, ImageProcessPipeline branch) {
        if (branch != null) {
            // pop removes the bitmap from the branch, so the branch's flush cannot recycle it; the
            // face data comes from the branch's current slot as a clone.
            mImageStateToNativeBitmapMap.put(state, branch.pop(state));
            mImageStateToFaceDataMap.put(state, branch.currentFaceDataCopy());
            mImageStateToExifCommentMap.put(state, branch.popExifComment(state));
        }
    }

    /**
     * 获取图片数据后，等待图片数据被键入数据包
     *
     * @param state
     * @param timeout
     * @return
     */
    public NativeBitmap wait(ImageState state, long timeout) {
        // Returns at once when the state already holds a valid bitmap.
        NativeBitmap data = fetch(state);
        if (BitmapUtil.isBitmapValid(data)) {
            return data;
        } else {
            // Polls every 50 ms on a background executor until the state holds a valid bitmap.
            Callable<NativeBitmap> callable = () -> {
                while (!BitmapUtil.isBitmapValid(fetch(state))) {
                    Logger2.debug(TAG, "Image of state: " + state.name() + " not ready.");
                    Thread.sleep(50L);
                }
                return fetch(state);
            };
            Future<NativeBitmap> task = BackgroundExecutor.getExecutor().submit(callable);
            NativeBitmap result = null;
            try {
                // On a timeout or any error, result stays null; with 500 ms, about ten polls fit.
                result = task.get(timeout, TimeUnit.MILLISECONDS);
            } catch (Exception exception) {
                Logger2.error(TAG, exception);
            } finally {
                // Stops the poller, interrupts a still-running branch thread for this state, and
                // removes its entry so a new branch into the state can start.
                task.cancel(true);
                Thread thread = mImageStateToBranchPipelineMap.get(state);
                if (thread != null && thread.isAlive()) {
                    thread.interrupt();
                }
                mImageStateToBranchPipelineMap.remove(state);
            }

            return result;
        }
    }

    /**
     * 创建分支
     *
     * @param parent   父流
     * @param child    子流
     * @param callback 在分支管道上执行的处理
     * @return 是否创建了分支
     */
    public boolean branch(ImageState parent, ImageState child, PipelineCallback callback) {
        // The parent state must hold a valid bitmap.
        NativeBitmap parentBitmap = fetch(parent);
        if (!BitmapUtil.isBitmapValid(parentBitmap)) {
            return false;
        }

        // Only one branch per child state at a time; until wait removes the entry, later calls
        // return false.
        if (!mImageStateToBranchPipelineMap.containsKey(child)) {
            // The child works on a copy, so the parent snapshot is untouched.
            final NativeBitmap parentCopy = parentBitmap.copy();
            // This switches the current slot to the parent as a side effect, so that its face data
            // can be copied.
            if (!parent.equals(mCurrentState)) {
                pipeline_to_state(parent);
            }
            final MTFaceData parentFaceData = currentFaceDataCopy();
            // The child inherits face support, but classification is off and focusOnSingleFigure
            // is false.
            final ImageProcessPipeline pipeline = new ImageProcessPipeline(mCacheDir, mProcessSummaryTag + child.name(), mFunctionWithFace);
            Thread t = new Thread(() -> {
                // runs at most once
                boolean interrupt = false;
                // finally sets interrupt, so the body runs at most once; an interrupt before it
                // starts skips it.
                while (!Thread.interrupted() && !interrupt) {
                    try {
                        // mCurrentExifComment is read when the thread runs, not when branch was
                        // called.
                        pipeline.pipeline_start(parentCopy, parentFaceData, mCurrentExifComment, child).pipeline_to_state__fast(child);
                        callback.configure(pipeline);
                        // Exif callbacks add their comment to the child's existing one.
                        if (callback instanceof ExifPipelineCallback) {
                            MTExifUserCommentManager exifComment = ((ExifPipelineCallback) callback).createExifCommentManager(pipeline);
                            pipeline.pipeline_comment(exifComment, true);
                        }
                        // Moves the child's result into this pipeline under the child state, where
                        // wait can find it.
                        join(child, pipeline);
                    } catch (Exception exception) {
                        Logger2.error(TAG, exception);
                    } finally {
                        // Recycles whatever the child still holds after join or after a failure.
                        if (pipeline.hasImage()) {
                            pipeline.flush();
                        }
                        interrupt = true;
                    }
                }
            });
            // Registered before start, so wait can find and interrupt the thread.
            mImageStateToBranchPipelineMap.put(child, t);

            t.start();
            return true;
        }

        return false;
    }

    /**
     * 更新人脸数据并同时更新人脸交互点
     *
     * @return
     */

    public void updateFaceDataAndInterPoint() {
        // Detection runs only with a valid current image, and only when the first detection
        // succeeded or focusOnSingleFigure is off.
        if ((mDetectFaceSuccessFirstTime || !mFocusOnSingleFigure) && (BitmapUtil.isBitmapValid(mCurrentImage))) {
            if (mFunctionWithGenderDetection) {
                mCurrentFaceData = FaceManagerReflector.detectGender(mCurrentImage, MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA);
            } else {
                mCurrentFaceData = FaceManagerReflector.detectFace(mCurrentImage, MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA);
            }
            // The extractor is fetched once and reused.
            if (extractor == null) {
                extractor = FaceManagerReflector.getFrExtractor();
            }
            if (mCurrentFaceData != null && mCurrentFaceData.getFaceCounts() > 0) {
                // With faces, the InterPoint is rebuilt, then recognition runs on the primary
                // detect image and original features and its results are matched.
                updateInterPoint();
                ArrayList<MTFaceRecognition> detectList = extractor.detect(mCurrentFaceData.getPrimaryDetectImage(), mCurrentFaceData.getFaceFeaturesOriginal());
                BeautyFileManager.getInstance().matchFaces(detectList);
            } else {
                // Without faces, face data and the InterPoint are cleared and the match state is
                // reset.
                mCurrentFaceData = null;
                mInterPoint = null;
                BeautyFileManager.getInstance().setFaceMatched(false);
            }
        }

        // 人脸数据与交互点已与当前图片同步
        mFaceDataCouldBeDirty.setValue(Boolean.FALSE);
        // Both flags are cleared even when the gate skipped detection, so stale data counts as
        // clean afterwards.
        mInterPointDataCouldBeDirty = false;
    }

    /**
     * 根据当前图片数据和人脸信息数据更新人脸交互点数据
     *
     * @return
     */
    protected void updateInterPoint() {
        // With no faces, mInterPoint keeps its previous value.
        if (mCurrentFaceData != null && mCurrentFaceData.getFaceCounts() > 0) {
            if (mInterPoint == null) {
                mInterPoint = new InterPoint();
            }
            mInterPoint.run(mCurrentImage, FaceUtil.toEffectFaceData(mCurrentFaceData));
        }
        // The flag is cleared whether or not anything was rebuilt.
        mInterPointDataCouldBeDirty = false;
    }

    /**
     * Returns null for null current data or when cloning fails.
     */
    private MTFaceData currentFaceDataCopy() {
        MTFaceData faceData = null;
        if (mCurrentFaceData != null) {
            try {
                faceData = (MTFaceData) mCurrentFaceData.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return faceData;
    }
}
