package com.renvozo.core.openglEffect;

/**
 * Stand-in for the body-reshaping GL effect's parameters (the native renderer's, not rebuilt here):
 * the shoulder, waist, thigh and lengthening strengths, one array per kind, indexed by the
 * constants below; the effect kinds and the body pose points in the engine's order.
 */
public class MTPoseEffectParam {
    public static final int ShoulderWidth = 0;
    public static final int ShoulderWidthMax = 1;
    public static final int WaistWidth = 0;
    public static final int WaistMax = 1;
    public static final int ThighWidth = 0;
    public static final int ThighMax = 1;
    public static final int IncreasedLength = 0;
    public static final int IncreasedMax = 1;

    public float[] shoulderWidthParam = new float[ShoulderWidthMax];
    public float[] waistParam = new float[WaistMax];
    public float[] thighParam = new float[ThighMax];
    public float[] increasedParam = new float[IncreasedMax];

    /** The effect kinds; ET_Number is their count. */
    public enum Type {
        ET_ShoulderWidth,
        ET_Waist,
        ET_Thigh,
        ET_Increased,
        ET_Number
    }

    /** The body pose points, each ordinal the point's index in the engine's landmarks. */
    public enum MTPosePointIndex {
        PP_Head_0,
        PP_Neck_1,
        PP_LeftShoulder_2,
        PP_RightShoulder_3,
        PP_LeftElbow_4,
        PP_RightElbow_5,
        PP_LeftWrist_6,
        PP_RightWrist_7,
        PP_LeftHips_8,
        PP_RightHips_9,
        PP_LeftKnees_10,
        PP_RightKnees_11,
        PP_LeftAnkle_12,
        PP_RightAnkle_13
    }
}
