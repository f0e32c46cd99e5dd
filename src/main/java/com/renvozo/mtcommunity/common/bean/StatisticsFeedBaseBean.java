/*
 * Builds a feed item's statistics record in the constructor from a FeedBean: feed id, status code,
 * SCM, a media type code, and a source code derived from the feed type, plus a landmark id for one
 * feed type. The topic, tag, collection, tab, spm and similar-feed fields start null and are
 * filled only through setters. equals and hashCode both rest on feed_id, from and scm, so beans
 * for the same feed with the same source and SCM collapse into one, whatever their other fields
 * hold.
 */
package com.renvozo.mtcommunity.common.bean;

import android.text.TextUtils;

import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

/*from数据来源
        0:其它
        1:关注
        3:他的瞬间（非自己）
        4:我的瞬间（自己）
        5:话题标签详情页
        6:地标详情页
        7：消息列表页
        8：小时榜页
        9：超话详情页
        10：专辑详情页，11：发现页招新列表页
        13.明星主页-瞬间列表
        */
public class StatisticsFeedBaseBean extends BaseBean {

    private String feed_id;

    //数据来源
    private String from;

    //瞬间类型
    private String media_type;

    //状态码
    private int code;

    //SCM字段
    private String scm;

    /**
     * 话题标签统计
     */
    private String topic_name;

    private String landmark_id;

    /**
     * 标签统计
     */
    private String tag_name;

    /**
     * 收藏夹统计
     */
    private String collect_id;

    //频道id(tab)
    private String tab_id;

    private String cur_spm;

    //相似推荐feed_id
    private String similar_feed_id;

    /**
     * A null bean, or one with an empty feed id, leaves every field at its default: null strings
     * and code 0.
     */
    public StatisticsFeedBaseBean(FeedBean bean) {
        if (bean != null && !TextUtils.isEmpty(bean.getFeed_id())) {
            feed_id = bean.getFeed_id();
            code = bean.getCode();
            scm = bean.getSCM();
            // media_type stays null when the feed has no media. Media type 2 gives "2"; any other
            // type gives "3" when getMedias() holds more than one item, else "1". For example, a
            // type-1 media with three medias yields "3".
            if(null != bean.getMedia()){
                if(bean.getMedia().getType() == 2){
                    media_type = "2";
                }else{
                    if(bean.getMedias().size() > 1){
                        media_type = "3";
                    }else{
                        media_type = "1";
                    }
                }
            }
            // 按 feed 类型映射来源 from
            switch (bean.getType()) {
                case 1:
                    from = "1";
                    break;
                case 5:
                    // Compares the feed's uid with the logged-in uid: a match gives "4", anything
                    // else "3", matching the header list's own versus others' entries.
                    if (bean.getUid() == AccountLoginHelper.getCurrentUid()) {
                        from = "4";
                    } else {
                        from = "3";
                    }
                    break;
                case 23:
                    from = "5";
                    break;
                case 30:
                    from = "6";
                    // landmark_id is set only for feed type 30, and only when the feed carries a
                    // landmark; in every other case it stays null.
                    if (null != bean.getLandmark()) {
                        landmark_id = String.valueOf(bean.getLandmark().getLandmark_id());
                    }
                    break;
                case 4:
                    from = "7";
                    break;
                case 24:
                    from = "8";
                    break;
                case 25:
                    from = "9";
                    break;
                case 32:
                    from = "10";
                    break;
                case 22:
                    from = "11";
                    break;
                case 34:
                    from = "13";
                    break;
                // Any feed type not listed above, e.g. 2, falls back to source "0".
                default:
                    from = "0";
                    break;
            }
        }
    }

    public String getFeed_id() {
        return feed_id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getMedia_type() {
        return media_type;
    }

    public void setMedia_type(String media_type) {
        this.media_type = media_type;
    }

    public void setFeed_id(String feed_id) {
        this.feed_id = feed_id;
    }

    public int getCode() {
        return code;
    }

    public String getScm() {
        return scm;
    }

    public String getTopic_name() {
        return topic_name;
    }

    public String getLandmark_id() {
        return landmark_id;
    }

    public String getTag_name() {
        return tag_name;
    }

    public String getCollect_id() {
        return collect_id;
    }

    public String getTab_id() {
        return tab_id;
    }

    public void setLandmark_id(String landmark_id) {
        this.landmark_id = landmark_id;
    }

    public void setScm(String scm) {
        this.scm = scm;
    }

    public void setTopic_name(String topic_name) {
        this.topic_name = topic_name;
    }

    public void setTag_name(String tag_name) {
        this.tag_name = tag_name;
    }

    public void setCollect_id(String collect_id) {
        this.collect_id = collect_id;
    }

    public void setTab_id(String tab_id) {
        this.tab_id = tab_id;
    }

    @Override
    public boolean equals(Object o) {
        // Uses instanceof, so a StatisticsFeedBean can equal a base bean with the same three
        // fields. media_type, code and the optional fields are ignored, and TextUtils.equals
        // treats two nulls as equal.
        if (null != o && o instanceof StatisticsFeedBaseBean) {
            StatisticsFeedBaseBean bean = (StatisticsFeedBaseBean) o;
            return TextUtils.equals(scm, bean.getScm()) && TextUtils.equals(feed_id, bean.getFeed_id()) &&
                    TextUtils.equals(from, bean.getFrom());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Concatenates the three fields equals compares; a null field becomes the text "null", so
        // the hash is still computed.
        return (feed_id + from + scm).hashCode();
    }

    @Override
    public String toString() {
        // cur_spm and similar_feed_id are not included in this text.
        return "StatisticsFeedBaseBean{" +
                "feed_id='" + feed_id + '\'' +
                ", from='" + from + '\'' +
                ", media_type='" + media_type + '\'' +
                ", code=" + code +
                ", scm=" + scm +
                ", topic_name='" + topic_name + '\'' +
                ", landmark_id='" + landmark_id + '\'' +
                ", tag_name='" + tag_name + '\'' +
                ", collect_id='" + collect_id + '\'' +
                ", tab_id='" + tab_id + '\'' +
                '}';
    }

    public String getCur_spm() {
        return cur_spm;
    }

    public void setCur_spm(String cur_spm) {
        this.cur_spm = cur_spm;
    }

    public String getSimilar_feed_id() {
        return similar_feed_id;
    }

    public void setSimilar_feed_id(String similar_feed_id) {
        this.similar_feed_id = similar_feed_id;
    }
}
