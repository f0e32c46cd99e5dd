/*
 * Wraps a native skin-analysis engine built for one task type: the constructor creates a native
 * handle, loadModel loads that task's model, and analysis runs the native detector on a bitmap
 * plus face points, writing into the native result object held by an MTSkinData. After the native
 * call, analysis reads task-specific keys back from that result and copies them into MTSkinData
 * fields. Rectangle and path coordinates are divided by the image width and height, so they become
 * fractions of the image. The handle is released once, by recycle or else by finalize, and the
 * mRecycle flag makes analysis refuse to run after release. colorCast is a further native call
 * that runs only for the rosacea task.
 */
package com.renvozo.core.skin;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

import java.util.ArrayList;

public class MteSkinAnalysisDL {
    /**
     * Handle returned by nativeCreate; it is the first argument of every native call and is
     * released by nativeFinalize at most once, guarded by mRecycle.
     */
    private final long nativeInstance;
    /**
     * Task chosen at construction; its type code goes to nativeCreate and nativeLoadModel, and it
     * selects which branch of the switch in analysis copies results.
     */
    private TaskType mClassifierType;
    /**
     * Starts true and becomes false only after nativeCreate returns; recycle sets it back to true,
     * so analysis then refuses to run and finalize skips a second release.
     */
    private boolean mRecycle = true;

    static {
        // All three libraries share one try, so if the first load throws, the rest of this block
        // is not attempted; the error is only logged, and a later native call would then throw
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("mttypes");
            System.loadLibrary("mtnn");
            System.loadLibrary("mtskinanalysis");
        } catch (Throwable e) {
            Log.w("SkinAnalysis", "Load error : " + e);
        }
        // Each of these two loads has its own try that catches only UnsatisfiedLinkError, so a
        // failure here is logged and class initialization continues.
        try {
            System.loadLibrary("c++_shared");
        } catch (UnsatisfiedLinkError e) {
            Log.w("SkinAnalysis", "Load error : " + e);
        }

