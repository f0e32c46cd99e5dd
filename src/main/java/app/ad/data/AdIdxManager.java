/*
 * Static helpers that insert, list and delete AdIdx rows through the shared greenDAO session, plus
 * a variant that queues a single delete on a greenDAO async session. Rows are keyed by positionId
 * + adId + ideaId + orderId. insertAdIdx always recomputes that key, while the delete methods
 * rebuild it only when mainKey is empty. If GreenDaoManager gives no session, the methods return
 * with no effect or an empty list. Per-row DAO exceptions are logged and swallowed, so one bad row
 * does not stop the rest.
 */
package app.ad.data;

import android.text.TextUtils;

import utils.CollectionUtils;
import logging.Logger2;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import v7.DaoSession2;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

public class AdIdxManager {
    private static final boolean DEBUG = Logger2.DEBUG;
    /**
     * Created lazily by deleteAdIdxAsync from the current session on first use, then reused for
     * every later async delete.
     */
    public static org.greenrobot.greendao.async.AsyncSession asyncSession;

    public static void deleteAdIdx(List<AdIdx> adIdxDBS) {
        if (DEBUG) {
            Logger2.log("AdIdxManager", "deleteAdIdx() called with: adIdxDBS = [" + adIdxDBS + "]");
        }
        // Returns before touching the database when CollectionUtils reports the list empty; null
        // entries found later in the loop are only skipped.
        if (CollectionUtils.isEmpty(adIdxDBS)) {
            if (DEBUG) {
                Logger2.log("AdIdxManager", "deleteAdIdx() called with adIdxDBS == null");
            }
            return;
        }
        DaoSession2 daoSession = getDaoSession2();
        if (daoSession == null) {
            return;
        }
        AbstractDao adIdxDao = daoSession.getAdIdxDao();
        if (DEBUG) {
            Logger2.log("AdIdxManager", "deleteAdIdx  list.size  :" + adIdxDBS.size());
        }
        Iterator it = adIdxDBS.iterator();
        while (it.hasNext()) {
            AdIdx adIdxDB = (AdIdx) it.next();
            if (adIdxDB == null) {
                if (DEBUG) {
                    Logger2.log("AdIdxManager", "deleteAdIdx adIdxDB == null");
                }
            } else {
                // The primary key is positionId + adId + ideaId + orderId
                if (TextUtils.isEmpty(adIdxDB.getMainKey())) {
                    // With "p1", "a2", "i3" and orderId 4 this gives "p1a2i34", since the int is
                    // appended as decimal text.
                    String new_mainkey = adIdxDB.getPositionId() + adIdxDB.getAdId() + adIdxDB.getIdeaId() + adIdxDB.getOrderId();
                    adIdxDB.setMainKey(new_mainkey);
                }
                if (DEBUG) {
                    Logger2.log("AdIdxManager", "deleteAdIdx : mainKey:" + adIdxDB.getMainKey() + " adIdxDB.toString:" + adIdxDB.toString());
                }
                try {
                    // Caught per entry, so the loop goes on to the remaining rows when one delete
                    // fails.
                    adIdxDao.delete(adIdxDB);
                } catch (Exception e) {
                    if (DEBUG) {
                        Logger2.log("AdIdxManager", "deleteAdIdx() called with: Exception = [" + e.toString() + "]");
                    }
                    Logger2.logException(e);
                }
            }
        }
    }

    /**
     * Single-entry form of deleteAdIdx with the same key rule; deleteAdIdxAsync calls it inside
     * its queued transaction.
     */
    public static void deleteAdIdx2(AdIdx adIdxDB) {
        if (DEBUG) {
            Logger2.log("AdIdxManager", "deleteAdIdx() called with: adIdxDB = [" + adIdxDB + "]");
        }
        if (adIdxDB == null) {
            return;
        }
        DaoSession2 daoSession = getDaoSession2();
        if (daoSession == null) {
            return;
        }
        AbstractDao adIdxDao = daoSession.getAdIdxDao();
        if (TextUtils.isEmpty(adIdxDB.getMainKey())) {
            String new_mainkey = adIdxDB.getPositionId() + adIdxDB.getAdId() + adIdxDB.getIdeaId() + adIdxDB.getOrderId();
            adIdxDB.setMainKey(new_mainkey);
        }
        if (DEBUG) {
            Logger2.log("AdIdxManager", "deleteAdIdx() called with: mainKey = [" + adIdxDB.getMainKey() + "]");
        }
        try {
            adIdxDao.delete(adIdxDB);
        } catch (Exception e) {
            if (DEBUG) {
                Logger2.log("AdIdxManager", "deleteAdIdx : adIdxDB:" + adIdxDB + " e : " + e.toString());
            }
            Logger2.logException(e);
        }
    }

