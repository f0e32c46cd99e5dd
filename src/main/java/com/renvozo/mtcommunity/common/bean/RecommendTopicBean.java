/*
 * Holds one recommended topic: its id, name, description, feed count, cover image URLs and a list
 * of short feed previews. Gson annotations map the JSON keys topic_id, topic_name, count and
 * covers onto fields with different names, while desc and feeds use their plain field names.
 */
package com.renvozo.mtcommunity.common.bean;

import com.google.gson.annotations.SerializedName;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

import java.util.List;

public class RecommendTopicBean extends BaseBean {

    private String desc;
    @SerializedName("topic_id")
    private long topicId;
    @SerializedName("topic_name")
    private String topicName;
    /**
     * The JSON key "count" is stored here as feedCount.
     */
    @SerializedName("count")
    private int feedCount;
    @SerializedName("covers")
    private List<String> covers;
    private List<Feed> feeds;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public long getTopicId() {
        return topicId;
    }

    public void setTopicId(long topicId) {
        this.topicId = topicId;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public int getFeedCount() {
        return feedCount;
    }

    public void setFeedCount(int feedCount) {
        this.feedCount = feedCount;
    }

    public List<String> getCovers() {
        return covers;
    }

    public void setCovers(List<String> covers) {
        this.covers = covers;
    }

    public List<Feed> getFeeds() {
        return feeds;
    }

    public void setFeeds(List<Feed> feeds) {
        this.feeds = feeds;
    }

    /**
     * Static nested holder for one preview, made of a cover URL and a type that is 1 for an image
     * or 2 for a video; it holds no reference to its topic.
     */
    public static class Feed {
        /**
         * type 1 图片 2 视频
         */
        public static final int TYPE_IMAGE = 1;
        public static final int TYPE_VIDEO = 2;
        private String cover;
        private int type;

        public String getCover() {
            return cover;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
