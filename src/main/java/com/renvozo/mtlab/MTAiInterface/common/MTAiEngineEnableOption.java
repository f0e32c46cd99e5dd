/*
 * Collects engine switches and tuning values for face, hand, body, segmentation, material tracking
 * and line-sketch features, plus per-face panel data. These are plain Java fields that mirror a
 * native options object created in the constructor. Setting a field changes nothing on the native
 * side by itself: syncOption walks every group and pushes each value through a static native
 * setter keyed by the stored handle, so callers set fields first and sync afterwards. clearOption
 * resets the fields and the native object, setOptFlow writes straight to native without going
 * through a field, and finalize destroys the native object when the Java object is collected.
 */
package com.renvozo.mtlab.MTAiInterface.common;

import android.graphics.PointF;
import android.graphics.RectF;

import com.renvozo.mtlab.MTAiInterface.MTFaceModule.MTFaceOption;
import com.renvozo.mtlab.MTAiInterface.MTSegmentModule.MTSegmentOption;

import java.util.ArrayList;

public class MTAiEngineEnableOption {

    //===============
    //face
    //===============
    /**
     * 是否开启人脸识别功能，默认关闭
     */
    public int enableDetectFace = 0;
    /**
     * 最小人脸阈值
     */
    public float minimalFace = 0.0f;
    /**
     * 最大人脸数
     */
    public int maxFaceNum = 0;
    /**
     * 人脸特征识别间隔帧数
     */
    public int frIntervalFrame = 0;
    /**
     * 人脸检测间隔帧数
     */
    public int fdIntervalFrame = 0;
    /**
     * 是否开启人脸检测异步模式
     * 默认异步
     */
    public boolean asyncFd = true;
    /**
     * 人脸平滑权重
     * 默认关闭平滑
     */
    public float faceSmoothWeight = 0.0f;
    /**
     *  人脸质量过滤
     *  默认开启
     */
    public boolean faceQualityFilter = true;
    /**
     *  杀框阈值
     */
    public float killThreshold = 0.0f;
    /**
     * 人脸检测框、片信息
     */
    public ArrayList<MTFaceOption.MTFdFaFaceData> fdfaFaceDatas;


    //===============
    //hand
    //===============
    /**
     * 是否开启手部识别功能，默认关闭
     */
    public int enableDetectHand = 0;
    /**
     * 视频模式下一帧中能处理手的最大数量
     */
    public int maxHandNum = -1;
    /**
     * 手指指尖追踪平滑系数
     */
    public float smooth_sigma = 2.0f;
    /**
     * 手指指尖追踪平滑帧数
     */
    public int smooth_frames = 5;
    /**
     * 手指指尖追踪平滑算法
     */
    public int smooth_type = 0;
    /**
     * 边界分数
     */
    public float boundScore = 0.9f;
    /**
     * 关键点输出阈值
     */
    public float pointsScore = 0.2f;
    /**
     * 关键点个数
     */
    public int pointsNum = 25;

    /**
     * 设置手掩模大小
     */
    public int maskWidth = 0;
    public int maskHeight = 0;


    //===============
    //body
    //===============
    /**
     * 是否开启人体识别功能，默认关闭
     */
    public int enableDetectBody = 0;


    //===============
    //segment
    //===============
    /**
     * 开关分割功能
     */
    public int enableDetectSegment = 0;


    //===============
    //material
    //===============
    /**
     * 是否开启素材追踪功能，默认关闭
     */
    public int enableMaterialTrack = 0;
    /**
     * 为 true 时同步素材追踪参数
     */
    public boolean firstFrame = false;
    /**
     * 能量杀框窗口大小
     */
    public int materialScoreSize = 5;
    /**
     * 杀框阈值
     */
    public float materialScoreKillBox = 0.6f;
    /**
     * 能量标准
     */
    public float materialScoreRecover = 0.6f;
    /**
     * 平滑窗口大小
     */
    public int materialSmoothSize = 10;
    /**
     * 平滑阈值范围
     */
    public float materialSmoothThresholdMin = 0.6f;
    public float materialSmoothThresholdMax = 1.0f;
    /**
     * 运算间隔帧数
     */
    public int materialInterval = 0;
    /**
     * 初始提升框
     */
    public int materialRectOrientation = 0;
    /**
     * Initial box for material tracking, sent with materialRectOrientation only inside the
     * firstFrame block of syncOption.
     */
    public RectF materialInitRect = null;