    public static void deleteAdIdxAsync(AdIdx adIdxDB) {
        if (DEBUG) {
            Logger2.log("AdIdxManager", "deleteAdIdxAsyn() called with: adIdxDB = [" + adIdxDB + "]");
        }
        if (asyncSession == null) {
            DaoSession2 daoSession = getDaoSession2();
            if (daoSession == null) {
                // Returns before queueing anything when no session exists, so the delete is
                // dropped rather than deferred.
                return;
            }
            asyncSession = daoSession.startAsyncSession();
        }
        // runInTx queues the work and returns at once. The delete runs later on greenDAO's async
        // worker inside a transaction, so callers cannot assume the row is gone when this method
        // returns.
        asyncSession.runInTx(() -> {
            deleteAdIdx2(adIdxDB);
            if (DEBUG) {
                Logger2.log("AdIdxManager", "deleteAdIdx adIdxDB finish");
            }
        });
    }

    public static List<AdIdx> getAdIdxAll() {
        if (DEBUG) {
            Logger2.log("AdIdxManager", "getAdIdxAll() called");
        }
        DaoSession2 daoSession = getDaoSession2();
        if (daoSession == null) {
            // The fallback is a CopyOnWriteArrayList, while a successful query returns whatever
            // list greenDAO's QueryBuilder.list builds.
            return new CopyOnWriteArrayList<>();
        }
        try {
            QueryBuilder qLinkQueryBuilder = daoSession.getAdIdxDao().queryBuilder();
            if (DEBUG) {
                // In debug builds this runs the query a second time just to log its size.
                Logger2.log("AdIdxManager", "getAdIdxAll lsit.size" + qLinkQueryBuilder.list().size());
            }
            return qLinkQueryBuilder.list();
        } catch (Exception e) {
            if (DEBUG) {
                Logger2.log("AdIdxManager", "getAdIdxAll e : " + e.toString());
            }
            return new CopyOnWriteArrayList<>();
        }
    }

    private static DaoSession2 getDaoSession2() {
        if (DEBUG) {
            Logger2.log("AdIdxManager", "getDaoSession() called");
        }
        // May return null when the database cannot be opened; each caller in this class checks for
        // that.
        return GreenDaoManager.getInstance().getSession2();
    }

    public static void insertAdIdx(List<AdIdx> adIdxDBS) {
        if (DEBUG) {
            Logger2.log("AdIdxManager", "insertAdIdx() called with: adIdxDBS = [" + adIdxDBS + "]");
        }
        if (CollectionUtils.isEmpty(adIdxDBS)) {
            if (DEBUG) {
                Logger2.log("AdIdxManager", "insertAdIdx adIdxDBS == null");
            }
            return;
        }
        DaoSession2 daoSession = getDaoSession2();
        if (daoSession == null) {
            return;
        }
        if (DEBUG) {
            Logger2.log("AdIdxManager", "insertAdIdx  list.size  :" + adIdxDBS.size());
        }
        AbstractDao adIdxDao = daoSession.getAdIdxDao();
        Iterator it = adIdxDBS.iterator();
        while (it.hasNext()) {
            AdIdx adIdxDB = (AdIdx) it.next();
            if (adIdxDB == null) {
                if (DEBUG) {
                    Logger2.log("AdIdxManager", "insertAdIdx adIdxDB == null");
                }
            } else {
                // Always recomputed, replacing any key the caller set, and written back onto the
                // caller's entry.
                String new_mainkey = adIdxDB.getPositionId() + adIdxDB.getAdId() + adIdxDB.getIdeaId() + adIdxDB.getOrderId();
                adIdxDB.setMainKey(new_mainkey);
                if (DEBUG) {
                    Logger2.log("AdIdxManager", "insertAdIdx : mainKey:" + adIdxDB.getMainKey() + " adIdxDB.toString:" + adIdxDB.toString());
                }
                try {
                    // The copy, not the caller's object, goes to insertOrReplace, which overwrites
                    // any existing row with the same key.
                    AdIdx cadIdxDB = AdIdx.copy(adIdxDB);
                    adIdxDao.insertOrReplace(cadIdxDB);
                } catch (Exception e) {
                    if (DEBUG) {
                        Logger2.log("AdIdxManager", "insertAdIdx() called with: Exception = [" + e.toString() + "]");
                    }
                    Logger2.logException(e);
                }
            }
        }
    }
}
