/*
 * Runs deep-learning face analysis through the same native library as MTFaceAnalysis, using one
 * native handle per instance that recycle() or finalization releases once. Models named by
 * FACE_ANALYSIS_ID.modelName, and optionally a config file, are loaded from a filesystem directory
 * or from assets before analysis. The analysis overloads accept a Bitmap, byte array, ByteBuffer
 * or raw native address, get back a list of MTFaceAnalysisDLResult, and, except for the Bitmap
 * score-map variant, wrap each result in MTFaceAnalysisData that convertResult fills according to
 * the model id. mCachedFlag is a one-shot flag: setCachedClearFlag sets it, the
 * byte/buffer/address overloads forward it, and those overloads and analysisBitmap reset it when
 * they finish.
 */
package com.renvozo.mtfaceanalysis;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.renvozo.core.MteApplication;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import loader.NativeLibraryLoader;

/**
 * 深度学习人脸属性识别
 */
public class MTFaceAnalysisDL {
    Context mContext;
    private boolean mRecycle = false;
    private long mNativeHandle;
    /**
     * Set true only by setCachedClearFlag and sent as the cache argument to the next byte-array,
     * ByteBuffer or address analysis. That call resets it to false, so it covers one call only.
     * analysisBitmap also resets it, although its native call does not take it.
     */
    private boolean mCachedFlag = false;

    static {
        NativeLibraryLoader.loadLibrary(MteApplication.getInstance().getContext(),
                "MTFaceAnalysisJni");
    }

    /**
     * 初始化算法
     *
     * @param context 上下文
     */
    public MTFaceAnalysisDL(Context context) {
        mContext = context;
        mNativeHandle = nativeCreate();
    }

    /*
     * 检测图片格式
     */
    public enum PIXEL_FORMAT {
        /**
         * Integer codes 0 to 5, read through format(); MTFaceAnalysis also uses this enum for its
         * byte-array overload.
         */
        GRAY(0),
        RGBA(1),
        NV12(2),
        NV21(3),
        I420(4),
        RGB(5);
        private int format;

        PIXEL_FORMAT(int format) {
            this.format = format;
        }

        public int format() {
            return this.format;
        }
    }

    /**
     * 模型ID
     */
    public enum FACE_ANALYSIS_ID {
        /**
         * ANALYSIS_ALL and ANALYSIS_FACE carry the same modelName, so native calls cannot tell
         * them apart. convertResult has a case only for ANALYSIS_FACE, so results for ANALYSIS_ALL
         * get neither attribute nor necklace filled.
         */
        ANALYSIS_ALL("face_contain_attrib"),
        ANALYSIS_FACE("face_contain_attrib"),
        ANALYSIS_FACETYPE("facetype_detector"),
        ANALYSIS_TEMPLE("temple_detector"),
        ANALYSIS_RISORIUS("MTRisorius_detector"),
        ANALYSIS_EYEBAGS("Eyebags_detector"),
        ANALYSIS_NECK("neck_contain"),
        ANALYSIS_NECKLACE("neck_detector");
        /**
         * Package-private; every load, unload and analysis call passes this string to name the
         * model.
         */
        String modelName;

        FACE_ANALYSIS_ID(String id) {
            modelName = id;
        }
    }

    /**
     * 人脸属性识别
     */
    public HashMap<String, Float>[] analysis(FACE_ANALYSIS_ID modelID, Bitmap image, int dataLen,
            RectF[] faceRects, PointF[][] facePoints, int skipNum, HashMap<String, Float>[] attrs) {
        // Returns only each result's score map, with no MTFaceAnalysisData wrapping and without
        // touching mCachedFlag. It returns null if the object is recycled or the native call
        // returns null, and an empty array if the native list is empty.
        if (isRecycle()) {
            return null;
        }
        long start = System.currentTimeMillis();
        ArrayList<MTFaceAnalysisDLResult> results = nativeAnalysisBitmap(mNativeHandle,
                modelID.modelName, image, dataLen, faceRects, facePoints, skipNum, attrs);

        Log.e("MTFaceAnalysisDL",
                "MTFaceAnalysisDL detect in " + (System.currentTimeMillis() - start) + "ms");

        if (results == null) {
            Log.e("MTFaceAnalysisDL", "MTFaceAnalysisDL detect failed");
            return null;
        }
        // Raw generic array whose length equals the result count, so entry i holds the scores of
        // result i.
        HashMap<String, Float>[] faceAttribs = new HashMap[results.size()];
        for (int i = 0; i < results.size(); i++) {
            faceAttribs[i] = results.get(i).getScoreAndKeys();
        }
        return faceAttribs;
    }

