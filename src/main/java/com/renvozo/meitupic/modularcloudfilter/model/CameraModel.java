/*
 * Gson target with one public cameraTips string, which stays null when the JSON key is absent.
 */
package com.renvozo.meitupic.modularcloudfilter.model;

import com.google.gson.annotations.SerializedName;
import com.renvozo.webview.utils.UnProguard;

public class CameraModel implements UnProguard {
    @SerializedName("cameraTips")
    public String cameraTips;
}
