/*
 * Holds one user's id, pick time, avatar URL and name, each read and written through a getter and
 * setter. The empty constructor leaves the numbers at 0 and the strings null. The other
 * constructor sets all four fields.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

/**
 * A user picked to be @-mentioned, kept in AT_USER_BEAN with the time of the last pick.
 */
public class AtUserBean extends BaseBean {
    private long uid;
    private long atTime;
    private String avatarUrl;
    private String name;

    public AtUserBean() {
    }

    /**
     * The arguments follow the field order: uid, atTime, avatarUrl, name.
     */
    public AtUserBean(long uid, long atTime, String avatarUrl, String name) {
        this.uid = uid;
        this.atTime = atTime;
        this.avatarUrl = avatarUrl;
        this.name = name;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getAtTime() {
        return atTime;
    }

    public void setAtTime(long atTime) {
        this.atTime = atTime;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
