/*
 * Holds a topic's server fields plus two local ones, selectTime and isHistorySelectTopic, that
 * keep the picked-topic history. The twelve-argument constructor takes the stored columns. The
 * Parcel constructor and writeToParcel move a larger set of fields in one fixed order. equals and
 * hashCode look only at topic_name, so two beans with the same name count as one in sets and
 * lists, whatever their ids.
 */
package com.renvozo.mtcommunity.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.mtcommunity.common.bean.impl.ExposableBean;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;
import com.renvozo.mtcommunity.common.database.greendao.DaoSession;

import java.util.ArrayList;
import java.util.List;

/**
 * A community topic (#name#) as the server sends it, and as the topic picker keeps it in the
 * TOPIC_BEAN table (keyed by name) with the time it was last picked.
 */
public class TopicBean extends ExposableBean implements Parcelable {
    private long topic_id;
    private String topic_name;
    private String desc;
    private String background_url;
    private String cover_url;
    private int feed_count;
    private int allow_background_jump;
    /** The server's flag; the save-and-share publish keeps only topics with 1 for syncTopicName. */
    private int allow_retouch;
    private String jump_scheme;
    private String join_button_text;
    private String background_color;
    private long selectTime;
    private boolean isHistorySelectTopic;
    private String topic_activity_url;
    private int display_view_count;
    private List<TextLinkParam> text_link_params;
    /** The topic's background music, and who started the topic (sent by the topic page's query). */
    private MusicBean music;
    private String originator;
    private UserBean originator_user;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Android looks up this static field by its name to rebuild beans from a Parcel, so it must
     * stay public, static, final and named CREATOR.
     */
    public static final Creator<TopicBean> CREATOR = new Creator<TopicBean>() {
        @Override
        public TopicBean createFromParcel(Parcel in) {
            return new TopicBean(in);
        }

        @Override
        public TopicBean[] newArray(int size) {
            return new TopicBean[size];
        }
    };

    /**
     * Fills only the twelve stored fields. allow_retouch, topic_activity_url, display_view_count,
     * text_link_params, music, originator and originator_user keep their defaults of 0 or null.
     */
    public TopicBean(long topic_id, String topic_name, String desc, String background_url, String cover_url,
            int feed_count, int allow_background_jump, String jump_scheme, String join_button_text,
            String background_color, long selectTime, boolean isHistorySelectTopic) {
        this.topic_id = topic_id;
        this.topic_name = topic_name;
        this.desc = desc;
        this.background_url = background_url;
        this.cover_url = cover_url;
        this.feed_count = feed_count;
        this.allow_background_jump = allow_background_jump;
        this.jump_scheme = jump_scheme;
        this.join_button_text = join_button_text;
        this.background_color = background_color;
        this.selectTime = selectTime;
        this.isHistorySelectTopic = isHistorySelectTopic;
    }

    public TopicBean() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. allow_retouch, music, originator,
     * originator_user and daoSession are not in the parcel, so a copy made here has 0 or null for
     * them.
     */
    protected TopicBean(Parcel in) {
        topic_id = in.readLong();
        topic_name = in.readString();
        desc = in.readString();
        background_url = in.readString();
        cover_url = in.readString();
        feed_count = in.readInt();
        allow_background_jump = in.readInt();
        jump_scheme = in.readString();
        join_button_text = in.readString();
        background_color = in.readString();
        selectTime = in.readLong();
        // The boolean travels as one byte, and any non-zero byte reads back as true.
        isHistorySelectTopic = in.readByte() != 0;
        topic_activity_url = in.readString();
        display_view_count = in.readInt();
        // The list is created before readList appends the written elements to it, so a copy's list
        // is never null. TextLinkParam's class loader is used to load the elements.
        text_link_params = new ArrayList<>();
        in.readList(text_link_params, TextLinkParam.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(topic_id);
        dest.writeString(topic_name);
        dest.writeString(desc);
        dest.writeString(background_url);
        dest.writeString(cover_url);
        dest.writeInt(feed_count);
        dest.writeInt(allow_background_jump);
        dest.writeString(jump_scheme);
        dest.writeString(join_button_text);
        dest.writeString(background_color);
        dest.writeLong(selectTime);
        dest.writeByte((byte) (isHistorySelectTopic ? 1 : 0));
        dest.writeString(topic_activity_url);
        dest.writeInt(display_view_count);
        // writeList writes each element by its runtime type, so every TextLinkParam must be a type
        // that Parcel can write.
        dest.writeList(text_link_params);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    public long getTopic_id() {
        return topic_id;
    }

    public void setTopic_id(long topic_id) {
        this.topic_id = topic_id;
    }

    public String getTopic_name() {
        return topic_name;
    }

    public void setTopic_name(String topic_name) {
        this.topic_name = topic_name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getBackground_url() {
        return background_url;
    }

    public void setBackground_url(String background_url) {
        this.background_url = background_url;
    }

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public int getFeed_count() {
        return feed_count;
    }

    public void setFeed_count(int feed_count) {
        this.feed_count = feed_count;
    }

    public int getAllow_background_jump() {
        return allow_background_jump;
    }

    public void setAllow_background_jump(int allow_background_jump) {
        this.allow_background_jump = allow_background_jump;
    }

    public int getAllow_retouch() {
        return allow_retouch;
    }

    public String getJump_scheme() {
        return jump_scheme;
    }

    public void setJump_scheme(String jump_scheme) {
        this.jump_scheme = jump_scheme;
    }

    public String getJoin_button_text() {
        return join_button_text;
    }

    public void setJoin_button_text(String join_button_text) {
        this.join_button_text = join_button_text;
    }

    public String getBackground_color() {
        return background_color;
    }

    public void setBackground_color(String background_color) {
        this.background_color = background_color;
    }

    public long getSelectTime() {
        return selectTime;
    }

    public void setSelectTime(long selectTime) {
        this.selectTime = selectTime;
    }

    public boolean getIsHistorySelectTopic() {
        return isHistorySelectTopic;
    }

    public void setIsHistorySelectTopic(boolean isHistorySelectTopic) {
        this.isHistorySelectTopic = isHistorySelectTopic;
    }

    public String getTopic_activity_url() {
        return topic_activity_url;
    }

    public int getDisplay_view_count() {
        return display_view_count;
    }

    /**
     * Returns null for a bean made by either public constructor until the field is filled. After a
     * Parcel copy it is never null.
     */
    public List<TextLinkParam> getText_link_params() {
        return text_link_params;
    }

    public MusicBean getMusic() {
        return music;
    }

    public String getOriginator() {
        return originator;
    }

    public UserBean getOriginator_user() {
        return originator_user;
    }

    /** called by the DAO when the bean is loaded or stored */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof, so a subclass instance with the same name also counts as equal.
        if (!(o instanceof TopicBean)) {
            return false;
        }
        TopicBean other = (TopicBean) o;
        // Two null names are equal, but a null name and a non-null one are not. For example, beans
        // with ids 5 and 9 both named "cat" are equal.
        return topic_name != null ? topic_name.equals(other.topic_name) : other.topic_name == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: the same name gives the same hash, and a null name gives 0. Calling
        // setTopic_name on a bean held in a HashSet, or used as a HashMap key, leaves it stored
        // under its old hash.
        return topic_name != null ? topic_name.hashCode() : 0;
    }
}
