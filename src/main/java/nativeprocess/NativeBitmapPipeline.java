/*
 * Keeps named native bitmaps for two process-wide pipelines, one for preview and one for the
 * original image, each reached through getPreview or getOriginal, which create it on first use.
 * Each pipeline holds a key-to-bitmap map plus a current selection; the create methods load an
 * image and make it current, the processing methods edit the current bitmap in place, and copyTo
 * or alias store it under another key. Retained bitmaps are skipped by recycleCurrent and
 * recycleAll until unretained or freed by recycleRetained. saveInstanceState writes each
 * pipeline's bitmaps to cache files, and restoreInstanceState reloads them and reselects the saved
 * current key.
 */
package nativeprocess;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.processor.ImageEditProcessor;
import com.renvozo.core.processor.RemoveSpotsProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.core.util.CacheUtil;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.codingUtil.KeyValue;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.StoragePaths;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import logging.Logger2;

import ui.BitmapUtils;

import app.image2.ImageUtils;

public class NativeBitmapPipeline {
    /**
     * The key is both the Bundle key for this pipeline's saved state and its cache file prefix;
     * the value stays null until getPreview, getOriginal or restoreInstanceState creates it.
     */
    private static KeyValue<NativeBitmapPipeline> previewProcedure = KeyValue.of("ProcedureForPreview", null);
    private static KeyValue<NativeBitmapPipeline> originalProcedure = KeyValue.of("ProcedureForOriginal", null);
    /**
     * Single gets and puts lock on their own, but iterating needs the map's lock held, as
     * saveInstanceState and recycleAll do.
     */
    protected final Map<String, NativeBitmap> bitmaps = Collections.synchronizedMap(new HashMap<>());
    /**
     * Membership is by equals on the bitmap object, and the same bitmap may appear more than once.
     */
    protected final Vector<NativeBitmap> retainedBitmaps = new Vector<>();
    /**
     * May be null or recycled while currentKey is set, for example after selectBitmap with an
     * unknown key; hasCurrentBitmap checks both.
     */
    protected NativeBitmap currentBitmap = null;
    protected String currentKey = null;

    /**
     * Saves file paths, not pixels. Each valid bitmap is written to the camera cache dir under the
     * pipeline's key, "_" and its own key, and the nested bundle maps its own key to the path.
     * "KEY_CURRENT" records the selected key. An instance that was never created is skipped.
     */
    public static void saveInstanceState(@NonNull Bundle outState) {
        Logger2.log("NativeBitmapProcessPipeline", "saveInstanceState");
        if (previewProcedure.value != null) {
            long startTime = System.currentTimeMillis();
            Bundle bitmaps = new Bundle();
            // Holding the map's lock keeps other threads from adding or removing bitmaps while the
            // keys are walked.
            synchronized (previewProcedure.value.bitmaps) {
                for (String key : previewProcedure.value.bitmaps.keySet()) {
                    NativeBitmap bitmap = previewProcedure.value.getBitmap(key);
                    if (!BitmapUtil.isBitmapValid(bitmap)) {
                        continue;
                    }
                    // The write finishes before its path is recorded in the bundle.
                    saveBitmapToCache(previewProcedure.key + "_", key, bitmap, bitmaps);
                }
            }
            // KEY_CURRENT shares the bundle with bitmap keys, so a bitmap stored under that exact
            // key would be overwritten and later read back as the selection.
            if (previewProcedure.value.currentKey != null) {
                bitmaps.putString("KEY_CURRENT", previewProcedure.value.currentKey);
            }
            outState.putBundle(previewProcedure.key, bitmaps);
            long endTime = System.currentTimeMillis();
            Logger2.log("NativeBitmapProcessPipeline", previewProcedure.key + "例程缓存耗时: " + (endTime - startTime));
        }
        // Same steps for the original pipeline, under its own bundle key and file prefix.
        if (originalProcedure.value != null) {
            long startTime = System.currentTimeMillis();
            Bundle bitmaps = new Bundle();
            synchronized (originalProcedure.value.bitmaps) {
                for (String key : originalProcedure.value.bitmaps.keySet()) {
                    NativeBitmap bitmap = originalProcedure.value.getBitmap(key);
                    if (!BitmapUtil.isBitmapValid(bitmap)) {
                        continue;
                    }
                    saveBitmapToCache(originalProcedure.key + "_", key, bitmap, bitmaps);
                }
            }
            if (originalProcedure.value.currentKey != null) {
                bitmaps.putString("KEY_CURRENT", originalProcedure.value.currentKey);
            }
            outState.putBundle(originalProcedure.key, bitmaps);
            long endTime = System.currentTimeMillis();
            Logger2.log("NativeBitmapProcessPipeline", originalProcedure.key + "例程缓存耗时: " + (endTime - startTime));
        }
    }

