/*
 * Keeps one SQLite database for the community features and wraps it in greenDAO. The database
 * holds users, feeds with their media and text links, chat messages and conversations,
 * friend-activity messages, topics, comments, drafts, search users and recent @-mentions.
 * getInstance opens the database once and creates the shared DaoSession that every instance method
 * writes through. Save methods fan out to related tables: a feed or conversation also stores its
 * user and text links. Users go through saveUsers, which inserts new rows whole but updates only
 * name and avatar on rows already stored. Synchronized methods lock the instance, while the chat
 * and conversation methods lock the static lock object, and a thread can hold both. onUpgrade
 * migrates older schemas by dropping cache tables and adding columns step by step.
 */
package app.database;

import android.content.Context;
import android.text.TextUtils;

import app.community.db.DaoMaster;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.common.bean.AtUserBean;
import com.renvozo.mtcommunity.common.bean.ChatMsgBean;
import com.renvozo.mtcommunity.common.bean.CommentBean;
import com.renvozo.mtcommunity.common.bean.ConversationBean;
import com.renvozo.mtcommunity.common.bean.CreateFeedBean;
import com.renvozo.mtcommunity.common.bean.FeedBean;
import com.renvozo.mtcommunity.common.bean.FeedMedia;
import com.renvozo.mtcommunity.common.bean.FriendMessageBean;
import com.renvozo.mtcommunity.common.bean.FriendMessageCommentBean;
import com.renvozo.mtcommunity.common.bean.FriendMessageFeedBean;
import com.renvozo.mtcommunity.common.bean.FriendMessageUserBean;
import com.renvozo.mtcommunity.common.bean.HotBean;
import com.renvozo.mtcommunity.common.bean.LandmarkBean;
import com.renvozo.mtcommunity.common.bean.PublishPhotoBean;
import com.renvozo.mtcommunity.common.bean.ReplyBean;
import com.renvozo.mtcommunity.common.bean.SearchUserBean;
import com.renvozo.mtcommunity.common.bean.TextLinkParam;
import com.renvozo.mtcommunity.common.bean.TopicBean;
import com.renvozo.mtcommunity.common.bean.UserBean;
import com.renvozo.mtcommunity.common.database.greendao.AtUserBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.ChatMsgBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.CityLandMarkBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.CommentBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.ConversationBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.CreateFeedBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.DaoSession;
import com.renvozo.mtcommunity.common.database.greendao.EditorBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.FeedBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.FeedMediaDao;
import com.renvozo.mtcommunity.common.database.greendao.FriendMessageBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.FriendMessageCommentBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.FriendMessageFeedBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.FriendMessageUserBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.LandmarkBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.LocationBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.MagazineBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.PublishPhotoBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.ReplyBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.SearchUserBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.SimpleLandmarkBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.TagBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.TextLinkParamDao;
import com.renvozo.mtcommunity.common.database.greendao.TopicBeanDao;
import com.renvozo.mtcommunity.common.database.greendao.UserBeanDao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;

import org.greenrobot.greendao.database.Database;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

import community2.FeedMediaSizer;

/**
 * 数据库操作类
 */
public class CommunityDatabase extends DaoMaster.DevOpenHelper {
    @SuppressWarnings("unused")
    private static final String className = CommunityDatabase.class.getSimpleName();
    /**
     * Written once by getInstance under the class lock; volatile lets other threads see the
     * instance only after its constructor, and so daoSession, has finished.
     */
    private static volatile CommunityDatabase instance = null;
    /**
     * Static but assigned in the private constructor, which getInstance runs only once; every
     * instance method reads it directly or through getDaoSession.
     */
    private static DaoSession daoSession = null;
    /**
     * Monitor for chat-message and conversation reads and writes, separate from the instance
     * monitor of the synchronized methods. A synchronized method and a block on this lock can
     * therefore run at the same time.
     */
    private static final Object lock = new Object();
    /**
     * Compiled comment query, built lazily by the first queryComments call and reused by later
     * calls with a new parameter.
     */
    private static Query<CommentBean> commentQuery;

    /**
     * Private so only getInstance constructs it. getWritableDatabase opens the file (running
     * onCreate or onUpgrade as needed) before the session is made, so the session always sees the
     * current schema.
     */
    private CommunityDatabase(Context context) {
        super(context, "mtCommunity_database");
        daoSession = new DaoMaster(getWritableDatabase()).newSession();
    }

