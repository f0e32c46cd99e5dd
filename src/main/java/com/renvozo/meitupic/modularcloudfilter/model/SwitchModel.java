/*
 * Gson target for switch values: three boolean flags, a camera tips string and a category id, each
 * read from the JSON key of the same name. Absent keys keep the Java defaults false, null and 0.
 */
package com.renvozo.meitupic.modularcloudfilter.model;

import com.google.gson.annotations.SerializedName;
import com.renvozo.webview.utils.UnProguard;

import java.io.Serializable;

public class SwitchModel implements UnProguard, Serializable {

    @SerializedName("redEnvelope")
    public boolean redEnvelope; //是否开启红包

    @SerializedName("cameraTips")
    public String cameraTips; //拍照tips

    @SerializedName("isSketchSelfie")
    public boolean isSketchSelfie; //是否是手绘自拍

    @SerializedName("categoryId")
    public int categoryId;

    @SerializedName("multiFace")
    public boolean multiFace;
}
