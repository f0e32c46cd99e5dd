/*
 * Carries one tag through three channels: Gson, with three fields renamed by @SerializedName;
 * Android Parcel transfer; and a greenDAO database with active-entity helpers. The position fields
 * x, y and left belong to a screen and are set by callers, while the display fields come from the
 * server or the database. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them. The text link list is loaded lazily from TextLinkParamDao through the DaoSession
 * that __setDaoSession attaches, and delete, refresh and update go through the DAO that the same
 * call stores.
 */
package com.renvozo.mtcommunity.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.FloatRange;

import com.google.gson.annotations.SerializedName;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;
import com.renvozo.mtcommunity.common.database.greendao.DaoSession;
import com.renvozo.mtcommunity.common.database.greendao.TagBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.TextLinkParamDao;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * 数据查询回来的tagBean没有x,y值，需要tag位置的x,y值的需要另外设置
 */
public class TagBean extends BaseBean implements Parcelable {
    public static final int REQUEST_CODE_SELECT_TAG = 2020;
    public static final String EXTRA_KEY_RESULT_TAG = "key_result_tag";

    //选择页标签的位置
    public int left;//1为标签居左，0为标签居右
    //发表页标签的位置（相对于图片的位置 范围 0～1）
    public float x, y;
    //记录标签来源
    public int from;

    /**
     * Parcelable factory. createFromParcel delegates to the protected Parcel constructor, so both
     * follow writeToParcel's field order.
     */
    public static final Creator<TagBean> CREATOR = new Creator<TagBean>() {
        @Override
        public TagBean createFromParcel(Parcel in) {
            return new TagBean(in);
        }

        @Override
        public TagBean[] newArray(int size) {
            return new TagBean[size];
        }
    };

    /**
     * Sets id, name, count, select time and the display fields. from, x, y, left and the ad fields
     * stay at their defaults, and text_link_params stays null, so the first getText_link_params
     * call needs an attached session.
     */
    public TagBean(String tagName, long tagId, int feedCount, long selectTime,
            String desc, String background_url, String cover_url,
            int allow_background_jump, String jump_scheme,
            String join_button_text, String background_color) {
        this.tagName = tagName;
        this.tagId = tagId;
        this.feedCount = feedCount;
        this.selectTime = selectTime;
        this.desc = desc;
        this.background_url = background_url;
        this.cover_url = cover_url;
        this.allow_background_jump = allow_background_jump;
        this.jump_scheme = jump_scheme;
        this.join_button_text = join_button_text;
        this.background_color = background_color;
    }

    /**
     * Leaves every field at its default, including a null text_link_params, which
     * getText_link_params will then try to load from the database.
     */
    public TagBean() {
    }

    @SerializedName("tag_name")
    public String tagName;

    @SerializedName("tag_id")
    private long tagId;

    @SerializedName("feed_count")
    public int feedCount;

    private long selectTime;

    private String desc;
    private String background_url;
    private String cover_url;
    private int allow_background_jump;

    private String jump_scheme;
    private String join_button_text;
    private String background_color;

    private String ad_type_txt;
    private String corner_mark;

    private int display_view_count;
    private int is_business_ad;
    private String originator;
    private List<TextLinkParam> text_link_params;
    private UserBean originator_user;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient TagBeanDao myDao;

    /**
     * Shorthand for the five-argument constructor with a select time of 0.
     */
    public TagBean(long tagId, String tagName, int feedCount, int from) {
        this(tagId, tagName, feedCount, from, 0);
    }

    public TagBean(long tagId, String tagName, int feedCount, int from, long selectTime) {
        this.tagId = tagId;
        this.tagName = tagName;
        this.feedCount = feedCount;
        this.from = from;
        this.selectTime = selectTime;
    }