        try {
            System.loadLibrary("gnustl_shared");
        } catch (UnsatisfiedLinkError e) {
            Log.w("SkinAnalysis", "Load error : " + e);
        }
    }

    /**
     * Each constant carries the integer code handed to the native side; the codes are not
     * contiguous (1, 2, 10 and 14 are unused), so the type field, not ordinal(), is what must be
     * passed.
     */
    public enum TaskType {
        Type_unknown("unknown", 0),
        Type_EyeWrinkle("Type_EyeWrinkle", 3),
        Type_CrowsFeed("Type_CrowsFeed", 4),
        Type_NasolabialFolds("Type_NasolabialFolds", 5), // 法令纹
        Type_Pores_Front("Type_Pores_Front", 6),// 毛孔   
        Type_Pores_Back("Type_Pores_Back", 7),// 毛孔   
        Type_ForeheadWrinkle("Type_ForeheadWrinkle", 8),// 抬头纹
        Type_Nevus_Front("Type_Nevus_Front", 9), // 色斑
        Type_GeneralAcne_Front("Type_GeneralAcne_Front", 11), // 痘痘
        Type_PandaEye_Front("Type_PandaEye_Front", 12), // 黑眼圈
        Type_PandaEye_FINEGRAINED_CLASSIFIER("Type_PandaEye_FINEGRAINED_CLASSIFIER", 13), // 黑眼圈(细粒度分类)
        Type_ROSACEA("Type_ROSACEA", 15), // 红血丝
        Type_AcneMark_Front("Type_AcneMark_Front", 16), // 脸部痘印(色斑)
        Type_AcneMark_Back("Type_AcneMark_Back", 17), // 痘印(色斑)
        Type_Flaw_Back("Type_Flaw_Back", 18), // 瑕疵
        Type_Skin_Age("Type_Skin_Age", 19), // 皮肤年龄
        Type_NasolabialFolds_Front("Type_NasolabialFolds_Front", 20),
        Type_CrowsFeed_Front("Type_CrowsFeed_Front", 21),
        Type_ForeheadWrinkle_Seg_Front("Type_ForeheadWrinkle_Seg_Front", 22), // 抬头纹分割
        Type_SkinTone_Match("Type_SkinTone_Match", 23), // 肤色分析
        Type_Flaw_V4_Back("Type_Flaw_V4_Back", 24), // 瑕疵(检测)
        Type_TearThrough_Back("Type_TearThrough_Back", 25),
        Type_BlackHeadSeg_Back("Type_BlackHeadSeg_Back", 26), // 黑头
        Type_GeneralPandaEye_Front("Type_GeneralPandaEye_Front", 27); // 黑眼圈

        /**
         * Used only in log messages here; it matches the constant's identifier except for
         * Type_unknown, whose label is unknown.
         */
        public final String name;
        /**
         * Code sent to nativeCreate and to both nativeLoadModel overloads.
         */
        public final int type;

        TaskType(String name, int type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * A null task falls back to Type_unknown, so nativeCreate still gets a code; with
     * Type_unknown, analysis runs the native call but no switch branch copies any result.
     */
    public MteSkinAnalysisDL(TaskType classifierType) {
        mClassifierType = classifierType;
        if (classifierType == null) {
            mClassifierType = TaskType.Type_unknown;
        }
        nativeInstance = nativeCreate(mClassifierType.type);
        // Cleared only once the handle exists; from here on, analysis, recycle and finalize treat
        // the object as live.
        mRecycle = false;
    }
    
    // analysis
    public boolean analysis(NativeBitmap img, ArrayList<PointF> points, MTSkinData skinData) {
        // Guard against use after recycle(): the call returns false without touching skinData,
        // which is the same value a native failure returns.
        if (isRecycle()) {
            Log.e("MteSkinAnalysisDL", "Error: native handle hass been recycle!!!");
            return false;
        }
        // Image size is read before the native call; every rectangle and path coordinate below is
        // divided by these values, so a width or height of zero would give infinite or NaN
        // coordinates.
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        // skinData must already hold a result object: its native handle receives the engine
        // output, and every branch below reads keys back from it.
        MTSkinResult result = skinData.result;
        long t1 = System.currentTimeMillis();
        //C++ interface
        boolean bRes = nativeAnalysis(nativeInstance, img.nativeInstance(), points, result.nativeInstance());
        long t2 = System.currentTimeMillis();
        // Timing is logged at error level on every call, including successful ones.
        Log.e("MteSkinAnalysisDL", "MteSkinAnalysisDL analysis [" + mClassifierType.name + "] time = " + (t2 - t1) + " ms");

        // adapt skindata's result;
            switch (mClassifierType) {
                // A side's path and area are read only when that side has a wrinkle or a fine
                // line; otherwise those skinData fields keep whatever they held before this call.
                case Type_EyeWrinkle:
                    skinData.hasWrinkleLeft = result.getBooleanValueForKey("EyeWrinkle_LeftHave");
                    skinData.hasWrinkleRight = result.getBooleanValueForKey("EyeWrinkle_RightHave");

                    skinData.hasFineLineLeft = result.getBooleanValueForKey("EyeFineLine_LeftHave");
                    skinData.hasFineLineRight = result.getBooleanValueForKey("EyeFineLine_RightHave");

                    if (skinData.hasWrinkleLeft || skinData.hasFineLineLeft) {
                        skinData.leftEyeWrinklePathPoints = readPathPoints("EyeWrinkle_LeftPath", result, imgW, imgH);
                        skinData.leftEyeWrinkleAreaPercent = result.getFloatValueForKey("EyeWrinkle_LeftArea");
                    }
                    if (skinData.hasWrinkleRight || skinData.hasFineLineRight) {
                        skinData.rightEyeWrinklePathPoints = readPathPoints("EyeWrinkle_RightPath", result, imgW, imgH);
                        skinData.rightEyeWrinkleAreaPercent = result.getFloatValueForKey("EyeWrinkle_RightArea");
                    }
                    break;
                // Unlike the eye-wrinkle branch, paths and areas are read for both sides whatever
                // the have flags say; readPathPoints returns null for a side whose path count is
                // zero or less.
                case Type_CrowsFeed:
                    skinData.hasCrowFeedLeft = result.getBooleanValueForKey("CrowsFeed_LeftHave");
                    skinData.hasCrowFeedRight = result.getBooleanValueForKey("CrowsFeed_RightHave");

                    skinData.leftCrowFeedPathPoints = readPathPoints("CrowsFeed_LeftPath", result, imgW, imgH);
                    skinData.rightCrowFeedPathPoints = readPathPoints("CrowsFeed_RightPath", result, imgW, imgH);

                    skinData.leftCrowFeedAreaPercent = result.getFloatValueForKey("CrowsFeed_LeftArea");
                    skinData.rightCrowFeedAreaPercent = result.getFloatValueForKey("CrowsFeed_RightArea");
                    break;
                // Same pattern as crow's feet: flags, paths and areas are all read
                // unconditionally, with null paths when no path count is reported.
                case Type_NasolabialFolds:
                    skinData.hasNasolabialFoldsLeft = result.getBooleanValueForKey("NasolabialFolds_LeftHave");
                    skinData.hasNasolabialFoldsRight = result.getBooleanValueForKey("NasolabialFolds_RightHave");

                    skinData.leftNasolabialFoldsPath = readPathPoints("NasolabialFolds_LeftPath", result, imgW, imgH);
                    skinData.rightNasolabialFoldsPath = readPathPoints("NasolabialFolds_RightPath", result, imgW, imgH);

                    skinData.leftNasolabialFoldsAreaPercent = result.getFloatValueForKey("NasolabialFolds_LeftArea");
                    skinData.rightNasolabialFoldsAreaPercent = result.getFloatValueForKey("NasolabialFolds_RightArea");
                    break;
                // Pore results are presence flags only; the front and back tasks fill the same
                // four skinData fields from differently named keys, so the task that ran last
                // decides their values.
                case Type_Pores_Front:
                    skinData.hasPoresForeHead = result.getBooleanValueForKey("PoresFront_Forehead_Have");
                    skinData.hasPoresBetweenBrow = result.getBooleanValueForKey("PoresFront_BetweenBrow_Have");
                    skinData.hasPoresRightCheek = result.getBooleanValueForKey("PoresFront_Cheeks_LeftHave");
                    skinData.hasPoresLeftCheek = result.getBooleanValueForKey("PoresFront_Cheeks_RightHave");
                    break;
                case Type_Pores_Back:
                    skinData.hasPoresForeHead = result.getBooleanValueForKey("PoresForehead_Have");
                    skinData.hasPoresBetweenBrow = result.getBooleanValueForKey("PoresBetweenBrow_Have");
                    skinData.hasPoresRightCheek = result.getBooleanValueForKey("PoresCheeks_LeftHave");
                    skinData.hasPoresLeftCheek = result.getBooleanValueForKey("PoresCheeks_RightHave");
                    break;
                // One forehead path set and its area percent, read whatever the have flag says.
                case Type_ForeheadWrinkle:
                    skinData.hasForeHeadWrinkle = result.getBooleanValueForKey("ForeHeadWrinkle_Have");
                    skinData.foreHeadWrinklePathPoints = readPathPoints("ForeHeadWrinkle_Path", result, imgW, imgH);
                    skinData.foreHeadWrinkleAreaPercent= result.getFloatValueForKey("ForeHeadWrinkle_Area");
                    break;
                case Type_Nevus_Front:
                    // The count read first sizes both the rectangle list and the confidence array,
                    // so index i of nevusRects pairs with index i of nevusRectConf.
                    int rectCount = result.getIntValueForKey("SkinNevus_Count");
                    skinData.nevusAreaPercent = result.getFloatValueForKey("SkinNevus_Area");
                    skinData.nevusRects = result.getRectArrayForKey("SkinNevus_Rect", rectCount);
                    skinData.nevusRectConf = result.getFloatArrayValueForKey("SkinNevus_RectConf", rectCount);
                    // Each rectangle is replaced in place by one whose pixel edges are divided by
                    // image size; in a 1080 by 1440 image, left 270 and bottom 720 become 0.25 and
                    // 0.5. A null list stays null.
                    if (skinData.nevusRects != null) {
                        for (int i = 0; i < skinData.nevusRects.size(); ++i) {
                            RectF rect = skinData.nevusRects.get(i);//left top right bottom
                            skinData.nevusRects.set(i, new RectF(rect.left / imgW, rect.top / imgH, rect.right / imgW, rect.bottom / imgH));
                        }
                    }
                    // The score is read outside the null check, so it is set even when no
                    // rectangles came back.
                    skinData.nevusScore = result.getFloatValueForKey("SkinNevus_Score");
                    break;
                case Type_GeneralAcne_Front:
                    // Acne rectangles and confidences are also published as the acne-mark fields
                    // by sharing the same list and array references, not copies.
                    int performerCount = result.getIntValueForKey("SkinGA_Count");
                    skinData.generalAcneRects = result.getRectArrayForKey("SkinGA_Rect", performerCount);
                    skinData.generalAcneRectsConfidence = result.getFloatArrayValueForKey("SkinGA_RectConf", performerCount);
                    skinData.acneAcneMarkRects = skinData.generalAcneRects;
                    skinData.acneAcneMarkAreaRectConf = skinData.generalAcneRectsConfidence;
                    if (skinData.generalAcneRects != null) {
                        // Because both fields point to the same list, each slot is set twice with
                        // equal values; rect is fetched before either set, so both divisions use
                        // the original pixel values.
                        for (int i = 0; i < skinData.generalAcneRects.size(); ++i) {
                            RectF rect = skinData.generalAcneRects.get(i);
                            skinData.generalAcneRects.set(i, new RectF(rect.left / imgW, rect.top / imgH, rect.right / imgW, rect.bottom / imgH));
                            skinData.acneAcneMarkRects.set(i, new RectF(rect.left / imgW, rect.top / imgH, rect.right / imgW, rect.bottom / imgH));
                        }
                    }
                    skinData.generalAcneScore = result.getFloatValueForKey("SkinGA_Score");
                    break;
                case Type_PandaEye_Front:
                    // The image itself is passed so the helper can read its size for path
                    // normalization.
                    readFrontPandaEyeInfo(skinData, img);
                    break;
                case Type_PandaEye_FINEGRAINED_CLASSIFIER:
                    // The fine-grained task reports integer levels rather than float scores; the
                    // helper turns them into types and levels.
                    readPandaEyeInfoFINEGRAINED_CLASSIFIER(skinData, imgW, imgH);
                    break;
                // Five region flags, then five optional rectangles; a missing rectangle leaves the
                // field null, and a present one is normalized like the other rectangles.
                case Type_ROSACEA:
                    skinData.hasRosaceaNose = result.getBooleanValueForKey("RosaceaNose_Have");
                    skinData.hasRosaceaForehead = result.getBooleanValueForKey("RosaceaForehead_Have");
                    skinData.hasRosaceaChin = result.getBooleanValueForKey("RosaceaChin_Have");
                    skinData.hasRosaceaRightcheek = result.getBooleanValueForKey("RosaceaLeftcheek_Have");
                    skinData.hasRosaceaLeftcheek = result.getBooleanValueForKey("RosaceaRightcheek_Have");

                    RectF rec = result.getRectForKey("RosaceaNose_Rect");
                    skinData.rosaceaNoseRect = rec == null ? null : new RectF(rec.left / imgW, rec.top / imgH, rec.right / imgW, rec.bottom / imgH);
                    rec = result.getRectForKey("RosaceaLeftcheek_Rect");
                    skinData.rosaceaRightcheekRect = rec == null ? null : new RectF(rec.left / imgW, rec.top / imgH, rec.right / imgW, rec.bottom / imgH);
                    rec = result.getRectForKey("RosaceaRightcheek_Rect");
                    skinData.rosaceaLeftcheekRect = rec == null ? null : new RectF(rec.left / imgW, rec.top / imgH, rec.right / imgW, rec.bottom / imgH);
                    rec = result.getRectForKey("RosaceaForehead_Rect");
                    skinData.rosaceaForeheadRect = rec == null ? null : new RectF(rec.left / imgW, rec.top / imgH, rec.right / imgW, rec.bottom / imgH);
                    rec = result.getRectForKey("RosaceaChin_Rect");
                    skinData.rosaceaChinRect = rec == null ? null : new RectF(rec.left / imgW, rec.top / imgH, rec.right / imgW, rec.bottom / imgH);
                    break;
                // performerCount was declared in the general-acne case; Java switch cases share
                // one scope, so it is only reassigned here.
                case Type_AcneMark_Front:
                    performerCount = result.getIntValueForKey("SkinFA_Count");
                    skinData.acneMarkRects = result.getRectArrayForKey("SkinFA_Rect", performerCount);
                    skinData.acneMarkAreaRectConf = result.getFloatArrayValueForKey("SkinFA_RectConf", performerCount);
                    if (skinData.acneMarkRects != null) {
                        for (int i = 0; i < skinData.acneMarkRects.size(); ++i) {
                            RectF rect = skinData.acneMarkRects.get(i);
                            skinData.acneMarkRects.set(i, new RectF(rect.left / imgW, rect.top / imgH, rect.right / imgW, rect.bottom / imgH));
                        }
                    }
                    skinData.acneMarkScore = result.getFloatValueForKey("SkinFA_Score");
                    break;
                // The back variant fills the same rectangle and confidence fields from SkinPA keys
                // but reads no score, so acneMarkScore keeps its earlier value.
                case Type_AcneMark_Back:
                    performerCount = result.getIntValueForKey("SkinPA_Count");
                    skinData.acneMarkRects = result.getRectArrayForKey("SkinPA_Rect", performerCount);
                    skinData.acneMarkAreaRectConf = result.getFloatArrayValueForKey("SkinPA_RectConf", performerCount);
                    if (skinData.acneMarkRects != null) {
                        for (int i = 0; i < skinData.acneMarkRects.size(); ++i) {
                            RectF rect = skinData.acneMarkRects.get(i);
                            skinData.acneMarkRects.set(i, new RectF(rect.left / imgW, rect.top / imgH, rect.right / imgW, rect.bottom / imgH));
                        }
                    }
                    break;
                // The two flaw tasks share this code except for the label key: Type_Flaw_Back
                // reads SkinFlaw_Label and Type_Flaw_V4_Back reads SkinFlaw_ClassLabel.
                case Type_Flaw_Back:
                case Type_Flaw_V4_Back:
                    performerCount = result.getIntValueForKey("SkinFlaw_Count");
                    skinData.flawRects = result.getRectArrayForKey("SkinFlaw_Rect", performerCount);
                    int[] lables = result.getIntArrayValueForKey(mClassifierType == TaskType.Type_Flaw_Back ? "SkinFlaw_Label" : "SkinFlaw_ClassLabel", performerCount);
                    skinData.flawRectConfs = result.getFloatArrayValueForKey("SkinFlaw_RectConf", performerCount);
                    // flawLabels is rebuilt from scratch only when rectangles came back; label i
                    // is mapped through FLECK_TYPE and lines up with rectangle i, so the label
                    // array must be at least as long as the rectangle list.
                    if (skinData.flawRects != null) {
                        skinData.flawLabels = new ArrayList<>();
                        for (int i = 0; i < skinData.flawRects.size(); ++i) {
                            RectF rect = skinData.flawRects.get(i);
                            skinData.flawRects.set(i, new RectF(rect.left / imgW, rect.top / imgH, rect.right / imgW, rect.bottom / imgH));
                            skinData.flawLabels.add(MTSkinData.FLECK_TYPE.get(lables[i]));
                        }
                    }
                    break;
                // A single float copied as is, with no normalization.
                case Type_Skin_Age:
                    skinData.skinAge = result.getFloatValueForKey("SkinAge_Value");
                    break;
                case Type_NasolabialFolds_Front:
                    skinData.hasFrontNasolabialFoldsLeft = result.getBooleanValueForKey("GeneralNasolabial_Left_Result");
                    skinData.hasFrontNasolabialFoldsRight = result.getBooleanValueForKey("GeneralNasolabial_Right_Result");

                    skinData.leftFrontNasolabialFoldsPathPoints = readPathPoints("GeneralNasolabialFolds_LeftPath", result, imgW, imgH);
                    skinData.rightFrontNasolabialFoldsPathPoints = readPathPoints("GeneralNasolabialFolds_RightPath", result, imgW, imgH);
                    break;
                case Type_CrowsFeed_Front:
                    skinData.hasFrontCrowFeedLeft = result.getBooleanValueForKey("GeneralCrowsfeet_Left_Result");
                    skinData.hasFrontCrowFeedRight = result.getBooleanValueForKey("GeneralCrowsfeet_Right_Result");

                    skinData.leftFrontCrowFeedPathPoints = readPathPoints("GeneralCrowsFeed_LeftPath", result, imgW, imgH);
                    skinData.rightFrontCrowFeedPathPoints = readPathPoints("GeneralCrowsFeed_RightPath", result, imgW, imgH);
                    break;
                case Type_ForeheadWrinkle_Seg_Front:
                    skinData.hasFrontForeheadWrinkleSeg = result.getBooleanValueForKey("GeneralForeheadWrinkle_Result");
                    skinData.frontForeheadWrinkleSegPathPoints = readPathPoints("GeneralForeHeadWrinkle_Path", result, imgW, imgH);
                    break;
                case Type_SkinTone_Match:
                    // The matched index goes into both skinToneID and skinTone24; each
                    // three-element array holds one colour in the channel order its key names.
                    skinData.skinToneID = skinData.skinTone24 = result.getIntValueForKey("SkinTone_MatchIdx");
                    skinData.skinBrightLvl = result.getIntValueForKey("SkinTone_BrightLvl");
                    skinData.skinHueDelta = result.getIntValueForKey("SkinTone_HueDelta");
                    skinData.skinBGRValues = result.getIntArrayValueForKey("SkinTone_BGR", 3);
                    skinData.skinHSVValues = result.getIntArrayValueForKey("SkinTone_HSV", 3);
                    skinData.matchColorBGRValues = result.getIntArrayValueForKey("MatchColor_BGR", 3);
                    break;
                // Tear-through and blackhead tasks yield only paths, normalized like every other
                // path and null when none are reported.
                case Type_TearThrough_Back:
                    skinData.leftTearThroughPathPoints = readPathPoints("TearThrough_LeftPath", result, imgW, imgH);
                    skinData.rightTearThroughPathPoints = readPathPoints("TearThrough_RightPath", result, imgW, imgH);
                    break;
                case Type_BlackHeadSeg_Back:
                    skinData.blackHeadPathPoints = readPathPoints("BlackHead_Path", result, imgW, imgH);
                    break;
                // General panda-eye results are six flags only, with no paths or categories.
                case Type_GeneralPandaEye_Front:
                    skinData.hasPandaEyeLeft = result.getBooleanValueForKey("PandaEyeGeneral_LeftHave");
                    skinData.hasPandaEyeRight = result.getBooleanValueForKey("PandaEyeGeneral_RightHave");

                    skinData.hasPandaEyeLeftShadow = result.getBooleanValueForKey("PandaEyeGeneral_LeftShadow");
                    skinData.hasPandaEyeRightShadow = result.getBooleanValueForKey("PandaEyeGeneral_RightShadow");

                    skinData.hasPandaEyeLeftNonShadow = result.getBooleanValueForKey("PandaEyeGeneral_LeftNonshadow");
                    skinData.hasPandaEyeRightNonShadow = result.getBooleanValueForKey("PandaEyeGeneral_RightNonshadow");
                    break;
            }
        // The native result is returned unchanged: the copy step above runs even when the native
        // call reported failure.
        return bRes;
    }

    //C++ interface
    private static native long nativeCreate(int type);

    /**
     * Fixed relative directory string, the same on every call.
     */
    public static String getAssetsModelDir() {
        return "model/mtskin";
    }

    /**
     * Reports only the Java flag; it does not query the native side.
     */
    public boolean isRecycle() {
        return mRecycle;
    }

    // recycle native data
    public void recycle() {
        if (!isRecycle()) {
            nativeFinalize(nativeInstance);
        }
        mRecycle = true;
    }

    // release native data if recycle() was not called
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (!isRecycle()) {
            nativeFinalize(nativeInstance);
        }
    }

    //C++ interface
    private static native void nativeFinalize(long nativeInstance);

    //C++ interface 
    public boolean loadModel(String modelPath, Context context) {
        long t1 = System.currentTimeMillis();
        // The task code is sent again, so the model is loaded for the same type the handle was
        // created with.
        boolean bRes = nativeLoadModel(nativeInstance, modelPath, mClassifierType.type, context);
        long t2 = System.currentTimeMillis();
        NDebug.d(NDebug.TAG, "MteSkinAnalysisDL loadModel [" + mClassifierType.name + "] from " + modelPath + "  result: " + bRes + "time = " + (t2 - t1) + "ms");
        return bRes;
    }
    private static native boolean nativeLoadModel(long nativeInstance, String modelPath, int type, Context context);
    
    //C++ interface 
    public boolean loadModel(String modelPath, AssetManager assetManager) {
        long t1 = System.currentTimeMillis();
        boolean bRes = nativeLoadModel(nativeInstance, modelPath, mClassifierType.type, assetManager);
        long t2 = System.currentTimeMillis();
        NDebug.d(NDebug.TAG, "MteSkinAnalysisDL loadModel [" + mClassifierType.name + "] from " + modelPath + "  result: " + bRes + "time = " + (t2 - t1) + "ms");
        return bRes;
    }
    private static native boolean nativeLoadModel(long nativeInstance, String modelPath, int type, AssetManager assetManager);

    //C++ interface
    private static native boolean nativeAnalysis(long nativeInstance, long NativeBitmapInstance, ArrayList<PointF> points, long SkinResultInstance);

    //C++ interface
    private static native byte[] nativeColorCast(long nativeInstance, long NativeBitmapInstance, long SkinResultInstance);

    //C++ interface
    public byte[] colorCast(NativeBitmap img, MTSkinData skinData) {
        if (mClassifierType != TaskType.Type_ROSACEA) {
            NDebug.d(NDebug.TAG, "MteSkinAnalysisDL colorCast only for TaskType.Type_ROSACEA");
            return null;
        } else {
            return nativeColorCast(nativeInstance, img.nativeInstance(), skinData.result.nativeInstance());
        }
    }

    /**
     * Reads a set of polylines stored flat in the result: preKey_Count paths, per-path start and
     * end point indexes, and a pool of interleaved x,y floats whose requested length is twice the
     * last end index.
     */
    private static ArrayList readPathPoints(String preKey, MTSkinResult result, int width, int height) {
        int pathCount = result.getIntValueForKey(preKey + "_Count");
        // A zero or negative count returns null rather than an empty list, so the caller's field
        // becomes null.
        if (pathCount <= 0) return null;
        int[] startIndexes = result.getIntArrayValueForKey(preKey + "_Start", pathCount);
        int[] endIndexes = result.getIntArrayValueForKey(preKey + "_End", pathCount);
        // Example: count 2, starts [0,3] and ends [3,5] request 10 floats, which are 5 points;
        // path 0 uses points 0 to 2 and path 1 uses points 3 and 4.
        float[] pointPool = result.getFloatArrayValueForKey(preKey + "_Pool", endIndexes[pathCount - 1] * 2);
        ArrayList paths = new ArrayList();

        // Number of points available in the pool, used to bound every index range below.
        int totalNum = pointPool.length / 2;
        for (int i = 0; i < pathCount; ++i) {
            int sIndex = startIndexes[i];
            int eIndex = endIndexes[i];
            // A path whose range is empty, reversed, negative or past the pool is logged and
            // skipped, so the returned list can hold fewer paths than the count, or none.
            if (sIndex >= eIndex || sIndex < 0 || eIndex > totalNum || eIndex - sIndex > totalNum) {
                Log.e("lier", "ERROR: path[" + i + "]  startIndex = " + startIndexes[i] + "   endIndex = " + endIndexes[i]);
                continue;
            }
            ArrayList points = new ArrayList();
            for (int p = startIndexes[i]; p < endIndexes[i]; p++) {
                // Point p sits at floats 2p and 2p+1; dividing by width and height turns pixels
                // into fractions, so x 540 in a 1080-wide image becomes 0.5.
                points.add(new PointF(pointPool[p * 2] / width, pointPool[p * 2 + 1] / height));
            }
            paths.add(points);
        }
        return paths;
    }

    /**
     * Sets both have flags, and for each side that has dark circles builds a category list from
     * three float scores and reads that side's paths; a side without them keeps its previous type
     * and path fields.
     */
    private void readFrontPandaEyeInfo(MTSkinData skinData, NativeBitmap img) {
        MTSkinResult result = skinData.result;
        skinData.hasBlackEyeLeft = result.getBooleanValueForKey("PandaEyeFront_LeftHave");
        skinData.hasBlackEyeRight = result.getBooleanValueForKey("PandaEyeFront_RightHave");

        if (skinData.hasBlackEyeLeft) {
            float seSu = result.getFloatValueForKey("PandaEyeFront_LeftSeSu");
            float xueGuan = result.getFloatValueForKey("PandaEyeFront_LeftXueGuan");
            float yinYing = result.getFloatValueForKey("PandaEyeFront_LeftYinYing");

            // A category is kept when its score exceeds 0.5 or equals the largest of the three, so
            // the top score is kept even below 0.5 and a tie keeps both; seSu 0.2, xueGuan 0.1,
            // yinYing 0.4 give only category 1, and seSu 0.3, xueGuan 0.6, yinYing 0.55 give
            // categories 0 and 1.
            float maxConf = Math.max(seSu, Math.max(xueGuan, yinYing));

            ArrayList categories = new ArrayList();
            //黑眼圈分类，以0.5 为阈值进行分类判别，
            if (xueGuan > 0.5 || xueGuan == maxConf) {
                categories.add(MTSkinData.PANDAEYE_TYPE.create(0));
            }
            if (yinYing > 0.5 || yinYing == maxConf) {
                categories.add(MTSkinData.PANDAEYE_TYPE.create(1));
            }
            if (seSu > 0.5 || seSu == maxConf) {
                categories.add(MTSkinData.PANDAEYE_TYPE.create(2));
            }
            skinData.leftBlackEyeType = categories;
            skinData.leftBlackEyePathPoints = readPathPoints("PandaEye_LeftPath", result, img.getWidth(), img.getHeight());
        }

        // The right side repeats the same rule with the Right score keys; its path key is
        // PandaEye_RightPath, without the Front used in the score keys.
        if (skinData.hasBlackEyeRight) {
            float seSu = result.getFloatValueForKey("PandaEyeFront_RightSeSu");
            float xueGuan = result.getFloatValueForKey("PandaEyeFront_RightXueGuan");
            float yinYing = result.getFloatValueForKey("PandaEyeFront_RightYinYing");

            float maxConf = Math.max(seSu, Math.max(xueGuan, yinYing));

            ArrayList categories = new ArrayList();
            //黑眼圈分类，以0.5 为阈值进行分类判别，
            if (xueGuan > 0.5 || xueGuan == maxConf) {
                categories.add(MTSkinData.PANDAEYE_TYPE.create(0));
            }
            if (yinYing > 0.5 || yinYing == maxConf) {
                categories.add(MTSkinData.PANDAEYE_TYPE.create(1));
            }
            if (seSu > 0.5 || seSu == maxConf) {
                categories.add(MTSkinData.PANDAEYE_TYPE.create(2));
            }
            skinData.rightBlackEyeType = categories;
            skinData.rightBlackEyePathPoints = readPathPoints("PandaEye_RightPath", result, img.getWidth(), img.getHeight());
        }
    }

    /**
     * Same rule as the front helper, but flags and scores come from PandaEye_ keys instead of
     * PandaEyeFront_ keys.
     */
    private void readPandaEyeInfo(MTSkinData skinData, NativeBitmap img) {
        MTSkinResult result = skinData.result;
        skinData.hasBlackEyeLeft = result.getBooleanValueForKey("PandaEye_LeftHave");
        skinData.hasBlackEyeRight = result.getBooleanValueForKey("PandaEye_RightHave");

        if (skinData.hasBlackEyeLeft) {
            float seSu = result.getFloatValueForKey("PandaEye_LeftSeSu");
            float xueGuan = result.getFloatValueForKey("PandaEye_LeftXueGuan");
            float yinYing = result.getFloatValueForKey("PandaEye_LeftYinYing");

            float maxConf = Math.max(seSu, Math.max(xueGuan, yinYing));

            ArrayList categories = new ArrayList();
            //黑眼圈分类，以0.5 为阈值进行分类判别，
            if (xueGuan > 0.5 || xueGuan == maxConf) {
                categories.add(MTSkinData.PANDAEYE_TYPE.create(0));
            }
            if (yinYing > 0.5 || yinYing == maxConf) {
                categories.add(MTSkinData.PANDAEYE_TYPE.create(1));
            }
            if (seSu > 0.5 || seSu == maxConf) {
                categories.add(MTSkinData.PANDAEYE_TYPE.create(2));
            }
            skinData.leftBlackEyeType = categories;
            skinData.leftBlackEyePathPoints = readPathPoints("PandaEye_LeftPath", result, img.getWidth(), img.getHeight());
        }
        if (skinData.hasBlackEyeRight) {
            float seSu = result.getFloatValueForKey("PandaEye_RightSeSu");
            float xueGuan = result.getFloatValueForKey("PandaEye_RightXueGuan");
            float yinYing = result.getFloatValueForKey("PandaEye_RightYinYing");

            float maxConf = Math.max(seSu, Math.max(xueGuan, yinYing));

            ArrayList categories = new ArrayList();
            //黑眼圈分类，以0.5 为阈值进行分类判别，
            if (xueGuan > 0.5 || xueGuan == maxConf) {
                categories.add(MTSkinData.PANDAEYE_TYPE.create(0));
            }
            if (yinYing > 0.5 || yinYing == maxConf) {
                categories.add(MTSkinData.PANDAEYE_TYPE.create(1));
            }
            if (seSu > 0.5 || seSu == maxConf) {
                categories.add(MTSkinData.PANDAEYE_TYPE.create(2));
            }
            skinData.rightBlackEyeType = categories;
            skinData.rightBlackEyePathPoints = readPathPoints("PandaEye_RightPath", result, img.getWidth(), img.getHeight());
        }
    }

    /**
     * Each kind with a level above zero adds its type and a PANDAEYE_LEVEL built from that level,
     * in the order xueGuan, yinYing, seSu, so index i of the type list matches index i of the
     * level list; a flagged side with all levels zero gets two empty lists.
     */
    private void readPandaEyeInfoFINEGRAINED_CLASSIFIER(MTSkinData skinData, int width, int height) {
        MTSkinResult result = skinData.result;
        skinData.hasBlackEyeLeft = result.getBooleanValueForKey("PandaEye_LeftHave");
        skinData.hasBlackEyeRight = result.getBooleanValueForKey("PandaEye_RightHave");

        if (skinData.hasBlackEyeLeft) {
            int seSu = result.getIntValueForKey("PandaEye_LeftSeSu");
            int xueGuan = result.getIntValueForKey("PandaEye_LeftXueGuan");
            int yinYing = result.getIntValueForKey("PandaEye_LeftYinying");

            int maxConf = Math.max(seSu, Math.max(xueGuan, yinYing));

            ArrayList categories = new ArrayList();
            ArrayList levels = new ArrayList();
            if (xueGuan > 0) {
                categories.add(MTSkinData.PANDAEYE_TYPE.create(0));
                levels.add(MTSkinData.PANDAEYE_LEVEL.create(xueGuan));
            }
            if (yinYing > 0) {
                categories.add(MTSkinData.PANDAEYE_TYPE.create(1));
                levels.add(MTSkinData.PANDAEYE_LEVEL.create(yinYing));
            }
            if (seSu > 0) {
                categories.add(MTSkinData.PANDAEYE_TYPE.create(2));
                levels.add(MTSkinData.PANDAEYE_LEVEL.create(seSu));
            }
            skinData.leftBlackEyeType = categories;
            skinData.leftBlackEyeLevel = levels;
        }
        // Left paths are read even when hasBlackEyeLeft is false, unlike the front helper; with no
        // paths the field becomes null.
        skinData.leftBlackEyePathPoints = readPathPoints("PandaEye_LeftPath", result, width, height);
        if (skinData.hasBlackEyeRight) {
            int seSu = result.getIntValueForKey("PandaEye_RightSeSu");
            int xueGuan = result.getIntValueForKey("PandaEye_RightXueGuan");
            int yinYing = result.getIntValueForKey("PandaEye_RightYinying");

            int maxConf = Math.max(seSu, Math.max(xueGuan, yinYing));

            ArrayList categories = new ArrayList();
            ArrayList levels = new ArrayList();
            if (xueGuan > 0) {
                categories.add(MTSkinData.PANDAEYE_TYPE.create(0));
                levels.add(MTSkinData.PANDAEYE_LEVEL.create(xueGuan));
            }
            if (yinYing > 0) {
                categories.add(MTSkinData.PANDAEYE_TYPE.create(1));
                levels.add(MTSkinData.PANDAEYE_LEVEL.create(yinYing));
            }
            if (seSu > 0) {
                categories.add(MTSkinData.PANDAEYE_TYPE.create(2));
                levels.add(MTSkinData.PANDAEYE_LEVEL.create(seSu));
            }
            skinData.rightBlackEyeType = categories;
            skinData.rightBlackEyeLevel = levels;
        }
        // Right paths are likewise read whatever hasBlackEyeRight says, overwriting any earlier
        // value with null when none are reported.
        skinData.rightBlackEyePathPoints = readPathPoints("PandaEye_RightPath", result, width, height);
    }
}