    //===============
    //csketch
    //===============
    /**
     * 是否开启线稿画功能，默认关闭
     */
    public int enableDetectCsketch = 0;
    /**
     * 是否检测所有输入图片，默认关闭
     */
    int csketchDoPicNoFace = 0;
    /**
     * 是否开启轮廓线，默认关闭
     */
    int csketchDoContour = 0;
    /**
     * 头发稀疏系数
     */
    float csketchHairSparseCoeffi = 1.0f;
    /**
     * body边缘检测稀疏系数
     */
    float csketchBodySparseCoeffi = 1.0f;


    //===============
    //面板更新参数
    //===============
    public ArrayList<PointF[]> facePointsList = null;
    /**
     * Together with facePointsList above, these five per-face fields and the two masks below are
     * passed to native on every syncOption, nulls included, and clearOption resets each to null.
     */
    public RectF[] faceRects = null;
    public float[] pitchAngles = null;
    public int[] faceAges = null;
    public int[] faceGenders = null;
    public MTAiEngineImage hairMask = null;
    public MTAiEngineImage halfBodyMask = null;


    /**
     * Handle to the native options object, with 0 meaning none. Every native call in this class
     * takes it as its first argument.
     */
    private long mNativeInstance = 0;

    /**
     * Allocates the native options object that every later setter, syncOption and clearOption
     * writes to.
     */
    public MTAiEngineEnableOption() {
        if (0 == mNativeInstance) {
            mNativeInstance = nativeCreateInstance();
        }
    }

    /**
     * Resets the Java fields and then the native object. Most fields return to their declared
     * initial values, but the material-tracking numbers all go to 0 and firstFrame is left
     * untouched.
     */
    public void clearOption() {
        enableDetectFace = 0;
        enableDetectHand = 0;
        enableDetectBody = 0;
        enableDetectSegment = 0;

        minimalFace = 0;
        maxFaceNum = 0;
        frIntervalFrame = 0;
        fdIntervalFrame = 0;
        asyncFd = true;
        faceSmoothWeight = 0;
        faceQualityFilter = true;
        killThreshold = 0;
        fdfaFaceDatas = null;

        maxHandNum = -1;
        smooth_sigma = 2.0f;
        smooth_frames = 5;
        smooth_type = 0;
        boundScore = 0.9f;
        pointsScore = 0.2f;
        pointsNum = 25;

        maskWidth = 0;
        maskHeight = 0;

        enableMaterialTrack = 0;
        materialScoreSize = 0;
        materialScoreKillBox = 0;
        materialScoreRecover = 0;
        materialSmoothSize = 0;
        materialSmoothThresholdMin = 0;
        materialSmoothThresholdMax = 0;
        materialInterval = 0;
        materialRectOrientation = 0;
        materialInitRect = null;

        enableDetectCsketch = 0;
        csketchDoPicNoFace = 0;
        csketchDoContour = 0;
        csketchHairSparseCoeffi = 1.0f;
        csketchBodySparseCoeffi = 1.0f;

        facePointsList = null;
        faceRects = null;
        pitchAngles = null;
        faceAges = null;
        faceGenders = null;
        hairMask = null;
        halfBodyMask = null;

        // The Java values reset above are not pushed through the individual setters here; they
        // reach native only on the next syncOption.
        nativeClearOption(mNativeInstance);
    }

    /**
     * Destroys the native object when this instance is finalized; the finally block makes the
     * superclass finalizer run even if the native call throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            nativeDestroyInstance(mNativeInstance);
        } finally {
            super.finalize();
        }
    }

    /**
     * Lets other engine classes pass these options to native code. The handle stays owned by this
     * object, which destroys it in finalize.
     */
    public long getNativeInstance() {
        return mNativeInstance;
    }

