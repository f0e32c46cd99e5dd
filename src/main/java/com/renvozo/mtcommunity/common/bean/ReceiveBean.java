/*
 * Plain holder for one received notice: a text body with link parameters, the sending user, a
 * creation time and the ids of the feed, comment, mention, album or target it refers to. It
 * declares integer constants for feed kinds, actions and notice types, along with an empty
 * annotation kept only in source. Every member is a field with a getter and a setter and no
 * further logic; create_time alone has a setter for both int and long.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * 消息 接收端实体
 */
public class ReceiveBean extends BaseBean {
    /**
     * Feed kinds numbered 0 to 2. Nothing in this class checks feed_type against them.
     */
    public static final int FEED_TYPE_NORMAL = 0;
    public static final int FEED_TYPE_AD = 1;
    public static final int FEED_TYPE_PRIVATE_ALBUM = 2;

    /**
     * 点赞
     */
    public static final int ACTION_LIKE = 0;
    /**
     * 收藏
     */
    public static final int ACTION_FAVORITES = 1;

    /**
     * Notice type codes 1 to 6. TYPE_IMAGE and TYPE_VIDEO use the same values, 1 and 2, as the
     * type constants in RecommendTopicBean.Feed.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_LIKE = 3;
    public static final int TYPE_COMMENT = 4;
    public static final int TYPE_FANS = 5;
    public static final int TYPE_AT_ME = 6;
    /**
     * It has no members and names no allowed values, and with SOURCE retention it is dropped at
     * compile time, so it works only as a marker in source.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ReceiveType {
    }
    private String text;
    private long notice_id;
    /**
     * The feed and comment ids are strings, while the notice, mention and target ids are longs, so
     * callers must compare them with matching types.
     */
    private String feed_id;
    private int has_comment_media;
    private int media_type;
    /**
     * Stored as a long; the int setter below widens into it.
     */
    private long create_time;
    private String feed_uid;
    private String comment_id;
    private long mention_id;
    private String url;

    private int action;
    private String folder_name;
    private long target_id;
    private String album_id;

    private String comment_parent_id;

    private int feed_type;

    /**
     * Stays null until it is set, so callers should check before iterating.
     */
    private List<TextLinkParam> text_link_params;
    private UserBean user;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getFolder_name() {
        return folder_name;
    }

    public void setFolder_name(String folder_name) {
        this.folder_name = folder_name;
    }

    public long getTarget_id() {
        return target_id;
    }

    public void setTarget_id(long target_id) {
        this.target_id = target_id;
    }

    public String getAlbum_id() {
        return album_id;
    }

    public void setAlbum_id(String album_id) {
        this.album_id = album_id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getNotice_id() {
        return notice_id;
    }

    public void setNotice_id(long notice_id) {
        this.notice_id = notice_id;
    }

    public String getFeed_id() {
        return feed_id;
    }

    public void setFeed_id(String feed_id) {
        this.feed_id = feed_id;
    }

    public int getHas_comment_media() {
        return has_comment_media;
    }

    public void setHas_comment_media(int has_comment_media) {
        this.has_comment_media = has_comment_media;
    }

    public int getMedia_type() {
        return media_type;
    }

    public void setMedia_type(int media_type) {
        this.media_type = media_type;
    }

    public long getCreate_time() {
        return create_time;
    }

    /**
     * Overload for int input; the value widens to long with no loss, so 1700 is stored as 1700L.
     */
    public void setCreate_time(int create_time) {
        this.create_time = create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public String getFeed_uid() {
        return feed_uid;
    }

    public void setFeed_uid(String feed_uid) {
        this.feed_uid = feed_uid;
    }

    public String getComment_id() {
        return comment_id;
    }

    public void setComment_id(String comment_id) {
        this.comment_id = comment_id;
    }

    public long getMention_id() {
        return mention_id;
    }

    public void setMention_id(long mention_id) {
        this.mention_id = mention_id;
    }

    public void setFeed_type(int feed_type) {
        this.feed_type = feed_type;
    }

    public UserBean getUser() {
        return user;
    }

    public void setUser(UserBean user) {
        this.user = user;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Paired with setFeed_type above; it returns whatever was stored, even values outside the
     * FEED_TYPE constants.
     */
    public int getFeed_type() {
        return feed_type;
    }

    public String getComment_parent_id() {
        return comment_parent_id;
    }

    public void setComment_parent_id(String comment_parent_id) {
        this.comment_parent_id = comment_parent_id;
    }

    public List<TextLinkParam> getText_link_params() {
        return text_link_params;
    }

    public void setText_link_params(List<TextLinkParam> text_link_params) {
        this.text_link_params = text_link_params;
    }
}
