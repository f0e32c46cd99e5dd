/*
 * Sets up the greenDAO schema for 24 entity DAOs at schema version 38. The static create and drop
 * methods run each DAO's table statement in one fixed order, and the open helpers call them when
 * Android creates or upgrades the database file. The constructor registers the same DAO classes so
 * newSession can build a DaoSession over the shared database and config map. Adding an entity
 * means adding it to all three lists and raising SCHEMA_VERSION.
 */
package app.community.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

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

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists true each statement gains IF NOT EXISTS, so rerunning on a populated
        // database is harmless; with false an existing table makes its statement fail and stops
        // the remaining creates.
        EditorBeanDao.createTable(db, ifNotExists);
        AtUserBeanDao.createTable(db, ifNotExists);
        ChatMsgBeanDao.createTable(db, ifNotExists);
        CityLandMarkBeanDao.createTable(db, ifNotExists);
        CommentBeanDao.createTable(db, ifNotExists);
        ConversationBeanDao.createTable(db, ifNotExists);
        CreateFeedBeanDao.createTable(db, ifNotExists);
        FeedBeanDao.createTable(db, ifNotExists);
        FeedMediaDao.createTable(db, ifNotExists);
        FriendMessageBeanDao.createTable(db, ifNotExists);
        FriendMessageCommentBeanDao.createTable(db, ifNotExists);
        FriendMessageFeedBeanDao.createTable(db, ifNotExists);
        FriendMessageUserBeanDao.createTable(db, ifNotExists);
        LandmarkBeanDao.createTable(db, ifNotExists);
        LocationBeanDao.createTable(db, ifNotExists);
        MagazineBeanDao.createTable(db, ifNotExists);
        PublishPhotoBeanDao.createTable(db, ifNotExists);
        ReplyBeanDao.createTable(db, ifNotExists);
        SearchUserBeanDao.createTable(db, ifNotExists);
        SimpleLandmarkBeanDao.createTable(db, ifNotExists);
        TagBeanDao.createTable(db, ifNotExists);
        TextLinkParamDao.createTable(db, ifNotExists);
        TopicBeanDao.createTable(db, ifNotExists);
        UserBeanDao.createTable(db, ifNotExists);
    }
    
    /**
     * Drops underlying database table using DAOs.
     */
    public static void dropAllTables(Database db, boolean ifExists) {
        // ifExists true adds IF EXISTS, so a table that an older schema never had does not stop
        // the loop halfway.
        EditorBeanDao.dropTable(db, ifExists);
        AtUserBeanDao.dropTable(db, ifExists);
        ChatMsgBeanDao.dropTable(db, ifExists);
        CityLandMarkBeanDao.dropTable(db, ifExists);
        CommentBeanDao.dropTable(db, ifExists);
        ConversationBeanDao.dropTable(db, ifExists);
        CreateFeedBeanDao.dropTable(db, ifExists);
        FeedBeanDao.dropTable(db, ifExists);
        FeedMediaDao.dropTable(db, ifExists);
        FriendMessageBeanDao.dropTable(db, ifExists);
        FriendMessageCommentBeanDao.dropTable(db, ifExists);
        FriendMessageFeedBeanDao.dropTable(db, ifExists);
        FriendMessageUserBeanDao.dropTable(db, ifExists);
        LandmarkBeanDao.dropTable(db, ifExists);
        LocationBeanDao.dropTable(db, ifExists);
        MagazineBeanDao.dropTable(db, ifExists);
        PublishPhotoBeanDao.dropTable(db, ifExists);
        ReplyBeanDao.dropTable(db, ifExists);
        SearchUserBeanDao.dropTable(db, ifExists);
        SimpleLandmarkBeanDao.dropTable(db, ifExists);
        TagBeanDao.dropTable(db, ifExists);
        TextLinkParamDao.dropTable(db, ifExists);
        TopicBeanDao.dropTable(db, ifExists);
        UserBeanDao.dropTable(db, ifExists);
    }
    
    public static abstract class BaseOpenHelper extends DatabaseOpenHelper {
        public BaseOpenHelper(Context context, String name) {
            // Passes SCHEMA_VERSION to the platform helper, which calls onCreate for a new file
            // and onUpgrade when the stored version is lower.
            super(context, name, SCHEMA_VERSION);
        }
    
        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is enough because this runs on a file with no tables yet, or right after
            // DevOpenHelper dropped them all.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends BaseOpenHelper {
        /**
         * The name is the database file name handed on to the platform helper.
         */
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }
    
        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Uses ifExists true since an old schema may lack tables added later; every stored row
            // is lost here.
            dropAllTables(db, true);
            // Recreates through BaseOpenHelper.onCreate, so the result matches a fresh install.
            onCreate(db);
        }
    }
    
    public DaoMaster(SQLiteDatabase db) {
        // Wraps the platform handle in greenDAO's StandardDatabase adapter and defers to the
        // Database constructor.
        this(new StandardDatabase(db));
    }
    public DaoMaster(Database db) {
        // The base class keeps db and the schema version; each registerDaoClass call below adds a
        // DaoConfig to daoConfigMap, which both newSession methods pass on.
        super(db, DaoMaster.SCHEMA_VERSION);
        // Every DAO class is registered here, the same set that createAllTables handles.
        registerDaoClass(EditorBeanDao.class);
        registerDaoClass(AtUserBeanDao.class);
        registerDaoClass(ChatMsgBeanDao.class);
        registerDaoClass(CityLandMarkBeanDao.class);
        registerDaoClass(CommentBeanDao.class);
        registerDaoClass(ConversationBeanDao.class);
        registerDaoClass(CreateFeedBeanDao.class);
        registerDaoClass(FeedBeanDao.class);
        registerDaoClass(FeedMediaDao.class);
        registerDaoClass(FriendMessageBeanDao.class);
        registerDaoClass(FriendMessageCommentBeanDao.class);
        registerDaoClass(FriendMessageFeedBeanDao.class);
        registerDaoClass(FriendMessageUserBeanDao.class);
        registerDaoClass(LandmarkBeanDao.class);
        registerDaoClass(LocationBeanDao.class);
        registerDaoClass(MagazineBeanDao.class);
        registerDaoClass(PublishPhotoBeanDao.class);
        registerDaoClass(ReplyBeanDao.class);
        registerDaoClass(SearchUserBeanDao.class);
        registerDaoClass(SimpleLandmarkBeanDao.class);
        registerDaoClass(TagBeanDao.class);
        registerDaoClass(TextLinkParamDao.class);
        registerDaoClass(TopicBeanDao.class);
        registerDaoClass(UserBeanDao.class);
    }
    
    public DaoSession newSession() {
        // Session scope caches entities by key for the session's life, so loading the same row
        // twice yields the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        // Lets the caller choose caching, e.g. IdentityScopeType.None for fresh objects on every
        // load.
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Raising this makes the open helper call onUpgrade on existing installs; with DevOpenHelper
     * that wipes all 24 tables.
     */
    public static final int SCHEMA_VERSION = 38;

}
