/*
 * Holds one entry of a friend-activity feed, filled either by Gson from JSON or by greenDAO from
 * the local database, with type choosing which linked data applies. The author is a to-one
 * relation on uid, while the liked comment, liked feeds and followed users are all looked up by
 * momentId, so changing momentId changes what those getters load next. Whenever a lazy getter has
 * to query, and always for delete, refresh and update, a live session from __setDaoSession is
 * needed, otherwise DaoException is thrown. getIntervalString turns createTime into a relative
 * label for display.
 */
package com.renvozo.mtcommunity.common.bean;

import com.google.gson.annotations.SerializedName;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;
import com.renvozo.mtcommunity.common.database.greendao.DaoSession;
import com.renvozo.mtcommunity.common.database.greendao.FriendMessageBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.FriendMessageCommentBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.FriendMessageFeedBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.FriendMessageUserBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.UserBeanDao;

import java.util.List;

import org.greenrobot.greendao.DaoException;

public class FriendMessageBean extends BaseBean {

    public static final int TYPE_FOLLOW_USERS = 1;
    public static final int TYPE_LIKE_FEED = 2;
    public static final int TYPE_LIKE_COMMENT = 3;
    public static final int TYPE_LIKE_MULTI_FEEDS = 4;

    @SerializedName("moment_id")
    public String momentId;

    @SerializedName("type")
    public int type;    //动态类型，1:关注典友，2:喜欢了图片，3:喜欢了评论，4:喜欢了多张图片

    /**
     * Seconds since the epoch: getIntervalString compares it with System.currentTimeMillis() /
     * 1000.
     */
    @SerializedName("create_time")
    public long createTime;


    /**
     * Key getUser loads the user by; getUser reloads whenever this differs from user__resolvedKey,
     * and setUser overwrites it from the given user.
     */
    public long uid;
    public long currentUid;

    /**
     * Filled by Gson from JSON, but getUser returns it only once user__resolvedKey matches uid; on
     * a parsed bean that was never attached, getUser throws, so read this field directly there.
     */
    @SerializedName("user")
    public UserBean user;

    @SerializedName("like_feed_ids")
    public String likeFeedIds;  //喜欢的图片id

    @SerializedName("like_feed_count")
    public int likeFeedCount;   //喜欢的图片总张数

    @SerializedName("comment")
    public FriendMessageCommentBean comment;    //当type=3时，喜欢的评论内容

    /**
     * A non-null list, whether from JSON or an earlier query, is returned by getFeeds as it is;
     * only null makes getFeeds query by momentId.
     */
    @SerializedName("feeds")
    public List<FriendMessageFeedBean> feeds;     //仅用于缓存喜欢的图片元素

    @SerializedName("follow_users")
    public List<FriendMessageUserBean> followUsers;   //仅用于缓存关注的典友元素

    public CharSequence showingText;

    /**
     * transient, so neither Gson nor Java serialization carries the session; it is set only
     * through __setDaoSession.
     */
    private transient DaoSession daoSession;

    /**
     * The DAO for this entity itself, used by delete, refresh and update; null while the bean is
     * detached.
     */
    private transient FriendMessageBeanDao myDao;

    /**
     * Fills only the column fields; user, comment, the two lists and showingText stay null until
     * set or lazily loaded.
     */
    public FriendMessageBean(String momentId, int type, long createTime,
                             long uid, long currentUid, String likeFeedIds,
                             int likeFeedCount) {
        this.momentId = momentId;
        this.type = type;
        this.createTime = createTime;
        this.uid = uid;
        this.currentUid = currentUid;
        this.likeFeedIds = likeFeedIds;
        this.likeFeedCount = likeFeedCount;
    }

