/*
 * Holds one member package entry as Gson reads it: each @SerializedName binds a JSON key (current,
 * normal, origin, recommend, type) to the field of the same name, and the getters and setters only
 * read and write those fields.
 */
package com.renvozo.mtcommunity.accounts.workflow.bean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class MemberPackageData {

    @SerializedName("current")
    String current;
    @SerializedName("normal")
    String normal;
    @SerializedName("origin")
    String origin;
    /**
     * recommend and type are primitives, so they stay 0 when their key is absent from the JSON,
     * while the string fields stay null.
     */
    @SerializedName("recommend")
    int recommend;
    @SerializedName("type")
    int type;

    public String getCurrent() {
        return current;
    }

    public String getNormal() {
        return normal;
    }

    public String getOrigin() {
        return origin;
    }

    public int getRecommend() {
        return recommend;
    }

    public int getType() {
        return type;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public void setNormal(String normal) {
        this.normal = normal;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setRecommend(int recommend) {
        this.recommend = recommend;
    }

    public void setType(int type) {
        this.type = type;
    }
}