    // Writes the bitmap to the cache dir and records its path in the bundle
    private static void saveBitmapToCache(String prefix, String key, NativeBitmap bitmap, @NonNull Bundle bitmapCache) {
        String dirPath = StoragePaths.getCameraCacheDir();
        // The file name is the pipeline prefix plus the bitmap key, so the two pipelines sharing
        // this directory do not resolve an equal key to the same file.
        String saveName = dirPath + File.separator + prefix + key;
        writeBitmapFile(saveName, bitmap);
        // The path is recorded even when writeBitmapFile swallowed an error; restore then loads
        // nothing and skips the key. Example: prefix "ProcedureForPreview_" and key "src" give
        // cacheDir/ProcedureForPreview_src.
        bitmapCache.putString(key, saveName);
    }

    /**
     * Protected, so instances come from getPreview, getOriginal, restoreInstanceState or
     * subclasses.
     */
    protected NativeBitmapPipeline() {
    }

    /**
     * Gate used by most operations: true only when the current bitmap is non-null, not recycled
     * and has a key; otherwise they return this unchanged.
     */
    private boolean hasCurrentBitmap() {
        return isValidBitmap(currentBitmap) && currentKey != null;
    }

    private boolean isCurrentRetained() {
        return isRetained(currentBitmap);
    }

    /**
     * Created on the first call; every later call returns the same instance.
     */
    public static NativeBitmapPipeline getOriginal() {
        if (originalProcedure.value == null) {
            originalProcedure.value = new NativeBitmapPipeline();
        }
        return originalProcedure.value;
    }


    public static NativeBitmapPipeline getPreview() {
        if (previewProcedure.value == null) {
            previewProcedure.value = new NativeBitmapPipeline();
        }
        return previewProcedure.value;
    }

    private boolean isValidBitmap(NativeBitmap nativeBitmap) {
        return nativeBitmap != null && !nativeBitmap.isRecycled();
    }

    private boolean isRetained(NativeBitmap nativeBitmap) {
        return retainedBitmaps.contains(nativeBitmap);
    }

