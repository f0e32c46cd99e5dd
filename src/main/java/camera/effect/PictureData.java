/*
 * Holds one shared set of state for the picture being processed: flags, metadata, chosen filters,
 * face data and bitmaps, each wrapped in a KeyValue whose key names it in a Bundle. getInstance
 * and restore create the instance lazily, and clear resets a subset of fields on that same
 * instance. save puts simple values straight into a Bundle. Bitmaps, face data and the album
 * NativeBitmap are instead written to files in the camera cache directory named after their keys,
 * and only the paths go into the Bundle. restore reverses this, decoding those files on the
 * calling thread. The static methods lock on the class, while the public fields are read and
 * written directly.
 */
package camera.effect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.core.util.CacheUtil;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.types.FaceDataSerializer;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.library.uxkit.util.codingUtil.KeyValue;
import com.renvozo.meitupic.meltenor.core.entities.CameraFilter;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.core.entities.FaceEntity;
import com.renvozo.util.StoragePaths;

import bitmapcheck.BitmapChecks;
import ui.BitmapUtils;
import logging.Logger2;

import java.io.File;
import java.util.HashMap;

/**
 * Containing data associated with the current-processing picture.
 */
public class PictureData {
    /**
     * Created by getInstance or restore and never set back to null in this class. clear empties it
     * in place.
     */
    private static volatile PictureData instance = null;

    /**
     * The album image's dimensions, stored in the Bundle under "loadFromAlbumOriDimension" rather
     * than under a KeyValue key.
     */
    public int[] oriDimension = null;

    public byte[] data = null;

    public Object tag = null;

    public volatile KeyValue<Boolean> previewPreProcessed = KeyValue.of("previewImagePreProcessed", false);
    public KeyValue<Boolean> originalPreProcessed = KeyValue.of("originalImagePreProcessed", true);
    public KeyValue<Boolean> originalFromCapture = KeyValue.of("originalImageIsFromCapture", false);
    public KeyValue<String> pictureSavePath = KeyValue.of("pictureSavePath", "");
    public KeyValue<Boolean> isFrontCamera = KeyValue.of("isFrontCamera", false);
    public KeyValue<Integer> screenRotation = KeyValue.of("screenRotation", 0);
    public KeyValue<Integer> deviceOrientation = KeyValue.of("deviceOrientation", 0);
    public KeyValue<Integer> exifOrientation = KeyValue.of("exif", 0);
    public KeyValue<HashMap<String, String>> pictureExif = KeyValue.of("pictureExif", null);
    public KeyValue<Float> aspectRatio = KeyValue.of("aspectRatio", 1.0f);
    public KeyValue<Boolean> processedPictureSaved = KeyValue.of("processedPictureSaved", false);
    public KeyValue<Boolean> loadFromAlbumFail = KeyValue.of("loadFromAlbumFail", false);
    public KeyValue<String> loadFromAlbumFilePath = KeyValue.of("loadFromAlbumFilePath", null);
    public KeyValue<MTExifUserCommentManager> albumFileExifComment = KeyValue.of("albumFileExifComment", null);
    public KeyValue<Integer> initialFilterIntensity = KeyValue.of("initialFilterIntensityOnPurpose", -1);
    public KeyValue<RectF> squareRect = KeyValue.of("squareRect", null);
    public KeyValue<CameraFilter> explicitlySelectedFilter = KeyValue.of("explicitlySelectedAndAppliedFilter", null);
    public KeyValue<CameraFilter> implicitlyAppliedFilter = KeyValue.of("implicitlyAppliedFilter", null);
    public KeyValue<Boolean> movieFilterApplied = KeyValue.of("movieFilterApplied", false);
    public KeyValue<CameraSticker> explicitlySelectedAdvancedFilter = KeyValue.of("explicitlySelectedAndAppliedAdvancedFilter", null);
    public KeyValue<CameraSticker> explicitlySelectedPostAdvancedFilter = KeyValue.of("explicitlySelectedAndAppliedPostAdvancedFilter", null);
    public KeyValue<CameraSticker> galtaRenApplied = KeyValue.of("galtaRenApplied", null);
    public KeyValue<FaceEntity> currentFaceEntity = KeyValue.of("currentFaceEntity", null);
    public KeyValue<HashMap<String, String>> timeLabel = KeyValue.of("timeLabel", null);
    /**
     * Not reset by clear. save writes it to a file named after its key in the camera cache
     * directory whether or not a value is set.
     */
    public KeyValue<MTFaceData> faceData = KeyValue.of("faceData", null);

