/*
 * Wraps a native face-attribute analyzer behind a handle that the constructor creates and that
 * recycle() or finalization releases once. Callers give an image, either a Bitmap or raw bytes
 * with size and pixel format, plus face rectangles and landmark points to one of the analysis
 * overloads, which forward everything to native code and report success as a boolean.
 * analysisOrgansScore and analysisResult query the same handle for per-organ scores and per-item
 * classifications, keyed by the nested enums. Every public entry checks mRecycle first, so after
 * recycle() these methods return false or null instead of using the released handle.
 */
package com.renvozo.mtfaceanalysis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.renvozo.core.MteApplication;

import java.util.HashMap;

import loader.NativeLibraryLoader;

/**
 * 说明:人脸属性识别类,识别人脸的各种属性
 */
public class MTFaceAnalysis {
    Context mContext;
    /**
     * Starts false and becomes true only inside recycle(), after nativeRelease; every public
     * method reads it first.
     */
    private boolean mRecycle = false;
    /**
     * Value from nativeCreate, passed as the first argument to every native method; recycle() does
     * not clear it, so mRecycle is the only thing that keeps it from being used again.
     */
    private long mNativeHandle;

    static {
        // Runs once, when the class is first used and before any constructor can call
        // nativeCreate; MteApplication.getInstance() must already return an instance at that
        // point. MTFaceAnalysisDL loads the same library name.
        NativeLibraryLoader.loadLibrary(MteApplication.getInstance().getContext(),
                "MTFaceAnalysisJni");
    }

    /**
     * 初始化算法
     *
     * @param context 上下文
     */
    public MTFaceAnalysis(Context context) {
        mContext = context;
        // Each instance owns its own native handle from construction on, so each one should be
        // recycled.
        mNativeHandle = nativeCreate();
    }

    /**
     * 人脸属性识别
     */
    public boolean analysis(Bitmap image, int orientation, RectF[] faceRects,
            PointF[][] facePoints, int effectMask, HashMap<String, Float>[] mtEffects) {
        // Once recycled, returns false without reaching native code, which callers see the same
        // way as a failed detection.
        if (isRecycle()) {
            return false;
        }
        // Only the native call is timed; the time is logged at error level on every call, whether
        // it succeeds or fails.
        long start = System.currentTimeMillis();
        boolean result = false;
        result = nativeAnalysis(mNativeHandle, image, orientation, faceRects, facePoints,
                effectMask, mtEffects);

        Log.e("MTFaceAnalysis",
                "MTFaceAnalysis detect in " + (System.currentTimeMillis() - start) + "ms");

        if (result == false) {
            Log.e("MTFaceAnalysis", "MTFaceAnalysis detect failed");
        }
        return result;
    }

    /**
     * 人脸属性识别
     */
    public boolean analysis(byte[] image, int dataLen, int width, int height,
            MTFaceAnalysisDL.PIXEL_FORMAT format, int orientation, int skipNum, RectF[] faceRects,
            PointF[][] facePoints, int effectMask, HashMap<String, Float>[] mtEffects) {
        if (isRecycle()) {
            return false;
        }
        long start = System.currentTimeMillis();
        boolean result = false;
        result = nativeAnalysisByteData(mNativeHandle, image, dataLen, width, height,
                format.format(), orientation, skipNum, faceRects, facePoints, effectMask, mtEffects);

        Log.e("MTFaceAnalysis",
                "MTFaceAnalysis detect in " + (System.currentTimeMillis() - start) + "ms");

        if (result == false) {
            Log.e("MTFaceAnalysis", "MTFaceAnalysis detect failed");
        }
        return result;
    }

    /*
     * 脸部器官的种类
     */
    public enum FACE_ORGAN {
        FACE_ORGANS_EYEBROW(0),//眉毛
        FACE_ORGANS_EYE(1),//眼睛
        FACE_ORGANS_NOSE(2),//鼻子
        FACE_ORGANS_LIPS(3),//嘴唇
        FACE_ORGANS_FACETYPE(4),//脸型
        FACE_ORGANS_OTHRE(5);//其他

