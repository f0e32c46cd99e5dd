/*
 * Holds the identifiers, time window and two flags for one background ad item as a plain mutable
 * bean. Values are stored exactly as given, with no validation, so a begin time later than the
 * expiration time or a null id is kept as is.
 */
package com.renvozo.business.ads.core.bean.background;

public class BackgroundExtendBean {
    /**
     * 广告ID
     */
    private String  adId;
    /**
     * 创意ID
     */
    private String  ideaId;
    /**
     * 开始时间
     */
    private long    beginTime;
    /**
     * 过期时间
     */
    private long    expirationTime;

    /**
     * False until setHotshot is called. It is read through isHotshot(), whose name drops the
     * field's own "is" prefix.
     */
    private boolean isHotshot;

    /**
     * False until setOneshot is called, and read through isOneshot() in the same way as the
     * hotshot flag.
     */
    private boolean isOneshot;

    public String getAdId() {
        return adId;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public String getIdeaId() {
        return ideaId;
    }

    public boolean isHotshot() {
        return isHotshot;
    }

    public boolean isOneshot() {
        return isOneshot;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public void setHotshot(boolean hotshot) {
        isHotshot = hotshot;
    }

    public void setIdeaId(String ideaId) {
        this.ideaId = ideaId;
    }

    public void setOneshot(boolean oneshot) {
        isOneshot = oneshot;
    }

    @Override
    public String toString() {
        // Only the two ids are wrapped in quotes. A null id therefore prints as 'null', while the
        // times and flags print bare.
        return "BackgroundExtendBean{" +
                "adId='" + adId + '\'' +
                ", ideaId='" + ideaId + '\'' +
                ", beginTime=" + beginTime +
                ", expirationTime=" + expirationTime +
                ", isHotshot=" + isHotshot +
                ", isOneshot=" + isOneshot +
                '}';
    }
}
