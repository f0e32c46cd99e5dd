/*
 * Holds one ad record: its position, ad and idea ids, time window, material URL, usable segments
 * and position type. AdDataManager stores it through greenDAO under mainKey, which it builds from
 * positionId, adId and ideaId, and uses copy to get a separate instance to persist.
 */
package app.ad.data;

public class AdData {
    /**
     * Row key; AdDataManager.insertAdData overwrites it with positionId + adId + ideaId, so "p1",
     * "a2" and "i3" give "p1a2i3".
     */
    private String mainKey;
    private long expirationTime;
    private long beginTime;
    private String positionId;
    private String adId;
    private String ideaId;
    private String materialUrl;
    private String usableSegments;
    private String positionType;

    public AdData(String mainKey, long expirationTime, long beginTime, String positionId, String adId, String ideaId, String materialUrl, String usableSegments, String positionType) {
        this.mainKey = mainKey;
        this.expirationTime = expirationTime;
        this.beginTime = beginTime;
        this.positionId = positionId;
        this.adId = adId;
        this.ideaId = ideaId;
        this.materialUrl = materialUrl;
        this.usableSegments = usableSegments;
        this.positionType = positionType;
    }

    /**
     * Builds a new instance from the nine getters. Strings are shared references, which is
     * harmless because String is immutable. A null source gives null rather than an empty record.
     */
    public static AdData copy(AdData src) {
        if (src == null) {
            return null;
        }
        return new AdData(src.getMainKey(), src.getExpirationTime(), src.getBeginTime(), src.getPositionId(), src.getAdId(), src.getIdeaId(), src.getMaterialUrl(), src.getUsableSegments(), src.getPositionType());
    }

    public String getMaterialUrl() {
        return materialUrl;
    }

    public String getAdId() {
        return this.adId;
    }

    public String getPositionType() {
        return positionType;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public String getIdeaId() {
        return ideaId;
    }

    public String getUsableSegments() {
        return usableSegments;
    }

    public String getMainKey() {
        return mainKey;
    }

    public String getPositionId() {
        return positionId;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setMaterialUrl(String materialUrl) {
        this.materialUrl = materialUrl;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setPositionType(String positionType) {
        this.positionType = positionType;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public void setIdeaId(String ideaId) {
        this.ideaId = ideaId;
    }

    public void setUsableSegments(String usableSegments) {
        this.usableSegments = usableSegments;
    }

    public void setMainKey(String mainKey) {
        this.mainKey = mainKey;
    }

    /**
     * Changing positionId, adId or ideaId after an insert does not update mainKey, and
     * deleteAdData rebuilds the key only when mainKey is empty, so the old key would be used.
     */
    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    /**
     * Leaves every string null and both times zero; inserting such a record gives it the key
     * "nullnullnull", because Java appends a null as that text.
     */
    public AdData() {
    }
}
