/*
 * Describes a favorites collection for statistics by id, name, owner uid and a source code, and
 * reports collection clicks to StatisticsManager. FromType limits the source argument to the five
 * TYPE_ constants through lint only, with source retention, so nothing checks the value at run
 * time. Equality compares id, source and owner uid, and the hash uses only id and source, which
 * keeps equal beans hashing alike.
 */
package com.renvozo.mtcommunity.common.bean;

import androidx.annotation.IntDef;

import com.google.gson.JsonObject;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import analytics.report.StatisticsManager;

public class StatisticsFavoritesBean extends BaseBean {

    public static final int TYPE_MESSAGE = 4;
    public static final int TYPE_TRENDS_PAGE = 3;
    public static final int TYPE_TRENDS_DETAIL = 2;
    public static final int TYPE_USERMAIN_MYSELF = 1;
    public static final int TYPE_USERMAIN_OTHERS = 5;

    @IntDef({
            StatisticsFavoritesBean.TYPE_MESSAGE,
            StatisticsFavoritesBean.TYPE_TRENDS_PAGE,
            StatisticsFavoritesBean.TYPE_TRENDS_DETAIL,
            StatisticsFavoritesBean.TYPE_USERMAIN_MYSELF,
            StatisticsFavoritesBean.TYPE_USERMAIN_OTHERS,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface FromType {

    }

    private long collect_id;
    private String collect_name;
    private long collect_uid;
    //数据来源
    private int from;

    private static final String EVENT_CLICK = "collects/click";
    public static final String EVENT_EXPOSE = "collects/expose";
    public static final String EVENT_EXPOSE_KEY = "collects";

    /**
     * Static reporter that sends only collect_id and from; the collection name and owner uid never
     * reach the event.
     */
    public static void statisticClickEvent(long id, @FromType int from) {
        JsonObject object = new JsonObject();
        object.addProperty("collect_id", id);
        object.addProperty("from", from);
        StatisticsManager.getInstance().onEvent(EVENT_CLICK, object);
    }


    public long getCollect_id() {
        return collect_id;
    }

    public String getCollect_name() {
        return collect_name;
    }

    public long getCollect_uid() {
        return collect_uid;
    }

    public int getFrom() {
        return from;
    }

    public void setCollect_id(long collect_id) {
        this.collect_id = collect_id;
    }

    public void setCollect_name(String collect_name) {
        this.collect_name = collect_name;
    }

    public void setCollect_uid(long collect_uid) {
        this.collect_uid = collect_uid;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        StatisticsFavoritesBean that = (StatisticsFavoritesBean) o;
        // collect_name is left out, so two beans for the same collection, owner and source but
        // different names are equal.
        return collect_id == that.collect_id &&
                from == that.from &&
                collect_uid == that.collect_uid
                ;
    }

    @Override
    public int hashCode() {
        // Adds id and source as longs, then narrows the sum to int, e.g. id 10 with from 3 gives
        // 13. Beans that differ only in collect_uid share a hash, and equal beans always share one
        // because they match on id and from.
        return (int) (collect_id + from);
    }
}
