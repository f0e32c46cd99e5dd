/*
 * Gson-mapped nickname config with an age range, a gender and a list of names that getNickName
 * hands out one after another.
 */
package com.renvozo.pushagent.bean;

import com.google.gson.annotations.SerializedName;

public class NickNameData extends BaseBean {

    public static final String KEY_NICK_NAME = "nickname_config";

    @SerializedName("min_age")
    public int minAge;
    @SerializedName("max_age")
    public int maxAge;
    @SerializedName("gender")
    public int gender;
    @SerializedName("names")
    public String[] names;

    /**
     * Cursor into names that wraps back to 0 once it passes the end, e.g. with three names
     * successive calls return indexes 0, 1, 2, 0.
     */
    public int index = 0;

    public String getNickName(){
        if (names != null && names.length > 0) {
            if (index >= names.length) {
                index = 0;
            }
            return names[index++];
        }
        return null;
    }

}