    /**
     * Copies only id, name and feed count from tag and adds a position; source, select time and
     * display fields are not copied. A null tag gives id 0, a null name and count 0, with only the
     * position set.
     */
    public TagBean(TagBean tag, float x, float y, int left) {
        if (tag != null) {
            this.tagId = tag.tagId;
            this.tagName = tag.tagName;
            this.feedCount = tag.feedCount;
        }
        this.x = x;
        this.y = y;
        this.left = left;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them, so adding or moving a field in
     * one method without the other shifts every later read. display_view_count, is_business_ad,
     * originator and originator_user are not carried and come back as defaults; daoSession and
     * myDao come back null.
     */
    protected TagBean(Parcel in) {
        tagName = in.readString();
        tagId = in.readLong();
        feedCount = in.readInt();
        selectTime = in.readLong();
        from = in.readInt();
        x = in.readFloat();
        y = in.readFloat();
        left = in.readInt();
        desc = in.readString();
        background_url = in.readString();
        cover_url = in.readString();
        allow_background_jump = in.readInt();
        jump_scheme = in.readString();
        join_button_text = in.readString();
        background_color = in.readString();
        ad_type_txt = in.readString();
        corner_mark = in.readString();
        // readList appends into the given list, so the list must exist first. An unparceled tag
        // therefore never has a null list, and getText_link_params will not query the database for
        // it.
        text_link_params = new ArrayList<>();
        in.readList(text_link_params, TextLinkParam.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tagName);
        dest.writeLong(tagId);
        dest.writeInt(feedCount);
        dest.writeLong(selectTime);
        dest.writeInt(from);
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeInt(left);
        dest.writeString(desc);
        dest.writeString(background_url);
        dest.writeString(cover_url);
        dest.writeInt(allow_background_jump);
        dest.writeString(jump_scheme);
        dest.writeString(join_button_text);
        dest.writeString(background_color);
        dest.writeString(ad_type_txt);
        dest.writeString(corner_mark);
        dest.writeList(text_link_params);
    }

    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public int getFeedCount() {
        return feedCount;
    }

    public void setFeedCount(int feedCount) {
        this.feedCount = feedCount;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public long getSelectTime() {
        return selectTime;
    }

    public void setSelectTime(long selectTime) {
        this.selectTime = selectTime;
    }

    public float getX() {
        return x;
    }

    public void setX(@FloatRange(from = 0.0, to = 1.0) float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(@FloatRange(from = 0.0, to = 1.0) float y) {
        this.y = y;
    }

    public int getLeft() {
        return left;
    }

    /**
     * Only exactly 1 counts as left; 0 or any other value reads as right.
     */
    public boolean isLeft() {
        return left == 1;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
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

    public int getAllow_background_jump() {
        return allow_background_jump;
    }

    public void setAllow_background_jump(int allow_background_jump) {
        this.allow_background_jump = allow_background_jump;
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

    public String getAd_type_txt() {
        return ad_type_txt;
    }

    public void setAd_type_txt(String ad_type_txt) {
        this.ad_type_txt = ad_type_txt;
    }


    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<TextLinkParam> getText_link_params() {
        // Loads only while the field is null, so a list set by the Parcel constructor or by an
        // earlier load is returned without touching the database. With no session attached, this
        // throws DaoException.
        if (text_link_params == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TextLinkParamDao targetDao = daoSession.getTextLinkParamDao();
            // The query is given the tag name, not tagId, as its key.
            List<TextLinkParam> textLinkParamsNew = targetDao.queryByParentFeedId2(tagName);
            // The query runs outside the lock. If two threads load at once, the re-check keeps
            // whichever result was stored first, so callers share one list instance.
            synchronized (this) {
                if (text_link_params == null) {
                    text_link_params = textLinkParamsNew;
                }
            }
        }
        return text_link_params;
    }

    public String getCorner_mark() {
        return corner_mark;
    }

    public void setCorner_mark(String corner_mark) {
        this.corner_mark = corner_mark;
    }

    public int getDisplay_view_count() {
        return display_view_count;
    }

    public void setDisplay_view_count(int display_view_count) {
        this.display_view_count = display_view_count;
    }

    public int getIs_business_ad() {
        return is_business_ad;
    }

    public UserBean getOriginator_user() {
        return originator_user;
    }

    public void setOriginator_user(UserBean originator_user) {
        this.originator_user = originator_user;
    }

    public String getOriginator() {
        return originator;
    }

    public void setOriginator(String originator) {
        this.originator = originator;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetText_link_params() {
        text_link_params = null;
    }

    @Override
    public boolean equals(Object o) {
        // Compares every field the Parcel carries plus daoSession and myDao, so tags with the same
        // id but a different position, select time or source are not equal. display_view_count,
        // is_business_ad, originator and originator_user take no part.
        if (this == o) return true;
        if (!(o instanceof TagBean)) return false;

        TagBean tagBean = (TagBean) o;

        if (tagId != tagBean.tagId) return false;
        if (feedCount != tagBean.feedCount) return false;
        if (selectTime != tagBean.selectTime) return false;
        if (from != tagBean.from) return false;
        // Float.compare treats -0.0f and +0.0f as different and NaN as equal to NaN.
        if (Float.compare(tagBean.x, x) != 0) return false;
        if (Float.compare(tagBean.y, y) != 0) return false;
        if (left != tagBean.left) return false;
        if (allow_background_jump != tagBean.allow_background_jump) return false;
        if (tagName != null ? !tagName.equals(tagBean.tagName) : tagBean.tagName != null)
            return false;
        if (desc != null ? !desc.equals(tagBean.desc) : tagBean.desc != null) return false;
        if (background_url != null ? !background_url.equals(tagBean.background_url) : tagBean.background_url != null)
            return false;
        if (cover_url != null ? !cover_url.equals(tagBean.cover_url) : tagBean.cover_url != null)
            return false;
        if (jump_scheme != null ? !jump_scheme.equals(tagBean.jump_scheme) : tagBean.jump_scheme != null)
            return false;
        if (join_button_text != null ? !join_button_text.equals(tagBean.join_button_text) : tagBean.join_button_text != null)
            return false;
        if (background_color != null ? !background_color.equals(tagBean.background_color) : tagBean.background_color != null)
            return false;
        if (ad_type_txt != null ? !ad_type_txt.equals(tagBean.ad_type_txt) : tagBean.ad_type_txt != null)
            return false;
        if (corner_mark != null ? !corner_mark.equals(tagBean.corner_mark) : tagBean.corner_mark != null)
            return false;
        if (text_link_params != null ? !text_link_params.equals(tagBean.text_link_params) : tagBean.text_link_params != null)
            return false;
        if (daoSession != null ? !daoSession.equals(tagBean.daoSession) : tagBean.daoSession != null)
            return false;
        return myDao != null ? myDao.equals(tagBean.myDao) : tagBean.myDao == null;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields as equals, in the same order, with the usual multiply-by-31
        // scheme.
        int result = tagName != null ? tagName.hashCode() : 0;
        // Folds the long's high half into its low half; tagId 5 gives 5 ^ 0 = 5.
        result = 31 * result + (int) (tagId ^ (tagId >>> 32));
        result = 31 * result + feedCount;
        result = 31 * result + (int) (selectTime ^ (selectTime >>> 32));
        result = 31 * result + from;
        // +0.0f and -0.0f both compare equal to +0.0f here, so either zero adds 0; any other value
        // adds its bit pattern from floatToIntBits.
        result = 31 * result + (x != +0.0f ? Float.floatToIntBits(x) : 0);
        result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
        result = 31 * result + left;
        result = 31 * result + (desc != null ? desc.hashCode() : 0);
        result = 31 * result + (background_url != null ? background_url.hashCode() : 0);
        result = 31 * result + (cover_url != null ? cover_url.hashCode() : 0);
        result = 31 * result + allow_background_jump;
        result = 31 * result + (jump_scheme != null ? jump_scheme.hashCode() : 0);
        result = 31 * result + (join_button_text != null ? join_button_text.hashCode() : 0);
        result = 31 * result + (background_color != null ? background_color.hashCode() : 0);
        result = 31 * result + (ad_type_txt != null ? ad_type_txt.hashCode() : 0);
        result = 31 * result + (corner_mark != null ? corner_mark.hashCode() : 0);
        result = 31 * result + (text_link_params != null ? text_link_params.hashCode() : 0);
        result = 31 * result + (daoSession != null ? daoSession.hashCode() : 0);
        result = 31 * result + (myDao != null ? myDao.hashCode() : 0);
        return result;
    }

    /**
     * Convenient call for deleting this entity through its DAO.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // myDao is set only by __setDaoSession, so a tag built by a constructor or from a Parcel
        // must be attached first or this throws.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for refreshing this entity through its DAO.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        // Reloads this entity from the database through the DAO, and throws the same way when
        // detached.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for updating this entity through its DAO.
     * Entity must attached to an entity context.
     */
    public void update() {
        // Writes this entity's current state back through the DAO; the same detached check
        // applies.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        // A null session detaches the entity by clearing both references, after which lazy loads
        // and DAO calls throw DaoException.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getTagBeanDao() : null;
    }
}
