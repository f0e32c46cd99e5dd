/*
 * Holds one cached material entry under a string mainKey. It stores the material text, the
 * position, ad and idea ids it belongs to, a delete-action code and an expiration time. Instances
 * compare by value across all seven fields, and toString prints every field.
 */
package app.ad.data;

import fa.ParseUtils;

public class AdMaterialDB {

    /**
     * Set only through the constructor or setMainKey; nothing in this class derives it from the
     * ids.
     */
    private String mainKey;

    private String material;
    private String positionId;
    private String adId;
    private String ideaId;

     /**
      * cacheMaterialsDeleteAction and expirationTime are the only non-string fields, and equals
      * compares them with ==.
      */
     private int cacheMaterialsDeleteAction;
     private long expirationTime;

    public AdMaterialDB(String mainKey, String material, String positionId, String adId, String ideaId, int cacheMaterialsDeleteAction, long expirationTime) {
        this.mainKey = mainKey;
        this.material = material;
        this.positionId = positionId;
        this.adId = adId;
        this.ideaId = ideaId;
        this.cacheMaterialsDeleteAction = cacheMaterialsDeleteAction;
        this.expirationTime = expirationTime;
    }

    public String getAdId() {
        return adId;
    }

    public int getCacheMaterialsDeleteAction() {
        return cacheMaterialsDeleteAction;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public String getIdeaId() {
        return ideaId;
    }

    public String getMainKey() {
        return mainKey;
    }

    public String getMaterial() {
        return material;
    }

    public String getPositionId() {
        return positionId;
    }

    /**
     * Equal only to an object of exactly this class whose seven fields all agree: the two numbers
     * by == and the five strings through ParseUtils.isEqual. A subclass instance never compares
     * equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        AdMaterialDB adMaterialDB = (AdMaterialDB) other;
        return getCacheMaterialsDeleteAction() == adMaterialDB.getCacheMaterialsDeleteAction() && getExpirationTime() == adMaterialDB.getExpirationTime() && ParseUtils.isEqual(getMainKey(), adMaterialDB.getMainKey()) && ParseUtils.isEqual(getMaterial(), adMaterialDB.getMaterial()) && ParseUtils.isEqual(getPositionId(), adMaterialDB.getPositionId()) && ParseUtils.isEqual(getAdId(), adMaterialDB.getAdId()) && ParseUtils.isEqual(getIdeaId(), adMaterialDB.getIdeaId());
    }

    /**
     * Hashes the same seven fields that equals compares; a field added to one must be added to the
     * other.
     */
    @Override
    public int hashCode() {
        return ParseUtils.hash(getMainKey(), getMaterial(), getPositionId(), getAdId(), getIdeaId(), getCacheMaterialsDeleteAction(), getExpirationTime());
    }

    public void setCacheMaterialsDeleteAction(int cacheMaterialsDeleteAction) {
        this.cacheMaterialsDeleteAction = cacheMaterialsDeleteAction;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public void setIdeaId(String ideaId) {
        this.ideaId = ideaId;
    }

    public void setMainKey(String mainKey) {
        this.mainKey = mainKey;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    /**
     * Prints the snake_case labels position_id, ad_id, idea_id and so on rather than the field
     * names, so searches of logged output should use those labels.
     */
    @Override
    public String toString() {
        return "AdMaterialDB{mainKey='" + this.mainKey + "', material='" + this.material + "', position_id='" + this.positionId + "', ad_id='" + this.adId + "', idea_id='" + this.ideaId + "', cache_materials_delete_action=" + this.cacheMaterialsDeleteAction + ", expiration_time=" + this.expirationTime + '}';
    }

    /**
     * Leaves every string null and both numbers zero.
     */
    public AdMaterialDB() {
    }
}
