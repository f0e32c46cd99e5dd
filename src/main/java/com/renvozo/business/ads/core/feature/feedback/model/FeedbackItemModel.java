/*
 * A feedback dialog entry filled from JSON by Gson through the SerializedName keys. getAction
 * builds the URL to open, adding a device id query parameter when the conditions in its comment
 * hold.
 */
package com.renvozo.business.ads.core.feature.feedback.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.renvozo.business.ads.core.AdBlacklist;

import java.io.Serializable;

import display.DensityUtils;

/**
 * 反馈对话框的反馈项model
 *
 */

public class FeedbackItemModel implements Serializable {

    /**
     * There is no setter for this field; it is only filled from the JSON key.
     */
    @SerializedName("action_type")
    private int actionType;

    @SerializedName("message")
    private String title;

    @SerializedName("event_id")
    private int eventId;

    @SerializedName("action_url")
    private String action;

    @SerializedName("event_type")
    private int eventType;

    public String getAction() {
        String url = action;
        // 在不屏蔽imei、且能正常获取到deviceid时，需要在action_url增加一个deviceid参数

        if (!AdBlacklist.isBlocked("imei") && !TextUtils.isEmpty(DensityUtils.getDeviceId())) {
            // The separator depends on whether the stored action already has a query. For example,
            // "a/b?c=1" becomes "a/b?c=1&deviceid=ID", while "a/b" becomes "a/b?deviceid=ID".
            if (action.contains("?")) {
                url = url + "&deviceid=" + DensityUtils.getDeviceId();
            } else {
                url = url + "?deviceid=" + DensityUtils.getDeviceId();
            }
        }
        // When the condition fails, the stored action comes back unchanged.
        return url;
    }

    public int getActionType() {
        return actionType;
    }

    public int getEventId() {
        return eventId;
    }

    public int getEventType() {
        return eventType;
    }

    public String getTitle() {
        return title;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "FeedbackItemModel{" +
                "actionType=" + actionType +
                ", title='" + title + '\'' +
                ", eventId=" + eventId +
                ", action='" + action + '\'' +
                ", eventType=" + eventType +
                '}';
    }
}