    /**
     * 当前预览界面是否有人脸被检测到
     */
    public KeyValue<Boolean> hasFaceInPreview = KeyValue.of("hasFaceInCameraPreview", false);

    /**
     * 当前预览界面的人脸性别是否被识别出来
     */
    public KeyValue<Boolean> faceGenderKnown = KeyValue.of("faceGenderInCameraPreview", false);

    /**
     * 当前预览界面的人脸性别
     */
    public KeyValue<FaceUtil.MTGender> previewFaceGender = KeyValue.of("faceGenderInCameraPreview", FaceUtil.MTGender.UNDEFINE_GENDER);

    /**
     * Uses the same key string as faceGenderKnown and previewFaceGender. Of the three, only
     * faceGenderKnown goes through save and restore, so persisting this one would need its own key
     * to avoid sharing that Bundle entry.
     */
    public KeyValue<FaceUtil.MTGender> postFaceGender = KeyValue.of("faceGenderInCameraPreview", FaceUtil.MTGender.UNDEFINE_GENDER);

    public KeyValue<Integer> faceNumInPreview = KeyValue.of("faceNumInCameraPreview", 0);

    /**
     * 原始大图
     */
    public volatile KeyValue<Bitmap> originalBitmap = KeyValue.of("originalBitmap", null);

    /**
     * previewBitmap and bitmapProcessed are the fields that keepBitmaps can spare in clear. The
     * picture-in-picture, customized and picker bitmaps below are neither cleared, saved nor
     * restored in this class.
     */
    public volatile KeyValue<Bitmap> previewBitmap = KeyValue.of("previewBitmap", null);
    public volatile KeyValue<Bitmap> picInPicBitmap = KeyValue.of("picInPicBitmap", null);
    public volatile KeyValue<Bitmap> previewCustomizedBitmap = KeyValue.of("previewCustomizedBitmap", null);
    public volatile KeyValue<Bitmap> pickerBubbleBitmap = KeyValue.of("pickerBubbleBitmap", null);
    public volatile KeyValue<Bitmap> pickerSrcBubbleBitmap = KeyValue.of("pickerSrcBubbleBitmap", null);

    public KeyValue<Bitmap> frameBitmap = KeyValue.of("frameBitmap", null);

    public KeyValue<Bitmap> bitmapProcessed = KeyValue.of("bitmapProcessed", null);

    /**
     * 从相册加载图片时，保存初始bitmap
     */
    public KeyValue<NativeBitmap> loadFromAlbumOriNativeBitmap = KeyValue.of("loadFromAlbumOriNativeBitmap", null);
    /**
     * A plain field outside the KeyValue scheme; save, restore and clear all leave it untouched.
     */
    public ExifInterface exifInterface = null;

    /**
     * 相机全局曝光统计参数
     */
    public KeyValue<String> exposureStatistic = KeyValue.of("exposureStatisticValue", "无");
    /** Whether the filter and skin care effects apply to the picture on the post-process page. */
    public KeyValue<Boolean> effectEnabled = KeyValue.of("effectEnabled", true);
    /** Whether the original picture was loaded into the native pipeline. */
    public KeyValue<Boolean> originalLoaded = KeyValue.of("originalLoaded", false);
    /** Statistics values handed from the camera to the post-process page. */
    public KeyValue<HashMap<String, String>> sharedParams = KeyValue.of("sharedParams", null);
    /**
     * Shares its key with explicitlySelectedFilter, which save writes under that key. This flag
     * itself is not saved, and writing both would put them into one Bundle entry.
     */
    public KeyValue<Boolean> explicitlySelectedFilterApplied = KeyValue.of("explicitlySelectedAndAppliedFilter", false);

