/*
 * Represents a tag for exposure statistics as an id, name and source code fixed at construction,
 * and sends tag click events to StatisticsManager. The click overloads turn numeric ids or a
 * TagBean into text and all meet in the string version, which filters some inputs and builds the
 * JSON. setTagsFromType stamps one source code onto a list of TagBean before they are reported.
 * Equality and hashing look only at the name and ignore case, so the same tag arriving from
 * different sources counts once.
 */
package com.renvozo.mtcommunity.common.bean;

import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import analytics.report.StatisticsManager;

public class StatisticsTagBean extends BaseBean {

    private static final String EVENT_CLICK = "tag/click";
    public static final String EVENT_EXPOSE = "tag/expose";

    public static final String EVENT_EXPOSE_KEY = "tag_list";

    /**
     * A null list is ignored; otherwise every element gets the same source code.
     */
    public static void setTagsFromType(List<TagBean> bean, int type) {
        if (bean != null) {
            for (TagBean tagBean : bean) {
                tagBean.setFrom(type);
            }
        }
    }

    public static final int TYPE_HISTORY = 2;
    public static final int TYPE_HOT = 1;
    public static final int TYPE_DETAIL = 7;
    public static final int TYPE_SEARCH = 3;
    public static final int TYPE_HOT_PAGE = 4;

    public static final int TYPE_HOT_SEARCH = 5;


    @IntDef({
            StatisticsTagBean.TYPE_HISTORY,
            StatisticsTagBean.TYPE_HOT,
            StatisticsTagBean.TYPE_DETAIL,
            StatisticsTagBean.TYPE_SEARCH,
            StatisticsTagBean.TYPE_HOT_PAGE,
            StatisticsTagBean.TYPE_HOT_SEARCH,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface FromType {
    }

    public final String tag_id;
    public final String tag_name;

    public final int from;

    /**
     * Stores the numeric id as its decimal text.
     */
    public StatisticsTagBean(long id, @NonNull String tag_name, @FromType int from) {
        this(String.valueOf(id), tag_name, from);
    }

    public static void statisticClickTag(long id, @NonNull String tag_name, @FromType int from) {
        statisticClickTag(String.valueOf(id), tag_name, from);
    }

    public static void statisticClickTag(@NonNull String id, @NonNull String tag_name, @FromType int from) {
        // An empty name sends nothing whatever the source; an empty id sends nothing only when the
        // source is TYPE_SEARCH.
        if (TextUtils.isEmpty(tag_name)) {
            return;
        }

        if (TextUtils.isEmpty(id) && from == TYPE_SEARCH) {
            return;
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("from", from);
        jsonObject.addProperty("tag_name", tag_name);
        // TYPE_HISTORY clicks leave out tag_id, so history tags are reported by name and source
        // alone.
        if (from != TYPE_HISTORY)
            jsonObject.addProperty("tag_id", id);
        StatisticsManager.getInstance().onEvent(EVENT_CLICK, jsonObject);
    }

    public static void statisticClickTag(@NonNull TagBean tagBean) {
        // Uses the TagBean's own from field, which setTagsFromType sets.
        statisticClickTag(String.valueOf(tagBean.getTagId()), tagBean.getTagName(), tagBean.from);
    }

    public StatisticsTagBean(@NonNull String tag_id, @NonNull String tag_name, @FromType int from) {
        this.tag_id = tag_id;
        this.tag_name = tag_name;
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
        StatisticsTagBean that = (StatisticsTagBean) o;
        //不区分类型 哪怕是热搜 历史 搜索的Tag 也要去重
        return this.tag_name.equalsIgnoreCase(that.tag_name);
    }

    @Override
    public int hashCode() {
        int result = 0;
        if (tag_name != null) {
            for (int i = 0; i < tag_name.length(); i++) {
                // Folds each character through upper and then lower case, so the hash ignores case
                // the same way equalsIgnoreCase does, e.g. "Cat" and "cAT" hash alike. A null name
                // hashes to 0.
                result = 31 * result + Character.toLowerCase(Character.toUpperCase(tag_name.charAt(i)));
            }
        }
        return result;
    }


}
