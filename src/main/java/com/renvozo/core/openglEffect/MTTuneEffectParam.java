/*
 * Holds one face's reshaping amounts in five float arrays sized by the ParamCount constants;
 * hasprocess tells whether one part's array asks for any change.
 */
package com.renvozo.core.openglEffect;

/**
 * The face-reshaping amounts of one face for MTTuneEffect: one array per part, indexed by the
 * part's constants below; 0 leaves a feature as it is.
 */
public class MTTuneEffectParam {
    public enum Type { MT_EyeLift, MT_NoseLift, MT_MouthLift, MT_FaceLift, MT_PostureLift }

    /**
     * Indexes restart at 0 for each part, so an index only means something in its own part's
     * array; each ParamCount is one past that part's last index.
     */
    public static final int EyeSize = 0;
    public static final int EyeHeight = 1;
    public static final int EyeDistance = 2;
    public static final int EyeTilt = 3;
    public static final int EyeParamCount = 4;

    public static final int NoseSize = 0;
    public static final int NoseWingWidth = 1;
    public static final int NoseBridgeWidth = 2;
    public static final int NoseHeadSize = 3;
    public static final int NoseUpDown = 4;
    public static final int NoseParamCount = 5;

    public static final int MouthSize = 0;
    public static final int MouthHeight = 1;
    public static final int MouthParamCount = 2;

    public static final int FaceWidth = 0;
    public static final int FaceChin = 1;
    public static final int FaceForeHead = 2;
    public static final int FaceMandible = 3;
    public static final int FaceParamCount = 4;

    public static final int PostureHorizontal = 0;
    public static final int PostureVertical = 1;
    public static final int PostureParamCount = 2;

    public int faceID;
    /**
     * New arrays are all 0, so a fresh instance changes nothing.
     */
    public float[] eyeParam = new float[EyeParamCount];
    public float[] noseParam = new float[NoseParamCount];
    public float[] mouthParam = new float[MouthParamCount];
    public float[] faceParam = new float[FaceParamCount];
    public float[] postureParam = new float[PostureParamCount];

    /** true when any amount of the part is not 0. */
    public static boolean hasprocess(float[] param) {
        // A null array and an empty one both give false.
        if (param != null) {
            for (float value : param) {
                // -0f counts as 0 here, but NaN counts as a change.
                if (value != 0f) {
                    return true;
                }
            }
        }
        return false;
    }
}
