/*
 * Sets up the ad SDK's greenDAO database of an index table and a data table. It registers both
 * DAOs so that their configs land in daoConfigMap, and each session it opens clones those configs.
 * DevOpenHelper creates the tables on first open; on a schema version change it drops and
 * recreates both, losing the stored rows.
 */
package v7;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renvozo.business.ads.core.greendao.AdDataDBDao;
import com.renvozo.business.ads.core.greendao.AdIdxDBDao;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/** The ad SDK's database: creates its tables and opens sessions over them. */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Raising this makes DevOpenHelper rebuild both tables on existing installs.
     */
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        AdIdxDBDao.createTable(db, ifNotExists);
        AdDataDBDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        AdIdxDBDao.dropTable(db, ifExists);
        AdDataDBDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        // Registering fills daoConfigMap, which DaoSession2 reads for both DAOs; a DAO left out
        // here would leave its lookup there returning null.
        super(db, SCHEMA_VERSION);
        registerDaoClass(AdIdxDBDao.class);
        registerDaoClass(AdDataDBDao.class);
    }

    @Override
    public DaoSession2 newSession() {
        // Session scope caches entities by key within that session.
        return new DaoSession2(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession2 newSession(IdentityScopeType type) {
        return new DaoSession2(db, type, daoConfigMap);
    }

    /** Builds the tables on first open; an older schema is dropped and built again. */
    public static class DevOpenHelper extends DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
