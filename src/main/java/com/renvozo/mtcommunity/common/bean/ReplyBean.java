/*
 * Represents one reply to a comment in a feed, stored through greenDAO and passed between
 * components as a Parcelable. The poster and the replied-to user are to-one relations. Each keeps
 * a long id, a cached UserBean and a resolved-key marker, and the getters load the user from the
 * DaoSession only when the marker no longer matches the id. refresh, update and delete always need
 * __setDaoSession to have run first. The parcel form carries the ids, text, media and like state,
 * but not the UserBean objects or the session.
 */
package com.renvozo.mtcommunity.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;
import com.renvozo.mtcommunity.common.database.greendao.DaoSession;
import com.renvozo.mtcommunity.common.database.greendao.ReplyBeanDao;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.DaoException;

public class ReplyBean extends BaseBean implements Parcelable {

    private String comment_id;

    private String parentCommentId;

    private String feed_id;

    /**
     * to-one 关联 {@link UserBean}
     */
    private long userId;
    /**
     * The cached poster; it is valid only while user__resolvedKey equals userId.
     */
    private UserBean user;

    private String text;

    private long create_time;
    /**
     * to-one 关联 {@link UserBean}
     */
    private long replyUserId;
    /**
     * The cached replied-to user; it is valid only while reply_user__resolvedKey equals
     * replyUserId.
     */
    private UserBean reply_user;

    private List<FeedMedia> medias;

    private boolean liked;

    private int like_count;

    /**
     * Returns the first media item, or null when medias is null or empty, so callers need no size
     * check.
     */
    public FeedMedia getFeedMedia() {
        if (medias != null && !medias.isEmpty()) {
            return medias.get(0);
        }
        return null;
    }

    /**
     * Reloads this entity through its DAO.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        // myDao is set only by __setDaoSession. A bean made with new or from a parcel throws here
        // until the DAO layer attaches it.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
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



    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ReplyBeanDao myDao;

    /**
     * Null means the user has never been resolved; otherwise it holds the userId the cached user
     * was loaded or set for.
     */
    private transient Long user__resolvedKey;

    private transient Long reply_user__resolvedKey;


    /**
     * To-one relationship, resolved on first access.
     */
    public UserBean getUser() {
        // Example: with userId 5 and a resolved key of 5, the cached user is returned at once.
        // After setUserId(7) the two differ, and the next call loads id 7 through the DAO.
        long __key = this.userId;
        if (user__resolvedKey == null || !user__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The load runs outside the lock. Only the two assignments below are synchronized, so
            // the user and its key always change together.
            UserBean userNew = daoSession.getUserBeanDao().load(__key);
            synchronized (this) {
                user = userNew;
            	user__resolvedKey = __key;
            }
        }
        // Whatever the DAO returned is cached for that key, so the same id is not loaded again on
        // later calls.
        return user;
    }

