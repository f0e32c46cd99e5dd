/*
 * Describes a publish action in the beauty-team flow, either a tutorial request or an answer, with
 * Gson key names given for every field. It implements Serializable, so it can be passed as a whole
 * object. The full constructor normalises the topic name against the shared
 * TopicStatusStore.topicList. It replaces the given name with the first known topic name it
 * contains and records that name as originTopic.
 */
package com.renvozo.mtcommunity.common.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import community2.TopicStatusStore;

public class BeautyTeamPublishBean implements Serializable {
    public static final int PUBLISH_TYPE_REQUEST = 1; // 求教程
    public static final int PUBLISH_TYPE_ANSWER = 2; // 回答

    @SerializedName("media_id")
    private long mediaId;

    @SerializedName("type")
    private int type;

    @SerializedName("origin_path")
    private String originPath;

    @SerializedName("topic_name")
    private String topicName;

    @SerializedName("sub_topic")
    private String subTopic;

    @SerializedName("user_name")
    private String userName;

    @SerializedName("feed_id")
    private String feedId; // 求教程genfeed id

    @SerializedName("origin_topic")
     // 求教程时原话题名
    private String originTopic;

    @SerializedName("feed_content")
     // 求教程的genfeed 内容
    private String feedContent;

    /**
     * Defaults to false, so the flag is off unless set explicitly or present in the JSON.
     */
    @SerializedName("is_need_show_help_button")
    private boolean isNeedShowHelpButton = false;

    /**
     * This constructor does no topic matching, so originTopic stays null.
     */
    public BeautyTeamPublishBean(int type, String topicName) {
        this.topicName = topicName;
        this.type = type;
    }

    public BeautyTeamPublishBean(int type, String feedId, String userName, String topicName,
                                 String originPath, long mediaId) {

        this.feedId = feedId;
        this.topicName = topicName;
        this.originPath = originPath;
        this.type = type;
        this.mediaId = mediaId;
        this.userName = userName;
        // Reads the static list at construction time, so topics added to the store later do not
        // affect beans already built. A null list skips matching.
        List<TopicBean> topicList = TopicStatusStore.topicList;
        if (topicList != null) {
            for (TopicBean topicBean : topicList) {
                // topicName must be non-null whenever the list is non-empty. Matching is a
                // substring test that stops at the first hit in list order: "#Retouch# help" with
                // a known topic "Retouch" becomes "Retouch". With no hit, the given name stays and
                // originTopic remains null.
                if (topicName.contains(topicBean.getTopic_name())) {
                    this.topicName = topicBean.getTopic_name();
                    this.originTopic = topicBean.getTopic_name();
                    break;
                }
            }
        }
    }

    public String getFeedContent() {
        return feedContent;
    }

    public String getFeedId() {
        return feedId;
    }

    public long getMediaId() {
        return mediaId;
    }

    public String getOriginPath() {
        return originPath;
    }

    public String getOriginTopic() {
        return originTopic;
    }

    public String getSubTopic() {
        return subTopic;
    }

    public String getTopicName() {
        return topicName;
    }

    public int getType() {
        return type;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isNeedShowHelpButton() {
        return isNeedShowHelpButton;
    }

    public void setFeedContent(String feedContent) {
        this.feedContent = feedContent;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public void setNeedShowHelpButton(boolean needShowHelpButton) {
        isNeedShowHelpButton = needShowHelpButton;
    }

    public void setOriginPath(String originPath) {
        this.originPath = originPath;
    }

    public void setSubTopic(String subTopic) {
        this.subTopic = subTopic;
    }

    /**
     * Only topicName changes; originTopic keeps the value set by the constructor.
     */
    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