    private static void writeBitmapFile(String path, NativeBitmap bitmap) {
        try {
            File file = new File(path);
            // The old file is deleted first so image2cache writes a fresh file; any exception is
            // printed and swallowed, and the caller carries on.
            if (file.exists()) {
                file.delete();
            }
            CacheUtil.image2cache(bitmap, path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both pipelines are created first so that later getPreview and getOriginal calls return the
     * instances that receive the restored bitmaps; restored entries replace any existing ones with
     * the same key.
     */
    public static void restoreInstanceState(@NonNull Bundle savedInstanceState) {
        if (previewProcedure.value == null) {
            previewProcedure.value = new NativeBitmapPipeline();
        }
        if (originalProcedure.value == null) {
            originalProcedure.value = new NativeBitmapPipeline();
        }

        long previewStartTime = System.currentTimeMillis();
        Bundle procedureBundle = savedInstanceState.getBundle(previewProcedure.key);
        if (procedureBundle != null) {
            String currentKey = null;
            for (String key : procedureBundle.keySet()) {
                // KEY_CURRENT holds the selected key, not a file path, so it is kept aside and
                // applied after the loop, once the bitmaps are in the map.
                if (key.equals("KEY_CURRENT")) {
                    currentKey = procedureBundle.getString("KEY_CURRENT");
                    continue;
                }
                NativeBitmap bitmap = loadBitmapFromCache(key, procedureBundle);
                // Missing or unreadable files are dropped; if the current key's file was one of
                // them, selectBitmap leaves currentBitmap null.
                if (!BitmapUtil.isBitmapValid(bitmap)) {
                    continue;
                }
                previewProcedure.value.bitmaps.put(key, bitmap);
            }
            if (currentKey != null) {
                previewProcedure.value.selectBitmap(currentKey);
            }
        }
        long previewEndTime = System.currentTimeMillis();
        Logger2.log("NativeBitmapProcessPipeline", previewProcedure.key + "例程数据还原耗时: " + (previewEndTime - previewStartTime));

        long originalStartTime = System.currentTimeMillis();
        Bundle originalBundle = savedInstanceState.getBundle(originalProcedure.key);
        if (originalBundle != null) {
            String currentKey = null;
            for (String key : originalBundle.keySet()) {
                if (key.equals("KEY_CURRENT")) {
                    currentKey = originalBundle.getString("KEY_CURRENT");
                    continue;
                }
                NativeBitmap bitmap = loadBitmapFromCache(key, originalBundle);
                if (!BitmapUtil.isBitmapValid(bitmap)) {
                    continue;
                }
                originalProcedure.value.bitmaps.put(key, bitmap);
            }
            if (currentKey != null) {
                originalProcedure.value.selectBitmap(currentKey);
            }
        }
        long originalEndTime = System.currentTimeMillis();
        Logger2.log("NativeBitmapProcessPipeline", originalProcedure.key + "例程数据还原耗时: " + (originalEndTime - originalStartTime));
    }

    private static NativeBitmap loadBitmapFromCache(String key, @NonNull Bundle bitmap) {
        String cache_bitmapPath = bitmap.getString(key, null);
        // A null or empty path returns null without touching the disk.
        if (TextUtils.isEmpty(cache_bitmapPath)) {
            return null;
        }

        NativeBitmap returnbitmap = null;
        try {
            returnbitmap = CacheUtil.cache2image(cache_bitmapPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnbitmap;
    }

    /**
     * The save result only decides whether the image cache for localPath is cleared; the method
     * returns this either way, so callers do not learn of a failure.
     */
    public NativeBitmapPipeline saveToDisk(String localPath, boolean bAutoDeleteTheCache) {
        if (!hasCurrentBitmap()) {
            return this;
        }

        boolean bSuccess = MteImageLoader.saveImageToDisk(currentBitmap, localPath, 100);
        if (bSuccess && bAutoDeleteTheCache) {
            ImageUtils.deleteImageCache(localPath, BaseApplication.getApplication());
        }
        return this;
    }

    /**
     * As copyTo(key). The pre-process pass hands its first-run flag (true for a camera capture, false for an
     * album or preview pass); a bitmap already under key is an earlier picture's and is replaced either way.
     */
    public synchronized NativeBitmapPipeline copyTo(String key, boolean firstRun) {
        return copyTo(key);
    }

    /**
     * Unlike copyTo, this stores the same object under key, so later edits to the current bitmap
     * show under both keys and recycling either one frees both.
     */
    public synchronized NativeBitmapPipeline alias(String key) {
        if (!hasCurrentBitmap()) {
            return this;
        }
        NativeBitmap bitmap = bitmaps.get(key);
        // An older bitmap under key is recycled unless it matches the current one by hashCode, so
        // aliasing the current bitmap to its own key does not free it.
        if (bitmap != null && bitmap.hashCode() != currentBitmap.hashCode()) {
            bitmap.recycle();
        }

        NativeBitmap newBitmap = currentBitmap;
        Logger2.log("NativeBitmapProcessPipeline", "alias");
        bitmaps.put(key, newBitmap);
        return this;
    }

    /**
     * Runs only with a current bitmap, non-null faces and showProgress true; each face index is
     * processed in turn on the current bitmap, with the face data converted again for each pass.
     */
    public NativeBitmapPipeline removeSpotsForFaces(final MTFaceData faces, InterPoint points, boolean showProgress, NativeBitmap maskBitmap) {
        if (hasCurrentBitmap() && faces != null && showProgress) {

            int faceCount = faces.getFaceCounts();
            for (int i = 0; i < faceCount; i++) {
                RemoveSpotsProcessor.autoRemoveSpots2(currentBitmap, maskBitmap, FaceUtil.toEffectFaceData(faces), points, i);
            }
        }
        return this;

    }

    public NativeBitmapPipeline removeSpotsSingle(final MTFaceData faces, InterPoint points, boolean showProgress, NativeBitmap maskBitmap) {
        if (!hasCurrentBitmap()) {
            return this;
        }
        if (showProgress) {
            // Processes face index 0 only, and only when showProgress is true.
            RemoveSpotsProcessor.autoRemoveSpots3(currentBitmap, maskBitmap, FaceUtil.toEffectFaceData(faces), points, false, 0);
        }
        return this;
    }

    /**
     * withAlias chooses between sharing the current object and storing an independent copy.
     */
    public synchronized NativeBitmapPipeline aliasOrCopy(String key, boolean withAlias) {
        if (withAlias) {
            return alias(key);
        }
        return copyTo(key);
    }

    public synchronized NativeBitmapPipeline copyTo(String key) {
        if (!hasCurrentBitmap()) {
            return this;
        }
        NativeBitmap bitmap = bitmaps.get(key);
        if (bitmap != null && bitmap.hashCode() != currentBitmap.hashCode()) {
            bitmap.recycle();
        }

        // A copy, so later in-place edits do not reach the stored bitmap: copyTo("orig") followed
        // by cutWithExif crops only the current bitmap, and "orig" keeps the uncropped pixels.
        NativeBitmap newBitmap = currentBitmap.copy();
        Logger2.log("NativeBitmapProcessPipeline", "copyTo");
        bitmaps.put(key, newBitmap);
        return this;
    }

    public NativeBitmapPipeline createFromBitmap(String key, Bitmap bitmap) {
        if (BitmapUtils.isAvailable(bitmap)) {
            // The pixels are drawn into a new native bitmap of the same size, and the Java Bitmap
            // is not kept; an unavailable bitmap leaves the pipeline unchanged.
            currentBitmap = NativeBitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight());
            NativeBitmap.drawBitmap(bitmap, currentBitmap);
            currentKey = key;
            PugLog.debug("NativeBitmapProcessPipeline", "createFrom");
            bitmaps.put(key, currentBitmap);
        }

        return this;
    }

    public NativeBitmapPipeline createFromNative(String key, NativeBitmap nativeBitmap) {
        // No validity check is made; the caller's object becomes current and is stored as is, so a
        // later recycle here frees it for the caller too.
        currentBitmap = nativeBitmap;
        currentKey = key;
        Logger2.log("NativeBitmapProcessPipeline", "createFrom");
        bitmaps.put(key, currentBitmap);
        return this;
    }

    public NativeBitmapPipeline createFromBytes(String key, byte[] bitmapByteArray, int tempSampleSize, boolean isJpg) {
        try {
            currentBitmap = MteImageLoader.loadImageFromMemoryToNativeBitmap(bitmapByteArray, tempSampleSize, isJpg, true);
            currentKey = key;
            PugLog.debug("NativeBitmapProcessPipeline", "createFrom");
            bitmaps.put(key, currentBitmap);
        } catch (Throwable e) {
            PugLog.error("NativeBitmapProcessPipeline", "NativeBitmapProcessPipeline create error");
        }
        return this;
    }

    public NativeBitmapPipeline cutWithExif(RectF viewCutRectF, int cameraOrientation) {
        if (!hasCurrentBitmap()) {
            return this;
        }

        ImageEditProcessor.cutWithExif(currentBitmap, viewCutRectF, cameraOrientation);
        return this;
    }

    /**
     * The key is not checked; an unknown key sets currentBitmap to null but keeps currentKey, so
     * hasCurrentBitmap stays false until a valid key is selected.
     */
    public NativeBitmapPipeline selectBitmap(String key) {
        currentBitmap = bitmaps.get(key);
        currentKey = key;
        return this;
    }

    public NativeBitmap getBitmap(String key) {
        return bitmaps.get(key);
    }

    public NativeBitmapPipeline recycleCurrent() {
        // A retained current bitmap is neither recycled nor removed from the map.
        if (hasCurrentBitmap() && !isCurrentRetained()) {
            currentBitmap.recycle();
            bitmaps.remove(currentKey);
        }
        return this;
    }

    public void recycleAll() {
        synchronized (bitmaps) {
            for (NativeBitmap bitmap : bitmaps.values()) {
                // Retained bitmaps leave the map without being recycled, so recycleRetained can
                // still free them; bitmaps with a zero native instance are skipped.
                if (bitmap != null && !bitmap.isRecycled() && bitmap.nativeInstance() != 0 && !isRetained(bitmap)) {
                    bitmap.recycle();
                }
            }
            bitmaps.clear();
        }

    }

    public NativeBitmapPipeline unretain(String id) {
        // Lookup goes through the map, so a retained bitmap that has since left the map cannot be
        // unretained here.
        NativeBitmap bitmap = bitmaps.get(id);
        if (isValidBitmap(bitmap)) {
            retainedBitmaps.remove(bitmap);
        }
        return this;
    }

    public void recycleRetained() {
        synchronized (retainedBitmaps) {
            for (NativeBitmap bitmap : retainedBitmaps) {
                // Frees only retained bitmaps no longer in the map; those still mapped stay usable
                // and lose their retention when the list is cleared.
                if (!bitmaps.values().contains(bitmap) && isValidBitmap(bitmap)) {
                    bitmap.recycle();
                }
            }
            retainedBitmaps.clear();
        }
    }

    public NativeBitmapPipeline retain(String id) {
        NativeBitmap bitmap = bitmaps.get(id);
        if (isValidBitmap(bitmap)) {
            // Retaining the same bitmap twice adds it twice, and Vector.remove drops one
            // occurrence, so after one unretain it is still retained.
            retainedBitmaps.add(bitmap);
        }
        return this;
    }
}