        int faceOrgan;

        FACE_ORGAN(int faceOrgan) {
            this.faceOrgan = faceOrgan;
        }

        /**
         * Linear scan over the values; an id that matches none falls back to FACE_ORGANS_OTHRE, so
         * get(9) and get(5) both return FACE_ORGANS_OTHRE.
         */
        public static FACE_ORGAN get(int id) {
            for (FACE_ORGAN f : FACE_ORGAN.values()) {
                if (f.getFaceOrgan() == id) {
                    return f;
                }
            }
            return FACE_ORGANS_OTHRE;
        }

        public int getFaceOrgan() {
            return faceOrgan;
        }
    }

    /**
     * 器官的子分类
     */
    public enum ORGANS_ITEM {
        ORGANS_ITEM_EYEBROW_TYPE(0),//眉毛的分类:眉型

        ORGANS_ITEM_EYEBROW_THICK(1),//眉毛的分类:眉毛的厚薄分类
        ORGANS_ITEM_EYEBROW_DISTRIBUTED(2),//眉毛的分类:眉毛的分布分类

        ORGANS_ITEM_EYE_SPACING(3),//眼睛分类:眼间距分类
        ORGANS_ITEM_EYEBROW_SPACING(4),//眼睛分类:眉心距分类
        ORGANS_ITEM_EYE_AREA(5),//眼睛分类:眼睛大小分类

        ORGANS_ITEM_NOSEWING(6),//鼻子分类:鼻翼的宽度分类

        ORGANS_ITEM_LIPS_THICKNESS(7),//嘴唇分类:嘴唇的厚度分类
        ORGANS_ITEM_LIPPEAK(8),//嘴唇分类:唇峰分类:唇峰的有、无、近似无分类;

        ORGANS_ITEM_CHEEK(9),//颧骨的分类：高、正常

        ORGANS_ITEM_CHIN(10),//下巴分类:尖、方、圆

        ORGANS_ITEM_FACETYPE(11),//脸型的分类

        ORGANS_ITEM_OTHER(12);//其他
        /**
         * Integer code that get() compares against; the codes run 0 to 12 with none repeated, so
         * each one matches at most one constant.
         */
        int organItem;

        ORGANS_ITEM(int id) {
            organItem = id;
        }

        /**
         * An id outside 0 to 12, such as -1 or 13, returns ORGANS_ITEM_OTHER, the same constant
         * that 12 returns.
         */
        public static ORGANS_ITEM get(int id) {

            for (ORGANS_ITEM m : ORGANS_ITEM.values()) {
                if (m.getOrganItem() == id) {
                    return m;
                }
            }
            return ORGANS_ITEM_OTHER;
        }

        public int getOrganItem() {
            return organItem;
        }
    }

    /**
     * 器官的细分分类结果内容;
     */
    public enum ORGANS_ITEM_RESULT {
        EYEBROW_LINEBROW("aa01"),//眉毛的分类结果：一字眉
        EYEBROW_NEARLINEBROW_TAIL("aa02"),//眉毛的分类结果：一字眉小尾
        EYEBROW_NEARLINEBROW_HEAD("aa03"),//眉毛的分类结果：一字眉小头
        EYEBROW_NEARLINEBROW("aa04"),//眉毛的分类结果：一字眉近似
        EYEBROW_ARROWBROW("aa05"),//眉毛的分类结果：箭形眉
        EYEBROW_NEARARROWBROW("aa06"),//眉毛的分类结果：箭形眉近似
        EYEBROW_NEAREIGHTBROW("aa07"),//眉毛的分类结果：八字眉近似
        EYEBROW_EIGHTBROW("aa08"),//眉毛的分类结果：八字眉
        EYEBROW_TAIL("aa09"),//眉毛的分类结果：眉尾
        EYEBROW_NEARTAIL("aa10"),//眉毛的分类结果：眉尾近似
        EYEBROW_BENDED("aa11"),//眉毛的分类结果：弓形眉
        EYEBROW_NEARBENDED("aa12"),//眉毛的分类结果：弓形眉近似
        EYEBROW_NEARBENDED_HEAD("aa13"),//眉毛的分类结果：弯形头
        EYEBROW_NEARBENDED_TAIL("aa14"),//眉毛的分类结果：弯形尾

