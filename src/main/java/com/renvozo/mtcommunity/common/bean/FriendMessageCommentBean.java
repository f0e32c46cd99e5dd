/*
 * Holds the comment liked in a type 3 friend-message entry, parsed from JSON by Gson or stored
 * through greenDAO. FriendMessageBean.getComment loads it by momentId, so that field is its lookup
 * key, while uid links the comment's author, loaded lazily by getUser and cached against the uid
 * it was resolved for. getUser on a cache miss, and always delete, refresh and update, need a
 * session from __setDaoSession and throw DaoException without one.
 */
package com.renvozo.mtcommunity.common.bean;

import com.google.gson.annotations.SerializedName;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;
import com.renvozo.mtcommunity.common.database.greendao.DaoSession;
import com.renvozo.mtcommunity.common.database.greendao.FriendMessageCommentBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.UserBeanDao;

import org.greenrobot.greendao.DaoException;

public class FriendMessageCommentBean extends BaseBean {
    public String momentId;

    @SerializedName("comment_id")
    public long commentId;

    @SerializedName("parent_comment_id")
    public long parentCommentId;

    @SerializedName("feed_id")
    public long feedId;

    @SerializedName("text")
    public String text;

    @SerializedName("url")
    public String url;

    /**
     * Key getUser loads the author by; setUser overwrites it with the given user's uid.
     */
    public long uid;  //用户ID

    /**
     * Set by Gson from JSON, but getUser returns it only once user__resolvedKey matches uid and
     * otherwise queries the DAO, which throws when detached.
     */
    @SerializedName("user")
    public UserBean user;

    @SerializedName("has_comment_media")
    public int hasCommentMedia; //是否有图片，0:无图片，1:有图片

    private transient DaoSession daoSession;

    private transient FriendMessageCommentBeanDao myDao;

    /**
     * Sets the column fields only; user stays null until the first getUser or setUser.
     */
    public FriendMessageCommentBean(String momentId, long commentId,
                                    long parentCommentId, long feedId, String text, String url,
                                    long uid, int hasCommentMedia) {
        this.momentId = momentId;
        this.commentId = commentId;
        this.parentCommentId = parentCommentId;
        this.feedId = feedId;
        this.text = text;
        this.url = url;
        this.uid = uid;
        this.hasCommentMedia = hasCommentMedia;
    }

    public FriendMessageCommentBean() {
    }

    public long getCommentId() {
        return commentId;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }

    public long getFeedId() {
        return feedId;
    }

    public void setFeedId(long feedId) {
        this.feedId = feedId;
    }

    public int getHasCommentMedia() {
        return hasCommentMedia;
    }

    public void setHasCommentMedia(int hasCommentMedia) {
        this.hasCommentMedia = hasCommentMedia;
    }

    public String getMomentId() {
        return momentId;
    }

    public void setMomentId(String momentId) {
        this.momentId = momentId;
    }

    public long getParentCommentId() {
        return parentCommentId;
    }

    public void setParentCommentId(long parentCommentId) {
        this.parentCommentId = parentCommentId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public UserBean getUser() {
        // Reloads only when uid differs from the key last resolved, so setUid followed by getUser
        // fetches the new author.
        long __key = this.uid;
        if (user__resolvedKey == null || !user__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserBeanDao targetDao = daoSession.getUserBeanDao();
            UserBean userNew = targetDao.load(__key);
            // The query runs before the lock; the lock only keeps user and its key in step.
            synchronized (this) {
                user = userNew;
                user__resolvedKey = __key;
            }
        }
        return user;
    }

    /**
     * int overload that widens into the long field; an int argument binds here and a long one to
     * setFeedId(long), with the same stored value.
     */
    public void setFeedId(int feedId) {
        this.feedId = feedId;
    }

    /**
     * Same widening overload for parentCommentId.
     */
    public void setParentCommentId(int parentCommentId) {
        this.parentCommentId = parentCommentId;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void setUser(UserBean user) {
        if (user == null) {
            throw new DaoException("To-one property 'uid' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.user = user;
            // Marking the new uid as resolved spares the next getUser a query.
            uid = user.getUid();
            user__resolvedKey = uid;
        }
    }

    /**
     * The uid user was last resolved for; null forces a load.
     */
    private transient Long user__resolvedKey;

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

    /**
     * Reloads this entity through its DAO.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Updates this entity through its DAO.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session clears myDao too: delete, refresh and update then throw, and getUser
        // throws whenever it needs a query.
        myDao = daoSession != null ? daoSession.getFriendMessageCommentBeanDao() : null;
    }

}
