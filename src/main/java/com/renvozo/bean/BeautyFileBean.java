/*
 * Mutable holder, extending BaseBean, for one result record: eight string values plus a
 * NativeBitmap mask, each with a plain getter and setter. Nothing is parsed, validated or derived.
 * Every value, including ones that look like numbers or flags, stays the exact string a caller
 * set, and any parsing is left to whoever reads it.
 */
package com.renvozo.bean;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.pushagent.bean.BaseBean;

public class BeautyFileBean extends BaseBean {
    private String feature_count;
    private String feature_mask;
    private String beauty_value;
    private String face_value;
    private String fr;
    private String face_coefficient;
    private String status;
    private String face_object;
    /**
     * The setter stores the bitmap reference as passed, and the getter returns that same
     * reference. This bean and its callers therefore share one NativeBitmap object; no copy is
     * made here.
     */
    private NativeBitmap maskNativeBitmap;

    public String getFace_object() {
        return face_object;
    }

    public void setFace_object(String face_object) {
        this.face_object = face_object;
    }

    public String getFeature_count() {
        return feature_count;
    }

    public void setFeature_count(String feature_count) {
        this.feature_count = feature_count;
    }

    public String getFeature_mask() {
        return feature_mask;
    }

    public void setFeature_mask(String feature_mask) {
        this.feature_mask = feature_mask;
    }

    public String getBeauty_value() {
        return beauty_value;
    }

    public void setBeauty_value(String beauty_value) {
        this.beauty_value = beauty_value;
    }

    public String getFace_value() {
        return face_value;
    }

    public void setFace_value(String face_value) {
        this.face_value = face_value;
    }

    public String getFr() {
        return fr;
    }

    public void setFr(String fr) {
        this.fr = fr;
    }

    public String getFace_coefficient() {
        return face_coefficient;
    }

    public void setFace_coefficient(String face_coefficient) {
        this.face_coefficient = face_coefficient;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public NativeBitmap getMaskNativeBitmap() {
        return maskNativeBitmap;
    }

    public void setMaskNativeBitmap(NativeBitmap maskNativeBitmap) {
        this.maskNativeBitmap = maskNativeBitmap;
    }
}