    /**
     * 人脸属性识别
     */
    public ArrayList<MTFaceAnalysisData> analysisBitmap(FACE_ANALYSIS_ID modelID, Bitmap image,
            int dataLen, RectF[] faceRects, PointF[][] facePoints, int skipNum,
            HashMap<String, Float>[] attrs) {
        if (isRecycle()) {
            return null;
        }
        long start = System.currentTimeMillis();
        // Stays null when native analysis fails, so callers can tell failure (null) apart from "no
        // faces" (an empty list).
        ArrayList<MTFaceAnalysisData> dataList = null;

        ArrayList<MTFaceAnalysisDLResult> results = nativeAnalysisBitmap(mNativeHandle,
                modelID.modelName, image, dataLen, faceRects, facePoints, skipNum, attrs);

        Log.e("MTFaceAnalysisDL",
                "MTFaceAnalysisDL detect in " + (System.currentTimeMillis() - start) + "ms");

        if (results == null) {
            Log.e("MTFaceAnalysisDL", "MTFaceAnalysisDL detect failed");
        } else {
            dataList = new ArrayList<MTFaceAnalysisData>();
            for (int i = 0; i < results.size(); i++) {
                // Each result is wrapped and then filled by model id before it is added, so list
                // order follows native result order.
                MTFaceAnalysisData data = new MTFaceAnalysisData(results.get(i));
                convertResult(modelID, data);
                dataList.add(data);
            }
        }

        // Reset even on failure, so a pending cache-clear request is used up by this call.
        mCachedFlag = false;
        return dataList;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        try {
            recycle();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * 算法资源是否已释放
     */
    public boolean isRecycle() {
        return mRecycle;
    }

    /**
     * 加载配置文件
     */
    public boolean loadConfigFile(String path) {
        if (isRecycle()) {
            return false;
        }
        // A null path is rejected before native code; otherwise the native load result is returned
        // as is.
        if (path != null && nativeLoadConfigFile(mNativeHandle, path)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 加载模型
     */
    public boolean loadModel(FACE_ANALYSIS_ID id, String path) {
        if (isRecycle() || id == null || path == null) {
            return false;
        }
        File dir = new File(path);
        // The path must name an existing directory; a missing path or a regular file returns false
        // without calling native code.
        if (dir.isDirectory() == false) {
            return false;
        }
        // Normalizes the path so "/sdcard/models" is passed as "/sdcard/models/"; a path that
        // already ends with the separator is left unchanged.
        if (path.endsWith(File.separator) == false) {
            path = path + File.separator;
        }
        return nativeLoadModels(mNativeHandle, id.modelName, path);
    }

    public void recycle() {
        if (isRecycle() == false) {
            nativeRelease(mNativeHandle);
            mRecycle = true;
        }
    }

    /**
     * 设置清除缓存数据的标志
     */
    public void setCachedClearFlag() {
        // Takes effect on the next byte-array, ByteBuffer or address analysis only; see
        // mCachedFlag.
        mCachedFlag = true;
    }

    /**
     * 释放缓存的模型
     */
    public boolean unloadModel(FACE_ANALYSIS_ID id) {
        if (isRecycle()) {
            return false;
        }
        // The id must be non-null, because its modelName is read directly.
        return nativeUnloadModels(mNativeHandle, id.modelName);
    }

    public boolean loadConfigFile(String path, AssetManager assetManager) {
        if (isRecycle()) {
            return false;
        }
        if (path != null && nativeLoadConfigFile(mNativeHandle, path, assetManager)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean loadModel(FACE_ANALYSIS_ID id, String path, AssetManager assetManager) {
        // Unlike the filesystem overload, the path is not checked with File here; it is only given
        // a trailing separator and passed to native code with the AssetManager.
        if (isRecycle() || id == null || path == null || assetManager == null) {
            return false;
        }
        if (path.endsWith(File.separator) == false) {
            path = path + File.separator;
        }
        return nativeLoadModels(mNativeHandle, id.modelName, path, assetManager);
    }

    /**
     * 人脸属性识别
     */
    public ArrayList<MTFaceAnalysisData> analysis(FACE_ANALYSIS_ID modelID, byte[] image,
            int dataLen, int width, int height, PIXEL_FORMAT format, int orientation, int skipNum,
            RectF[] faceRects, PointF[][] facePoints, int mask, HashMap<String, Float>[] attrs) {
        if (isRecycle()) {
            return null;
        }
        long start = System.currentTimeMillis();
        ArrayList<MTFaceAnalysisData> dataList = null;

        ArrayList<MTFaceAnalysisDLResult> results = nativeAnalysisByteData(mNativeHandle,
                modelID.modelName, image, dataLen, width, height, format.format(), orientation,
                skipNum, faceRects, facePoints, mask, attrs, mCachedFlag);

        Log.e("MTFaceAnalysisDL",
                "MTFaceAnalysisDL detect in " + (System.currentTimeMillis() - start) + "ms");

        if (results == null) {
            Log.e("MTFaceAnalysisDL", "MTFaceAnalysisDL detect failed");
        } else {
            dataList = new ArrayList<MTFaceAnalysisData>();
            for (int i = 0; i < results.size(); i++) {
                MTFaceAnalysisData data = new MTFaceAnalysisData(results.get(i));
                convertResult(modelID, data);
                dataList.add(data);
            }
        }

        mCachedFlag = false;
        return dataList;
    }

    /**
     * 人脸属性识别
     */
    public ArrayList<MTFaceAnalysisData> analysis(FACE_ANALYSIS_ID modelID, ByteBuffer image,
            int dataLen, int width, int height, PIXEL_FORMAT format, int orientation, int skipNum,
            RectF[] faceRects, PointF[][] facePoints, int mask, HashMap<String, Float>[] attrs) {
        if (isRecycle()) {
            return null;
        }
        ArrayList<MTFaceAnalysisData> dataList = null;

        ArrayList<MTFaceAnalysisDLResult> results;

        // A direct buffer is passed to native code as is. A heap buffer goes through array(),
        // which throws for read-only buffers or buffers with no accessible backing array, and then
        // takes the same native path as the byte[] overload.
        if (image.isDirect()) {
            results = nativeAnalysisByteBuffer(mNativeHandle, modelID.modelName, image, dataLen,
                    width, height, format.format(), orientation, skipNum, faceRects, facePoints,
                    mask, attrs, mCachedFlag);
        } else {
            results =  nativeAnalysisByteData(mNativeHandle, modelID.modelName,
                    image.array(), dataLen, width, height, format.format(), orientation,
                    skipNum, faceRects, facePoints, mask, attrs, mCachedFlag);
        }


        // Result handling matches the other overloads: null on failure, otherwise one converted
        // MTFaceAnalysisData per native result.
        if (results == null) {
            Log.e("MTFaceAnalysisDL", "MTFaceAnalysisDL detect failed");
        } else {
            dataList = new ArrayList<MTFaceAnalysisData>();
            for (int i = 0; i < results.size(); i++) {
                MTFaceAnalysisData data = new MTFaceAnalysisData(results.get(i));
                convertResult(modelID, data);
                dataList.add(data);
            }
        }

        mCachedFlag = false;
        return dataList;
    }

    /**
     * 人脸属性识别
     */
    public ArrayList<MTFaceAnalysisData> analysis(FACE_ANALYSIS_ID modelID, long ptr,
            int dataLen, int width, int height, PIXEL_FORMAT format, int orientation, int skipNum,
            RectF[] faceRects, PointF[][] facePoints, int mask, HashMap<String, Float>[] attrs) {
        if (isRecycle()) {
            return null;
        }
        long start = System.currentTimeMillis();
        ArrayList<MTFaceAnalysisData> dataList = null;

        // ptr is handed to native code unchanged as an address; the caller must keep that memory
        // valid and large enough for dataLen bytes during the call.
        ArrayList<MTFaceAnalysisDLResult> results = nativeAnalysisByteAddress(mNativeHandle,
                modelID.modelName, ptr, dataLen, width, height, format.format(), orientation,
                skipNum, faceRects, facePoints, mask, attrs, mCachedFlag);

        Log.e("MTFaceAnalysisDL",
                "MTFaceAnalysisDL detect in " + (System.currentTimeMillis() - start) + "ms");

        if (results == null) {
            Log.e("MTFaceAnalysisDL", "MTFaceAnalysisDL detect failed");
        } else {
            dataList = new ArrayList<MTFaceAnalysisData>();
            for (int i = 0; i < results.size(); i++) {
                MTFaceAnalysisData data = new MTFaceAnalysisData(results.get(i));
                convertResult(modelID, data);
                dataList.add(data);
            }
        }

        mCachedFlag = false;
        return dataList;
    }

    private native ArrayList<MTFaceAnalysisDLResult> nativeAnalysisBitmap(long handle,
            String modelName, Bitmap image, int src, RectF[] faceRects, PointF[][] facePoints,
            int src2, HashMap<String, Float>[] attrs);

    private native ArrayList<MTFaceAnalysisDLResult> nativeAnalysisByteData(long handle,
            String modelName, byte[] image, int dataLen, int width, int height, int format,
            int src, int src2, RectF[] faceRects, PointF[][] facePoints, int mask,
            HashMap<String, Float>[] attrs, boolean cache);

    private native ArrayList<MTFaceAnalysisDLResult> nativeAnalysisByteBuffer(long handle,
            String modelName, ByteBuffer image, int dataLen, int width, int height, int format,
            int src, int src2, RectF[] faceRects, PointF[][] facePoints, int mask,
            HashMap<String, Float>[] attrs, boolean cache);

    private native ArrayList<MTFaceAnalysisDLResult> nativeAnalysisByteAddress(long handle,
            String modelName, long ptr, int dataLen, int width, int height, int format,
            int src, int src2, RectF[] faceRects, PointF[][] facePoints, int mask,
            HashMap<String, Float>[] attrs, boolean cache);

    private native long nativeCreate();

    private native boolean nativeLoadConfigFile(long handle, String path);

    private native boolean nativeLoadModels(long handle, String modelName, String modelDirPath);

    private native boolean nativeLoadConfigFile(long handle, String path, AssetManager assetManager);

    private native boolean nativeLoadModels(long handle, String modelName, String modelDirPath,
            AssetManager assetManager);

    private native void nativeRelease(long handle);

    private native boolean nativeUnloadModels(long handle, String modelName);

    /**
     * Copies model-specific output into data. For face-attribute ids, the result's score map
     * becomes data.attribute, or is merged into an existing map, where keys from the result
     * overwrite same-named keys. For neck ids, a necklace holder is created if absent and given
     * the bounding box and points read with the argument true. Any other id, such as ANALYSIS_ALL,
     * leaves data unchanged.
     */
    private void convertResult(FACE_ANALYSIS_ID id, MTFaceAnalysisData data) {
        MTFaceAnalysisDLResult result = data.result;
        switch (id) {
            case ANALYSIS_FACE:
            case ANALYSIS_FACETYPE:
            case ANALYSIS_EYEBAGS:
            case ANALYSIS_TEMPLE:
            case ANALYSIS_RISORIUS: {
                if (data.attribute == null) {
                    data.attribute = result.getScoreAndKeys();
                } else {
                    data.attribute.putAll(result.getScoreAndKeys());
                }
            }
            break;
            case ANALYSIS_NECK:
            case ANALYSIS_NECKLACE: {
                if (data.necklace == null) {
                    // MTNecklace is an inner class, so it must be created through its enclosing
                    // data instance.
                    data.necklace = data.new MTNecklace();
                }
                data.necklace.neckBounding = result.getBoundingBox(true);
                data.necklace.neckPoints = result.getNecklacePoints(true);
            }
            break;
        }
    }
}
