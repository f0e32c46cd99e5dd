/*
 * Holds one user followed in a type 1 friend-message entry, with id, display name and avatar url.
 * FriendMessageBean.getFollowUsers loads these grouped by momentId; unlike the other
 * friend-message beans it has no session, relation or DAO methods, only fields and accessors.
 */
package com.renvozo.mtcommunity.common.bean;

import com.google.gson.annotations.SerializedName;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

public class FriendMessageUserBean extends BaseBean {

    public String key;
    /**
     * Grouping key that matches the parent message's momentId.
     */
    public String momentId;
    /**
     * Held as int here, while the other friend-message beans hold uid as long.
     */
    @SerializedName("uid")
    public int uid;
    @SerializedName("screen_name")
    public String screenName;
    @SerializedName("avatar_url")
    public String avatarUrl;

    public FriendMessageUserBean(String key, int uid, String screenName,
                                 String avatarUrl, String momentId) {
        this.key = key;
        this.uid = uid;
        this.screenName = screenName;
        this.avatarUrl = avatarUrl;
        this.momentId = momentId;
    }

    public FriendMessageUserBean() {
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMomentId() {
        return momentId;
    }

    public void setMomentId(String momentId) {
        this.momentId = momentId;
    }
}
