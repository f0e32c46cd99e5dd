/*
 * Serializable holder for camera and filter configuration flags and values. It keeps plain fields
 * with matching getters and setters and no validation. The only derived result is
 * isMoreThanVersion1, which compares schemeVersion against the constant 1.
 */
package com.renvozo.meitupic.modularcloudfilter.bean;

import java.io.Serializable;
import java.util.List;

public class CloudBean implements Serializable {
    /**
     * 配置方案的版本1
     */
    private static final int VERSION_1 = 1;
    /**
     * Unset boolean fields such as this one default to false.
     */
    private boolean isSupportAR;
    /**
     * 是否支持滤镜
     */
    private boolean isSupportFilter;
    private boolean multiFace;
    private boolean isShowAlbumTips;
    /**
     * Defaults to 0.0 when never set.
     */
    private double photoRatioLimit;
    private boolean isSketchSelfie;
    /**
     * 是否显示预览比例
     */
    private boolean isShowPreviewRatio;

    private boolean isShowFaceContour;

    /**
     * 预览图片比例
     */
    private String configPreviewRatio = "3v4";

    /**
     * 配置方案的版本号
     */
    private int schemeVersion;
    /**
     * 初始效果的id
     */
    private String initEffectId;
    /**
     * 是否针对特定设备
     */
    private boolean forSpecialDev;
    /**
     * type and categoryId are held as doubles, so a whole-number value comes back as, for example,
     * 3.0.
     */
    private double type;
    private double categoryId;
    private User user;
    /**
     * The list's element type is not fixed. Callers must check or cast each element.
     */
    private List<Object> category;
    private String cameraTips;

    public String getCameraTips() {
        return cameraTips;
    }

    public List<Object> getCategory() {
        return category;
    }

    public double getCategoryId() {
        return categoryId;
    }

    /**
     * Returns "3v4" unless setConfigPreviewRatio has replaced it, even with null.
     */
    public String getConfigPreviewRatio() {
        return configPreviewRatio;
    }

    public String getInitEffectId() {
        return initEffectId;
    }

    public double getPhotoRatioLimit() {
        return photoRatioLimit;
    }

    public double getType() {
        return type;
    }

    public User getUser() {
        return null;
    }

    public boolean isForSpecialDev() {
        return forSpecialDev;
    }

    /**
     * Pairs with setIsSketchSelfie; both keep the doubled "Is" of the field name.
     */
    public boolean isIsSketchSelfie() {
        return isSketchSelfie;
    }

    /**
     * Returns true for a schemeVersion of 1 or more. An unset version stays 0, so the result is
     * false.
     */
    public boolean isMoreThanVersion1() {
        return schemeVersion >= VERSION_1;
    }

    public boolean isMultiFace() {
        return multiFace;
    }

    public boolean isShowAlbumTips() {
        return isShowAlbumTips;
    }

    public boolean isShowFaceContour() {
        return isShowFaceContour;
    }

    public boolean isShowPreviewRatio() {
        return isShowPreviewRatio;
    }

    public boolean isSupportAR() {
        return isSupportAR;
    }

    public boolean isSupportFilter() {
        return isSupportFilter;
    }

    public void setCameraTips(String cameraTips) {
        this.cameraTips = cameraTips;
    }

    public void setCategory(List<Object> category) {
        this.category = category;
    }

    public void setCategoryId(double categoryId) {
        this.categoryId = categoryId;
    }

    public void setConfigPreviewRatio(String configPreviewRatio) {
        this.configPreviewRatio = configPreviewRatio;
    }

    public void setForSpecialDev(boolean forSpecialDev) {
        this.forSpecialDev = forSpecialDev;
    }

    public void setInitEffectId(String initEffectId) {
        this.initEffectId = initEffectId;
    }

    public void setIsSketchSelfie(boolean isIsSketchSelfie) {
        this.isSketchSelfie = isIsSketchSelfie;
    }

    public void setMultiFace(boolean multiFace) {
        this.multiFace = multiFace;
    }

    public void setPhotoRatioLimit(double photoRatioLimit) {
        this.photoRatioLimit = photoRatioLimit;
    }

    /**
     * The setters for is-prefixed fields drop the prefix from their parameter names and assign the
     * field directly.
     */
    public void setShowAlbumTips(boolean showAlbumTips) {
        isShowAlbumTips = showAlbumTips;
    }

    public void setShowFaceContour(boolean showFaceContour) {
        isShowFaceContour = showFaceContour;
    }

    public void setShowPreviewRatio(boolean showPreviewRatio) {
        isShowPreviewRatio = showPreviewRatio;
    }

    public void setSupportAR(boolean supportAR) {
        isSupportAR = supportAR;
    }

    public void setSupportFilter(boolean supportFilter) {
        isSupportFilter = supportFilter;
    }

    public void setType(double type) {
        this.type = type;
    }

    public void setUser(User user) {
    }

    public static class User {

    }
}