        EYEBROW_THICK_NEARLIGHT("ab01"),//眉毛的分类结果：稀疏眉
        EYEBROW_THICK_VERYLIGHT("ab02"),//眉毛的分类结果：很稀疏眉
        EYEBROW_THICK_NORMAL("ab03"),//眉毛的分类结果：正常眉
        EYEBROW_THICK_NEARDARK("ab04"),//眉毛的分类结果：浓密眉

        EYEBROW_DISTRIBUTED_EVENLY("ac01"),//眉毛的分类结果：平均分布
        EYEBROW_DISTRIBUTED_BACK("ac02"),//眉毛的分类结果：靠后
        EYEBROW_DISTRIBUTED_FRONT("ac03"),//眉毛的分类结果：靠前
        EYEBROW_DISTRIBUTED_NEAREVENLY("ac04"),//眉毛的分类结果：近乎平均

        EYE_SPACING_WIDE("ad01"),//眼间距的分类结果：宽
        EYE_SPACING_NARROW("ad02"),//眼间距的分类结果：窄
        EYE_SPACING_NORMAL("ad03"),//眼间距的分类结果：正常

        EYEBROW_SPACING_WIDE("ae01"),//眉间距的分类结果：宽
        EYEBROW_SPACING_NARROW("ae02"),//眉间距的分类结果：窄
        EYEBROW_SPACING_NORMAL("ae03"),//眉间距的分类结果：正常

        EYE_NORMAL("ba01"),//眼睛的分类结果：正常
        EYE_SMALLER("ba02"),//眼睛的分类结果：偏小
        EYE_TOOBIG("ba03"),//眼睛的分类结果：偏大
        EYE_CLOSE("ba04"),//眼睛的分类结果：小眯缝眼
        EYE_SMALL("ba05"),//眼睛的分类结果：小眼睛

        NOSE_NARROW("ca01"),//鼻翼宽度分类结果：较窄
        NOSE_NORMAL("ca02"),//鼻翼宽度分类结果：正常
        NOSE_WIDESIDE("ca03"),//鼻翼宽度分类结果：较宽
        NOSE_WIDE("ca04"),//鼻翼宽度分类结果：过宽

        LIPS_NORMAL("da01"),//唇厚度的分类结果：正常嘴唇
        LIPS_PARTIALTHICKNESS("da02"),//唇厚度的分类结果：上/下唇厚
        LIPS_THICKNESS("da03"),//唇厚度的分类结果：上和下唇厚
        LIPS_NEARTHIN("da04"),//唇厚度的分类结果：偏薄
        LIPS_THIN("da05"),//唇厚度的分类结果：很薄

        LIPPEAK_HAVE("db01"),//唇峰分类结果:具有唇峰
        LIPPEAK_NO("db02"),//唇峰分类结果:唇峰无
        LIPPEAK_NEAR("db03"),//唇峰分类结果:唇峰近似无

        CHEEK_HIGH("ea01"),//颧骨分类结果：高
        CHEEK_NORMAL("ea02"),//颧骨分类结果：正常

        CHIN_SHARP("fa01"),//下巴分类结果:尖
        CHIN_SQUARE("fa02"),//下巴分类结果:方
        CHIN_ROUND("fa03"),//下巴分类结果:圆

