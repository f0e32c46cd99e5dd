/*
 * Wraps a native body-pose detector handle, mNativeClassID. The factory methods either build an
 * empty detector with handle 0 or load a model through nativeMTBodyposeCreate, and switchModel
 * frees the current handle before creating a new one. The two synchronized run overloads take a
 * ByteBuffer or byte array frame. They call native detection only when both this detector and the
 * given MTBodyposeData have live handles, then write the body count, point type and multiperson
 * flag back into the data object. GetBoxs, setDetectorType and release also act on mNativeClassID.
 */
package com.renvozo.core.mtbodypose;

import android.content.res.AssetManager;

import java.nio.ByteBuffer;

//人体检测
public class MTBodyposeDetector {

    public static final int BODYPOSE_DETERTOR_TYPE_STATICIMAGE = 0; //适用于静态图片
    public static final int BODYPOSE_DETERTOR_TYPE_REALTIME = 1; //适用于直播

    /**
     * 0 means no model is loaded; getDetectorIsLoadModel and getDetectorType test this.
     */
    private long mNativeClassID = 0;//检测handle的地址
    /**
     * Passed to every native run call; set only by setDetectorIsCloseOptflow.
     */
    private boolean mCloseOptflow = false;
    /**
     * Changed only by setDetectorType while a model is loaded. switchModel leaves it as is and
     * does not send it to the new handle.
     */
    private int mDetectorType = BODYPOSE_DETERTOR_TYPE_REALTIME;

    /**
     * Leaves the handle at 0, so runs return 0 until switchModel loads a model.
     */
    private MTBodyposeDetector() {
    }

    private MTBodyposeDetector(String modelpath, String foldername, String graphname, AssetManager manager, int width, int height) {
        if (mNativeClassID != 0) {
            return;
        }
        // The field initializer has already set the handle to 0, so creation always runs here.
        mNativeClassID = nativeMTBodyposeCreate(modelpath, foldername, graphname, manager, width, height);
    }

    static {
        System.loadLibrary("yuv");
        System.loadLibrary("mtcvlite");
        System.loadLibrary("Manis");
        System.loadLibrary("mtimage");
        System.loadLibrary("mtbodypose");
    }

    //生成对象
    public static MTBodyposeDetector create() {
        return new MTBodyposeDetector();
    }

    public static native String nativeMTBodyposeGetVersion();

    public static native long nativeMTBodyposeCreate(String modelpath, String foldername, String graphname, AssetManager manager, int width, int height);

    public static native int nativeMTBodyposeRunBuffer(int detectorHandle, ByteBuffer data, int outWidth, int outHeight, int inWidth, int[] pointType, int limit, boolean[] multipersonState, boolean closeOptflow, float rotateDegrees, int isBufferFlip, int detectMultiperson, long dataInstance, long detectorInstance);

    public static native int nativeMTBodyposeRun(int detectorHandle, byte[] src, int width, int height, int isYuvI420, int[] pointType, int limit, boolean[] multipersonState, boolean closeOptflow, float rotateDegrees, int isArrFlip, int detectMultiperson, long dataInstance, long detectorInstance);

    public static native float[] nativeMTBodyposeGetBoxs(long boxInstance, long detectorInstance);

    public static native void nativeMTBodyposeSetEstimateStat(long detectorInstance, int detectorType);

    public static native void nativeMTBodyposeRelease(long detectorInstance);


    //获取SDK的版本号
    public static String getMTBodyposeGetVersion() {
        return nativeMTBodyposeGetVersion();
    }

    //创建/打开模型，指定模型文件路径
    public static MTBodyposeDetector create(String modelpath, String foldername, String graphname, AssetManager manager, int width, int height) {
        return new MTBodyposeDetector(modelpath, foldername, graphname, manager, width, height);
    }

    //创建/打开模型
    public static MTBodyposeDetector create(String modelpath, String foldername, String graphname, int width, int height) {
        return new MTBodyposeDetector(modelpath, foldername, graphname, null, width, height);
    }

    //创建/打开模型
    public static MTBodyposeDetector create(String modelpath, String foldername, String graphname) {
        // Passes a null AssetManager and fixed width and height values of 30 and 2.
        return new MTBodyposeDetector(modelpath, foldername, graphname, null, 30, 2);
    }

    //切换模型
    public void switchModel(String modelpath, String foldername, String graphname, AssetManager manager, int width, int height) {
        // The old native detector is freed before the replacement is created, so the two never
        // exist together.
        release();
        mNativeClassID = nativeMTBodyposeCreate(modelpath, foldername, graphname, manager, width, height);
    }

    //切换模型
    public void switchModel(String modelpath, String foldername, String graphname, int width, int height) {
        release();
        mNativeClassID = nativeMTBodyposeCreate(modelpath, foldername, graphname, null, width, height);
    }