    /**
     * setUser 会同步更新 userId
     */
    public void setUser(UserBean user) {
        // It rejects null, so userId always comes from a real user; this setter cannot clear the
        // poster.
        if (user == null) {
            throw new DaoException("To-one property 'userId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.user = user;
            userId = user.getUid();
            // Marking the key as resolved stops the next getUser from replacing this object with a
            // database load.
            user__resolvedKey = userId;
        }
    }

    public long getUserId() {
        return userId;
    }

    /**
     * It changes only the id. The cached user stays until getUser sees the mismatch and reloads.
     */
    public void setUserId(long user_id) {
        this.userId = user_id;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public UserBean getReply_user() {
        long __key = this.replyUserId;

        // This uses the same lazy check as getUser, keyed on replyUserId and its own marker.
        if (reply_user__resolvedKey == null || !reply_user__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserBean reply_userNew = daoSession.getUserBeanDao().load(__key);
            synchronized (this) {
                reply_user = reply_userNew;
            	reply_user__resolvedKey = __key;
            }
        }
        return reply_user;
    }

    /**
     * Returns the cached field without checking the key or touching the DAO. It works on detached
     * beans, but the result may be null or out of date.
     */
    public UserBean getOriginalUser(){
        return user;
    }

    public UserBean getOriginalReplyUser(){
        return reply_user;
    }

    /**
     * A null reply user is recorded as id -1 with the key already resolved to -1, so getReply_user
     * returns null without needing a session. A non-null user goes through setReply_user.
     */
    public void setOriginalReplyUser(UserBean replyUser){
        if (replyUser == null) {
            replyUserId = -1L;
            reply_user__resolvedKey = -1L;
            reply_user = null;
        } else {
            setReply_user(replyUser);
        }
    }

    public void setReplyUserId(long replyUserId) {
        this.replyUserId = replyUserId;
    }

    public long getReplyUserId() {
        return replyUserId;
    }

    /** To-one relationship, set new value. Will resolve it later, when accessed. */
    public void setReply_user(UserBean reply_user) {
        if (reply_user == null) {
            throw new DaoException("To-one property 'replyUserId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.reply_user = reply_user;
            replyUserId = reply_user.getUid();
            reply_user__resolvedKey = replyUserId;
        }
    }

 /**
 * Called by internal mechanisms, do not call yourself.
 */
public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the bean: both the session and the DAO become null, and later DAO
        // calls throw.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getReplyBeanDao() : null;
     }

     public String getComment_id() {
         return comment_id;
     }

     public void setComment_id(String comment_id) {
         this.comment_id = comment_id;
     }

     public String getParentCommentId() {
         return parentCommentId;
     }

     public void setParentCommentId(String parentCommentId) {
         this.parentCommentId = parentCommentId;
     }

     public String getFeed_id() {
         return feed_id;
     }

     public void setFeed_id(String feed_id) {
         this.feed_id = feed_id;
     }

     public String getText() {
         return text;
     }

     public void setText(String text) {
         this.text = text;
     }

     public long getCreate_time() {
         return create_time;
     }

     public void setCreate_time(long create_time) {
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
     * Copies the ids from the attached user objects and marks both relations resolved, so the
     * getters return these objects without a DAO. user must be non-null here. A missing reply user
     * is stored as id 0 with key 0, so getReply_user then returns null.
     */
    public void configBean() {
        userId = user.getUid();
        user__resolvedKey = userId;
        if (reply_user != null) {
            replyUserId = reply_user.getUid();
            reply_user__resolvedKey = replyUserId;
        } else {
            replyUserId = 0L;
            reply_user__resolvedKey = 0L;
        }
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

    public ReplyBean() {
    }

    /**
     * It sets ids only. Both resolved keys stay null, so the first getUser or getReply_user call
     * loads from the session.
     */
    public ReplyBean(String comment_id, String parent_comment_id, String feed_id, long user_id, String text, long create_time, long reply_user_id) {
        this.comment_id = comment_id;
        this.parentCommentId = parent_comment_id;
        this.feed_id = feed_id;
        this.userId = user_id;
        this.text = text;
        this.create_time = create_time;
        this.replyUserId = reply_user_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor field by field.
        dest.writeString(this.comment_id);
        dest.writeString(this.parentCommentId);
        dest.writeString(this.feed_id);
        // Only the user ids are written, not the UserBean objects, the session or the resolved
        // keys. An unparcelled bean therefore needs a session before getUser can return a user.
        dest.writeLong(this.userId);
        dest.writeString(this.text);
        dest.writeLong(this.create_time);
        dest.writeLong(this.replyUserId);
        // A leading flag byte lets the reader tell a null list (0) from a present one (1), because
        // readList needs an existing list to fill.
        if (medias == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.medias);
        }
        // The boolean is written as one byte, 1 for true and 0 for false, and read back with != 0.
        dest.writeByte((byte) (this.liked ? 1 : 0));
        dest.writeInt(this.like_count);
    }

    protected ReplyBean(Parcel in) {
        this.comment_id = in.readString();
        this.parentCommentId = in.readString();
        this.feed_id = in.readString();
        this.userId = in.readLong();
        this.text = in.readString();
        this.create_time = in.readLong();
        this.replyUserId = in.readLong();
        // Any flag value other than 1 leaves medias null.
        byte has_medias = in.readByte();
        if (has_medias == 1) {
            this.medias = new ArrayList<>();
            in.readList(this.medias, FeedMedia.class.getClassLoader());
        } else {
            this.medias = null;
        }
        this.liked = in.readByte() != 0;
        this.like_count = in.readInt();
    }

    public static final Creator<ReplyBean> CREATOR = new Creator<ReplyBean>() {
        @Override
        public ReplyBean createFromParcel(Parcel source) {
            return new ReplyBean(source);
        }

        @Override
        public ReplyBean[] newArray(int size) {
            return new ReplyBean[size];
        }
    };
}