    /**
     * fusion model 选择模式设置
     *
     * @param optModule 分割模式
     * @param opt       true：开启， false：关闭
     */
    public void setOptFlow(MTSegmentOption.MTSegmentModuleMode optModule, boolean opt) {
        // Sends the enum's ordinal, so reordering the MTSegmentModuleMode constants changes which
        // mode native receives. The setting takes effect at once and is not repeated by
        // syncOption.
        nativeSetOptFlow(mNativeInstance, optModule.ordinal(), opt);
    }


    /**
     * Pushes every field group to native in a fixed order: face values, then hand tuning followed
     * by the hand switch, body, segment, the material switch, material parameters only when
     * firstFrame is true, line-sketch values, and finally panel data. Each call sends the field's
     * current value, so fields must be set before this runs.
     */
    public void syncOption() {
        nativeEnableDetectFace(mNativeInstance, enableDetectFace);
        nativeSetMinimalFace(mNativeInstance, minimalFace);
        nativeSetMaxFaceNum(mNativeInstance, maxFaceNum);
        nativeSetFrIntervalFrame(mNativeInstance, frIntervalFrame);
        nativeSetFdIntervalFrame(mNativeInstance, fdIntervalFrame);
        nativeSetAsyncFd(mNativeInstance, asyncFd);
        nativeSetFaceSmoothWeight(mNativeInstance, faceSmoothWeight);
        nativeSetFaceQualityFilter(mNativeInstance, faceQualityFilter);
        nativeSetKillThreshold(mNativeInstance, killThreshold);
        nativeSetFdFaFaceData(mNativeInstance, fdfaFaceDatas);

        nativeSetMaxHandNum(mNativeInstance, maxHandNum);
        nativeSetSmoothParam(mNativeInstance, smooth_sigma, smooth_frames, smooth_type);
        nativeSetContourThreshold(mNativeInstance, boundScore, pointsScore, pointsNum);
        nativeSetMaskSize(mNativeInstance, maskWidth, maskHeight);

        nativeEnableDetectHand(mNativeInstance, enableDetectHand);

        nativeEnableDetectBody(mNativeInstance, enableDetectBody);

        nativeEnableDetectSegment(mNativeInstance, enableDetectSegment);

        nativeEnableDetectMaterial(mNativeInstance, enableMaterialTrack);

        // With firstFrame false the material values stay unsent. For example, a caller that sets
        // materialScoreSize to 8 but leaves firstFrame false sends only enableMaterialTrack for
        // this group.
        if (firstFrame) {
            nativeSetMaterialScoreSize(mNativeInstance, materialScoreSize);
            nativeSetMaterialScoreKillBox(mNativeInstance, materialScoreKillBox);
            nativeSetMaterialScoreRecover(mNativeInstance, materialScoreRecover);
            nativeSetMaterialSmoothSize(mNativeInstance, materialSmoothSize);
            nativeSetMaterialSmoothThresholdMin(mNativeInstance, materialSmoothThresholdMin);
            nativeSetMaterialSmoothThresholdMax(mNativeInstance, materialSmoothThresholdMax);
            // Reads materialInitRect without a null check, so it must be set before any sync with
            // firstFrame true. Its four edges go out as floats alongside the orientation.
            nativeSetMaterialInitRect(mNativeInstance, materialRectOrientation, materialInitRect.left, materialInitRect.top, materialInitRect.right, materialInitRect.bottom);
            nativeSetMaterialInterval(mNativeInstance, materialInterval);
        }

        nativeEnableDetectCsketch(mNativeInstance, enableDetectCsketch);
        nativeSetCsketchPicNoFace(mNativeInstance, csketchDoPicNoFace);
        nativeSetCsketchContour(mNativeInstance, csketchDoContour);
        nativeSetCsketchHairSparseCoeffi(mNativeInstance, csketchHairSparseCoeffi);
        nativeSetCsketchBodySparseCoeffi(mNativeInstance, csketchBodySparseCoeffi);

        //面板更新
        nativeSetFacePointsList(mNativeInstance, facePointsList);
        nativeSetFaceRects(mNativeInstance, faceRects);
        nativeSetPitchAngles(mNativeInstance, pitchAngles);
        nativeSetFaceAges(mNativeInstance, faceAges);
        nativeSetFaceGenders(mNativeInstance, faceGenders);
        // Both masks go in a single call; either one may be null, and null is passed through.
        nativeSetSegmentMask(mNativeInstance, hairMask, halfBodyMask);
    }


