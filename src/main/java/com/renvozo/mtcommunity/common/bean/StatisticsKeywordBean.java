/*
 * Holds a keyword and source pair that is fixed at construction for search keyword statistics,
 * together with the event names and the key for exposure data.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

public class StatisticsKeywordBean extends BaseBean {
    public static final String EVENT_EXPOSE = "search_keyword/expose";
    public static final String EVENT_CLICK = "search_keyword/click";

    public static final String EXPOSE_DATA_KEY = "search_keywords";

    private String keyword;
    private int from;

    public StatisticsKeywordBean(String keyword, int from) {
        this.keyword = keyword;
        this.from = from;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof StatisticsKeywordBean) {
            StatisticsKeywordBean that = (StatisticsKeywordBean) o;
            // A null keyword makes this return false for any other keyword bean; objects of other
            // types go to super.equals.
            return from == that.from && keyword != null && keyword.equals(that.keyword);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Hashes the concatenated text, e.g. keyword "cat" with from 2 hashes "cat2".
        return (keyword + from).hashCode();
    }
}
