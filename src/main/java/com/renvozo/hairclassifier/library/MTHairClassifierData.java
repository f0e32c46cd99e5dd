/*
 * Wraps a native hair classifier instance whose handle is kept as a long and checked for zero
 * before each native call. Loading the class first loads four native libraries. The constructor
 * creates the handle and builds ten label lists, one per feature, which getHairClassifier uses to
 * turn native type IDs into text; the other getters return raw native arrays. After release the
 * handle is 0, and every getter returns null.
 */
package com.renvozo.hairclassifier.library;

import com.renvozo.core.MteApplication;
import com.renvozo.core.types.NDebug;

import java.util.ArrayList;
import java.util.Arrays;

import loader.NativeLibraryLoader;

public class MTHairClassifierData {

    private static final String TAG = "MTHairClassifierData";
    /**
     * Forwards native loader messages to NDebug under the "relinker" tag.
     */
    private static NativeLibraryLoader.Logger logger = new NativeLibraryLoader.Logger() {
        @Override
        public void log(String s) {
            NDebug.d("relinker", s);
        }
    };


    /**
     * Zero means there is no native instance, either before the constructor sets it or after
     * release has run.
     */
    private long mInstance = 0;

    static {
        // Runs once when the class is initialised, so the libraries are loaded before nativeCreate
        // is called in any constructor.
        loadSegmentLibrary();
    }

    private static void loadSegmentLibrary() {
        // With an application context the libraries go through NativeLibraryLoader; without one
        // they fall back to System.loadLibrary, in the same order on both paths.
        if (MteApplication.getInstance().getContext() != null) {
            NativeLibraryLoader.withLogger(logger).loadLibrary(MteApplication.getInstance().getContext(), "mtcvlite");
            NativeLibraryLoader.withLogger(logger).loadLibrary(MteApplication.getInstance().getContext(), "Manis");
            NativeLibraryLoader.withLogger(logger).loadLibrary(MteApplication.getInstance().getContext(), "MTDLComponent");
            NativeLibraryLoader.withLogger(logger).loadLibrary(MteApplication.getInstance().getContext(), "HairClassifier");
        } else {
            System.loadLibrary("mtcvlite");
            System.loadLibrary("Manis");
            System.loadLibrary("MTDLComponent");
            System.loadLibrary("HairClassifier");
        }
    }

    //java层头发特征值结果分类
    private ArrayList<ArrayList<String>> listTest;

    public MTHairClassifierData() {
        mInstance = nativeCreate();
        listTest = new ArrayList<ArrayList<String>>();
        // The add order fixes each list's outer index: hairstyle is 0, bangs 1, curl 2, and so on
        // up to the last list at 9.
        ArrayList<String> hairstyle = new ArrayList<String>(Arrays.asList(
                "中短发",
                "长发",
                "中长发",
                "稍长短发",
                "稍短短发1(两侧头发较长)",
                "稍短短发2(两侧头发较短)",
                "板寸",
                "光头"
        ));
        listTest.add(hairstyle);
        ArrayList<String> bangs = new ArrayList<String>(Arrays.asList(
                "全刘海",
                "右短刘海",
                "左短刘海",
                "中 长刘海",
                "无刘海",
                "空气刘海",
                "右长刘海",
                "左长刘海",
                "中短刘海"
        ));

        listTest.add(bangs);

        ArrayList<String> curl = new ArrayList<String>(Arrays.asList(
                "波浪卷",
                "卷缩发",
                "直发",
                "自然卷",
                "无卷发",
                "单麻花辫",
                "双麻花辫"
        ));
        listTest.add(curl);

        ArrayList<String> hairHairline = new ArrayList<String>(Arrays.asList(
                "左 发际线",
                "右 发际线",
                "中 发际线",
                "无发际线"
        ));
        listTest.add(hairHairline);
        ArrayList<String> hairTie = new ArrayList<String>(Arrays.asList(
                "单马尾",
                "双马尾",
                "无马尾"
        ));
        listTest.add(hairTie);

        ArrayList<String> hairDuck = new ArrayList<String>(Arrays.asList(
                "双发髻",
                "单发髻",
                "无发髻"
        ));
        listTest.add(hairDuck);

        ArrayList<String> hairflare = new ArrayList<String>(Arrays.asList(
                "部分 剃光",
                "剃光",
                "无剃光"
        ));
        listTest.add(hairflare);

        ArrayList<String> hairskin = new ArrayList<String>(Arrays.asList(
                "秃顶",
                "全秃",
                "正常"
        ));
        listTest.add(hairskin);

        ArrayList<String> hairwez = new ArrayList<String>(Arrays.asList(
                "头发向上",
                "头发向下",
                "非短发"
        ));
        listTest.add(hairwez);

        ArrayList<String> hairtowz = new ArrayList<String>(Arrays.asList(
                "向左",
                "向右",
                "无"
        ));
        listTest.add(hairtowz);


    }

    /**
     * 获取置信度
     */
    public float[] getConfidence() {
        if (mInstance != 0) {
            return nativeGetConfidence(mInstance);
        }
        return null;
    }

    /**
     * 获取特征值
     */
    public int[] getTypeID() {
        if (mInstance != 0) {
            return nativeGetTypeID(mInstance);
        }
        return null;
    }

    /**
     * 获取特征值
     */
    public ArrayList<String> getHairClassifier() {
        if (mInstance != 0) {
            int[] mTest = nativeGetTypeID(mInstance);
            ArrayList<String> mResult = new ArrayList<>();
            // Element i is looked up in list i. For example, IDs starting {1, 4} give "长发" from
            // the hairstyle list and "无刘海" from the bangs list. An array longer than ten, or an ID
            // past the end of its list, throws IndexOutOfBoundsException.
            for (int i = 0; i < mTest.length; i++) {
                mResult.add(listTest.get(i).get(mTest[i]));
            }
            return mResult;
        }
        return null;
    }

    /**
     * 获取所有置信度
     */
    public float[] getAllConfidence() {
        if (mInstance != 0) {
            return nativeGetAllConfidence(mInstance);
        }
        return null;
    }

    /**
     * 获取区域的颜色
     */
    public float[] getAreaColor() {
        if (mInstance != 0) {
            return nativeGetAreaColor(mInstance);
        }
        return null;
    }

    public long getNativeInstance() {
        // Returns the raw handle for callers that pass it elsewhere; it reads 0 after release.
        return this.mInstance;
    }

    public void release() {
        if (mInstance != 0) {
            // Resetting to 0 makes a second release a no-op and makes the getters return null.
            nativeRelease(mInstance);
            mInstance = 0;
        }
    }

    private native long nativeCreate();

    /**
     * Every native method below takes the handle returned by nativeCreate as its first argument.
     */
    private native void nativeRelease(long nativeInstance);

    private native int[] nativeGetTypeID(long nativeInstance);

    private native float[] nativeGetConfidence(long nativeInstance);

    private native float[] nativeGetAllConfidence(long nativeInstance);

    private native float[] nativeGetAreaColor(long nativeInstance);

}
