package com.renvozo.app.meitucamera.bean;

import android.graphics.RectF;

import com.renvozo.image_process.types.FaceUtil;

/**
 * One face tag of the camera preview: where the face is, whose face it is (its cluster id), what
 * was recognised of it and the tip to show, and whether its tag is still to be drawn.
 */
public class FaceRect {
    private final RectF rectF;
    private final int clusterID;
    private final FaceUtil.MTGender gender;
    private final int age;
    private final String tips;
    private final boolean needShow = true;

    public FaceRect(RectF rectF, int clusterID, FaceUtil.MTGender gender, int age, String tips) {
        this.rectF = rectF;
        this.clusterID = clusterID;
        this.gender = gender;
        this.age = age;
        this.tips = tips;
    }

    public RectF getRectF() {
        return rectF;
    }

    public int getClusterID() {
        return clusterID;
    }

    public FaceUtil.MTGender getGender() {
        return gender;
    }

    public int getAge() {
        return age;
    }

    public String getTips() {
        return tips;
    }

    public boolean isNeedShow() {
        return needShow;
    }
}
