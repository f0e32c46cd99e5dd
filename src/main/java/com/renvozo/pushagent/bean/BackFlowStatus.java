/*
 * Gson-mapped back-flow status whose single shared instance is read and written only through
 * static methods synchronized on the class. setBackFlowStatusBean replaces that instance and
 * clearBackFlowStatusBean drops it. Until one is set, isBackFlowUser returns false and both
 * getters return null.
 */
package com.renvozo.pushagent.bean;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.File;

public class BackFlowStatus extends BaseBean {

    public static final String KEY_BACK_FLOW_STATUS = "back_flow";
    public static final String H5_MODULAR_BACK_FLOW = "Backflow";
    public static final String H5_MODULAR_BACK_FLOW_INDEX_RELATIVE_PATH = "index.html";
    public static final String H5_MODULAR_BACK_FLOW_GUIDE_LOCAL_ASSETS = "webH5" + File.separator + H5_MODULAR_BACK_FLOW + File.separator + "Backflow.zip";

    private static BackFlowStatus sInstance;

    /**
     * Only a status of exactly 1 marks a back-flow user; any other value, or no stored instance,
     * gives false.
     */
    @SerializedName("status")
    public int isBackFlowUser;
    @SerializedName("data")
    public JsonObject data;

    @Nullable
    public static synchronized BackFlowStatus getBackFlowStatusBean(){
        return sInstance;
    }

    public static synchronized boolean isBackFlowUser(){
        return sInstance != null && sInstance.isBackFlowUser == 1;
    }

    public static synchronized void setBackFlowStatusBean(@NonNull BackFlowStatus status) {
        sInstance = status;
    }

    public static synchronized void clearBackFlowStatusBean() {
        sInstance = null;
    }

    public static synchronized String getBackFlowData(){
        // Returns null when either the instance or its data object is absent.
        if (sInstance == null || sInstance.data == null) {
            return null;
        }
        // Wraps the stored object under a "data" key before serializing, e.g. data {"a":1} yields
        // {"data":{"a":1}}.
        JsonObject data = new JsonObject();
        data.add("data", sInstance.data);
        return data.toString();
    }
}
