/*
 * Holds a chat conversation's scheme and message id as a statistics bean, and reports conversation
 * clicks to StatisticsManager. The click reporter reads straight from a ChatMsgBean, so no
 * instance of this class is needed to send a click. Equality and hashing rest on the same two
 * fields, compared through a null-tolerant helper, so beans with matching scheme and message id
 * count as one even when either is null.
 */
package com.renvozo.mtcommunity.common.bean;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

import java.util.Arrays;

import analytics.report.StatisticsManager;

public class StatisticsChatMsgBean extends BaseBean {


    private static final String EVENT_CLICK = "conversation/click";
    public static final String EVENT_EXPOSE = "conversation/expose";

    public static final String EVENT_EXPOSE_KEY = "conversations";

    private String scheme;

    private String message_id;

    /**
     * Copies scheme and message_id from the chat bean into a JsonObject under those names, then
     * reports it under the click event.
     */
    public static void statisticClickEvent(@NonNull ChatMsgBean useBean) {
        JsonObject object = new JsonObject();
        object.addProperty("scheme", useBean.getScheme());
        object.addProperty("message_id", useBean.getMessage_id());
        StatisticsManager.getInstance().onEvent(EVENT_CLICK, object);
    }


    public String getMessage_id() {
        return message_id;
    }

    public String getScheme() {
        return scheme;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        StatisticsChatMsgBean that = (StatisticsChatMsgBean) o;
        return equals(scheme, that.scheme) &&
                equals(message_id, that.message_id);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal beans always hash alike; a
        // null field contributes 0.
        return Arrays.hashCode(new Object[]{scheme, message_id});
    }

    /**
     * True when both are the same reference (both null included), or left is non-null and
     * left.equals(right); a null left with a non-null right gives false.
     */
    public static boolean equals(Object left, Object right) {
        return left == right || (left == null ? right == null : left.equals(right));
    }

}
