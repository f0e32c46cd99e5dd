package com.renvozo.makeup.core;

/**
 * Stand-in for the makeup engine's landmark names (the native makeup renderer is not rebuilt): the
 * four eye-pupil points, in the order the engine reads them (two x/y pairs per eye).
 */
public class MakeupFacePoint {
    public static final String[] adjustEyePupil = {
            "LeftEyePupilCenter", "LeftEyePupilEdge", "RightEyePupilCenter", "RightEyePupilEdge"};
}
