/*
 * Holds the result of opening a red packet: a receive flag, an expiry time, an avatar url and an
 * amount, mapped by Gson.
 */
package com.renvozo.mtcommunity.common.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 拆红包数据类
 */
public class RedPackedOpenInfo {

    private int is_receive;
    /**
     * 红包的过期时间
     */
    @SerializedName("expire_time")
    private int expireTime;
    private String avatar_url;
    /**
     * 红包金额
     */
    private float money;

    public String getAvatar_url() {
        return avatar_url;
    }

    /**
     * Gson fills expireTime from the JSON key expire_time through the annotation; the other fields
     * use their own names as keys. There is no setter, so only Gson or other reflection sets it.
     */
    public int getExpireTime() {
        return expireTime;
    }

    public int getIs_receive() {
        return is_receive;
    }

    public float getMoney() {
        return money;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public void setIs_receive(int is_receive) {
        this.is_receive = is_receive;
    }

    public void setMoney(float money) {
        this.money = money;
    }

}