    /**
     * The native entry points are static and take the handle explicitly, so each call acts on
     * whichever native object that handle names.
     */
    private static native long nativeCreateInstance();
    private static native void nativeDestroyInstance(long instance);
    private static native void nativeClearOption(long instance);

    private static native void nativeSetOptFlow(long instance, int optModule, boolean flow);

    private static native void nativeEnableDetectFace(long instance, int type);
    private static native void nativeEnableDetectHand(long instance, int type);
    private static native void nativeEnableDetectBody(long instance, int type);
    private static native void nativeEnableDetectSegment(long instance, int type);
    private static native void nativeEnableDetectMaterial(long instance, int type);
    private static native void nativeSetMinimalFace(long instance, float minimaiFace);
    private static native void nativeSetMaxFaceNum(long instance, int maxFaceNum);
    private static native void nativeSetFrIntervalFrame(long instance, int frIntervalFrame);
    private static native void nativeSetFdIntervalFrame(long instance, int fdIntervalFrame);
    private static native void nativeSetAsyncFd(long instance, boolean syncFd);
    private static native void nativeSetFaceSmoothWeight(long instance, float weight);
    private static native void nativeSetFaceQualityFilter(long instance, boolean filter);
    private static native void nativeSetKillThreshold(long instance, float thre);
    private static native void nativeSetFdFaFaceData(long instance, ArrayList<MTFaceOption.MTFdFaFaceData> faceDatas);

    private static native void nativeSetMaxHandNum(long instance, int max_hand_num);
    private static native void nativeSetSmoothParam(long instance, float sigma, int frames, int type);
    private static native void nativeSetContourThreshold(long instance, float box_score, float points_score, int points_num);
    private static native void nativeSetMaskSize(long instance, int w, int h);

    private static native void nativeSetMaterialScoreSize(long instance, int size);
    private static native void nativeSetMaterialScoreKillBox(long instance, float score);
    private static native void nativeSetMaterialScoreRecover(long instance, float score);
    private static native void nativeSetMaterialSmoothSize(long instance, int size);
    private static native void nativeSetMaterialSmoothThresholdMin(long instance, float threshold);
    private static native void nativeSetMaterialSmoothThresholdMax(long instance, float threshold);
    private static native void nativeSetMaterialInterval(long instance, int interval);
    private static native void nativeSetMaterialInitRect(long instance, int orientation, float left, float top, float right, float bottom);

    private static native void nativeEnableDetectCsketch(long instance, int type);
    private static native void nativeSetCsketchPicNoFace(long instance, int type);
    private static native void nativeSetCsketchContour(long instance, int type);
    private static native void nativeSetCsketchHairSparseCoeffi(long instance, float coeffi);
    private static native void nativeSetCsketchBodySparseCoeffi(long instance, float coeffi);

    private static native void nativeSetFacePointsList(long instance, ArrayList<PointF[]> PointsList);
    private static native void nativeSetFaceRects(long instance, RectF[] Rects);
    private static native void nativeSetPitchAngles(long instance, float[] PitchAngles);
    private static native void nativeSetFaceAges(long instance, int[] FaceAges);
    private static native void nativeSetFaceGenders(long instance, int[] FaceGenders);
    private static native void nativeSetSegmentMask(long instance, MTAiEngineImage hairMask, MTAiEngineImage halfBodyMask);
}
