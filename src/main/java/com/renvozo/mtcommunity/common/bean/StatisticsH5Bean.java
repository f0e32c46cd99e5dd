/*
 * Identifies an H5 item for statistics by numeric id, topic name and source code, with the source
 * defaulting to FROM_HOT until setFrom changes it.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

public class StatisticsH5Bean extends BaseBean {

    public static final int FROM_HOT = 1;
    public static final int FROM_TOPIC = 2; //话题

    private long h5_id;
    private String topic_name;

    private int from = FROM_HOT;

    public StatisticsH5Bean() {
    }

    public int getFrom() {
        return from;
    }

    public long getH5_id() {
        return h5_id;
    }

    public String getTopic_name() {
        return topic_name;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public void setH5_id(long h5_id) {
        this.h5_id = h5_id;
    }

    public void setTopic_name(String topic_name) {
        this.topic_name = topic_name;
    }

    @Override
    public boolean equals(Object o) {
        // A different id or source returns false. The same id and source with topics that are both
        // null or equal returns true. A differing topic falls through to super.equals, and so does
        // any object that is not an H5 bean.
        if (o instanceof StatisticsH5Bean) {
            StatisticsH5Bean topicBean = (StatisticsH5Bean) o;
            if (topicBean.getH5_id() != h5_id || from != topicBean.from) {
                return false;
            }
            if (this.topic_name == topicBean.getTopic_name()
                    || (this.topic_name != null && this.topic_name.equals(topicBean.getTopic_name()))) {
                return true;
            }
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // long plus String concatenates, so id 5, topic null and from 1 hash the text "5null1".
        return (h5_id + topic_name + from).hashCode();
    }

}
