/*
 * Lazily opens one SQLite database file through greenDAO and hands out a shared DaoSession2 to the
 * data managers. getInstance creates the singleton with double-checked locking. Until the first
 * open succeeds, it retries the open on each call. getSession2 separately rebuilds a missing
 * session on demand and returns null if the database still cannot be opened.
 */
package app.ad.data;

import androidx.annotation.Nullable;

import com.renvozo.business.ads.core.GlobalAdConfig;

import logging.Logger2;

import v7.DaoMaster;
import v7.DaoSession2;

public class GreenDaoManager {
    protected static final boolean DEBUG = Logger2.DEBUG;
    private static final String DB_FILE_NAME_V49 = "BusinessDB_v4_9.db";
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile GreenDaoManager instance = null;
    private DaoMaster daoMaster;
    private DaoSession2 daoSession;
    /**
     * Kept across failed opens, so retries reuse the same helper instead of creating another.
     */
    private DaoMaster.DevOpenHelper openHelper;

    /**
     * Set only from openDatabase's result; getSession2 building a session does not change it.
     */
    private volatile boolean initialized = false;

    private GreenDaoManager() {
        initialized = openDatabase();
    }

    public static GreenDaoManager getInstance() {
        if (instance == null) {
            synchronized (GreenDaoManager.class) {
                if (instance == null) {
                    instance = new GreenDaoManager();
                }
            }
        } else if (!instance.initialized) {
            // Retry opening the database until it succeeds once
            synchronized (instance) {
                if (!instance.initialized) {
                    instance.initialized = instance.openDatabase();
                }
            }
        }

        return instance;
    }

    /**
     * On any Throwable the master and session are cleared, so getSession2 takes its rebuild path
     * rather than handing out a stale session.
     */
    private boolean openDatabase() {
        try {
            if (openHelper == null) {
                openHelper = new DaoMaster.DevOpenHelper(GlobalAdConfig.getApplication(), DB_FILE_NAME_V49);
            }
            daoMaster = new DaoMaster(openHelper.getWritableDatabase());
            daoSession = daoMaster.newSession();
            return true;
        } catch (Throwable throwable) {
            if (DEBUG) {
                Logger2.logException(throwable);
            }
        }
        daoMaster = null;
        daoSession = null;
        return false;
    }

    /**
     * Synchronized on the manager, the same lock getInstance takes for its retry, so the two never
     * build a session at the same time.
     */
    @Nullable
    public synchronized DaoSession2 getSession2() {
        if (DEBUG) {
            Logger2.log("GreenDaoManager", "getSession() called");
        }
        if (daoSession == null) {
            if (daoMaster == null) {
                try {
                    if (openHelper == null) {
                        openHelper = new DaoMaster.DevOpenHelper(GlobalAdConfig.getApplication(), DB_FILE_NAME_V49);
                    }
                    this.daoMaster = new DaoMaster(openHelper.getWritableDatabase());
                    daoSession = daoMaster.newSession();
                } catch (Throwable throwable) {
                    if (DEBUG) {
                        Logger2.log("GreenDaoManager", "getSession() called with: SQLiteException = [" + throwable.toString() + "]");
                    }
                    return null;
                }
            } else {
                // A master without a session only needs a new session, not a reopened database.
                daoSession = daoMaster.newSession();
            }
        }
        return daoSession;
    }
}
