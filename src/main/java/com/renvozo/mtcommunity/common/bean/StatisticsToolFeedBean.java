/*
 * Identifies a tool feed item by a custom id and a source code, and reports exposure and click
 * events to StatisticsManager. Each reporting method builds a new bean and has the Gson instance
 * from JsonUtils convert it into a JsonObject; clicks then add a type property. The bean-taking
 * overloads forward the bean's two fields to the string versions, and those send nothing when the
 * custom id is null. From limits the source to the three constants through lint only.
 */
package com.renvozo.mtcommunity.common.bean;

import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import com.google.gson.JsonObject;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import analytics.report.StatisticsManager;

import json.JsonUtils;

public class StatisticsToolFeedBean extends BaseBean {
    public static final String EVENT_EXPOSE = "meizhuang/exp";
    public static final String EVENT_CLICK = "meizhuang/click";
    private String custom_id;
    private String from;

    public static final String FROM_OTHERS = "0";
    public static final String FROM_MEIHUA = "1";
    public static final String FROM_MEIZHUANG = "2";


    @StringDef({
            StatisticsToolFeedBean.FROM_OTHERS,
            StatisticsToolFeedBean.FROM_MEIHUA,
            StatisticsToolFeedBean.FROM_MEIZHUANG,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface From {
    }

    public StatisticsToolFeedBean() {

    }

    public StatisticsToolFeedBean(String custom_id, String from) {
        this.custom_id = custom_id;
        this.from = from;
    }

    public void setCustom_id(String custom_id) {
        this.custom_id = custom_id;
    }

    public String getFrom() {
        return from;
    }

    public String getCustom_id() {
        return custom_id;
    }

    public void setFrom(@From String from) {
        this.from = from;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof StatisticsToolFeedBean)) {
            return false;
        }

        // Returns false for every argument when this bean's own id or source is null.
        if (custom_id == null || from == null) {
            return false;
        }

        StatisticsToolFeedBean info = (StatisticsToolFeedBean) o;

        return custom_id.equals(info.getCustom_id()) && from.equals(info.getFrom());
    }

    @Override
    public int hashCode() {
        // Hashes the concatenation, e.g. id "abc" with from "1" hashes "abc1", and a null from
        // gives "abcnull".
        return (custom_id + from).hashCode();
    }

    /**
     * Only the id is checked for null; a null source is still passed on to serialization.
     */
    public static void statisticExpose(String custom_id, String from) {
        if (custom_id == null) {
            return;
        }

        StatisticsToolFeedBean statisticsToolFeedBean = new StatisticsToolFeedBean(custom_id, from);

        JsonObject jsonObject
                = JsonUtils.getGson().toJsonTree(statisticsToolFeedBean).getAsJsonObject();

        StatisticsManager.getInstance().onEvent(EVENT_EXPOSE, jsonObject);
    }

    /**
     * Forwards the bean's id and source, so the bean itself must not be null.
     */
    public static void statisticExpose(StatisticsToolFeedBean statisticsToolFeedBean){
        statisticExpose(statisticsToolFeedBean.getCustom_id(), statisticsToolFeedBean.getFrom());
    }

    /**
     * A null bean sends nothing.
     */
    public static void statisticClick(@Nullable StatisticsToolFeedBean statisticsToolFeedBean, int type) {
        if (statisticsToolFeedBean == null) {
            return;
        }
        statisticClick(statisticsToolFeedBean.getCustom_id(), type, statisticsToolFeedBean.getFrom());
    }

    public static void statisticClick(String custom_id, int type, @From String from) {
        if (custom_id == null) {
            return;
        }

        StatisticsToolFeedBean statisticsToolFeedBean = new StatisticsToolFeedBean(custom_id, from);

        JsonObject jsonObject
                = JsonUtils.getGson().toJsonTree(statisticsToolFeedBean).getAsJsonObject();
        // type is added after serialization, so it lives only in the event JSON and not in the
        // bean.
        jsonObject.addProperty("type",type);
        StatisticsManager.getInstance().onEvent(EVENT_CLICK, jsonObject);
    }

}