    public FriendMessageBean() {
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getMomentId() {
        return momentId;
    }

    public void setMomentId(String momentId) {
        this.momentId = momentId;
    }

    public int getLikeFeedCount() {
        return likeFeedCount;
    }

    public void setLikeFeedCount(int likeFeedCount) {
        this.likeFeedCount = likeFeedCount;
    }

    public String getLikeFeedIds() {
        return likeFeedIds;
    }

    public void setLikeFeedIds(String likeFeedIds) {
        this.likeFeedIds = likeFeedIds;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public UserBean getUser() {
        // Queries UserBeanDao only when no key has been resolved yet or uid has changed since;
        // otherwise the cached user is returned. For example, after setUid(7) on a bean resolved
        // for uid 5, the next call loads user 7, and the result is null if the table has no row
        // for that key.
        long __key = this.uid;
        if (user__resolvedKey == null || !user__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserBeanDao targetDao = daoSession.getUserBeanDao();
            UserBean userNew = targetDao.load(__key);
            // The query runs outside the lock; only the two assignments are guarded, so user and
            // user__resolvedKey always change together.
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
            // Copying the uid and marking it resolved keeps the next getUser from querying again.
            uid = user.getUid();
            user__resolvedKey = uid;
        }
    }

    /**
     * The uid for which user was last loaded or set; null means never resolved and forces a load.
     */
    private transient Long user__resolvedKey;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public FriendMessageCommentBean getComment() {
        // Loads the comment stored under this bean's momentId and caches it with that key; the
        // comment is the one liked in a type 3 entry.
        String __key = this.momentId;
        if (comment__resolvedKey == null
                || comment__resolvedKey != __key) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            FriendMessageCommentBeanDao targetDao = daoSession
                    .getFriendMessageCommentBeanDao();
            FriendMessageCommentBean commentNew = targetDao.load(__key);
            synchronized (this) {
                comment = commentNew;
                comment__resolvedKey = __key;
            }
        }
        return comment;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void setComment(FriendMessageCommentBean comment) {
        synchronized (this) {
            this.comment = comment;
            // Passing null clears momentId as well, which also changes the key getFeeds and
            // getFollowUsers use on their next query.
            momentId = comment == null ? null : comment.getMomentId();
            comment__resolvedKey = momentId;
        }
    }

    /**
     * The momentId for which comment was last loaded or set; null forces a load.
     */
    private transient String comment__resolvedKey;

    public long getCurrentUid() {
        return currentUid;
    }

    public void setCurrentUid(long currentUid) {
        this.currentUid = currentUid;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<FriendMessageFeedBean> getFeeds() {
        // Queries the feed table by momentId only while feeds is null; the result is then kept
        // until resetFeeds clears it.
        if (feeds == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            FriendMessageFeedBeanDao targetDao = daoSession.getFriendMessageFeedBeanDao();
            List<FriendMessageFeedBean> feedsNew = targetDao.queryByMomentId(momentId);
            synchronized (this) {
                // Checked again under the lock so that if another thread stored a list first, that
                // list is kept and this query's result is dropped.
                if (feeds == null) {
                    feeds = feedsNew;
                }
            }
        }
        return feeds;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetFeeds() {
        // Only clears the cache; the next getFeeds runs a new query, which needs an attached
        // session.
        feeds = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<FriendMessageUserBean> getFollowUsers() {
        // Same pattern as getFeeds, querying the followed-user table by momentId and keeping the
        // list until resetFollowUsers.
        if (followUsers == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            FriendMessageUserBeanDao targetDao = daoSession.getFriendMessageUserBeanDao();
            List<FriendMessageUserBean> followUsersNew = targetDao.queryByMomentId(momentId);
            synchronized (this) {
                if (followUsers == null) {
                    followUsers = followUsersNew;
                }
            }
        }
        return followUsers;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetFollowUsers() {
        followUsers = null;
    }

    public String getIntervalString() {
        // Works in whole seconds to match createTime. Over one day is shown in rounded days, over
        // one hour in rounded hours, and everything else, including a createTime in the future, as
        // just now. For example, 129600 s is 1.5 days and rounds to 2, 5400 s rounds to 2 hours,
        // and exactly 3600 s is not over an hour, so it gives just now.
        long current = System.currentTimeMillis() / 1000;
        // Held as double so the divisions below keep their fractions until Math.round.
        double diff = current - createTime;
        if (diff > (24 * 60 * 60)) {
            return String.format(BaseApplication.getApplication().getString(R.string.days_ago), (int) Math.round(diff / (24 * 60 * 60)));
        }
        if (diff > (60 * 60)) {
            return String.format(BaseApplication.getApplication().getString(R.string.hours_ago), (int) Math.round(diff / (60 * 60)));
        }
        return BaseApplication.getApplication().getString(R.string.just_now);
    }

    /**
     * Deletes this entity through its DAO.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // myDao is set only when __setDaoSession receives a non-null session, and cleared again
        // when it receives null.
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
        // A null session detaches the bean: delete, refresh and update then throw, as do the lazy
        // getters whenever they need a query.
        myDao = daoSession != null ? daoSession.getFriendMessageBeanDao() : null;
    }

}
