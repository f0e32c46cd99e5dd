/*
 * Holds a title and content, mapped by Gson from the JSON keys of the same names.
 */
package com.renvozo.app.text.video.bean;

import com.google.gson.annotations.SerializedName;

public class TitleContentBean {
    @SerializedName("title")
    public String title;
    @SerializedName("content")
    public String content;
}
