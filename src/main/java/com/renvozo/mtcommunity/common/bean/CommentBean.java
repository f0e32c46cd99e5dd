package com.renvozo.mtcommunity.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;
import com.renvozo.mtcommunity.common.database.greendao.CommentBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.DaoSession;

import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * A comment on a feed as the server sends it and as greenDAO keeps it in the COMMENT_BEAN table
 * (keyed by comment_id): a to-one link to its author through userId, and a to-many link to its
 * replies through their parentCommentId. Its Parcel form carries ids, text, counts, media, like
 * state and the replies at hand, but not the author object or the DAO session.
 */
public class CommentBean extends BaseBean implements Parcelable {

    private String comment_id;

    private String feed_id;

    /**
     * to-one 关联 {@link UserBean}
     */
    private long userId;
    private UserBean user;

    private String text;

    private int reply_count;

    private Long create_time;

    private List<ReplyBean> replies;

    private List<FeedMedia> medias;

    private boolean liked;

    private int like_count;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient CommentBeanDao myDao;

    private transient Long user__resolvedKey;

    public CommentBean() {
    }

    public CommentBean(String comment_id, String feed_id, long userId, String text, int reply_count, Long create_time) {
        this.comment_id = comment_id;
        this.feed_id = feed_id;
        this.userId = userId;
        this.text = text;
        this.reply_count = reply_count;
        this.create_time = create_time;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getCommentBeanDao() : null;
    }

    /**
     * To-one relationship, resolved on first access and again whenever userId changed. A bean
     * that never met the database (from the server or a Parcel) returns the user it carries.
     */
    public UserBean getUser() {
        long __key = this.userId;
        if (daoSession != null && (user__resolvedKey == null || !user__resolvedKey.equals(__key))) {
            UserBean userNew = daoSession.getUserBeanDao().load(__key);
            synchronized (this) {
                user = userNew;
                user__resolvedKey = __key;
            }
        }
        return user;
    }

    /** setUser also sets userId. */
    public void setUser(UserBean user) {
        synchronized (this) {
            this.user = user;
            userId = user == null ? 0L : user.getUid();
            user__resolvedKey = userId;
        }
    }

    /** The author as it is, without the database. */
    public UserBean getOriginalUser() {
        return user;
    }

    /**
     * To-many relationship: the replies at hand, else (once attached) those stored under this
     * comment. Null when detached and none are at hand.
     */
    public List<ReplyBean> getReplies() {
        if (replies == null && daoSession != null) {
            List<ReplyBean> stored = daoSession.getReplyBeanDao().queryByParentCommentId(comment_id);
            synchronized (this) {
                if (replies == null) {
                    replies = stored;
                }
            }
        }
        return replies;
    }

    /** The replies field as it is, without the database. */
    public List<ReplyBean> getOriginalReplies() {
        return replies;
    }

    public void setOriginalReplies(List<ReplyBean> replies) {
        this.replies = replies;
    }

    /**
     * Returns only the first media item, or null when the list is null or empty.
     */
    public FeedMedia getFeedMedia() {
        if (medias != null && !medias.isEmpty()) {
            return medias.get(0);
        }
        return null;
    }

    public String getComment_id() {
        return comment_id;
    }

    public void setComment_id(String comment_id) {
        this.comment_id = comment_id;
    }

    public String getFeed_id() {
        return feed_id;
    }

    public void setFeed_id(String feed_id) {
        this.feed_id = feed_id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getReply_count() {
        return reply_count;
    }

    public void setReply_count(int reply_count) {
        this.reply_count = reply_count;
    }

    public Long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Long create_time) {
        this.create_time = create_time;
    }

    public List<FeedMedia> getMedias() {
        return medias;
    }

    public void setMedias(List<FeedMedia> medias) {
        this.medias = medias;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getLike_count() {
        return like_count;
    }

    public void setLike_count(int like_count) {
        this.like_count = like_count;
    }

    /**
     * Writes this entity through its DAO.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Deletes this entity through its DAO.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(comment_id);
        dest.writeString(feed_id);
        dest.writeLong(userId);
        dest.writeParcelable(user, flags);
        dest.writeString(text);
        dest.writeInt(reply_count);
        dest.writeValue(create_time);
        dest.writeTypedList(replies);
        dest.writeTypedList(medias);
        dest.writeByte((byte) (liked ? 1 : 0));
        dest.writeInt(like_count);
    }

    protected CommentBean(Parcel in) {
        comment_id = in.readString();
        feed_id = in.readString();
        userId = in.readLong();
        user = in.readParcelable(UserBean.class.getClassLoader());
        text = in.readString();
        reply_count = in.readInt();
        create_time = (Long) in.readValue(Long.class.getClassLoader());
        replies = in.createTypedArrayList(ReplyBean.CREATOR);
        medias = in.createTypedArrayList(FeedMedia.CREATOR);
        liked = in.readByte() != 0;
        like_count = in.readInt();
    }

    public static final Creator<CommentBean> CREATOR = new Creator<CommentBean>() {
        @Override
        public CommentBean createFromParcel(Parcel source) {
            return new CommentBean(source);
        }

        @Override
        public CommentBean[] newArray(int size) {
            return new CommentBean[size];
        }
    };
}
