/*
 * Holds one user row from a search result: profile text, location ids, counts and identity data,
 * all kept as plain fields. Two beans are equal when their uid strings match, and hashCode follows
 * the same uid. Hash-based collections therefore treat results with the same uid as one entry.
 * Several fields have two accessor pairs, one in camelCase and one with underscores, and both read
 * and write the same field.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

/**
* 搜索香友
*
* */
public class SearchUserBean extends BaseBean{

    /**
     * It is kept as a String, and equals and hashCode depend only on it.
     */
    private String uid;
    private String screen_name;
    private String avatar_url;
    private String desc;
    private int friendship_status;
    private int country_id;
    private int province_id;
    private int city_id;
    private long fan_count;
    private String pingying;
    private int mt_num;
    private int feed_count;
    /**
     * It is stored as given; nothing in this class reads it.
     */
    private int type;//搜索类型
    //认证信息
    private int identity_type;
    private String identity_desc;
    private long identity_time;
    /**
     * The empty constructor leaves strings null and numbers 0, for filling through setters.
     */
    public SearchUserBean(){}

    /**
     * It assigns all sixteen arguments to the field of the same name.
     */
    public SearchUserBean(String uid,
                          String screen_name,
                          String avatar_url,
                          String desc,
                          int friendship_status,
                          int country_id,
                          int province_id,
                          int city_id,
                          long fan_count,
                          String pingying,
                          int mt_num,
                          int feed_count,
                          int type,
                          int identity_type,
                          String identity_desc,
                          long identity_time) {
        this.uid = uid;
        this.screen_name = screen_name;
        this.avatar_url = avatar_url;
        this.desc = desc;
        this.friendship_status = friendship_status;
        this.country_id = country_id;
        this.province_id = province_id;
        this.city_id = city_id;
        this.fan_count = fan_count;
        this.pingying = pingying;
        this.mt_num = mt_num;
        this.feed_count = feed_count;
        this.type = type;

        this.identity_type = identity_type;
        this.identity_desc = identity_desc;
        this.identity_time = identity_time;
    }

    @Override
    public boolean equals(Object o) {
        // No other field takes part. Two beans with uid "42" but different fan counts are equal.
        // For null or a different type, the result comes from BaseBean's equals.
        if (o != null && o instanceof SearchUserBean) {
            SearchUserBean compare = (SearchUserBean) o;
            return this.getUid().equals(compare.getUid());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // A null uid hashes to 0. Otherwise equal uids give equal hashes, which keeps hashCode in
        // step with equals.
        return uid == null ? 0 : uid.hashCode();
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    /**
     * getCityId and getCity_id return the same field, so setCityId(3) followed by getCity_id()
     * gives 3. The same holds for the country, province, fan count, friendship status and screen
     * name pairs.
     */
    public int getCityId() {
        return city_id;
    }

    public int getCity_id() {
        return city_id;
    }

    public int getCountryId() {
        return country_id;
    }

    public int getCountry_id() {
        return country_id;
    }

    public String getDesc() {
        return desc;
    }

    public long getFanCount() {
        return fan_count;
    }

    public long getFan_count() {
        return fan_count;
    }

    public int getFeed_count() {
        return feed_count;
    }

    public int getFriendshipStatus() {
        return friendship_status;
    }

    public int getFriendship_status() {
        return friendship_status;
    }

    public String getIdentity_desc() {
        return identity_desc;
    }

    public long getIdentity_time() {
        return identity_time;
    }

    public int getIdentity_type() {
        return identity_type;
    }

    public int getMt_num() {
        return mt_num;
    }

    public String getPingying() {
        return pingying;
    }

    public int getProvinceId() {
        return province_id;
    }

    public int getProvince_id() {
        return province_id;
    }

    public String getScreenName() {
        return screen_name;
    }

    public String getScreen_name() {
        return screen_name;
    }

    public int getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    /**
     * Both setter spellings write the same field, so whichever one runs last wins.
     */
    public void setCityId(int city_id) {
        this.city_id = city_id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public void setCountryId(int country_id) {
        this.country_id = country_id;
    }

    public void setCountry_id(int country_id) {
        this.country_id = country_id;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setFanCount(long fan_count) {
        this.fan_count = fan_count;
    }

    public void setFan_count(long fan_count) {
        this.fan_count = fan_count;
    }

    public void setFeed_count(int feed_count) {
        this.feed_count = feed_count;
    }

    public void setFriendshipStatus(int friendship_status) {
        this.friendship_status = friendship_status;
    }

    public void setFriendship_status(int friendship_status) {
        this.friendship_status = friendship_status;
    }

    public void setIdentity_desc(String identity_desc) {
        this.identity_desc = identity_desc;
    }

    public void setIdentity_time(long identity_time) {
        this.identity_time = identity_time;
    }

    public void setIdentity_type(int identity_type) {
        this.identity_type = identity_type;
    }

    public void setMt_num(int mt_num) {
        this.mt_num = mt_num;
    }

    public void setPingying(String pingying) {
        this.pingying = pingying;
    }

    public void setProvinceId(int province_id) {
        this.province_id = province_id;
    }

    public void setProvince_id(int province_id) {
        this.province_id = province_id;
    }

    public void setScreenName(String screen_name) {
        this.screen_name = screen_name;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