    /**
     * When true, clear keeps previewBitmap and bitmapProcessed. It starts false.
     */
    private static boolean keepBitmaps = false;

    public PictureData() {
    }

    /**
     * Works on the existing instance. Only the album NativeBitmap is recycled; the other bitmaps
     * just lose their reference. The filter selections, movieFilterApplied, faceData,
     * currentFaceEntity, previewFaceGender, postFaceGender, faceNumInPreview, effectEnabled and
     * the extra bitmaps are not reset here, so they keep their values until something else sets
     * them.
     */
    public static synchronized void clear() {
        if (instance != null) {
            Logger2.debug("PictureData", "clear PictureData");
            // The album NativeBitmap is recycled and its KeyValue is reset.
            BitmapUtil.recycleBitmap(instance.loadFromAlbumOriNativeBitmap.value);
            instance.loadFromAlbumOriNativeBitmap.reset();

            // keepBitmaps is read only here, so it decides the fate of just these two fields.
            if (!keepBitmaps) {
                instance.previewBitmap.value = null;
                instance.bitmapProcessed.value = null;
            }
            instance.originalBitmap.value = null;
            instance.frameBitmap.value = null;
            instance.tag = null;
            instance.data = null;
            instance.oriDimension = null;
            instance.previewPreProcessed.reset();
            instance.originalPreProcessed.reset();
            instance.originalFromCapture.reset();
            instance.hasFaceInPreview.reset();
            instance.faceGenderKnown.reset();
            instance.pictureSavePath.reset();
            instance.isFrontCamera.reset();
            instance.screenRotation.reset();
            instance.deviceOrientation.reset();
            instance.timeLabel.reset();
            instance.exifOrientation.reset();
            instance.pictureExif.reset();
            instance.aspectRatio.reset();
            instance.processedPictureSaved.reset();
            instance.loadFromAlbumFail.reset();
            instance.loadFromAlbumFilePath.reset();
            instance.albumFileExifComment.reset();
            instance.initialFilterIntensity.reset();
            instance.squareRect.reset();
            instance.exposureStatistic.reset();
            instance.originalLoaded.reset();
            instance.sharedParams.reset();
        }
    }

    /**
     * Lazily creates the instance while holding the class lock, which clear, save and restore also
     * take.
     */
    public static synchronized PictureData getInstance() {
        if (instance == null) {
            instance = new PictureData();
        }
        return instance;
    }