    /**
     * Returns at most two comments whose Feed_id equals feedId. The query is compiled once with a
     * placeholder and then rebound for each call. Example: feedId "f1" runs the cached query with
     * parameter 0 = "f1" and LIMIT 2.
     */
    public static List<CommentBean> queryComments(CommentBeanDao dao, String feedId) {
        synchronized (dao) {
            // Checked inside the block on the dao so that two first callers do not both build and
            // assign the query; only this lazy build is guarded.
            if (commentQuery == null) {
                QueryBuilder<CommentBean> builder = dao.queryBuilder();
                // eq(null) only reserves parameter slot 0; the real feed id is bound per call by
                // setParameter below.
                builder.where(CommentBeanDao.Properties.Feed_id.eq(null));
                builder.limit(2);

                commentQuery = builder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the query, so binding feedId here
        // cannot change the parameter another thread has bound on the shared instance.
        Query<CommentBean> query = commentQuery.forCurrentThread();
        query.setParameter(0, feedId);
        return query.list();
    }

    /**
     * Tests by primary-key load on uid whether the user is already stored; a null user counts as
     * not stored. saveUsers calls this once per user to split its batch.
     */
    private synchronized boolean hasUser(UserBean user) {
        return user != null &&
                daoSession.getUserBeanDao().load(user.getUid()) != null;
    }

    /**
     * Wraps a single user in a one-element list so that one and many users follow the same
     * new/existing split in saveUsers; null is ignored.
     */
    private synchronized void saveUser(UserBean user) {
        if (user != null) {
            List<UserBean> userList = new ArrayList<>();
            userList.add(user);
            saveUsers(userList);
        }
    }

    /**
     * Touches no table: for each feed it clears the loaded-from-network flag and lets
     * FeedMediaSizer reset the media heights. A null or empty list does nothing.
     */
    public static void markFeedsNotFromNet(List<FeedBean> feedList) {
        if (feedList != null && !feedList.isEmpty()) {
            for (FeedBean bean : feedList) {
                bean.setLoadFromNet(false);
                FeedMediaSizer.resetMediaHeights(bean);
            }
        }
    }

    /**
     * 批量保存/更新用户。
     * 先过滤掉非新用户，将新用户先整批插入数据库中，然后将非新用户批量更新
     *
     * @param userList 需要插入/更新的用户
     */
    private synchronized void saveUsers(List<UserBean> userList) {
        // Null or empty input writes nothing.
        if (userList == null || userList.isEmpty()) {
            return;
        }
        // Users already in USER_BEAN go to oldUserList, all others to newUserList. Two entries
        // with the same unstored uid both land in newUserList, and the later one wins the replace.
        final List<UserBean> oldUserList = new ArrayList<>();
        final List<UserBean> newUserList = new ArrayList<>();

        for (UserBean user : userList) {
            if (hasUser(user)) {
                oldUserList.add(user);
            } else {
                newUserList.add(user);
            }
        }
        // New users are written with every column in one transaction.
        if (!newUserList.isEmpty()) {
            getDaoSession().getUserBeanDao().insertOrReplaceInTx(newUserList);
        }
        if (oldUserList.isEmpty()) {
            return;
        }
        // Stored users get only screen name and avatar rewritten, so other columns of their row
        // keep the stored values even when the incoming bean holds different ones.
        List<String> sqls = new ArrayList<>();

        for (UserBean user : oldUserList) {
            sqls.add(buildUserUpdateSql(user.getUid(), user.getScreen_name(), user.getAvatar_url()));
        }
        // The raw statements run on the same database the user DAO uses, so the transaction below
        // covers USER_BEAN.
        final Database db = daoSession.getUserBeanDao().getDatabase();

        // All updates share one transaction. If any statement throws, setTransactionSuccessful is
        // skipped, endTransaction rolls every update back, and the exception is only printed, so
        // the caller never learns of it.
        try {
            db.beginTransaction();
            for (String sql : sqls) {
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction has its own try so that a failure while closing the transaction is
            // also only printed.
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 生成更新用户信息的SQL语句
     *
     * @return 更新用户的SQL语句
     */
    public synchronized String buildUserUpdateSql(long uid, String screenName, String avatarUrl) {
        // 转义单引号，使取值不会破坏SQL语句
        String safeScreenName = screenName == null ? "NULL" : "'" + screenName.replace("'", "''") + "'";
        String safeAvatarUrl = avatarUrl == null ? "NULL" : "'" + avatarUrl.replace("'", "''") + "'";
        // Builds one UPDATE on the hard-coded USER_BEAN table, with column names taken from the
        // generated properties and the uid appended as a bare number. Example: uid 7, screenName
        // O'Neil, avatarUrl null gives SET "<name column>"='O''Neil',"<avatar column>"=NULL WHERE
        // <uid column> = 7.
        return "UPDATE USER_BEAN SET "
                + "\"" + UserBeanDao.Properties.Screen_name.columnName + "\"=" + safeScreenName + ","
                + "\"" + UserBeanDao.Properties.Avatar_url.columnName + "\"=" + safeAvatarUrl
                + " WHERE " + UserBeanDao.Properties.Uid.columnName + " = " + uid;
    }

    /**
     * Double-checked locking: the unlocked read skips the monitor once the instance exists, and
     * the second check stops two racing first callers from each building one. The first call opens
     * the database on the calling thread with the application context.
     */
    public static CommunityDatabase getInstance() {
        if (instance == null) {
            synchronized (CommunityDatabase.class) {
                if (instance == null) {
                    instance = new CommunityDatabase(BaseApplication.getApplication());
                }
            }
        }
        return instance;
    }

    /**
     * The single session shared by all callers; its DAOs all write to the one database opened in
     * the constructor.
     */
    public DaoSession getDaoSession() {
        return daoSession;
    }

    /**
     * Loads every conversation with the given list flag and deletes them in one transaction.
     * clearConversations(boolean) removes the same rows with a single DELETE statement without
     * loading them first.
     */
    public void deleteConversationsByFlag(boolean flag) {
        QueryBuilder<ConversationBean> builder = getInstance().getDaoSession().getConversationBeanDao().queryBuilder();
        builder.where(ConversationBeanDao.Properties.IsUnfollowConversation.eq(flag));
        List<ConversationBean> beans = builder.list();
        getDaoSession().getConversationBeanDao().deleteInTx(beans);
    }

    /**
     * Keeps a recent @-mention list of at most ten users. A user already in it, found through the
     * bean's equals, only gets its atTime refreshed. A new user is inserted with the current time
     * after the oldest entry is dropped when exactly ten are stored. Example: ten stored and a new
     * one arrives, so the entry at index 9 (the oldest atTime) is deleted and the count stays ten.
     */
    public void saveAtUser(AtUserBean bean) {
        if (bean == null) {
            return;
        }
        List<AtUserBean> users = queryAtUsers();
        // Raw AbstractDao lets update, delete and insert take the beans without type arguments.
        AbstractDao dao = getInstance().getDaoSession().getAtUserBeanDao();
        if (users != null) {
            int index = users.indexOf(bean);
            if (index >= 0) {
                AtUserBean existBean = users.get(index);
                existBean.setAtTime(System.currentTimeMillis());
                dao.update(existBean);
            } else {
                int size = users.size();
                if (size == 10) {
                    dao.delete(users.get(9));
                }
                bean.setAtTime(System.currentTimeMillis());
                dao.insert(bean);
            }
        }
    }

    /**
     * Newest mention first, so index 0 is the most recent and the last index is the oldest, which
     * saveAtUser evicts.
     */
    public List<AtUserBean> queryAtUsers() {
        return getInstance().getDaoSession().getAtUserBeanDao().queryBuilder()
                .orderDesc(AtUserBeanDao.Properties.atTime)
                .list();
    }

    /**
     * Removes every stored search user.
     */
    public synchronized void clearSearchUsers() {
        daoSession.getSearchUserBeanDao().deleteAll();
    }

    /**
     * A message that carries a server message_id is matched against a stored row with that id. If
     * one is found, the bean takes over its localId and overwrites it, so no second row is made.
     * Otherwise the bean is stored with status 2, which is the status deleteUnsentChat keeps. A
     * message without message_id is stored as it is. Every branch holds the lock, so the lookup
     * and the write cannot be split by another locked caller.
     */
    public void saveChatMsg(ChatMsgBean bean) {
        if (bean == null) {
            return;
        }
        Long messageId = bean.getMessage_id();
        if (messageId != null) {
            synchronized (lock) {
                List<ChatMsgBean> chatMsg = getDaoSession().getChatMsgBeanDao()
                        .queryBuilder()
                        .where(ChatMsgBeanDao.Properties.message_id.eq(messageId))
                        .build()
                        .list();
                if (chatMsg != null && chatMsg.size() > 0) {
                    ChatMsgBean exist = chatMsg.get(0);
                    // Copying localId makes update target the existing row; saveConversation then
                    // reads this localId back from the bean.
                    bean.setLocalId(exist.getLocalId());
                    getDaoSession().getChatMsgBeanDao().update(bean);
                } else {
                    bean.setStatus(2);
                    getDaoSession().getChatMsgBeanDao().insertOrReplace(bean);
                }
            }

        } else {
            synchronized (lock) {
                getDaoSession().getChatMsgBeanDao().insertOrReplace(bean);
            }
        }


    }

    /**
     * Deletion goes by key, so a bean without localId is ignored.
     */
    public void deleteChatMsg(ChatMsgBean bean) {
        if (bean == null || bean.getLocalId() == null) {
            return;
        }
        synchronized (lock) {
            getDaoSession().getChatMsgBeanDao().delete(bean);
        }
    }

    /**
     * Stamps each message's text links with the message_id as their parent id and saves them. Then
     * every message in the list is stored in one transaction, including those that had no links.
     * No message_id lookup happens here, so unlike saveChatMsg the status is not set. A null
     * message_id becomes the text "null" through String.valueOf.
     */
    public void saveChatMsgs(List<ChatMsgBean> msgs) {
        if (msgs == null || msgs.size() == 0) {
            return;
        }
        synchronized (lock) {
            for (int i = 0; i < msgs.size(); i++) {
                ChatMsgBean msg = msgs.get(i);
                if (msg == null) {
                    continue;
                }
                List<TextLinkParam> texts = msg.getText_link_params();
                if (texts == null || texts.isEmpty()) {
                    // Skips only the link step for this message; the message itself is still
                    // written by the bulk insert after the loop.
                    continue;
                }
                for (TextLinkParam textLinkParam : texts) {
                    textLinkParam.setParent_feed_id(String.valueOf(msg.getMessage_id()));
                }
                saveTextLinks(texts);
            }
            getDaoSession().getChatMsgBeanDao().insertOrReplaceInTx(msgs);
        }
    }

    /**
     * Order matters: saveChatMsg fills the last message's localId (from the matching stored row or
     * from the insert) before the conversation copies it into message_id, so the conversation row
     * points at the stored message.
     */
    public void saveConversation(ConversationBean conversation) {
        if (conversation == null) {
            return;
        }
        saveUser(conversation.getUser());
        saveChatMsg(conversation.getLast_message());
        if (conversation.getLast_message() != null) {
            conversation.setMessage_id(conversation.getLast_message().getLocalId());
        }
        getDaoSession().getConversationBeanDao().insertOrReplace(conversation);
    }

    /**
     * Updates by key, so the conversation must already be stored.
     */
    public void updateConversation(ConversationBean conversation) {
        if (conversation == null) {
            return;
        }
        getDaoSession().getConversationBeanDao().update(conversation);
    }

    /**
     * Batch form of saveConversation, all under the lock. It saves text links, users and last
     * messages first, then drops conversations with no last message, points the rest at their
     * message's localId and stores them in one transaction.
     */
    public void saveConversations(List<ConversationBean> conversationList) {
        if (conversationList == null || conversationList.size() <= 0) {
            return;
        }
        synchronized (lock) {
            List<ChatMsgBean> chatMsgList = new ArrayList<>();
            List<UserBean> userBeans = new ArrayList<>();
            for (int i = 0; i < conversationList.size(); i++) {
                ConversationBean conversationBean = conversationList.get(i);
                if (conversationBean.getLast_message() != null) {
                    chatMsgList.add(conversationBean.getLast_message());
                    List<TextLinkParam> texts = conversationBean.getLast_message().getText_link_params();
                    if (texts != null && !texts.isEmpty()) {
                        for (TextLinkParam textLinkParam : texts) {
                            textLinkParam.setParent_feed_id(String.valueOf(conversationBean.getLast_message().getMessage_id()));
                        }
                        saveTextLinks(texts);
                    }
                }
                if (conversationBean.getUser() != null) {
                    userBeans.add(conversationBean.getUser());
                }
            }
            // Users are split by saveUsers, so already-stored users only get name and avatar
            // updated.
            saveUsers(userBeans);
            // Messages are written in bulk without the message_id lookup of saveChatMsg; the
            // insert fills each message's localId for the loop below.
            getDaoSession().getChatMsgBeanDao().insertOrReplaceInTx(chatMsgList);
            // Removes through the iterator from the caller's own list, so after this call that
            // list no longer holds conversations without a last message.
            Iterator<ConversationBean> iterator = conversationList.iterator();
            while (iterator.hasNext()) {
                ConversationBean bean = iterator.next();
                ChatMsgBean msgBean = bean.getLast_message();
                if (msgBean == null) {
                    iterator.remove();
                    continue;
                }
                // A message whose localId is still null leaves the conversation's message_id as it
                // was.
                if (msgBean.getLocalId() != null) {
                    bean.setMessage_id(msgBean.getLocalId());
                }
            }
            getDaoSession().getConversationBeanDao().insertOrReplaceInTx(conversationList);
        }
    }

    /**
     * Removes every conversation of both lists.
     */
    public synchronized void clearConversations() {
        daoSession.getConversationBeanDao().deleteAll();
    }

    /** Deletes the stored conversations of one list: the unfollowed people's, or the others. */
    public synchronized void clearConversations(boolean isUnfollow) {
        // One DELETE statement on the matching rows, without loading them, unlike
        // deleteConversationsByFlag, which loads and then deletes.
        daoSession.getConversationBeanDao().queryBuilder()
                .where(ConversationBeanDao.Properties.IsUnfollowConversation.eq(isUnfollow))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * The stored conversations of one list whose last message was not sent (status other than 0),
     * newest first: the ones queryFilteredConversations leaves out.
     */
    public List<ConversationBean> queryFaultConversations(boolean isUnfollow) {
        // Walks the list from queryConversations, so results keep its newest-first order by last
        // message time.
        List<ConversationBean> faults = new ArrayList<>();
        for (ConversationBean bean : queryConversations(isUnfollow)) {
            ChatMsgBean last = bean.getLast_message();
            // A conversation with no last message, or one whose status is null, is not counted.
            // Example: statuses 0, 1 and null yield only the status-1 conversation.
            if (last != null && last.getStatus() != null && last.getStatus() != 0) {
                faults.add(bean);
            }
        }
        return faults;
    }

    /**
     * If the conversation names a partner uid, it deletes every message to or from that uid and
     * every conversation row with that uid, whatever its list flag. Without a partner uid, it
     * deletes just this conversation, and only when its message_id is set and non-zero.
     */
    public void deleteConversation(ConversationBean conversation) {
        if (conversation == null) {
            return;
        }
        if (conversation.getUidChatWith() != null) {
            deleteChatMsgsByUid(conversation.getUidChatWith());
            List<ConversationBean> beans = getInstance().getDaoSession().getConversationBeanDao()
                    .queryBuilder()
                    .where(ConversationBeanDao.Properties.UidChatWith.eq(conversation.getUidChatWith()))
                    .build()
                    .list();
            if (beans != null) {
                getDaoSession().getConversationBeanDao().deleteInTx(beans);
            }
        } else {
            if (conversation.getMessage_id() != null && conversation.getMessage_id() != 0) {
                getDaoSession().getConversationBeanDao().delete(conversation);
            }
        }
    }

    /**
     * Lists one list's conversations, newest last message first, with Message_id descending as the
     * tie-break. It then drops those whose last message has a non-zero status; conversations
     * without a last message are kept. Example: statuses 0, 3 and no message keep the first and
     * third.
     */
    public List<ConversationBean> queryFilteredConversations(boolean isUnfollow) {
        List<ConversationBean> tempBeans =
                getInstance().getDaoSession()
                        .getConversationBeanDao()
                        .queryBuilder()
                        .where(ConversationBeanDao.Properties.IsUnfollowConversation.eq(isUnfollow))
                        .orderDesc(ConversationBeanDao.Properties.Last_message_time, ConversationBeanDao.Properties.Message_id)
                        .build()
                        .list();
        Iterator<ConversationBean> iterator = tempBeans.iterator();
        while (iterator.hasNext()) {
            ConversationBean bean = iterator.next();
            if (bean.getLast_message() != null && bean.getLast_message().getStatus().intValue() != 0) {
                iterator.remove();
            }
        }
        return tempBeans;
    }

    /**
     * Same list filter under the lock, ordered by last message time only and with no status
     * filtering.
     */
    public List<ConversationBean> queryConversations(boolean isUnfollow) {
        synchronized (lock) {
            QueryBuilder<ConversationBean> builder = getDaoSession().getConversationBeanDao().queryBuilder();
            builder.where(ConversationBeanDao.Properties.IsUnfollowConversation.eq(isUnfollow));
            builder.orderDesc(ConversationBeanDao.Properties.Last_message_time);
            return builder.build().list();
        }
    }

    /**
     * Returns null when no conversation has this partner uid; greenDAO's unique throws if more
     * than one row matches.
     */
    public ConversationBean getConversationByUid(Long uid) {
        return getDaoSession().getConversationBeanDao()
                .queryBuilder()
                .where(ConversationBeanDao.Properties.UidChatWith.eq(uid))
                .build()
                .unique();
    }

    /**
     * Deletes messages exchanged with uid in either direction whose status is not 2, as status <>
     * 2 AND (receiver = uid OR sender = uid). Rows with a NULL status also survive, since the SQL
     * comparison is not true for NULL.
     */
    public void deleteUnsentChat(Long uid) {
        if (uid == null) {
            return;
        }
        getDaoSession().getChatMsgBeanDao()
                .queryBuilder()
                .where(ChatMsgBeanDao.Properties.status.notEq(2))
                .whereOr(ChatMsgBeanDao.Properties.receiver_id.eq(uid), ChatMsgBeanDao.Properties.sender_id.eq(uid))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * Loads every message sent to or received from uid and deletes them in one transaction; a null
     * uid does nothing.
     */
    public void deleteChatMsgsByUid(Long uid) {
        if (uid == null) {
            return;
        }
        List<ChatMsgBean> chatMsgBeans = getInstance().getDaoSession().getChatMsgBeanDao()
                .queryBuilder()
                .whereOr(ChatMsgBeanDao.Properties.receiver_id.eq(uid), ChatMsgBeanDao.Properties.sender_id.eq(uid))
                .build()
                .list();
        if (chatMsgBeans != null) {
            getDaoSession().getChatMsgBeanDao().deleteInTx(chatMsgBeans);
        }
    }

    /**
     * Returns null, not an empty list, for ids of zero or below, so callers must check for null;
     * otherwise it returns all landmarks under that city landmark.
     */
    public synchronized List<LandmarkBean> queryLandmarks(long cityLandmarkId) {
        if (cityLandmarkId <= 0) {
            return null;
        }
        return daoSession.getLandmarkBeanDao()
                .queryBuilder()
                .where(LandmarkBeanDao.Properties.City_landmark_id.eq(cityLandmarkId))
                .list();
    }

    /**
     * Returns the newest `limit` messages between the two users in both directions, ordered by
     * create_time and then localId, both descending. A timeLastOpen of -1 means no time bound. Any
     * other value keeps only messages created strictly before it: with limit 20 and timeLastOpen
     * T, at most 20 messages older than T come back.
     */
    public List<ChatMsgBean> queryChatMessages(long uid, long uidTalkingWith, int limit, long timeLastOpen) {
        synchronized (lock) {
            QueryBuilder<ChatMsgBean> builder = getInstance().getDaoSession().getChatMsgBeanDao().queryBuilder();
            WhereCondition condition;
            if (timeLastOpen == -1) {
                condition = builder.or(
                        builder.and(ChatMsgBeanDao.Properties.sender_id.eq(uid), ChatMsgBeanDao.Properties.receiver_id.eq(uidTalkingWith)),
                        builder.and(ChatMsgBeanDao.Properties.sender_id.eq(uidTalkingWith), ChatMsgBeanDao.Properties.receiver_id.eq(uid)));
            } else {
                condition = builder.or(
                        builder.and(ChatMsgBeanDao.Properties.sender_id.eq(uid), ChatMsgBeanDao.Properties.receiver_id.eq(uidTalkingWith), ChatMsgBeanDao.Properties.create_time.lt(timeLastOpen)),
                        builder.and(ChatMsgBeanDao.Properties.sender_id.eq(uidTalkingWith), ChatMsgBeanDao.Properties.receiver_id.eq(uid), ChatMsgBeanDao.Properties.create_time.lt(timeLastOpen)));
            }
            builder.where(condition);

            // The result comes from this second builder, which carries the same condition plus
            // order and limit.
            QueryBuilder<ChatMsgBean> limitBuilder = getInstance().getDaoSession().getChatMsgBeanDao().queryBuilder();
            limitBuilder.where(condition);
            limitBuilder.orderDesc(ChatMsgBeanDao.Properties.create_time, ChatMsgBeanDao.Properties.localId);
            limitBuilder.limit(limit);
            return limitBuilder.list();
        }
    }

    /**
     * Primary-key load; null when the topic is not stored.
     */
    public synchronized TopicBean getTopicByKey(String topicKey) {
        return daoSession.getTopicBeanDao().load(topicKey);
    }

    /**
     * Stores the topic and then its text links, each stamped with the topic_id as parent id; the
     * same column holds the message id for links saved with chat messages.
     */
    public synchronized void saveTopic(TopicBean topicBean) {
        if (topicBean == null) {
            return;
        }
        daoSession.getTopicBeanDao().insertOrReplace(topicBean);
        List<TextLinkParam> texts = topicBean.getText_link_params();
        if (texts != null && !texts.isEmpty()) {
            for (TextLinkParam textLinkParam : texts) {
                textLinkParam.setParent_feed_id(String.valueOf(topicBean.getTopic_id()));
            }
            saveTextLinks(texts);
        }
    }

    /**
     * Stores the birthday through AccountLoginHelper, then replaces the whole user row. saveUsers,
     * by contrast, changes only name and avatar on an existing user.
     */
    public synchronized void updateUser(UserBean user) {
        if (user == null) {
            return;
        }
        AccountLoginHelper.saveBirthday(user.getBirthday());
        getInstance().getDaoSession().getUserBeanDao().insertOrReplace(user);
    }

    /**
     * Primary-key load of a user; null when absent.
     */
    public UserBean getUserById(long uid) {
        return getInstance().getDaoSession().getUserBeanDao().load(uid);
    }

    /**
     * The same load as getUserById, taken under the instance monitor.
     */
    public synchronized UserBean getUserByUid(long uid) {
        return getInstance().getDaoSession().getUserBeanDao().load(uid);
    }

    /**
     * The same primary-key load as getUserById, without locking.
     */
    public UserBean findUserByUid(long uid) {
        return getInstance().getDaoSession().getUserBeanDao().load(uid);
    }

    /**
     * Primary-key load of one feed; null when absent.
     */
    public FeedBean getFeedByKey(String key) {
        return getInstance().getDaoSession().getFeedBeanDao().load(key);
    }

    /**
     * Replaces the feed row only; its media, user and text links are not written, unlike
     * saveFeeds.
     */
    public synchronized void updateFeed(FeedBean bean) {
        if (bean == null) {
            return;
        }
        getDaoSession().getFeedBeanDao().insertOrReplace(bean);
    }

    /**
     * Copies only the like count and liked flag onto the stored feed and writes it back. Other
     * stored columns stay as they are. An empty key or a feed that is not stored writes nothing.
     * The nested call to the synchronized updateFeed works because Java monitors are reentrant.
     */
    public synchronized void updateFeedLike(FeedBean bean) {
        if (bean == null) {
            return;
        }
        if (TextUtils.isEmpty(bean.getKey())) {
            return;
        }
        FeedBean feedBean = getFeedByKey(bean.getKey());
        if (feedBean != null) {
            feedBean.setLike_count(bean.getLike_count());
            feedBean.setIs_liked(bean.getIs_liked());
            updateFeed(feedBean);
        }
    }

    /**
     * 保存文字链关联的Bean
     */
    public synchronized void saveTextLinks(List<TextLinkParam> params) {
        // Null or empty input writes nothing.
        if (params == null || params.isEmpty()) {
            return;
        }
        // One transaction; a link with a key already stored replaces that row.
        getInstance().getDaoSession().getTextLinkParamDao().insertOrReplaceInTx(params);
    }

    /**
     * Routes through saveUser, so a stored user only gets name and avatar updated.
     */
    public void cacheUser(UserBean userBean) {
        if (userBean == null) {
            return;
        }
        saveUser(userBean);
    }

    /**
     * Deletes by matching the given value against the feedId column with one DELETE statement; an
     * empty or null key does nothing.
     */
    public synchronized void deleteFeedByKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        getDaoSession()
                .getFeedBeanDao()
                .queryBuilder()
                .where(FeedBeanDao.Properties.feedId.eq(key))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * Updates by key, so the photo must already be stored; null is ignored.
     */
    public synchronized void updatePublishPhoto(PublishPhotoBean photoBean) {
        if (photoBean != null) {
            getInstance().getDaoSession().getPublishPhotoBeanDao().update(photoBean);
        }
    }

    /**
     * clearAll empties only the friend message table, not its feed, comment and user tables. A
     * null or empty list also empties that table, whatever clearAll is. Otherwise the messages are
     * stored first. Their feeds, comments, follow users and every user found on the way are then
     * gathered and each kind stored in one batch.
     */
    public void saveFriendMessages(List<FriendMessageBean> messageList, boolean clearAll) {
        if (clearAll) {
            getDaoSession().getFriendMessageBeanDao().deleteAll();
        }
        if (messageList != null && !messageList.isEmpty()) {
            getDaoSession().getFriendMessageBeanDao().insertOrReplaceInTx(messageList);
            List<FriendMessageFeedBean> feedMessageList = new ArrayList<>();
            List<FriendMessageCommentBean> commentMessageList = new ArrayList<>();
            List<FriendMessageUserBean> userList = new ArrayList<>();
            List<UserBean> usersToCache = new ArrayList<>(messageList.size());
            for (FriendMessageBean message : messageList) {
                usersToCache.add(message.user);
                if (message.feeds != null && message.feeds.size() > 0) {
                    for (FriendMessageFeedBean feedBean : message.feeds) {
                        // Each feed row gets a key built from the moment id and feed id, plus the
                        // moment id and its user's uid, so rows can later be found and deleted by
                        // moment. A feed without a user makes this throw NullPointerException.
                        feedBean.key = message.momentId + feedBean.feedId;
                        feedBean.momentId = message.momentId;
                        feedBean.uid = feedBean.user.getUid();
                        usersToCache.add(feedBean.user);
                    }
                    feedMessageList.addAll(message.feeds);
                }
                if (message.comment != null) {
                    commentMessageList.add(message.comment);
                    if (message.comment.user != null) {
                        usersToCache.add(message.comment.user);
                    }
                }
                if (message.followUsers != null) {
                    userList.addAll(message.followUsers);
                }
            }
            if (!feedMessageList.isEmpty()) {
                getDaoSession().getFriendMessageFeedBeanDao().insertOrReplaceInTx(feedMessageList);
            }
            if (!commentMessageList.isEmpty()) {
                getDaoSession().getFriendMessageCommentBeanDao().insertOrReplaceInTx(commentMessageList);
            }
            if (!userList.isEmpty()) {
                getDaoSession().getFriendMessageUserBeanDao().insertOrReplaceInTx(userList);
            }
            if (!usersToCache.isEmpty()) {
                // Users collected from messages, feeds and comments go through saveUsers, so
                // already-stored ones only get name and avatar updated.
                saveUsers(usersToCache);
            }
        } else {
            getDaoSession().getFriendMessageBeanDao().deleteAll();
        }
    }

    public void deleteExpiredFriendMessages() {
        // Cutoff in seconds: now minus 30 × 24 × 60 × 60 = 2,592,000. Example: now 3,000,000 s
        // gives a cutoff of 408,000, and messages created at or before it expire.
        long time = System.currentTimeMillis() / 1000 - 30 * 24 * 60 * 60;
        List<FriendMessageBean> oldList = getDaoSession().getFriendMessageBeanDao().queryBuilder()
                .where(FriendMessageBeanDao.Properties.CREATE_TIME.le(time))
                .build()
                .list();

        if (oldList != null && !oldList.isEmpty()) {
            // Moment ids of the expired messages key the deletes in all four friend-message
            // tables, so a moment's feeds, comment and users go with it.
            List<Object> ids = new ArrayList<>(oldList.size());
            for (FriendMessageBean msg : oldList) {
                ids.add(msg.momentId);
            }
            getDaoSession().getFriendMessageBeanDao().queryBuilder()
                    .where(FriendMessageBeanDao.Properties.MOMENT_ID.in(ids))
                    .buildDelete()
                    .executeDeleteWithoutDetachingEntities();
            getDaoSession().getFriendMessageCommentBeanDao().queryBuilder()
                    .where(FriendMessageCommentBeanDao.Properties.MOMENT_ID.in(ids))
                    .buildDelete()
                    .executeDeleteWithoutDetachingEntities();
            getDaoSession().getFriendMessageUserBeanDao().queryBuilder()
                    .where(FriendMessageUserBeanDao.Properties.MomentId.in(ids))
                    .buildDelete()
                    .executeDeleteWithoutDetachingEntities();
            getDaoSession().getFriendMessageFeedBeanDao().queryBuilder()
                    .where(FriendMessageFeedBeanDao.Properties.MomentId.in(ids))
                    .buildDelete()
                    .executeDeleteWithoutDetachingEntities();
        }
    }

    public synchronized List<FriendMessageBean> queryRecentFriendMessages() {
        // Uses the same 30-day cutoff as deleteExpiredFriendMessages, but keeps rows strictly
        // newer (gt against le), so the two split rows exactly at the cutoff.
        long time = System.currentTimeMillis() / 1000 - 30 * 24 * 60 * 60;
        // Only rows saved for the signed-in account uid are returned, newest first.
        long uid = AccountLoginHelper.getCurrentUid();
        QueryBuilder<FriendMessageBean> builder = getDaoSession().getFriendMessageBeanDao().queryBuilder();
        builder.where(FriendMessageBeanDao.Properties.CREATE_TIME.gt(time), FriendMessageBeanDao.Properties.CURRENT_UID.eq(uid));
        builder.orderDesc(FriendMessageBeanDao.Properties.CREATE_TIME);
        return builder.build().list();
    }

    /**
     * Deletes the given search users by key in one transaction and writes nothing; null is
     * ignored.
     */
    public void updateSearchUsers(List<SearchUserBean> beans) {
        if (beans == null) {
            return;
        }
        getInstance().getDaoSession().getSearchUserBeanDao().deleteInTx(beans);
    }

    /**
     * 保存用户搜索列表
     */
    public synchronized void saveSearchUsers(List<SearchUserBean> beans) {
        // Null is ignored; an empty list reaches insertOrReplaceInTx and writes nothing.
        if (beans == null) {
            return;
        }
        getInstance().getDaoSession().getSearchUserBeanDao().insertOrReplaceInTx(beans);
    }

    /**
     * Returns drafts whose Publish_status is exactly 4, in no set order.
     */
    public List<CreateFeedBean> queryCreateFeeds() {
        List<CreateFeedBean> beans = getInstance().getDaoSession().getCreateFeedBeanDao().queryBuilder()
                .where(CreateFeedBeanDao.Properties.Publish_status.eq(4))
                .list();
        return beans == null ? null : beans;
    }

    /**
     * Returns drafts with Publish_status of 4 or more, newest Create_publish_time first.
     */
    public List<CreateFeedBean> queryOrderedCreateFeeds() {
        return getInstance().getDaoSession().getCreateFeedBeanDao().queryBuilder()
                .where(CreateFeedBeanDao.Properties.Publish_status.ge(4))
                .orderDesc(CreateFeedBeanDao.Properties.Create_publish_time)
                .list();
    }

    /**
     * Keeps search users with Friendship_status 0 or higher, which leaves out negative and NULL
     * values, sorted ascending by the Pingying column.
     */
    public List<SearchUserBean> querySearchUsers() {
        return getInstance().getDaoSession().getSearchUserBeanDao().queryBuilder()
                .where(SearchUserBeanDao.Properties.Friendship_status.ge(0))
                .orderAsc(SearchUserBeanDao.Properties.Pingying)
                .list();
    }

    public synchronized void clearFeeds(int type, long timestamp) {

    }

    /**
     * Removes every feed row of this type with one DELETE; their media, users and links stay.
     */
    public synchronized void deleteFeedsByType(int type) {
        getDaoSession().getFeedBeanDao().queryBuilder()
                .where(FeedBeanDao.Properties.type.eq(type))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * 保存信息流数据到DB中，同时保存用户、媒体和文字链信息。
     *
     * @param feeds    需要保存的feed
     * @param clearDb  是否先删除该类型的feed
     * @param feedType feed的类型
     */
    public synchronized void saveFeeds(final List<FeedBean> feeds, boolean clearDb, int feedType) {
        // A null list returns before any clearing, so it never empties the type. An empty list
        // with clearDb true clears the type and stores nothing.
        if (feeds == null) {
            return;
        }
        // feedType drives only this delete; the saved feeds keep whatever type they already carry.
        if (clearDb) {
            deleteFeedsByType(feedType);
        }
        if (feeds.size() > 0) {
            List<TextLinkParam> texts = new ArrayList<>();
            List<FeedMedia> medias = new ArrayList<>();
            List<UserBean> users = new ArrayList<>();
            List<LandmarkBean> landmarks = new ArrayList<>();
            // Null feeds are skipped while media, users and text links are gathered.
            for (FeedBean feed : feeds) {
                if (feed == null) {
                    continue;
                }
                List<FeedMedia> tempMedias = feed.getMedias();
                if (tempMedias != null) {
                    medias.addAll(tempMedias);
                }
                UserBean user = feed.getUser();
                if (user != null) {
                    users.add(user);
                }
                List<TextLinkParam> tmpTxts = feed.getText_link_params();
                if (tmpTxts != null && !tmpTxts.isEmpty()) {
                    texts.addAll(tmpTxts);
                }
                LandmarkBean landmark = feed.getLandmark();
                if (landmark != null) {
                    landmarks.add(landmark);
                }

            }
            // Feeds, media, users and text links are written in four separate transactions. Text
            // links are saved with whatever parent id they carry, since this method does not stamp
            // them.
            getDaoSession().getFeedBeanDao().insertOrReplaceInTx(feeds);
            if (medias.size() > 0) {
                getDaoSession().getFeedMediaDao().insertOrReplaceInTx(medias);
            }
            if (!users.isEmpty()) {
                // Users are split by saveUsers, so stored users only get name and avatar updated.
                saveUsers(users);
            }
            saveTextLinks(texts);
        }
    }

    /**
     * All feeds of one type, with no ordering.
     */
    public synchronized List<FeedBean> queryFeedsByType(int type) {
        return getDaoSession().getFeedBeanDao().queryBuilder()
                .where(FeedBeanDao.Properties.type.eq(type))
                .build()
                .list();
    }

    /**
     * Keeps only items with item_type 1 and replaces every type-1 feed with them. Example: five
     * hot items, three of type 1, so stored type-1 feeds are deleted and those three stored. A
     * list with no type-1 item still clears the type-1 rows, because saveFeeds receives an empty,
     * non-null list.
     */
    public synchronized void saveHotFeeds(List<HotBean> hotFeedList) {
        if (hotFeedList == null || hotFeedList.isEmpty()) {
            return;
        }
        List<FeedBean> feedList = new ArrayList<>();
        for (int i = 0; i < hotFeedList.size(); i++) {
            HotBean hotFeedBean = hotFeedList.get(i);
            if (hotFeedBean.getItem_type() == 1) {
                feedList.add(hotFeedBean.getFeedBean());
            }
        }
        saveFeeds(feedList, true, 1);
    }

    /**
     * At most 20 feeds of this type whose dbCacheKey equals timestamp, newest createTime first.
     */
    public synchronized List<FeedBean> queryOrderedFeedsPage(int feedType, long timestamp) {
        return getDaoSession().getFeedBeanDao().queryBuilder()
                .where(FeedBeanDao.Properties.type.eq(feedType))
                .where(FeedBeanDao.Properties.dbCacheKey.eq(timestamp))
                .orderDesc(FeedBeanDao.Properties.createTime)
                .limit(Integer.parseInt("20"))
                .build()
                .list();
    }

    /**
     * The offset argument is used as the row limit, not as a skip count: offset 30 returns the 30
     * newest feeds of the type by createTime.
     */
    public synchronized List<FeedBean> queryFeedsPage(int feedType, int offset) {
        return getDaoSession().getFeedBeanDao().queryBuilder()
                .where(FeedBeanDao.Properties.type.eq(feedType))
                .orderDesc(FeedBeanDao.Properties.createTime)
                .limit(offset)
                .build()
                .list();
    }


    public synchronized List<FeedBean> queryUnusedFeeds(int feedType, long timeBefore) {
        throw new IllegalArgumentException("unused method");
    }

    /**
     * At most 20 feeds of this type with dbCacheKey equal to timestamp, in no set order.
     */
    public synchronized List<FeedBean> queryFeedsLimitedByTime(int feedType, long timestamp) {
        return getDaoSession().getFeedBeanDao().queryBuilder()
                .where(FeedBeanDao.Properties.type.eq(feedType))
                .where(FeedBeanDao.Properties.dbCacheKey.eq(timestamp))
                .limit(Integer.parseInt("20"))
                .build()
                .list();
    }

    /**
     * Filters on the uid column equal to timeAfter, newest createTime first, at most 20 rows.
     */
    public synchronized List<FeedBean> queryFeedsAfterTime(int feedType, long timeAfter) {
        return getDaoSession().getFeedBeanDao().queryBuilder()
                .where(FeedBeanDao.Properties.type.eq(feedType))
                .where(FeedBeanDao.Properties.uid.eq(timeAfter))
                .orderDesc(FeedBeanDao.Properties.createTime)
                .limit(Integer.parseInt("20"))
                .build()
                .list();
    }

    /**
     * Same filter as queryFeedsLimitedByTime but ordered by position ascending, at most 20 rows.
     */
    public synchronized List<FeedBean> queryFeedsByTimeDesc(int feedType, long timeStamp) {
        return getDaoSession().getFeedBeanDao().queryBuilder()
                .where(FeedBeanDao.Properties.type.eq(feedType))
                .where(FeedBeanDao.Properties.dbCacheKey.eq(timeStamp))
                .orderAsc(FeedBeanDao.Properties.position)
                .limit(Integer.parseInt("20"))
                .build()
                .list();
    }

    /**
     * At most 20 feeds of this type with dbCacheKey equal to the argument, unordered; the same
     * query as queryFeedsLimitedByTime.
     */
    public synchronized List<FeedBean> queryFeedsPageByTime(int feedType, long dbCacheKey) {
        return getDaoSession().getFeedBeanDao().queryBuilder()
                .where(FeedBeanDao.Properties.type.eq(feedType))
                .where(FeedBeanDao.Properties.dbCacheKey.eq(dbCacheKey))
                .limit(Integer.parseInt("20"))
                .build()
                .list();
    }

    /**
     * Removes feeds of this type whose dbCacheKey equals the argument exactly; no range is
     * applied.
     */
    public synchronized void deleteFeedsBefore(int feedType, long timeBefore) {
        getDaoSession().getFeedBeanDao().queryBuilder()
                .where(FeedBeanDao.Properties.type.eq(feedType))
                .where(FeedBeanDao.Properties.dbCacheKey.eq(timeBefore))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * Same exact-match delete as deleteFeedsBefore: type and dbCacheKey equal to the argument.
     */
    public synchronized void deleteFeedsAfter(int feedType, long timeAfter) {
        getDaoSession().getFeedBeanDao().queryBuilder()
                .where(FeedBeanDao.Properties.type.eq(feedType))
                .where(FeedBeanDao.Properties.dbCacheKey.eq(timeAfter))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * Deletes feeds of this type whose uid column equals the time argument.
     */
    public synchronized void deleteFeedsBeforeTime(int feedType, long time) {
        getDaoSession().getFeedBeanDao().queryBuilder()
                .where(FeedBeanDao.Properties.type.eq(feedType))
                .where(FeedBeanDao.Properties.uid.eq(time))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * Exact-match delete on type and dbCacheKey, the same as deleteFeedsBefore.
     */
    public synchronized void deleteFeedsByTimeDesc(int feedType, long timeAfter) {
        getDaoSession().getFeedBeanDao().queryBuilder()
                .where(FeedBeanDao.Properties.type.eq(feedType))
                .where(FeedBeanDao.Properties.dbCacheKey.eq(timeAfter))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * Exact-match delete on type and dbCacheKey, the same as deleteFeedsBefore.
     */
    public synchronized void deleteOldFeeds(int feedType, long timeAfter) {
        getDaoSession().getFeedBeanDao().queryBuilder()
                .where(FeedBeanDao.Properties.type.eq(feedType))
                .where(FeedBeanDao.Properties.dbCacheKey.eq(timeAfter))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // Schemas at version 3 or below go to DevOpenHelper's own upgrade, which drops and
        // recreates the generated tables.
        if (oldVersion <= 3) {
            super.onUpgrade(db, oldVersion, newVersion);
        } else {
            // The listed cache tables are dropped, using IF EXISTS, and recreated empty, so their
            // data is lost but their schema is current. USER_BEAN and CHAT_MSG_BEAN are not
            // dropped here and keep their rows, which is why they need the ALTER steps further
            // down.
            FeedBeanDao.dropTable(db, true);
            FeedMediaDao.dropTable(db, true);
            SearchUserBeanDao.dropTable(db, true);
            EditorBeanDao.dropTable(db, true);
            CommentBeanDao.dropTable(db, true);
            ReplyBeanDao.dropTable(db, true);
            MagazineBeanDao.dropTable(db, true);
            TextLinkParamDao.dropTable(db, true);
            LandmarkBeanDao.dropTable(db, true);
            CityLandMarkBeanDao.dropTable(db, true);
            SimpleLandmarkBeanDao.dropTable(db, true);
            LocationBeanDao.dropTable(db, true);
            FriendMessageBeanDao.dropTable(db, true);
            FriendMessageFeedBeanDao.dropTable(db, true);
            FriendMessageCommentBeanDao.dropTable(db, true);
            FriendMessageUserBeanDao.dropTable(db, true);
            FeedBeanDao.createTable(db, false);
            FeedMediaDao.createTable(db, false);
            SearchUserBeanDao.createTable(db, false);
            EditorBeanDao.createTable(db, false);
            CommentBeanDao.createTable(db, false);
            ReplyBeanDao.createTable(db, false);
            MagazineBeanDao.createTable(db, false);
            TextLinkParamDao.createTable(db, false);
            LandmarkBeanDao.createTable(db, false);
            CityLandMarkBeanDao.createTable(db, false);
            SimpleLandmarkBeanDao.createTable(db, false);
            LocationBeanDao.createTable(db, false);
            FriendMessageBeanDao.createTable(db, false);
            FriendMessageFeedBeanDao.createTable(db, false);
            FriendMessageCommentBeanDao.createTable(db, false);
            FriendMessageUserBeanDao.createTable(db, false);

            // Below 18 the draft, photo, mention, topic and tag tables are rebuilt empty at the
            // current schema, so none of their column additions in the else branch are needed.
            if (oldVersion < 18) {
                CreateFeedBeanDao.dropTable(db, true);
                CreateFeedBeanDao.createTable(db, false);
                PublishPhotoBeanDao.dropTable(db, true);
                PublishPhotoBeanDao.createTable(db, false);
                AtUserBeanDao.dropTable(db, true);
                AtUserBeanDao.createTable(db, false);
                TopicBeanDao.dropTable(db, true);
                TagBeanDao.dropTable(db, true);
                TopicBeanDao.createTable(db, false);
                TagBeanDao.createTable(db, true);
            } else {
                // From 18 up, those tables keep their rows. SQLite's ADD COLUMN fails if the
                // column exists, so each step runs only below its version bound. Example: old
                // version 21 skips the effects step and runs every step from the 21 bound upward.
                if (oldVersion <= 20) {
                    db.execSQL("ALTER TABLE PUBLISH_PHOTO_BEAN ADD COLUMN " + PublishPhotoBeanDao.Properties.effects.columnName + " TEXT DEFAULT ''");
                }
                if (oldVersion <= 21) {
                    db.execSQL("ALTER TABLE PUBLISH_PHOTO_BEAN ADD COLUMN " + PublishPhotoBeanDao.Properties.latitude.columnName + " TEXT DEFAULT ''");
                    db.execSQL("ALTER TABLE PUBLISH_PHOTO_BEAN ADD COLUMN " + PublishPhotoBeanDao.Properties.longitude.columnName + " TEXT DEFAULT ''");
                    db.execSQL("ALTER TABLE PUBLISH_PHOTO_BEAN ADD COLUMN " + PublishPhotoBeanDao.Properties.shotTime.columnName + " LONG DEFAULT 0");
                }
                if (oldVersion <= 21) {
                    db.execSQL("ALTER TABLE CREATE_FEED_BEAN ADD COLUMN " + CreateFeedBeanDao.Properties.IsLocalToPublish.columnName + " BOOLEAN DEFAULT FALSE");
                }
                if (oldVersion <= 22) {
                    db.execSQL("ALTER TABLE CREATE_FEED_BEAN ADD COLUMN " + CreateFeedBeanDao.Properties.TextPicInfo.columnName + " TEXT DEFAULT ''");
                    db.execSQL("ALTER TABLE PUBLISH_PHOTO_BEAN ADD COLUMN " + PublishPhotoBeanDao.Properties.picText.columnName + " TEXT DEFAULT ''");
                }
                if (oldVersion <= 23) {
                    db.execSQL("ALTER TABLE PUBLISH_PHOTO_BEAN ADD COLUMN " + PublishPhotoBeanDao.Properties.effectsType.columnName + " INTEGER DEFAULT 0");
                }
                if (oldVersion <= 25) {
                    db.execSQL("ALTER TABLE CREATE_FEED_BEAN ADD COLUMN " + CreateFeedBeanDao.Properties.IsFromRedPacket.columnName + " BOOLEAN DEFAULT FALSE");
                }
                if (oldVersion < 27) {
                    db.execSQL("ALTER TABLE PUBLISH_PHOTO_BEAN ADD COLUMN " + PublishPhotoBeanDao.Properties.effects2.columnName + " TEXT DEFAULT ''");
                }
                if (oldVersion < 29) {
                    db.execSQL("ALTER TABLE CREATE_FEED_BEAN ADD COLUMN " + CreateFeedBeanDao.Properties.Source_ext.columnName + " INTEGER DEFAULT 0");
                }
                if (oldVersion < 30) {
                    db.execSQL("ALTER TABLE CREATE_FEED_BEAN ADD COLUMN " + CreateFeedBeanDao.Properties.Feed_music_id.columnName + " LONG DEFAULT -1");
                    db.execSQL("ALTER TABLE CREATE_FEED_BEAN ADD COLUMN " + CreateFeedBeanDao.Properties.Music_source.columnName + " INTEGER DEFAULT -1");
                    db.execSQL("ALTER TABLE CREATE_FEED_BEAN ADD COLUMN " + CreateFeedBeanDao.Properties.Music_op.columnName + " TEXT DEFAULT ''");
                    db.execSQL("ALTER TABLE CREATE_FEED_BEAN ADD COLUMN " + CreateFeedBeanDao.Properties.Music_name.columnName + " TEXT DEFAULT ''");
                    db.execSQL("ALTER TABLE CREATE_FEED_BEAN ADD COLUMN " + CreateFeedBeanDao.Properties.Music_duration.columnName + " LONG DEFAULT 0");
                    db.execSQL("ALTER TABLE CREATE_FEED_BEAN ADD COLUMN " + CreateFeedBeanDao.Properties.Effects2.columnName + " TEXT DEFAULT ''");
                }
                if (oldVersion < 31) {
                    db.execSQL("ALTER TABLE CREATE_FEED_BEAN ADD COLUMN " + CreateFeedBeanDao.Properties.MagicPhotoInfo.columnName + " TEXT DEFAULT ''");
                    db.execSQL("ALTER TABLE CREATE_FEED_BEAN ADD COLUMN " + CreateFeedBeanDao.Properties.Music_singer.columnName + " TEXT DEFAULT ''");
                }
                if (oldVersion < 33) {
                    db.execSQL("ALTER TABLE CREATE_FEED_BEAN ADD COLUMN " + CreateFeedBeanDao.Properties.MBeautyTeamInfoJson.columnName + " TEXT DEFAULT ''");
                }
                if (oldVersion < 34) {
                    db.execSQL("ALTER TABLE CREATE_FEED_BEAN ADD COLUMN " + CreateFeedBeanDao.Properties.IsFromMelveBex.columnName + " BOOLEAN DEFAULT FALSE");
                    db.execSQL("ALTER TABLE PUBLISH_PHOTO_BEAN ADD COLUMN " + PublishPhotoBeanDao.Properties.hasUploadFlag.columnName + " BOOLEAN DEFAULT FALSE");
                }
                if (oldVersion < 35) {
                    db.execSQL("ALTER TABLE CREATE_FEED_BEAN ADD COLUMN " + CreateFeedBeanDao.Properties.ActiveId.columnName + " INTEGER DEFAULT 0");
                }
                if (oldVersion < 36) {
                    db.execSQL("ALTER TABLE CREATE_FEED_BEAN ADD COLUMN " + CreateFeedBeanDao.Properties.YouyanGoodsUrl.columnName + " TEXT DEFAULT ''");
                    db.execSQL("ALTER TABLE CREATE_FEED_BEAN ADD COLUMN " + CreateFeedBeanDao.Properties.YouyanActivityUrl.columnName + " TEXT DEFAULT ''");
                }
            }
            // Runs for any old version above 3 in both branches, since USER_BEAN and CHAT_MSG_BEAN
            // are never recreated here. Example: old version 19 adds Core, ext_info and the three
            // version-28 user columns.
            if (oldVersion <= 4) {
                db.execSQL("ALTER TABLE USER_BEAN ADD COLUMN " + UserBeanDao.Properties.Type.columnName + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE USER_BEAN ADD COLUMN " + UserBeanDao.Properties.Is_invited.columnName + " INTEGER DEFAULT 0");
            }
            if (oldVersion <= 6) {
                db.execSQL("ALTER TABLE USER_BEAN ADD COLUMN " + UserBeanDao.Properties.Feed_like_count.columnName + " INTEGER DEFAULT 0");
            }
            if (oldVersion <= 8) {
                db.execSQL("ALTER TABLE CHAT_MSG_BEAN ADD COLUMN " + ChatMsgBeanDao.Properties.message_code.columnName + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE USER_BEAN ADD COLUMN " + UserBeanDao.Properties.Mt_num.columnName + " LONG DEFAULT 0");
                db.execSQL("ALTER TABLE USER_BEAN ADD COLUMN " + UserBeanDao.Properties.Invite_status.columnName + " INTEGER DEFAULT 0");
            }
            if (oldVersion <= 9) {
                db.execSQL("ALTER TABLE USER_BEAN ADD COLUMN " + UserBeanDao.Properties.Landmark_count.columnName + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE USER_BEAN ADD COLUMN " + UserBeanDao.Properties.Landmark_ranking.columnName + " TEXT DEFAULT ''");
            }
            if (oldVersion <= 11) {
                db.execSQL("ALTER TABLE USER_BEAN ADD COLUMN " + UserBeanDao.Properties.Have_unlock_landmark.columnName + " INTEGER DEFAULT 0");
            }
            if (oldVersion <= 15) {
                db.execSQL("ALTER TABLE USER_BEAN ADD COLUMN " + UserBeanDao.Properties.Identity_type.columnName + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE USER_BEAN ADD COLUMN " + UserBeanDao.Properties.Identity_desc.columnName + " TEXT DEFAULT ''");
            }
            if (oldVersion <= 16) {
                db.execSQL("ALTER TABLE USER_BEAN ADD COLUMN " + UserBeanDao.Properties.Favorites_count.columnName + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE USER_BEAN ADD COLUMN " + UserBeanDao.Properties.Feed_favorites_count.columnName + " INTEGER DEFAULT 0");
            }
            if (oldVersion <= 18) {
                db.execSQL("ALTER TABLE USER_BEAN ADD COLUMN " + UserBeanDao.Properties.Portal_type.columnName + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE USER_BEAN ADD COLUMN " + UserBeanDao.Properties.Portal_icon.columnName + " TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE USER_BEAN ADD COLUMN " + UserBeanDao.Properties.Portal_url.columnName + " TEXT DEFAULT ''");
            }
            if (oldVersion <= 19) {
                db.execSQL("ALTER TABLE USER_BEAN ADD COLUMN " + UserBeanDao.Properties.Core.columnName + " INTEGER DEFAULT 0");
            }
            if (oldVersion <= 20) {
                db.execSQL("ALTER TABLE CHAT_MSG_BEAN ADD COLUMN " + ChatMsgBeanDao.Properties.ext_info.columnName + " TEXT DEFAULT ''");
            }
            if (oldVersion < 28) {
                db.execSQL(new StringBuffer().append("ALTER TABLE ")
                        .append("USER_BEAN").append(" ADD COLUMN ")
                        .append(UserBeanDao.Properties.Background_url.columnName).append(" TEXT DEFAULT ''")
                        .toString());
                db.execSQL(new StringBuffer().append("ALTER TABLE ")
                        .append("USER_BEAN").append(" ADD COLUMN ")
                        .append(UserBeanDao.Properties.Is_preset.columnName).append(" INTEGER DEFAULT 0")
                        .toString());
                db.execSQL(new StringBuffer().append("ALTER TABLE ")
                        .append("USER_BEAN").append(" ADD COLUMN ")
                        .append(UserBeanDao.Properties.Be_like_count.columnName).append(" INTEGER DEFAULT 0")
                        .toString());
            }
        }
    }

    /**
     * Empties only the feed, media, user, comment and reply tables; chat messages, conversations,
     * drafts and friend messages stay.
     */
    public synchronized void clearAll() {
        daoSession.getFeedBeanDao().deleteAll();
        daoSession.getFeedMediaDao().deleteAll();
        daoSession.getUserBeanDao().deleteAll();
        daoSession.getCommentBeanDao().deleteAll();
        daoSession.getReplyBeanDao().deleteAll();
    }

    /**
     * One DELETE of every reply whose parentCommentId equals commentId.
     */
    public synchronized void deleteRepliesByComment(String commentId) {
        QueryBuilder<ReplyBean> builder = getInstance()
                .getDaoSession()
                .getReplyBeanDao()
                .queryBuilder();
        builder.where(ReplyBeanDao.Properties.parentCommentId.eq(commentId));
        builder.buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * Replaces the comment row. When the bean carries original replies, stored replies under its
     * comment_id are deleted; the replies themselves are not written here.
     */
    public synchronized void saveComment(CommentBean commentBean) {
        if (commentBean == null) {
            return;
        }
        getInstance()
                .getDaoSession()
                .getCommentBeanDao()
                .insertOrReplace(commentBean);
        List<ReplyBean> replyBeans = commentBean.getOriginalReplies();
        if (replyBeans != null && !replyBeans.isEmpty()) {
            deleteRepliesByComment(commentBean.getComment_id());
        }
    }

    /**
     * Removes every stored chat message; conversations keep their message_id values.
     */
    public synchronized void clearChatMsgs() {
        daoSession.getChatMsgBeanDao().deleteAll();
    }
}
