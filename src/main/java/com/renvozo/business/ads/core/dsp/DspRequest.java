/*
 * Holds the settings common to every network's ad request: where the ad goes, which handler class
 * and network serve it, how it was asked for, and the callback to tell. Subclasses add their own
 * fields and can write pageId and requestTag directly. In the base, copy goes through build, which
 * hands back this same object, so a subclass needing a separate instance must override one of
 * them. Many getters and setters are alternate names for a single field.
 */
package com.renvozo.business.ads.core.dsp;

import com.renvozo.business.ads.core.callback.AdLoadCallback;

/**
 * Base of one DSP's ad request (meitu, dfp, admob, custom): where the ad goes (position, page),
 * which DSP class serves it, and how it was asked for. Subclasses add their network's ids and
 * give copy() or build() a fresh request.
 */
public abstract class DspRequest {
    /**
     * Protected, unlike the other fields, so subclasses can set the page and tag without setters.
     */
    protected String pageId;
    protected String requestTag;
    private String positionId;
    /**
     * Starts at "-1", the same value DspRender falls back to when it has neither load params nor a
     * request.
     */
    private String adPositionId = "-1";
    private String dspName;
    private String classPathName;
    private String dspPath;
    private String requestType;
    private String savedPosition;
    private String adTag;
    private String source;
    private String saleType;
    private String pageType;
    private String reportTag;
    private String adLoadType;
    private Object extraData;
    /**
     * sceneType, dataType and loadType read as 0 until their setters are called.
     */
    private int sceneType;
    private int dataType;
    private int loadType;
    private AdLoadCallback adLoadCallback;

    /** A new request with the same settings; the base has none to copy and gives itself. */
    public DspRequest copy() {
        // Delegates to build, so a subclass that overrides only build also changes what copy
        // returns.
        return build();
    }

    /**
     * Returns this object unchanged; a separate instance only comes from a subclass override.
     */
    public DspRequest build() {
        return this;
    }

    /**
     * An explicitly set positionId wins; while it is null, the ad position id is returned instead.
     */
    public String getPositionId() {
        return positionId != null ? positionId : adPositionId;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public String getAdPositionId() {
        return adPositionId;
    }

    public String getPageId() {
        return pageId;
    }

    /**
     * Same field as getPageId. Likewise getDspNameOfRequest, getDspNameOrDefault and getDspId all
     * return dspName, with no default applied.
     */
    public String getCurrentPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getRequestTag() {
        return requestTag;
    }

    public void setRequestTag(String requestTag) {
        this.requestTag = requestTag;
    }

    public String getDspName() {
        return dspName;
    }

    public String getDspNameOfRequest() {
        return dspName;
    }

    public String getDspNameOrDefault() {
        return dspName;
    }

    public String getDspId() {
        return getDspName();
    }

    public void setDspName(String dspName) {
        this.dspName = dspName;
    }

    public String getDspClassName() {
        return classPathName;
    }

    public String getDspClassPath() {
        return getDspClassName();
    }

    /**
     * setDspClassName, setClassPathName and setClassPath all write classPathName; the last call
     * wins.
     */
    public void setDspClassName(String dspClassName) {
        this.classPathName = dspClassName;
    }

    public void setClassPathName(String classPathName) {
        this.classPathName = classPathName;
    }

    public void setClassPath(String classPath) {
        this.classPathName = classPath;
    }

    /**
     * Empty when no network name is set, otherwise the name plus an underscore; for example, "abc"
     * gives "abc_".
     */
    public String getDspPrefix() {
        return getDspName() == null ? "" : getDspName() + "_";
    }

    public String getDspPath() {
        return dspPath;
    }

    public void setDspPath(String dspPath) {
        this.dspPath = dspPath;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getSavedPosition() {
        return savedPosition;
    }

    public void setSavedPosition(String savedPosition) {
        this.savedPosition = savedPosition;
    }

    public String getAdTag() {
        return adTag;
    }

    public void setAdTag(String adTag) {
        this.adTag = adTag;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSaleType() {
        return saleType;
    }

    public void setSaleType(String saleType) {
        this.saleType = saleType;
    }

    public String getPageType() {
        return pageType;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    /**
     * Falls back to requestTag while reportTag is null.
     */
    public String getReportTag() {
        return reportTag != null ? reportTag : requestTag;
    }

    public String getAdLoadType() {
        return adLoadType;
    }

    public void setAdLoadType(String adLoadType) {
        this.adLoadType = adLoadType;
    }

    public Object getExtraData() {
        return extraData;
    }

    public void setExtraData(Object extraData) {
        this.extraData = extraData;
    }

    public int getSceneType() {
        return sceneType;
    }

    public void setSceneType(int sceneType) {
        this.sceneType = sceneType;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getLoadType() {
        return loadType;
    }

    public void setLoadType(int loadType) {
        this.loadType = loadType;
    }

    public AdLoadCallback getAdLoadCallback() {
        return adLoadCallback;
    }

    public void setAdLoadCallback(AdLoadCallback adLoadCallback) {
        this.adLoadCallback = adLoadCallback;
    }

    /**
     * Same field as setAdLoadCallback; a later call of either replaces the earlier callback.
     */
    public void setCallback(AdLoadCallback callback) {
        this.adLoadCallback = callback;
    }
}