    /**
     * Failures are only printed. The Bundle still gets the path, so restore has to cope with a
     * missing or partial file.
     */
    private static void saveBitmap(KeyValue keyValue, String path) {
        try {
            // Always compresses as JPEG, whatever the bitmap holds, so any alpha channel is lost
            // in the saved copy.
            BitmapUtils.saveBitmap((Bitmap) keyValue.value, path, Bitmap.CompressFormat.JPEG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes any earlier file first. If the delete fails, it only logs and still tries the write.
     * Any exception is caught and printed, and persistFaceData records the path regardless.
     */
    private static void saveFaceData(String path, KeyValue keyValue) {
        try {
            File file = new File(path);
            if (file.exists()) {
                if (!file.delete()) {
                    Logger2.error("PictureData", "delete file failed!");
                }
            }
            FaceDataSerializer.writeFaceData((MTFaceData) keyValue.value, path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same delete-then-write steps as saveFaceData, using CacheUtil's cache format for the native
     * bitmap.
     */
    private static void saveNativeBitmap(String path, KeyValue keyValue) {
        try {
            File file = new File(path);
            if (file.exists()) {
                if (!file.delete()) {
                    Logger2.error("PictureData", "delete file failed!");
                }
            }
            CacheUtil.image2cache((NativeBitmap) keyValue.value, path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the Bundle has no path for this key, the current value is left as it is. An undecodable
     * file makes decodeFile return null, which then replaces the value.
     */
    private static void restoreBitmap(@NonNull KeyValue<Bitmap> keyValue, @NonNull Bundle savedInstanceState) {
        String pathToBeRestored = savedInstanceState.getString(keyValue.key, null);
        if (!TextUtils.isEmpty(pathToBeRestored)) {
            try {
                keyValue.value = BitmapFactory.decodeFile(pathToBeRestored);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same rule as restoreBitmap: with no path, the value is not changed.
     */
    private static void restoreFaceData(@NonNull KeyValue<MTFaceData> keyValue, @NonNull Bundle savedInstanceState) {
        String pathToBeRestored = savedInstanceState.getString(keyValue.key, null);
        if (!TextUtils.isEmpty(pathToBeRestored)) {
            try {
                keyValue.value = FaceDataSerializer.readFaceData(pathToBeRestored);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the existing instance if one exists, so bitmap and face fields with no saved path keep
     * what they hold now. The keys read here mirror the ones save writes. The files are decoded on
     * the calling thread, after all the simple values.
     */
    public synchronized static void restore(@NonNull Bundle savedInstanceState) {
        if (instance == null) {
            instance = new PictureData();
        }
        // getIntArray returns null when the key is absent, which is the same value clear leaves.
        instance.oriDimension = savedInstanceState.getIntArray("loadFromAlbumOriDimension");
        KeyValue.readBoolean(instance.previewPreProcessed, savedInstanceState);
        KeyValue.readBoolean(instance.originalPreProcessed, savedInstanceState);
        KeyValue.readBoolean(instance.originalFromCapture, savedInstanceState);
        KeyValue.readBoolean(instance.hasFaceInPreview, savedInstanceState);
        KeyValue.readBoolean(instance.faceGenderKnown, savedInstanceState);
        KeyValue.readString(instance.pictureSavePath, savedInstanceState);
        KeyValue.readBoolean(instance.isFrontCamera, savedInstanceState);
        KeyValue.readInt(instance.screenRotation, savedInstanceState);
        KeyValue.readInt(instance.deviceOrientation, savedInstanceState);
        KeyValue.readInt(instance.exifOrientation, savedInstanceState);
        KeyValue.readSerializable(instance.pictureExif, savedInstanceState);
        KeyValue.readSerializable(instance.timeLabel, savedInstanceState);
        KeyValue.readFloat(instance.aspectRatio, savedInstanceState);
        KeyValue.readBoolean(instance.processedPictureSaved, savedInstanceState);
        KeyValue.readBoolean(instance.loadFromAlbumFail, savedInstanceState);
        KeyValue.readString(instance.loadFromAlbumFilePath, savedInstanceState);
        KeyValue.readInt(instance.initialFilterIntensity, savedInstanceState);
        KeyValue.readParcelable(instance.squareRect, savedInstanceState);
        KeyValue.readSerializable(instance.explicitlySelectedFilter, savedInstanceState);
        KeyValue.readSerializable(instance.explicitlySelectedAdvancedFilter, savedInstanceState);
        KeyValue.readSerializable(instance.implicitlyAppliedFilter, savedInstanceState);
        KeyValue.readSerializable(instance.galtaRenApplied, savedInstanceState);
        KeyValue.readBoolean(instance.movieFilterApplied, savedInstanceState);
        restoreFaceData(instance.faceData, savedInstanceState);
        restoreBitmap(instance.originalBitmap, savedInstanceState);
        restoreBitmap(instance.previewBitmap, savedInstanceState);
        restoreBitmap(instance.bitmapProcessed, savedInstanceState);
        restoreNativeBitmap(instance.loadFromAlbumOriNativeBitmap, savedInstanceState);
    }

    /**
     * Reads the file written by persistNativeBitmap. An exception leaves the earlier value in
     * place.
     */
    private static void restoreNativeBitmap(@NonNull KeyValue<NativeBitmap> keyValue, @NonNull Bundle savedInstanceState) {
        String pathToBeRestored = savedInstanceState.getString(keyValue.key, null);
        if (!TextUtils.isEmpty(pathToBeRestored)) {
            try {
                keyValue.value = CacheUtil.cache2image(pathToBeRestored);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The JPEG is written on the calling thread before the path goes into the Bundle. Repeated
     * saves overwrite the same file.
     */
    private static void persistBitmap(@NonNull KeyValue keyValue, @NonNull Bundle outState) {
        // The Bundle entry holds only this path, and restore looks it up under the same key to
        // find the file again.
        final String path = StoragePaths.getCameraCacheDir() + File.separator + keyValue.key;
        saveBitmap(keyValue, path);
        outState.putString(keyValue.key, path);
    }

    private static void persistFaceData(@NonNull KeyValue<MTFaceData> keyValue, @NonNull Bundle outState) {
        final String path = StoragePaths.getCameraCacheDir() + File.separator + keyValue.key;
        saveFaceData(path, keyValue);
        outState.putString(keyValue.key, path);
    }

    /**
     * Does nothing when no instance exists, so the Bundle gets none of these keys and a later
     * restore leaves the fields as they are. All files are written before this returns.
     */
    public synchronized static void save(@NonNull Bundle outState) {
        if (instance != null) {
            outState.putIntArray("loadFromAlbumOriDimension", instance.oriDimension);
            KeyValue.writeToBundle(instance.previewPreProcessed, outState);
            KeyValue.writeToBundle(instance.originalPreProcessed, outState);
            KeyValue.writeToBundle(instance.originalFromCapture, outState);
            KeyValue.writeToBundle(instance.hasFaceInPreview, outState);
            KeyValue.writeToBundle(instance.faceGenderKnown, outState);
            KeyValue.writeToBundle(instance.pictureSavePath, outState);
            KeyValue.writeToBundle(instance.isFrontCamera, outState);
            KeyValue.writeToBundle(instance.screenRotation, outState);
            KeyValue.writeToBundle(instance.deviceOrientation, outState);
            KeyValue.writeToBundle(instance.exifOrientation, outState);
            KeyValue.writeToBundle(instance.pictureExif, outState);
            KeyValue.writeToBundle(instance.timeLabel, outState);
            KeyValue.writeToBundle(instance.aspectRatio, outState);
            KeyValue.writeToBundle(instance.processedPictureSaved, outState);
            KeyValue.writeToBundle(instance.loadFromAlbumFail, outState);
            KeyValue.writeToBundle(instance.loadFromAlbumFilePath, outState);
            KeyValue.writeToBundle(instance.initialFilterIntensity, outState);
            KeyValue.writeToBundle(instance.squareRect, outState);
            KeyValue.writeToBundle(instance.explicitlySelectedFilter, outState);
            KeyValue.writeToBundle(instance.explicitlySelectedAdvancedFilter, outState);
            KeyValue.writeToBundle(instance.implicitlyAppliedFilter, outState);
            KeyValue.writeToBundle(instance.galtaRenApplied, outState);
            KeyValue.writeToBundle(instance.movieFilterApplied, outState);
            // Face data and the album NativeBitmap are persisted without a validity check, so
            // their paths are recorded even when the write failed. The three Bitmaps are persisted
            // only when BitmapChecks.isValid accepts them, so restore sees no path for the others.
            persistFaceData(instance.faceData, outState);
            if (BitmapChecks.isValid(instance.originalBitmap.value)) {
                persistBitmap(instance.originalBitmap, outState);
            }
            if (BitmapChecks.isValid(instance.previewBitmap.value)) {
                persistBitmap(instance.previewBitmap, outState);
            }
            if (BitmapChecks.isValid(instance.bitmapProcessed.value)) {
                persistBitmap(instance.bitmapProcessed, outState);
            }
            persistNativeBitmap(instance.loadFromAlbumOriNativeBitmap, outState);
        }
    }

    /**
     * Writes to the camera cache directory on the calling thread, with the same timing as
     * persistBitmap.
     */
    private static void persistNativeBitmap(@NonNull KeyValue<NativeBitmap> keyValue, @NonNull Bundle outState) {
        final String path = StoragePaths.getCameraCacheDir() + File.separator + keyValue.key;
        saveNativeBitmap(path, keyValue);
        outState.putString(keyValue.key, path);
    }
}
