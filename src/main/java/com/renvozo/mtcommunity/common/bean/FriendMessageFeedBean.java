/*
 * Holds one liked feed item of a friend-message entry, with its feed id, media type and url,
 * grouped under the momentId that FriendMessageBean.getFeeds queries by. The item's user is a
 * to-one relation on uid, loaded lazily and cached against the uid it was resolved for. getUser on
 * a cache miss, and always delete, refresh and update, depend on a session given through
 * __setDaoSession and throw DaoException without one.
 */
package com.renvozo.mtcommunity.common.bean;

import com.google.gson.annotations.SerializedName;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;
import com.renvozo.mtcommunity.common.database.greendao.DaoSession;
import com.renvozo.mtcommunity.common.database.greendao.FriendMessageFeedBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.UserBeanDao;

import org.greenrobot.greendao.DaoException;

public class FriendMessageFeedBean extends BaseBean {

    public String key;

    /**
     * Set by Gson, but getUser still queries unless user__resolvedKey already equals uid, so on a
     * detached bean read this field directly.
     */
    @SerializedName("user")
    public UserBean user;

    /**
     * Groups items under one friend message; FriendMessageBean.getFeeds loads every item whose
     * momentId equals its own.
     */
    public String momentId;

    @SerializedName("feed_id")
    public long feedId;

    @SerializedName("media_type")
    public int mediaType;

    @SerializedName("url")
    public String url;


    public long uid;

    private transient DaoSession daoSession;

    private transient FriendMessageFeedBeanDao myDao;

    /**
     * Sets the column fields only; user is loaded later by getUser or assigned by setUser.
     */
    public FriendMessageFeedBean(String key, String momentId, long feedId,
                                 int mediaType, String url, long uid) {
        this.key = key;
        this.momentId = momentId;
        this.feedId = feedId;
        this.mediaType = mediaType;
        this.url = url;
        this.uid = uid;
    }

    public FriendMessageFeedBean() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMomentId() {
        return momentId;
    }

    public void setMomentId(String momentId) {
        this.momentId = momentId;
    }

    public long getFeedId() {
        return feedId;
    }

    public void setFeedId(long feedId) {
        this.feedId = feedId;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public UserBean getUser() {
        // A query happens only on first use or after uid changed; for example, a bean resolved for
        // uid 3 and then set to uid 4 loads user 4 on the next call.
        long __key = this.uid;
        if (user__resolvedKey == null || !user__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserBeanDao targetDao = daoSession.getUserBeanDao();
            UserBean userNew = targetDao.load(__key);
            synchronized (this) {
                user = userNew;
                user__resolvedKey = __key;
            }
        }
        return user;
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
            // Taking uid from the user and marking it resolved keeps the field, the key and the
            // cache consistent.
            uid = user.getUid();
            user__resolvedKey = uid;
        }
    }

    /**
     * Null until the first load or setUser, which forces getUser to query.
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

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session clears myDao as well, detaching the bean from delete, refresh and update.
        myDao = daoSession != null ? daoSession.getFriendMessageFeedBeanDao() : null;
    }

}
