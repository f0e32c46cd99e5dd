package com.renvozo.core;

/** Filter ids and uniform kinds of the GL filter engine (MTFilterGLRender). */
public class MTFilterType {
    /** Uniform kinds by component count. */
    public static final int uvt_FLOAT = 1;
    public static final int uvt_VECT3 = 3;

    public static final int Filter_Old = 1004;
    public static final int Filter_Sharpness = 1005;
    public static final int Filter_MeiYan_Anatta = 1009;

    public enum MTFilterScaleType { Filter_Scale_Free, Filter_Scale_1_1, Filter_Scale_4_3, Filter_Scale_16_9 }
}
