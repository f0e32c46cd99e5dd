/*
 * Static helpers that save, load, list and delete AdData rows through the shared greenDAO session
 * from GreenDaoManager. Each call fetches the session first. If the database cannot be opened, the
 * call does nothing or returns null or an empty list. Insert and delete derive the row key by
 * joining positionId, adId and ideaId, and getAdData rebuilds the same string to look a row up, so
 * all three must keep that order. DAO exceptions are caught and logged rather than thrown.
 */
package app.ad.data;

import android.text.TextUtils;

import logging.Logger2;

import java.util.ArrayList;
import java.util.List;

import v7.DaoSession2;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

public class AdDataManager {
    private static final boolean DEBUG = Logger2.DEBUG;

    public static void deleteAdData(AdData adData) {
        if (DEBUG) {
            Logger2.log("AdDataManager", "deleteAdData() called with: adDataDB = [" + adData + "]");
        }
        if (adData == null) {
            return;
        }
        DaoSession2 daoSession = getDaoSession();
        if (daoSession == null) {
            return;
        }
        AbstractDao adDataDao = daoSession.getAdDataDao();
        // The primary key is positionId + adId + ideaId
        if (TextUtils.isEmpty(adData.getMainKey())) {
            // Rebuilt only when missing, so a key already set, for example by insertAdData, is
            // kept even if the ids have changed since.
            String new_mainkey = adData.getPositionId() + adData.getAdId() + adData.getIdeaId();
            adData.setMainKey(new_mainkey);
        }
        if (DEBUG) {
            Logger2.log("AdDataManager", "deleteAdData() called with: mainKey = [" + adData.getMainKey() + "]");
        }
        try {
            adDataDao.delete(adData);
        } catch (Exception e) {
            if (DEBUG) {
                Logger2.log("AdDataManager", "deleteAdData : adDataDB:" + adData + " e : " + e.toString());
            }
        }
    }

    public static AdData getAdData(String positionId, String adId, String ideaId) {
        if (DEBUG) {
            Logger2.log("AdDataManager", "getAdData() called with: positionId = [" + positionId + "], adId = [" + adId + "], ideaId = [" + ideaId + "]");
        }
        DaoSession2 daoSession = getDaoSession();
        if (daoSession == null) {
            return null;
        }
        AbstractDao adDataDao = daoSession.getAdDataDao();
        // Same order as insertAdData: ids "p1", "a2" and "i3" look up key "p1a2i3". greenDAO's
        // load returns null when no row has that key.
        String new_mainkey = positionId + adId + ideaId;
        try {
            return (AdData) adDataDao.load(new_mainkey);
        } catch (Exception e) {
            if (DEBUG) {
                Logger2.log("AdDataManager", "getAdData : ideaId:" + ideaId + " e : " + e.toString());
            }
            return null;
        }
    }

    public static List<AdData> getAllAdMaterials() {
        if (DEBUG) {
            Logger2.log("AdDataManager", "getAdMaterialDBAll() called");
        }
        DaoSession2 daoSession = getDaoSession();
        if (daoSession == null) {
            return new ArrayList<>();
        }
        try {
            QueryBuilder qLinkQueryBuilder = daoSession.getAdDataDao().queryBuilder();
            if (DEBUG) {
                // In debug builds the query runs one extra time just to log this count.
                Logger2.log("AdDataManager", "getAdMaterialDBAll lsit.size" + qLinkQueryBuilder.list().size());
            }
            return qLinkQueryBuilder.list();
        } catch (Exception e) {
            if (DEBUG) {
                Logger2.log("AdDataManager", "getAdMaterialDBAll e : " + e.toString());
            }
            return new ArrayList<>();
        }
    }

    private static DaoSession2 getDaoSession() {
        // May return null when the database could not be opened; every caller in this class checks
        // for that.
        return GreenDaoManager.getInstance().getSession2();
    }

    public static void insertAdData(AdData adData) {
        if (DEBUG) {
            Logger2.log("AdDataManager", "insertAdData() called with: adDataDB = [" + adData + "]");
        }
        if (adData == null) {
            return;
        }
        DaoSession2 daoSession = getDaoSession();
        if (daoSession == null) {
            return;
        }
        AbstractDao adDataDao = daoSession.getAdDataDao();
        // Always recomputed, overwriting any mainKey the caller set; the caller's own object keeps
        // the new key.
        String new_mainkey = adData.getPositionId() + adData.getAdId() + adData.getIdeaId();
        adData.setMainKey(new_mainkey);
        if (DEBUG) {
            Logger2.log("AdDataManager", "insertAdData() called with: mainKey = [" + new_mainkey + "]");
        }
        try {
            // A copy is stored so the caller's instance is not attached to the DAO
            AdData cadData = AdData.copy(adData);
            // insertOrReplace writes over an existing row with the same key, so inserting the same
            // three ids again updates that row rather than adding a duplicate.
            adDataDao.insertOrReplace(cadData);
        } catch (Exception e) {
            if (DEBUG) {
                Logger2.log("AdDataManager", "insertAdData() called with: Exception = [" + e.toString() + "]");
            }
            // Unlike the other methods in this class, this failure is also reported through
            // logException outside debug builds.
            Logger2.logException(e);
        }
    }
}