        FACETYPE_NEARTRIANGLE("ga01"),//脸型分类结果：倒三角近似
        FACETYPE_TRIANGLE("ga02"),//脸型分类结果：倒三角
        FACETYPE_NEARELLIPSE("ga03"),//脸型分类结果：椭圆脸近似
        FACETYPE_ELLIPSE("ga04"),//脸型分类结果：椭圆脸
        FACETYPE_NEARSQUARE("ga05"),//脸型分类结果：方脸近似
        FACETYPE_SQUARE("ga06"),//脸型分类结果：方脸
        FACETYPE_ROUND("ga07"),//脸型分类结果：圆脸
        FACETYPE_NEARROUND("ga08"),//脸型分类结果：圆脸近似
        FACETYPE_LONG("ga09"),//脸型分类结果：长脸
        FACETYPE_NEARLONG("ga10"),//脸型分类结果：长脸近似
        FACETYPE_PRISM("ga11"),//脸型分类结果：梭形脸

        ITEM_UNKNOWNED("unknow");//默认未知
        /**
         * Short code string that get() matches exactly; every code is distinct, so a lookup finds
         * at most one constant.
         */
        String description;

        ORGANS_ITEM_RESULT(String desc) {
            description = desc;
        }

        /**
         * Uses String.equals, so the match is case-sensitive: get("ca02") returns NOSE_NORMAL but
         * get("CA02") returns ITEM_UNKNOWNED. A null id matches nothing and also returns
         * ITEM_UNKNOWNED without throwing.
         */
        public static ORGANS_ITEM_RESULT get(String id) {

            for (ORGANS_ITEM_RESULT m : ORGANS_ITEM_RESULT.values()) {
                if (m.getDescription().equals(id)) {
                    return m;
                }
            }
            return ITEM_UNKNOWNED;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * The id is forwarded as the native type argument. After recycle() this returns null, so
     * callers must check for null before indexing.
     */
    public HashMap<FACE_ORGAN, Float>[] analysisOrgansScore(int id) {
        if (isRecycle()) {
            return null;
        }
        return nativeAnalysisOrgansScore(mNativeHandle, id);
    }

    /**
     * Same recycle guard and null return as analysisOrgansScore; the map values are
     * ORGANS_ITEM_RESULT constants built by native code.
     */
    public HashMap<ORGANS_ITEM, ORGANS_ITEM_RESULT>[] analysisResult(int id) {
        if (isRecycle()) {
            return null;
        }
        return nativeAnalysisResult(mNativeHandle, id);
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the native handle at garbage collection only if recycle() was not called
        // earlier; any Throwable from recycle() is printed and not rethrown.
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
     * Safe to call more than once: the first call releases the handle and sets mRecycle, and later
     * calls do nothing, so the handle is never released twice.
     */
    public void recycle() {
        if (isRecycle() == false) {
            nativeRelease(mNativeHandle);
            mRecycle = true;
        }
    }

    /**
     * src and src2 receive the caller's orientation and effectMask, in that order.
     */
    private native boolean nativeAnalysis(long handle, Bitmap image, int src, RectF[] faceRects,
            PointF[][] facePoints, int src2, HashMap<String, Float>[] attrs);

    /**
     * src, src2 and src3 receive orientation, skipNum and effectMask, in the order the byte-array
     * overload passes them.
     */
    private native boolean nativeAnalysisByteData(long handle, byte[] image, int dataLen, int width,
            int height, int format, int src, int src2, RectF[] faceRects, PointF[][] facePoints,
            int src3, HashMap<String, Float>[] attrs);

    private native HashMap<ORGANS_ITEM, ORGANS_ITEM_RESULT>[] nativeAnalysisResult(long handle,
            int type);

    private native HashMap<FACE_ORGAN, Float>[] nativeAnalysisOrgansScore(long handle, int type);

    private native long nativeCreate();

    private native void nativeRelease(long handle);

}