    //切换模型
    public void switchModel(String modelpath, String foldername, String graphname) {
        release();
        mNativeClassID = nativeMTBodyposeCreate(modelpath, foldername, graphname, null, 30, 2);
    }

    //检测, data为buffer
    public synchronized int run(int detector_handle, ByteBuffer data, int out_width, int out_height, int in_width, float rotate_degrees, int is_buffer_flip, int detect_multiperson, MTBodyposeData dataclass) {
        // If either handle is 0, no native call is made and 0 is recorded as the body count.
        int ret = 0;
        if (mNativeClassID != 0 && dataclass.nativeInstance() != 0) {
            // One-element arrays that are read back after the native call as out-values.
            int[] point_type = new int[1];
            boolean[] multiperson_state = new boolean[1];
            ret = nativeMTBodyposeRunBuffer(detector_handle, data, out_width, out_height, in_width, point_type, dataclass.getDetectorBodyCountLimit(), multiperson_state, mCloseOptflow, rotate_degrees, is_buffer_flip, detect_multiperson, dataclass.nativeInstance(), mNativeClassID);
            dataclass.setDetectorMultipersonScene(multiperson_state[0]);
            // Native reports 14 or 16, which map to type constants 0 and 1; anything else records
            // -1. For example, point_type[0]=16 stores BODYPOSEPOINT_TYPE_16.
            if (point_type[0] == 14)
                dataclass.setDetectorPointType(MTBodyposeData.BODYPOSEPOINT_TYPE_14);
            else if (point_type[0] == 16)
                dataclass.setDetectorPointType(MTBodyposeData.BODYPOSEPOINT_TYPE_16);
            else
                dataclass.setDetectorPointType(-1);
        }
        // Stored even when detection was skipped, so the point getters on dataclass see 0 and
        // return null.
        dataclass.setDetectorBodyCount(ret);
        return ret;

    }

    //检测, byte[]为data
    public synchronized int run(int detector_handle, byte[] src, int width, int height, int is_yuv_i420, float rotate_degrees, int is_arr_flip, int detect_multiperson, MTBodyposeData dataclass) {
        // Same flow as the ByteBuffer overload, but the frame is a byte array with a YUV I420
        // flag.
        int ret = 0;
        if (mNativeClassID != 0 && dataclass.nativeInstance() != 0) {
            int[] point_type = new int[1];
            boolean[] multiperson_state = new boolean[1];
            ret = nativeMTBodyposeRun(detector_handle, src, width, height, is_yuv_i420, point_type, dataclass.getDetectorBodyCountLimit(), multiperson_state, mCloseOptflow, rotate_degrees, is_arr_flip, detect_multiperson, dataclass.nativeInstance(), mNativeClassID);
            dataclass.setDetectorMultipersonScene(multiperson_state[0]);
            if (point_type[0] == 14)
                dataclass.setDetectorPointType(MTBodyposeData.BODYPOSEPOINT_TYPE_14);
            else if (point_type[0] == 16)
                dataclass.setDetectorPointType(MTBodyposeData.BODYPOSEPOINT_TYPE_16);
            else
                dataclass.setDetectorPointType(-1);
        }
        dataclass.setDetectorBodyCount(ret);
        return ret;
    }

    //获取bodyPosedetector对象检测到的boxs
    public float[] GetBoxs(MTBodyPoseBox bodyposeBox) {
        // Passes both handles without checking either for 0.
        return nativeMTBodyposeGetBoxs(bodyposeBox.nativeInstance(), mNativeClassID);
    }

    //设置检测类型
    public void setDetectorType(int detector_type) {
        // Values other than the two type constants are ignored, and so is any call made while no
        // model is loaded.
        if (detector_type == BODYPOSE_DETERTOR_TYPE_STATICIMAGE ||
                detector_type == BODYPOSE_DETERTOR_TYPE_REALTIME) {
            if (mNativeClassID != 0) {
                mDetectorType = detector_type;
                nativeMTBodyposeSetEstimateStat(mNativeClassID, detector_type);
            }
        }
    }

    //释放
    public void release() {
        // The zero check makes release safe to repeat, and switchModel depends on it when nothing
        // is loaded yet.
        if (0L != mNativeClassID) {
            nativeMTBodyposeRelease(mNativeClassID);
            mNativeClassID = 0L;
        }
    }

    //是否加载成功
    public boolean getDetectorIsLoadModel() {
        return mNativeClassID != 0;
    }

    //是否关闭光流
    public void setDetectorIsCloseOptflow(boolean close_optflow) {
        mCloseOptflow = close_optflow;
    }

    //获取检测类型
    public int getDetectorType() {
        // Returns -1 while no model is loaded, even though mDetectorType keeps its last value.
        if (mNativeClassID != 0) {
            return mDetectorType;
        } else {
            return -1;
        }
    }

    //是否关闭光流
    public boolean getDetectorIsCloseOptflow() {
        return mCloseOptflow;
    }
}
