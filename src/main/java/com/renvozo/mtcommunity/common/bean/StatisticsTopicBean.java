/*
 * Builds analytics records for topics: a topic name, a topic id and a source code for where the
 * topic was tapped. statisticClickTopic wraps its arguments in a bean, turns the bean into a Gson
 * JsonObject and hands it to StatisticsManager under the click event name. equals and hashCode
 * look only at name and source, so beans for the same topic from the same source collapse into one
 * entry in hash-based sets and maps.
 */
package com.renvozo.mtcommunity.common.bean;

import com.google.gson.JsonObject;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import analytics.report.StatisticsManager;

import json.JsonUtils;

public class StatisticsTopicBean extends BaseBean {
    /**
     * Source codes are decimal strings, not ints, and equals compares them with String.equals.
     */
    public static final String FROM_HOT = "1";
    public static final String FROM_SEARCH = "2";
    public static final String FROM_HOT_SEARCH = "3";
    public static final String FROM_SEARCH_HISTORY = "4";
    public static final String FROM_SEARCH_HOT = "5";
    public static final String FROM_SEARCH_LIST = "6";
    public static final String FROM_SEARCH_RESULT = "7";
    public static final String FROM_SEARCH_RESULT_MORE = "8";
    public static final String FROM_SEARCH_RECOMMEND = "9";
    public static final String FROM_DETAIL_TEXT = "10";
    public static final String FROM_MULTI_TAB = "11";
    public static final String FROM_OTHERS = "12";

    @Retention(RetentionPolicy.SOURCE)
    public @interface From {
    }

    public static final String EXPOSE_DATA_KEY = "topics";

    public static final String EVENT_CLICK = "topic/click";
    public static final String EVENT_EXPOSE = "topic/expose";

    private String topic_name;
    private String topic_id;
    private String from;

    public StatisticsTopicBean(String topic_name, String topic_id, @From String from) {
        this.topic_name = topic_name;
        this.topic_id = topic_id;
        this.from = from;
    }

    public static void statisticClickTopic(String topic_name, String topic_id, @From String from) {
        // A null name sends nothing, but a null id or source is still sent.
        if (topic_name == null) {
            return;
        }
        StatisticsTopicBean statisticsTopicBean = new StatisticsTopicBean(topic_name, topic_id, from);
        // The bean's own fields become the event payload, so renaming them can change the keys the
        // event carries.
        JsonObject jsonObject = JsonUtils.getGson().toJsonTree(statisticsTopicBean).getAsJsonObject();
        StatisticsManager.getInstance().onEvent(EVENT_CLICK, jsonObject);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof StatisticsTopicBean)) {
            return false;
        }

        // topic_id takes no part, so beans with the same name and source but different ids are
        // equal. A bean whose name or source is null equals nothing, itself included.
        if (topic_name != null && from != null) {
            StatisticsTopicBean bean = (StatisticsTopicBean) obj;
            if (topic_name.equals(bean.getTopic_name()) && from.equals(bean.getFrom())) {
                return true;
            }
        }
        return false;
    }

    public String getFrom() {
        return from;
    }

    public String getTopic_id() {
        return topic_id;
    }

    public String getTopic_name() {
        return topic_name;
    }

    @Override
    public int hashCode() {
        // String concatenation turns nulls into "null", so this never throws; name "news" with
        // source "1" hashes the string "news1".
        return (topic_name + from).hashCode();
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTopic_id(String topic_id) {
        this.topic_id = topic_id;
    }

    public void setTopic_name(String topic_name) {
        this.topic_name = topic_name;
    }
}
