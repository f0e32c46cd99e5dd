/*
 * Builds one greenDAO data-access object per entity class over a single Database and keeps them
 * together for the session's lifetime. The constructor works in three fixed passes. First it
 * copies each shared DaoConfig from the supplied map and gives the copy an identity scope of the
 * requested type. Then it builds each DAO from its copy, with this session as owner. Last, it
 * registers each DAO under its entity class. The identity-scope caches live in these per-session
 * config copies, so clear() empties them for this session only.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import com.renvozo.mtcommunity.common.EditorBean;
import com.renvozo.mtcommunity.common.bean.AtUserBean;
import com.renvozo.mtcommunity.common.bean.ChatMsgBean;
import com.renvozo.mtcommunity.common.bean.CityLandMarkBean;
import com.renvozo.mtcommunity.common.bean.CommentBean;
import com.renvozo.mtcommunity.common.bean.ConversationBean;
import com.renvozo.mtcommunity.common.bean.CreateFeedBean;
import com.renvozo.mtcommunity.common.bean.FeedBean;
import com.renvozo.mtcommunity.common.bean.FeedMedia;
import com.renvozo.mtcommunity.common.bean.FriendMessageBean;
import com.renvozo.mtcommunity.common.bean.FriendMessageCommentBean;
import com.renvozo.mtcommunity.common.bean.FriendMessageFeedBean;
import com.renvozo.mtcommunity.common.bean.FriendMessageUserBean;
import com.renvozo.mtcommunity.common.bean.LandmarkBean;
import com.renvozo.mtcommunity.common.bean.LocationBean;
import com.renvozo.mtcommunity.common.bean.MagazineBean;
import com.renvozo.mtcommunity.common.bean.PublishPhotoBean;
import com.renvozo.mtcommunity.common.bean.ReplyBean;
import com.renvozo.mtcommunity.common.bean.SearchUserBean;
import com.renvozo.mtcommunity.common.bean.SimpleLandmarkBean;
import com.renvozo.mtcommunity.common.bean.TagBean;
import com.renvozo.mtcommunity.common.bean.TextLinkParam;
import com.renvozo.mtcommunity.common.bean.TopicBean;
import com.renvozo.mtcommunity.common.bean.UserBean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    /**
     * One config copy per entity type. Each holds the table metadata and, after construction, this
     * session's identity scope, which is why clear() works through these fields and not through
     * the DAOs.
     */
    private final DaoConfig editorBeanDaoConfig;
    private final DaoConfig atUserBeanDaoConfig;
    private final DaoConfig chatMsgBeanDaoConfig;
    private final DaoConfig cityLandMarkBeanDaoConfig;
    private final DaoConfig commentBeanDaoConfig;
    private final DaoConfig conversationBeanDaoConfig;
    private final DaoConfig createFeedBeanDaoConfig;
    private final DaoConfig feedBeanDaoConfig;
    private final DaoConfig feedMediaDaoConfig;
    private final DaoConfig friendMessageBeanDaoConfig;
    private final DaoConfig friendMessageCommentBeanDaoConfig;
    private final DaoConfig friendMessageFeedBeanDaoConfig;
    private final DaoConfig friendMessageUserBeanDaoConfig;
    private final DaoConfig landmarkBeanDaoConfig;
    private final DaoConfig locationBeanDaoConfig;
    private final DaoConfig magazineBeanDaoConfig;
    private final DaoConfig publishPhotoBeanDaoConfig;
    private final DaoConfig replyBeanDaoConfig;
    private final DaoConfig searchUserBeanDaoConfig;
    private final DaoConfig simpleLandmarkBeanDaoConfig;
    private final DaoConfig tagBeanDaoConfig;
    private final DaoConfig textLinkParamDaoConfig;
    private final DaoConfig topicBeanDaoConfig;
    private final DaoConfig userBeanDaoConfig;

    /**
     * Created once in the constructor and never replaced, so every getter call returns the same
     * DAO and all callers share its cache.
     */
    private final EditorBeanDao editorBeanDao;
    private final AtUserBeanDao atUserBeanDao;
    private final ChatMsgBeanDao chatMsgBeanDao;
    private final CityLandMarkBeanDao cityLandMarkBeanDao;
    private final CommentBeanDao commentBeanDao;
    private final ConversationBeanDao conversationBeanDao;
    private final CreateFeedBeanDao createFeedBeanDao;
    private final FeedBeanDao feedBeanDao;
    private final FeedMediaDao feedMediaDao;
    private final FriendMessageBeanDao friendMessageBeanDao;
    private final FriendMessageCommentBeanDao friendMessageCommentBeanDao;
    private final FriendMessageFeedBeanDao friendMessageFeedBeanDao;
    private final FriendMessageUserBeanDao friendMessageUserBeanDao;
    private final LandmarkBeanDao landmarkBeanDao;
    private final LocationBeanDao locationBeanDao;
    private final MagazineBeanDao magazineBeanDao;
    private final PublishPhotoBeanDao publishPhotoBeanDao;
    private final ReplyBeanDao replyBeanDao;
    private final SearchUserBeanDao searchUserBeanDao;
    private final SimpleLandmarkBeanDao simpleLandmarkBeanDao;
    private final TagBeanDao tagBeanDao;
    private final TextLinkParamDao textLinkParamDao;
    private final TopicBeanDao topicBeanDao;
    private final UserBeanDao userBeanDao;

    /**
     * The map must hold an entry for each of the 24 DAO classes used below. A missing key makes
     * get return null, and the following clone() then throws a NullPointerException, so the
     * session is never built. The type decides the cache kind for all 24 configs alike.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        // The base class keeps db for the session-wide operations it provides, such as running
        // work inside a transaction.
        super(db);

        // Cloning gives this session its own config object, so the identity scope set up on the
        // next line is not shared with other sessions built from the same map. Without the clone,
        // a second session would replace or share the first one's cache.
        editorBeanDaoConfig = daoConfigMap.get(EditorBeanDao.class).clone();
        // This must happen before the DAO is constructed below, because the AbstractDao
        // constructor takes the scope from the config; a DAO built first would run without this
        // session's cache. With IdentityScopeType.None no cache is created.
        editorBeanDaoConfig.initIdentityScope(type);
        atUserBeanDaoConfig = daoConfigMap.get(AtUserBeanDao.class).clone();
        atUserBeanDaoConfig.initIdentityScope(type);
        chatMsgBeanDaoConfig = daoConfigMap.get(ChatMsgBeanDao.class).clone();
        chatMsgBeanDaoConfig.initIdentityScope(type);
        cityLandMarkBeanDaoConfig = daoConfigMap.get(CityLandMarkBeanDao.class).clone();
        cityLandMarkBeanDaoConfig.initIdentityScope(type);
        commentBeanDaoConfig = daoConfigMap.get(CommentBeanDao.class).clone();
        commentBeanDaoConfig.initIdentityScope(type);
        conversationBeanDaoConfig = daoConfigMap.get(ConversationBeanDao.class).clone();
        conversationBeanDaoConfig.initIdentityScope(type);
        createFeedBeanDaoConfig = daoConfigMap.get(CreateFeedBeanDao.class).clone();
        createFeedBeanDaoConfig.initIdentityScope(type);
        // For example, with a Session scope, two loads of the same key through feedBeanDao return
        // one and the same FeedBean object until clear() is called. With None they return two
        // separate objects holding equal values.
        feedBeanDaoConfig = daoConfigMap.get(FeedBeanDao.class).clone();
        feedBeanDaoConfig.initIdentityScope(type);
        feedMediaDaoConfig = daoConfigMap.get(FeedMediaDao.class).clone();
        feedMediaDaoConfig.initIdentityScope(type);
        friendMessageBeanDaoConfig = daoConfigMap.get(FriendMessageBeanDao.class).clone();
        friendMessageBeanDaoConfig.initIdentityScope(type);
        friendMessageCommentBeanDaoConfig = daoConfigMap.get(FriendMessageCommentBeanDao.class).clone();
        friendMessageCommentBeanDaoConfig.initIdentityScope(type);
        friendMessageFeedBeanDaoConfig = daoConfigMap.get(FriendMessageFeedBeanDao.class).clone();
        friendMessageFeedBeanDaoConfig.initIdentityScope(type);
        friendMessageUserBeanDaoConfig = daoConfigMap.get(FriendMessageUserBeanDao.class).clone();
        friendMessageUserBeanDaoConfig.initIdentityScope(type);
        landmarkBeanDaoConfig = daoConfigMap.get(LandmarkBeanDao.class).clone();
        landmarkBeanDaoConfig.initIdentityScope(type);
        locationBeanDaoConfig = daoConfigMap.get(LocationBeanDao.class).clone();
        locationBeanDaoConfig.initIdentityScope(type);
        magazineBeanDaoConfig = daoConfigMap.get(MagazineBeanDao.class).clone();
        magazineBeanDaoConfig.initIdentityScope(type);
        publishPhotoBeanDaoConfig = daoConfigMap.get(PublishPhotoBeanDao.class).clone();
        publishPhotoBeanDaoConfig.initIdentityScope(type);
        replyBeanDaoConfig = daoConfigMap.get(ReplyBeanDao.class).clone();
        replyBeanDaoConfig.initIdentityScope(type);
        searchUserBeanDaoConfig = daoConfigMap.get(SearchUserBeanDao.class).clone();
        searchUserBeanDaoConfig.initIdentityScope(type);
        simpleLandmarkBeanDaoConfig = daoConfigMap.get(SimpleLandmarkBeanDao.class).clone();
        simpleLandmarkBeanDaoConfig.initIdentityScope(type);
        tagBeanDaoConfig = daoConfigMap.get(TagBeanDao.class).clone();
        tagBeanDaoConfig.initIdentityScope(type);
        textLinkParamDaoConfig = daoConfigMap.get(TextLinkParamDao.class).clone();
        textLinkParamDaoConfig.initIdentityScope(type);
        topicBeanDaoConfig = daoConfigMap.get(TopicBeanDao.class).clone();
        topicBeanDaoConfig.initIdentityScope(type);
        userBeanDaoConfig = daoConfigMap.get(UserBeanDao.class).clone();
        userBeanDaoConfig.initIdentityScope(type);

        // Each DAO takes its own cloned config plus this session. The pairing must match, since a
        // DAO reads its table name and columns from the config it is given.
        editorBeanDao = new EditorBeanDao(editorBeanDaoConfig, this);
        atUserBeanDao = new AtUserBeanDao(atUserBeanDaoConfig, this);
        chatMsgBeanDao = new ChatMsgBeanDao(chatMsgBeanDaoConfig, this);
        cityLandMarkBeanDao = new CityLandMarkBeanDao(cityLandMarkBeanDaoConfig, this);
        commentBeanDao = new CommentBeanDao(commentBeanDaoConfig, this);
        conversationBeanDao = new ConversationBeanDao(conversationBeanDaoConfig, this);
        createFeedBeanDao = new CreateFeedBeanDao(createFeedBeanDaoConfig, this);
        feedBeanDao = new FeedBeanDao(feedBeanDaoConfig, this);
        feedMediaDao = new FeedMediaDao(feedMediaDaoConfig, this);
        friendMessageBeanDao = new FriendMessageBeanDao(friendMessageBeanDaoConfig, this);
        friendMessageCommentBeanDao = new FriendMessageCommentBeanDao(friendMessageCommentBeanDaoConfig, this);
        friendMessageFeedBeanDao = new FriendMessageFeedBeanDao(friendMessageFeedBeanDaoConfig, this);
        friendMessageUserBeanDao = new FriendMessageUserBeanDao(friendMessageUserBeanDaoConfig, this);
        landmarkBeanDao = new LandmarkBeanDao(landmarkBeanDaoConfig, this);
        locationBeanDao = new LocationBeanDao(locationBeanDaoConfig, this);
        magazineBeanDao = new MagazineBeanDao(magazineBeanDaoConfig, this);
        publishPhotoBeanDao = new PublishPhotoBeanDao(publishPhotoBeanDaoConfig, this);
        replyBeanDao = new ReplyBeanDao(replyBeanDaoConfig, this);
        searchUserBeanDao = new SearchUserBeanDao(searchUserBeanDaoConfig, this);
        simpleLandmarkBeanDao = new SimpleLandmarkBeanDao(simpleLandmarkBeanDaoConfig, this);
        tagBeanDao = new TagBeanDao(tagBeanDaoConfig, this);
        textLinkParamDao = new TextLinkParamDao(textLinkParamDaoConfig, this);
        topicBeanDao = new TopicBeanDao(topicBeanDaoConfig, this);
        userBeanDao = new UserBeanDao(userBeanDaoConfig, this);

        // Registration maps an entity class to its DAO, so the inherited generic methods such as
        // insert(entity) or load(Class, key) can pick the DAO from the entity's class. An entity
        // class left out here would be usable only through its getter.
        registerDao(EditorBean.class, editorBeanDao);
        registerDao(AtUserBean.class, atUserBeanDao);
        registerDao(ChatMsgBean.class, chatMsgBeanDao);
        registerDao(CityLandMarkBean.class, cityLandMarkBeanDao);
        registerDao(CommentBean.class, commentBeanDao);
        registerDao(ConversationBean.class, conversationBeanDao);
        registerDao(CreateFeedBean.class, createFeedBeanDao);
        registerDao(FeedBean.class, feedBeanDao);
        registerDao(FeedMedia.class, feedMediaDao);
        registerDao(FriendMessageBean.class, friendMessageBeanDao);
        registerDao(FriendMessageCommentBean.class, friendMessageCommentBeanDao);
        registerDao(FriendMessageFeedBean.class, friendMessageFeedBeanDao);
        registerDao(FriendMessageUserBean.class, friendMessageUserBeanDao);
        registerDao(LandmarkBean.class, landmarkBeanDao);
        registerDao(LocationBean.class, locationBeanDao);
        registerDao(MagazineBean.class, magazineBeanDao);
        registerDao(PublishPhotoBean.class, publishPhotoBeanDao);
        registerDao(ReplyBean.class, replyBeanDao);
        registerDao(SearchUserBean.class, searchUserBeanDao);
        registerDao(SimpleLandmarkBean.class, simpleLandmarkBeanDao);
        registerDao(TagBean.class, tagBeanDao);
        registerDao(TextLinkParam.class, textLinkParamDao);
        registerDao(TopicBean.class, topicBeanDao);
        // Construction ends here with 24 configs, 24 DAOs and 24 registrations, one of each per
        // entity class.
        registerDao(UserBean.class, userBeanDao);
    }
    
    /**
     * Empties the identity scope of each of the 24 configs, so later loads read rows from the
     * database again and build new objects instead of returning cached ones. Objects already
     * handed out are not changed, and no database rows are touched.
     */
    public void clear() {
        editorBeanDaoConfig.clearIdentityScope();
        atUserBeanDaoConfig.clearIdentityScope();
        chatMsgBeanDaoConfig.clearIdentityScope();
        cityLandMarkBeanDaoConfig.clearIdentityScope();
        commentBeanDaoConfig.clearIdentityScope();
        conversationBeanDaoConfig.clearIdentityScope();
        createFeedBeanDaoConfig.clearIdentityScope();
        feedBeanDaoConfig.clearIdentityScope();
        feedMediaDaoConfig.clearIdentityScope();
        friendMessageBeanDaoConfig.clearIdentityScope();
        friendMessageCommentBeanDaoConfig.clearIdentityScope();
        friendMessageFeedBeanDaoConfig.clearIdentityScope();
        friendMessageUserBeanDaoConfig.clearIdentityScope();
        landmarkBeanDaoConfig.clearIdentityScope();
        locationBeanDaoConfig.clearIdentityScope();
        magazineBeanDaoConfig.clearIdentityScope();
        publishPhotoBeanDaoConfig.clearIdentityScope();
        replyBeanDaoConfig.clearIdentityScope();
        searchUserBeanDaoConfig.clearIdentityScope();
        simpleLandmarkBeanDaoConfig.clearIdentityScope();
        tagBeanDaoConfig.clearIdentityScope();
        textLinkParamDaoConfig.clearIdentityScope();
        topicBeanDaoConfig.clearIdentityScope();
        // No DAO or database call happens here. The caches are independent, so the order in which
        // they are emptied does not affect the result.
        userBeanDaoConfig.clearIdentityScope();
    }

    /**
     * Like every getter below, returns the single instance built in the constructor, which is
     * non-null once construction has finished.
     */
    public EditorBeanDao getEditorBeanDao() {
        return editorBeanDao;
    }

    public AtUserBeanDao getAtUserBeanDao() {
        return atUserBeanDao;
    }

    public ChatMsgBeanDao getChatMsgBeanDao() {
        return chatMsgBeanDao;
    }

    public CityLandMarkBeanDao getCityLandMarkBeanDao() {
        return cityLandMarkBeanDao;
    }

    public CommentBeanDao getCommentBeanDao() {
        return commentBeanDao;
    }

    public ConversationBeanDao getConversationBeanDao() {
        return conversationBeanDao;
    }

    public CreateFeedBeanDao getCreateFeedBeanDao() {
        return createFeedBeanDao;
    }

    public FeedBeanDao getFeedBeanDao() {
        return feedBeanDao;
    }

    public FeedMediaDao getFeedMediaDao() {
        return feedMediaDao;
    }

    public FriendMessageBeanDao getFriendMessageBeanDao() {
        return friendMessageBeanDao;
    }

    public FriendMessageCommentBeanDao getFriendMessageCommentBeanDao() {
        return friendMessageCommentBeanDao;
    }

    public FriendMessageFeedBeanDao getFriendMessageFeedBeanDao() {
        return friendMessageFeedBeanDao;
    }

    public FriendMessageUserBeanDao getFriendMessageUserBeanDao() {
        return friendMessageUserBeanDao;
    }

    public LandmarkBeanDao getLandmarkBeanDao() {
        return landmarkBeanDao;
    }

    public LocationBeanDao getLocationBeanDao() {
        return locationBeanDao;
    }

    public MagazineBeanDao getMagazineBeanDao() {
        return magazineBeanDao;
    }

    public PublishPhotoBeanDao getPublishPhotoBeanDao() {
        return publishPhotoBeanDao;
    }

    public ReplyBeanDao getReplyBeanDao() {
        return replyBeanDao;
    }

    public SearchUserBeanDao getSearchUserBeanDao() {
        return searchUserBeanDao;
    }

    public SimpleLandmarkBeanDao getSimpleLandmarkBeanDao() {
        return simpleLandmarkBeanDao;
    }

    public TagBeanDao getTagBeanDao() {
        return tagBeanDao;
    }

    public TextLinkParamDao getTextLinkParamDao() {
        return textLinkParamDao;
    }

    public TopicBeanDao getTopicBeanDao() {
        return topicBeanDao;
    }

    /**
     * Last of the getters. A new entity type needs the same seven pieces shown above: a config
     * field, a DAO field, a clone-and-init step, construction, registration, a clear() line and a
     * getter.
     */
    public UserBeanDao getUserBeanDao() {
        return userBeanDao;
    }

}
